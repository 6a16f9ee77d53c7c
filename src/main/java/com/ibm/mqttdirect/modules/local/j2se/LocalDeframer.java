package com.ibm.mqttdirect.modules.local.j2se;

import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.modules.common.StreamDeframer;
import com.ibm.mqttdirect.modules.local.bindings.LocalAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * The net module of an in-memory stack. It makes two pipes: the client writes
 * into one and the broker's side reads it, the broker's side writes into the
 * other and the client reads it. The broker's ends are read and written as
 * the <code>StreamDeframer</code> reads and writes a socket's streams, and
 * the client's ends are handed out as a <code>LocalAdapter</code>.
 * <p>
 * The pipes do not depend on which threads write them, so a client thread
 * may end without breaking the connection.
 */
public class LocalDeframer extends StreamDeframer implements LocalAdapter {

	private static final String NAME = "LocalDeframer";

	/** The client's ends */
	private InputStream clientIn;
	private OutputStream clientOut;
	/** The broker's ends */
	private InputStream brokerIn;
	private OutputStream brokerOut;

	/**
	 * Makes the two pipes.
	 * @throws IOException the pipes cannot be made
	 */
	public LocalDeframer() throws IOException {
		Pipe toBroker = Pipe.open();
		Pipe toClient = Pipe.open();
		clientOut = Channels.newOutputStream(toBroker.sink());
		brokerIn = Channels.newInputStream(toBroker.source());
		brokerOut = Channels.newOutputStream(toClient.sink());
		clientIn = Channels.newInputStream(toClient.source());
	}

	/**
	 * Starts reading what the client writes. The stack of an in-memory
	 * connection is started without arguments, so the broker's ends of the
	 * pipes are used.
	 */
	public void start(Object startArgument) throws MqttDirectException {
		super.start(new Object[] { brokerIn, brokerOut });
	}

	public InputStream getClientInputStream() {
		return clientIn;
	}

	public OutputStream getClientOutputStream() {
		return clientOut;
	}

	public String getName() {
		return NAME;
	}
}
