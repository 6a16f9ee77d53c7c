/*
 * Wraps a connected Socket as a CommsAdapter, handing out its streams, closing it, reporting its
 * remote address, and applying a read timeout both at construction and through setParameter.
 */
package com.ibm.micro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketAdapter implements CommsAdapter {
	
	private Socket theSocket = null;
	
	public SocketAdapter(Socket s, int soTimeout) throws SocketException {
		theSocket = s;
		theSocket.setSoTimeout(soTimeout);
	}
	
	public InputStream getInputStream() throws IOException {
		return theSocket.getInputStream();
	}
	
	public OutputStream getOutputStream() throws IOException {
		return theSocket.getOutputStream();
	}
	
	public void close() throws IOException {
		theSocket.close();
	}
	
	public String getAdapterInfo() {
		return theSocket.getInetAddress().toString();
	}
	
	public void setParameter(int property, int value) throws IOException {
		switch (property) {
		// Property 1 sets the socket read timeout in milliseconds; any other property is ignored
		// without error.
		case 1:
			//Read timeout
			theSocket.setSoTimeout(value);
			break;
		default:
			break;
		}
	}

}
