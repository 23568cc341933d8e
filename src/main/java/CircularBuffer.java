/**
 * Fixed-size byte ring buffer whose read and write positions come from two running totals rather
 * than stored indices. write copies bytes in at the write index and makes room by discarding the
 * oldest unread bytes. read copies bytes out from the read index, optionally trimmed to whole
 * blocks. Both copy in contiguous pieces so that a copy can wrap past the array's end. The public
 * methods are synchronized on the buffer, so one thread may write while another reads.
 */
class CircularBuffer {
	private byte[] array;
	/**
	 * Running totals of bytes ever written and read; their difference is the fill level, and each
	 * total taken modulo the array length gives its array index.
	 */
	private long bytesWritten = 0;
	private long bytesRead = 0;
	boolean debug;

	CircularBuffer(int size) {
		array = new byte[size];
		debug = false;
	}

	int getSize() {
		return array.length;
	}

	synchronized int read(byte[] b, int off, int len, int blocksize) {
		if (debug) System.out.println("CircularBuffer: read: b: " + b + " off: " + off + " len: " + len);

		if (len == 0) return 0;

		// If nothing is buffered, this yields 0 and the method returns 0 without copying.
		int bytesRead = Math.min(len, bytesAvailableToRead());
		if (blocksize > 0)
			bytesRead = (bytesRead / blocksize) * blocksize;
		int remainingBytesToRead = bytesRead;
		while (remainingBytesToRead > 0) {
			// Copies at most up to the array end, so a wrapping read takes two passes of this
			// loop.
			int bytesContiguous = Math.min(remainingBytesToRead, array.length - getReadIndex());
			System.arraycopy(array, getReadIndex(), b, off, bytesContiguous);
			this.bytesRead += bytesContiguous;
			remainingBytesToRead -= bytesContiguous;
			off += bytesContiguous;
		}

		if (debug) System.out.println("CircularBuffer: read: returning: " + bytesRead);
		return bytesRead;
	}

	synchronized int write(byte[] b, int off, int len) {
		if (debug) System.out.println("CircularBuffer: write: b: " + b + " off: " + off + " len: " + len);
		// if a write transaction is larger than the size of this Circular Buffer, the head of the incoming bytes will be dumped.
		if (len == 0) return 0;

		int bytesDumped = 0;
		int bytesRemaining;
		int size = array.length;

		// An input longer than the whole array drops all unread data and skips the first len-size
		// input bytes, e.g. size 8 and len 11 advance off by 3 and store the last 8.
		if (len > size) {
			bytesDumped = (len - size);
			off += bytesDumped;
			bytesRemaining = size;
			bytesRead = bytesWritten;
		} else if (len > bytesAvailableToWrite()) {
			bytesDumped = (len - bytesAvailableToWrite());
			bytesRemaining = len;
			bytesRead += bytesDumped;
		} else
			bytesRemaining = len;

		if (debug) System.out.println("CircularBuffer: write: bytesDumped: " + bytesDumped);

		int bytesWritten = Math.min(bytesRemaining, bytesAvailableToWrite());
		int remainingBytesToWrite = bytesWritten;
		while (remainingBytesToWrite > 0) {
			int bytesContiguous = Math.min(remainingBytesToWrite, array.length - getWriteIndex());
			System.arraycopy(b, off, array, getWriteIndex(), bytesContiguous);
			this.bytesWritten += bytesContiguous;
			remainingBytesToWrite -= bytesContiguous;
			off += bytesContiguous;
		}

		if (debug) System.out.println("CircularBuffer: write: returning: " + bytesWritten);
		return bytesWritten;
	}

	synchronized void flush() {
		bytesRead = bytesWritten;
	}

	synchronized int bytesAvailableToRead() {
		return (int) (bytesWritten - bytesRead);
	}

	synchronized int bytesAvailableToWrite() {
		return array.length - bytesAvailableToRead();
	}

	private int getReadIndex() {
		return (int) (bytesRead % array.length);
	}

	private int getWriteIndex() {
		return (int) (bytesWritten % array.length);
	}

}
