package com.ibm.micro.internal.clients.mqtt;

import java.nio.charset.StandardCharsets;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.mqtt.v3.MQTTV3ReceiveModule;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttcore.internal.MQTTConnack;
import com.ibm.mqttcore.internal.MQTTException;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;

/**
 * The top module of an MQTT client's stack. The first packet must be a
 * CONNECT; its protocol version picks the receive module that serves the
 * connection: 3 (MQTT 3.1) the v3 module, 4 the v4 module. Every later packet,
 * timer and the end of the connection go to that module.
 */
public class MQTTProtocolModule implements IProvider {

	/** The receive module of protocol version 4, loaded by name */
	private static final String V4_RECEIVE_MODULE = "com.ibm.micro.internal.clients.mqtt.v4.MQTTV4ReceiveModule";
	/** The protocol name that versions 3 and 4 both send */
	private static final String PROTOCOL_NAME = "MQIsdp";

	private Stack stack = null;
	private IDispatcher dispatcher = null;
	private IProvider downModule = null;
	private IComponentLog log = null;
	private Trace trace = null;
	private MQTTStackManager stackManager = null;
	private MQTTReceiveModule receiveModule = null;
	/** Set once the end of the send direction has been passed down */
	private boolean sendShutdown = false;
	private volatile boolean quiescing = false;

	public MQTTProtocolModule() {
	}

	public void initialise(Stack stack, IDispatcher dispatcher, IProvider provider, IProvider consumer, IComponentLog log) throws MqttDirectException {
		this.stack = stack;
		this.dispatcher = dispatcher;
		this.downModule = provider;
		this.stackManager = (MQTTStackManager) stack.getParameters().getParamValue(this, MQTTStackManager.STACK_MANAGER_PARAM);
		this.log = stackManager.getLog();
		this.trace = stackManager.getTrace();
	}

	public void start(Object startArgument) throws MqttDirectException {
	}

	/**
	 * The first packet chooses the receive module by the CONNECT's protocol
	 * version; a packet that is not a CONNECT goes to the v3 module, which
	 * refuses it. An unknown version is answered with CONNACK return code 1
	 * (unacceptable protocol version) and the connection is ended.
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
		if (receiveModule == null) {
			byte version = connectVersion(packet.getRawPayloadRef(), packet.getOffset());
			try {
				receiveModule = createReceiveModule(version);
			} catch (Exception e) {
				log.ffdc(e, false);
			}
			if (receiveModule == null) {
				Packet p = new Packet();
				try {
					p.addHeader(new MQTTConnack((byte) 1).getHeader());
				} catch (MQTTException mqtte) {
					// a CONNACK always encodes
				}
				dispatcher.dispatchSend(downModule, this, p);
				stopModule();
				return;
			}
			receiveModule.setParameters(this, dispatcher, downModule, stack, stack.getParameters());
		}
		receiveModule.handleReceive(source, packet);
	}

	/**
	 * @return the receive module of the protocol version, or null for a version not served
	 */
	protected MQTTReceiveModule createReceiveModule(byte version) throws Exception {
		switch (version) {
			case 3:
				return new MQTTV3ReceiveModule();
			case 4:
				try {
					return (MQTTReceiveModule) Class.forName(V4_RECEIVE_MODULE).newInstance();
				} catch (ClassNotFoundException cnfe) {
					return null; // this build does not serve version 4
				}
			default:
				return null;
		}
	}

	/**
	 * @return the protocol version of a CONNECT frame (after the fixed header and
	 * the protocol name), 3 for a frame that is not a CONNECT, or 0 for a CONNECT
	 * cut short or of another protocol name than "MQIsdp" (such as MQTT 3.1.1's "MQTT")
	 */
	private static byte connectVersion(byte[] frame, int offset) {
		if (((frame[offset] >>> 4) & 0x0F) != 1) {
			return 3;
		}
		int pos = offset + 1;
		while (pos < frame.length && (frame[pos] & 0x80) != 0) {
			pos++;
		}
		pos++;
		if (pos + 2 > frame.length) {
			return 0;
		}
		int nameLength = ((frame[pos] & 0xFF) << 8) | (frame[pos + 1] & 0xFF);
		if (pos + 2 + nameLength >= frame.length
				|| !PROTOCOL_NAME.equals(new String(frame, pos + 2, nameLength, StandardCharsets.UTF_8))) {
			return 0;
		}
		return frame[pos + 2 + nameLength];
	}

	/**
	 * Nothing is sent down through this module from above: it is the top of the stack.
	 */
	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
	}

	public void shutdownSend(IProtocolHandler source, Throwable ex) {
	}

	/**
	 * The connection has ended below: the client is disconnected from the
	 * broker (its will published unless it sent a DISCONNECT), and the end of
	 * the send direction is passed down so the stack can stop.
	 */
	public void shutdownReceive(IProtocolHandler source, Throwable ex) {
		try {
			if (receiveModule != null) {
				receiveModule.connectionEnded();
			}
		} finally {
			stopModule();
		}
	}

	/**
	 * The timers of the receive module ("KA") and of its send module.
	 */
	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
		if (receiveModule == null) {
			return;
		}
		if (MQTTReceiveModule.KEEPALIVE_TOKEN.equals(completionToken)) {
			receiveModule.handleTimeOut(completionToken);
		} else {
			receiveModule.sendModule.handleTimeOut(completionToken);
		}
	}

	/**
	 * Ends the connection: nothing more is sent, and the module below closes it.
	 */
	public void stopModule() {
		synchronized (this) {
			if (sendShutdown) {
				return;
			}
			sendShutdown = true;
		}
		dispatcher.dispatchShutdownSend(downModule, this, null);
	}

	/**
	 * The broker ends the client's connection, for example when another
	 * connection takes over its client id: the client is disconnected from the
	 * broker at once, its will published, and its connection ended.
	 */
	protected void disconnect() {
		try {
			if (receiveModule != null) {
				receiveModule.connectionEnded();
			}
		} finally {
			stopModule();
		}
	}

	/**
	 * The broker quiesces the connection: no new work is taken on, and once the
	 * work already queued for it is done the connection ends as if it had ended
	 * below (the client is disconnected from the broker, then the connection
	 * is closed).
	 */
	protected void quiesce() {
		quiescing = true;
		dispatcher.dispatchShutdownReceive(this, downModule, null);
	}

	public boolean isQuiescing() {
		return quiescing;
	}

	public Stack getStack() {
		return stack;
	}

	public IComponentLog getLog() {
		return log;
	}

	public Trace getTrace() {
		return trace;
	}

	public MQTTStackManager getStackManager() {
		return stackManager;
	}

	public String getName() {
		return "MQTTProtocolModule";
	}

	public String toString() {
		return getName() + "@" + stack;
	}
}
