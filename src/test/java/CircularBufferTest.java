/*
 * Checks a fixed-capacity byte ring in two ways. A read given a block size takes only whole
 * blocks. A write of more than fits keeps the newest bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CircularBufferTest {

	static byte[] bytes(int from, int to) {
		byte[] b = new byte[to - from + 1];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (from + i);
		return b;
	}

	/**
	 * Reads up to len bytes and trims the array to the count that read returns.
	 */
	static byte[] read(CircularBuffer cb, int len, int blocksize) {
		byte[] b = new byte[len];
		return Arrays.copyOf(b, cb.read(b, 0, len, blocksize));
	}

	@Test
	public void readsWholeBlocksAcrossTheEndOfTheArray() {
		CircularBuffer cb = new CircularBuffer(8);
		cb.write(bytes(1, 6), 0, 6);
		assertArrayEquals(bytes(1, 4), read(cb, 4, 0));
		assertEquals(5, cb.write(bytes(7, 11), 0, 5));
		// Bytes 5 to 11 are stored, and 6 of them fill whole blocks of 3, so byte 11 stays.
		assertArrayEquals("7 stored, 6 in blocks of 3", bytes(5, 10), read(cb, 10, 3));
		assertArrayEquals("less than a block", new byte[0], read(cb, 10, 2));
		assertArrayEquals(bytes(11, 11), read(cb, 10, 0));
	}

	@Test
	public void aWriteThatDoesNotFitDropsTheOldestBytes() {
		CircularBuffer cb = new CircularBuffer(8);
		cb.write(bytes(1, 6), 0, 6);
		cb.write(bytes(7, 10), 0, 4);
		// Ten bytes written into 8 places drop 1 and 2.
		assertArrayEquals(bytes(3, 10), read(cb, 8, 0));
		cb.write(bytes(1, 6), 0, 6);
		// Twenty bytes into 8 places keep bytes 13 to 20.
		assertEquals("only the last 8 of 20", 8, cb.write(bytes(1, 20), 0, 20));
		assertArrayEquals(bytes(13, 20), read(cb, 20, 0));
		cb.write(bytes(1, 6), 0, 6);
		cb.flush();
		assertEquals(0, cb.bytesAvailableToRead());
	}
}
