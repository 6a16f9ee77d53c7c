package com.ibm.micro;

import com.ibm.micro.mqisdp.OnlineClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Simple implementation of a piped input stream, fed by a
 * PipedOutputStream with one read thread and one write thread.
 */
public class PipedInputStream extends InputStream {
	/**
	 * Must be set before any write; every public read and append checks it and throws "Pipe not
	 * connected" while it is null.
	 */
	private PipedOutputStream outStream = null;
	private Vector inBuffer = new Vector();
	private ByteArrayInputStream curBuffer = null;
	/**
	 * Running total of unread bytes across all queued buffers, raised by append and lowered by
	 * read.
	 */
	private int available = 0;
	private boolean endOfStream = false;
	private OnlineClient clientHandler = null;
	/**
	 * Flag guarding against a lost wake-up: a notify sent before the reader starts waiting is
	 * remembered here.
	 */
	private boolean readLockNotified = false;
	private Object readLock = new Object();
	private boolean closed = false;

	public PipedInputStream() {
		this(null);
	}

	public PipedInputStream(PipedOutputStream stream) {
		outStream = stream;
		if (outStream != null) {
			outStream.connect(this);
		}
	}

	protected void connect(PipedOutputStream stream) {
		outStream = stream;
	}

	protected void setClientHandler(OnlineClient theHandler) {
		clientHandler = theHandler;
	}

	private void streamCheck() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		} else if (outStream == null) {
			throw new IOException("Pipe not connected");
		}
	}

	/**
	 * Each written chunk becomes its own buffer, so one read may drain several chunks in order.
	 */
	protected void append(ByteArrayInputStream stream) throws IOException {
		streamCheck();

		synchronized (readLock) {available += stream.available();}
		inBuffer.add(stream);

		//If there are threads waiting on read() they need to
		//know that there is more data
		synchronized (readLock) {
			readLockNotified = true;
			readLock.notify();
		}
	}

	/**
	 * Notify that the Output Stream has finished writing data.
	 */
	protected void setEoS() {
		endOfStream = true;
		//If there are threads waiting on read() they need to
		//know that the write thread has finished
		synchronized (readLock) {
			readLockNotified = true;
			readLock.notify();
		}
	}

	/**
	 * Returns the byte as 0..255, or -1 at end of stream; the mask stops a byte such as 0xFF from
	 * reading as -1.
	 */
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		int ret = read(buffer, 0, 1);
		if (ret > 0) {
			ret = buffer[0] & 0xFF;
		}
		return ret;
	}

	/**
	 * Blocks until len bytes have been read or the writer has signalled end of stream; the count
	 * is positive or -1, never 0.
	 */
	public int read(byte[] buffer, int off, int len) throws IOException {
		streamCheck();
		boolean end = false;
		int bytesRead = 0;
		while (!end) {
			// Takes the oldest chunk first, so bytes come out in the order they were written.
			if (curBuffer == null && inBuffer.size() > 0) {
				curBuffer = (ByteArrayInputStream) inBuffer.remove(0);
			} 
			if (curBuffer == null && endOfStream) {
				//No data and no more data coming
				end = true;
			} else if (curBuffer == null) {
				//Wait for data or end of stream
				synchronized (readLock) {
					// One notification wakes a single wait; the loop then rechecks the queue and
					// may wait again.
					while (!readLockNotified) {
						try {readLock.wait();} catch (InterruptedException ioe){Thread.currentThread().interrupt(); throw new InterruptedIOException();}
					}
					readLockNotified = false;
				}
			} 
			if (curBuffer != null) {
				if (curBuffer.available() > 0) {
					// A short chunk is drained and dropped, then the loop moves to the next one.
					// Example: len 10 with chunks of 4 and 8 bytes takes 4, then 6, leaving 2 in
					// the second.
					bytesRead += curBuffer.read(buffer, off+bytesRead, len - bytesRead);
					if (bytesRead == len) {
						//Already read the number of bytes requested
						end = true;
					} else {
						//Read them all, prepare to get more
						curBuffer = null;
					}
				} else {
					//An empty buffer
					curBuffer = null;
				}
			}
		}

		//Decrease available
		synchronized (readLock) {available -= bytesRead;}
		// Reached only when the stream ended with nothing queued, which callers take as end of
		// stream.
		if (bytesRead == 0) {
			bytesRead = -1;
		} 
		return bytesRead;
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int available() throws IOException {
		return available;
	}

	/**
	 * Only marks the stream closed; queued data stays, but any later read or append throws.
	 */
	public void close() throws IOException {
		closed = true;
		//Close all the buffers we have
		Enumeration e = inBuffer.elements();
		while (e.hasMoreElements()) {
			((ByteArrayInputStream)e.nextElement()).close();
		}
	}

	/**
	 * Notification from the output stream that it has flushed data
	 */
	protected void flushNotify() {
		//Get the online client to process this, if there is any data
		if (clientHandler != null && available > 0) {
			// The handler is called only when unread data exists, so a flush with nothing queued
			// is ignored.
			clientHandler.process();
		}
	}

}
