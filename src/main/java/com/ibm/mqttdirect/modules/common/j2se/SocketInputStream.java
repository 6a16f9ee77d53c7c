package com.ibm.mqttdirect.modules.common.j2se;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The input side of a connected socket, paired with its output side: closing
 * one side ends that direction, and the socket is closed once both are closed.
 */
public class SocketInputStream extends InputStream {

	private Socket socket;
	private InputStream in;
	private SocketOutputStream partner = null;
	private boolean closed = false;

	/**
	 * @param s a connected socket
	 * @throws IOException its input stream cannot be had
	 */
	public SocketInputStream(Socket s) throws IOException {
		this.socket = s;
		this.in = s.getInputStream();
	}

	/**
	 * @param out the output side of the same socket
	 */
	public void setOutputStream(SocketOutputStream out) {
		this.partner = out;
	}

	public Socket getSocket() {
		return socket;
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public int available() throws IOException {
		return in.available();
	}

	synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * Ends the input direction; closes the socket if the output side is closed too.
	 */
	public void close() throws IOException {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		if (partner == null || partner.isClosed()) {
			socket.close();
		} else if (!socket.isClosed()) {
			socket.shutdownInput();
		}
	}
}
