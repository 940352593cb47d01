package com.draterio.jsf.record.serialization;

import java.io.OutputStream;

/**
 * Collects written bytes in a linked list of chunks, newest first. Only the newest chunk has free
 * space, so every older chunk counts as completely filled.
 */
public class FndByteBufferOutputStream extends OutputStream {
	private static float unusedMemoryFactor = 0.20f;
	private Chunk firstChunk;
	private int firstSize;
	private int totalSize;
	private int unusedSize;


	public FndByteBufferOutputStream(int initialSize) {
		initialSize = Math.max(initialSize, 16);		// absolute lowest size
		firstChunk = new Chunk(initialSize, null);
	}


	public FndByteBufferOutputStream() {
		this(128);
	}


	// write one(1) byte
	public void write(int b) {
		// The newest chunk is full, so a new one is started that holds at least this byte.
		if (firstSize >= firstChunk.data.length) {
			int chunkSize = nextChunkSize(1);
			firstChunk = new Chunk(chunkSize, firstChunk);
			firstSize = 0;
		}
		firstChunk.data[firstSize++] = (byte)b;
		totalSize++;
	}


	public void write(byte[] b, int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		}
		else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		if ((firstSize + len) <= firstChunk.data.length) {
			System.arraycopy(b, off, firstChunk.data, firstSize, len);
			firstSize += len;
			totalSize += len;
		}
		else {
			// Fills the rest of the current chunk, then puts the whole remainder into one new
			// chunk sized for it. A single write therefore never spans more than two chunks.
			int count = firstChunk.data.length-firstSize;
   			System.arraycopy(b, off, firstChunk.data, firstSize, count);
			off += count;
			count = len - count;
			int chunkSize = nextChunkSize(count);
			firstChunk = new Chunk(chunkSize, firstChunk);
			System.arraycopy(b, off, firstChunk.data, 0, count);
			firstSize = count;
			totalSize += len;
		}
	}


	public int size() {
		return totalSize;
	}


	public int unusedSize() {
		return unusedSize;
	}


	public byte[] getBytes() {
		// Recorded before the chunks are merged, because the merged chunk is always exactly full.
		unusedSize = firstChunk.data.length - firstSize;
		int offset = totalSize;
		byte[] data = new byte[totalSize];
		int firstSize;
		// Chunks run newest to oldest, so each is copied just below the previous one. Example: an
		// old full 16-byte chunk and a newest chunk holding 5 give a total of 21; the newest goes
		// to 16..20, the old one to 0..15.
		for (Chunk c = firstChunk; c!=null; c = c.next) {
			firstSize = (c==firstChunk ? this.firstSize : c.data.length);
			offset -= firstSize;
			System.arraycopy(c.data, 0, data, offset, firstSize);
			c.data = null;
		}
		// The merged chunk is full, so the next write allocates a fresh chunk and the returned
		// array is not altered.
		firstChunk = new Chunk(data);
		this.firstSize = this.totalSize;
		return data;
	}


	// determine the size of the next buffer, a multiple of four
	// 'count' is the number of bytes that must be present in the next buffer
	private int nextChunkSize(int count) {
		// the new chunk is 'unusedMemoryFactor' times the total size after the write,
		// but never smaller than 4 or 'count'
		int size = (int)(unusedMemoryFactor * (totalSize + count));
		if (size < 4) {
			size = 4;
		}
		if (size < count) {
			size = count;
		}
		// ensure the buffer size is a multiple of 4
		int d = (size % 4);
		if (d > 0) {
			size += (4 - d);
		}
		return size;
	}


	// dump some text to standard out
	private static void log(String line) {
		System.out.println(line);
	}


	// main() -- for ad hoc testing
	public static void main(String[] args) throws Exception {
		int initial = Integer.parseInt(args[0]);
		int len = Integer.parseInt(args[1]);
		int count = Integer.parseInt(args[2]);
		byte[] data = new byte[len];
		FndByteBufferOutputStream buf = new FndByteBufferOutputStream(initial);
		for (int i=0; i<count; ++i) {
			buf.write(data);
		}
	}


	private static String dump(byte[] arr, int start, int len) {
		if (arr == null) {
			return null;
		}
		else {
			FndAutoString buf = new FndAutoString(len * 4);
			for (int i=0; i<len; ++i) {
				if (i > 0) {
					buf.append(',');
				}
				buf.append(String.valueOf(arr[start + i]));
			}
			return buf.toString();
		}
	}


	private static class Chunk {
		private byte[] data;
		private Chunk next;
		Chunk(int size, Chunk next) {
			this.data = new byte[size];
			this.next = next;
		}
		Chunk(byte[] data) {
			this.data = data;
		}
	}
}
