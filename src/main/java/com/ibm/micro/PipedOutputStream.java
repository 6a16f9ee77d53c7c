package com.ibm.micro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple implementation of a piped output stream that hands
 * written data to a connected PipedInputStream.
 */
public class PipedOutputStream extends OutputStream {
	PipedInputStream inStream = null;
	private boolean closed = false;

	public PipedOutputStream() {
		this(null);
	}

	/**
	 * Connecting either end joins both, so only one side of the pair needs the other in its
	 * constructor.
	 */
	public PipedOutputStream(PipedInputStream stream) {
		inStream = stream;
		if (inStream != null) {
			inStream.connect(this);
		}
	}

	public void connect(PipedInputStream stream){
		if (inStream != stream) {
			inStream = stream;
			if (stream != null) {
				stream.connect(this);
			}
		}
	}
	
	private void streamCheck() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		} else if (inStream == null) {
			throw new IOException("Pipe not connected");
		}
	}

	public void close() throws IOException {
		super.close();
		closed = true;
		// Wakes any blocked reader so it can return what is left and then -1.
		inStream.setEoS();
	}

	public void write(byte[] b, int off, int len) throws IOException {
		streamCheck();

		//Put a new stream in the inStream's vector of buffers
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
		ByteArrayInputStream ba = new ByteArrayInputStream(copy);
		inStream.append(ba);
	}

	public void write(byte[] b) throws IOException {
		streamCheck();

		//Put a new stream in the inStream's vector of buffers
		ByteArrayInputStream ba = new ByteArrayInputStream(b.clone());
		inStream.append(ba);
	}

	/**
	 * Only the array forms are supported; writing a single byte always fails.
	 */
	public void write(int b) throws IOException {
		//We don't use this so it's not implemented.
		throw new IOException("Not supported");
	}

	/**
	 * Flush hands any queued data to the reader's client handler on the calling thread.
	 */
	public void flush() throws IOException {
		super.flush();
		streamCheck();

		//Need to let the client know about the flush
		inStream.flushNotify();
	}

}
