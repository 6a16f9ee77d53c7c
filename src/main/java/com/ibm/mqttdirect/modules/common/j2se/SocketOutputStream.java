package com.ibm.mqttdirect.modules.common.j2se;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The output side of a connected socket, paired with its input side: closing
 * one side ends that direction, and the socket is closed once both are closed.
 */
public class SocketOutputStream extends OutputStream {

	private Socket socket;
	private OutputStream out;
	private SocketInputStream partner = null;
	private boolean closed = false;

	/**
	 * @param s a connected socket
	 * @throws IOException its output stream cannot be had
	 */
	public SocketOutputStream(Socket s) throws IOException {
		this.socket = s;
		this.out = s.getOutputStream();
	}

	/**
	 * @param in the input side of the same socket
	 */
	public void setInputStream(SocketInputStream in) {
		this.partner = in;
	}

	public Socket getSocket() {
		return socket;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * Ends the output direction; closes the socket if the input side is closed too.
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
			out.flush();
			socket.shutdownOutput();
		}
	}
}
