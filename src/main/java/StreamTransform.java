abstract class StreamTransform extends ContentNode {

	StreamTransform next2;
	volatile boolean bulkMode = true;
	BaseBuffer decoder;
	int position;

	public StreamTransform() {
	}

	int getMaxValue() {
		return 255;
	}

	abstract StreamTransform createCopy();

	/**
	 * Bulk mode passes the whole range; otherwise only p2 reaches transformOne, and samples and p1
	 * go unused.
	 */
	final void transform(int samples[], int p1, int p2) {
		if(bulkMode) {
			transformBulk(samples, p1, p2);
		} else {
			transformOne(p2);
		}
	}

	abstract void transformOne(int i);
	
	abstract StreamTransform getParent();
	
	abstract int getLength();

	abstract void transformBulk(int samples[], int offset, int lenght);
}
