package com.ibm.mqttdirect.modules.local.bindings;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The client's end of an in-memory connection made by
 * <code>LocalListener.connect</code>: the client writes MQTT bytes to the
 * output stream and reads the broker's replies from the input stream.
 * Closing either stream ends the connection.
 */
public interface LocalAdapter {

	/**
	 * @return the stream the client reads what the broker sends
	 */
	public InputStream getClientInputStream();

	/**
	 * @return the stream the client writes what the broker receives
	 */
	public OutputStream getClientOutputStream();
}
