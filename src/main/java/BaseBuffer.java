/**
 * Abstract ContentNode subtype whose only addition is bufferLength.
 */
abstract class BaseBuffer extends ContentNode {
	int bufferLength;

	public BaseBuffer() {}
}
