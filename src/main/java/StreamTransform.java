abstract class StreamTransform extends ContentNode {

	StreamTransform nextQueued;
	volatile boolean bulkMode = true;
	BaseBuffer decoder;
	int position;

	public StreamTransform() {
	}

	int getMaxValue() {
		return 255;
	}

	abstract StreamTransform nextChild();

	/**
	 * Bulk mode passes the whole range; otherwise only length reaches skip, and samples and offset
	 * go unused.
	 */
	final void transform(int samples[], int offset, int length) {
		if(bulkMode) {
			transformBulk(samples, offset, length);
		} else {
			skip(length);
		}
	}

	abstract void skip(int count);
	
	abstract StreamTransform firstChild();
	
	abstract int voiceCount();

	abstract void transformBulk(int samples[], int offset, int length);
}
