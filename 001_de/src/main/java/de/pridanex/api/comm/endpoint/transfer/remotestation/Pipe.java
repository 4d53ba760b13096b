package de.pridanex.api.comm.endpoint.transfer.remotestation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Blockierende Byte-Röhre zwischen zwei Threads (ohne Bindung an bestimmte Threads wie PipedInputStream).
 */
class Pipe {

	/**
	 * Ring buffer of 65536 bytes. The write position is derived as (readPos + count) modulo its
	 * length.
	 */
	private final byte[] buffer = new byte[64 * 1024];
	private int readPos;
	private int count;
	private boolean closed;

	final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// An empty read returns 0 at once, without taking the lock or waiting.
			if (len == 0) return 0;
			synchronized (Pipe.this) {
				try {
					while (count == 0 && !closed) Pipe.this.wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// After close, buffered data is still delivered; -1 comes only once the buffer is
				// empty.
				if (count == 0) return -1;
				// A copy stops at the end of the array. With readPos 65000 and count 1000, a read
				// returns at most 536 bytes, and the next read starts at 0.
				int n = Math.min(len, Math.min(count, buffer.length - readPos));
				System.arraycopy(buffer, readPos, b, off, n);
				readPos = (readPos + n) % buffer.length;
				count -= n;
				// Wakes writers that are waiting for free space.
				Pipe.this.notifyAll();
				return n;
			}
		}

		@Override
		public void close() {
			Pipe.this.close();
		}
	};

	final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (Pipe.this) {
				// Writing continues until every byte is stored, blocking while the buffer is full;
				// a zero length returns at once.
				while (len > 0) {
					try {
						while (count == buffer.length && !closed) Pipe.this.wait();
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					// Bytes already stored stay readable, but the rest of this write fails.
					if (closed) throw new IOException("Pipe closed");
					int writePos = (readPos + count) % buffer.length;
					// Limited by free space and by the contiguous part up to the array end, so a
					// wrap takes two passes.
					int n = Math.min(len, Math.min(buffer.length - count, buffer.length - writePos));
					System.arraycopy(b, off, buffer, writePos, n);
					count += n;
					off += n;
					len -= n;
					Pipe.this.notifyAll();
				}
			}
		}

		@Override
		public void close() {
			Pipe.this.close();
		}
	};

	/**
	 * Wakes both sides: readers get the remaining data and then -1, and waiting writers throw an
	 * IOException.
	 */
	synchronized void close() {
		closed = true;
		notifyAll();
	}
}
