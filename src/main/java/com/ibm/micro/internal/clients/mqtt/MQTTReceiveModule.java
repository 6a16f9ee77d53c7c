package com.ibm.micro.internal.clients.mqtt;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.mqtt.v3.LastWillAndTestament;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.ClientCommsManager;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Hashtable;

/**
 * Base of the receive modules: decodes what a client sends and does the broker
 * work for it. The protocol module that owns it hands it every packet, its
 * keep-alive timer ("KA") and the end of the connection.
 */
public abstract class MQTTReceiveModule {

	/** Token of the keep-alive timer */
	public static final String KEEPALIVE_TOKEN = "KA";

	protected MQTTSendModule sendModule = null;
	protected BrokerConnection broker = null;
	protected String clientId = null;
	protected MQTTProtocolModule parentModule = null;
	protected IDispatcher dispatcher = null;
	protected IProvider downModule = null;
	protected Stack protocolStack = null;
	protected IComponentLog log = null;
	protected Trace trace = null;
	protected ClientCommsManager clientManager = null;
	protected MQTTStackManager stackManager = null;
	/** The name of the listener (stack group) the client came through */
	protected String listenerName = null;
	/** The largest packet accepted, in bytes */
	protected int maxMessageSize = Integer.MAX_VALUE;
	/** Oversized packets seen since the last one logged */
	protected int numLargeMessages = 0;

	/** When the client last sent something */
	protected long lastKeptAlive = System.currentTimeMillis();
	protected int kaIntervalMillis = 0;
	protected int kaGraceMillis = 0;
	protected int kaTimerId = 0;

	/** The will to publish if the connection ends without a DISCONNECT, or null */
	protected LastWillAndTestament lwt = null;

	public abstract void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException;

	/**
	 * Links the module and its send module to the protocol module and the stack.
	 */
	protected void setParameters(MQTTProtocolModule parent, IDispatcher theDispatcher, IProvider theProvider,
			Stack theStack, StackParameters params) throws MqttDirectException {
		parentModule = parent;
		dispatcher = theDispatcher;
		downModule = theProvider;
		protocolStack = theStack;
		log = parent.getLog();
		trace = parent.getTrace();
		stackManager = parent.getStackManager();
		clientManager = stackManager.getCommsManager();
		listenerName = params.getStackName();
		String maxSize = (String) params.getParamValue(parent, "MaxMsgSize");
		if (maxSize != null) {
			try {
				maxMessageSize = Integer.parseInt(maxSize);
			} catch (NumberFormatException nfe) {
				log.warning(1760L, new Object[] {"MQTTProtocolModule", "MaxMsgSize", maxSize, Integer.toString(maxMessageSize)});
			}
		}
		sendModule.setParameters(parent, theDispatcher, theProvider, theStack, params);
	}

	/**
	 * A timer of the receive module has fired: the keep-alive check. A client
	 * silent for longer than its keep-alive interval and the grace has its
	 * connection ended, and its will is published.
	 */
	protected void handleTimeOut(Object token) {
		if (kaTimerId != 0 && System.currentTimeMillis() - lastKeptAlive > kaIntervalMillis + kaGraceMillis) {
			dispatcher.removeTimer(kaTimerId);
			kaTimerId = 0;
			parentModule.stopModule();
		}
	}

	/**
	 * The client disconnects cleanly: its will is dropped and it is disconnected
	 * from the broker. The caller commits.
	 */
	protected void disconnectClient() {
		lwt = null;
		disconnect();
	}

	/**
	 * The connection has ended (or is being ended by the broker). A client still
	 * connected to the broker has its will published and is disconnected, and
	 * the work is committed.
	 */
	protected void connectionEnded() {
		if (broker == null || !broker.isConnected()) {
			return;
		}
		try {
			if (lwt != null) {
				Publication will = broker.createPublication(clientId, lwt.getTopic(), lwt.getQos(), lwt.isRetained(), 0, (Hashtable) null, lwt.getMessage());
				lwt = null;
				broker.publish(will);
			}
			disconnect();
			broker.commit(true);
		} catch (BrokerComponentException bce) {
			log.ffdc(1003L, new Object[] {clientId}, bce, false);
			try {
				broker.backout(true);
			} catch (BrokerComponentException bce2) {
				log.ffdc(bce2, false);
			}
		}
	}

	/**
	 * Stops the timers and the sending, and tells the broker and the stack
	 * manager that the client has gone.
	 */
	private void disconnect() {
		if (broker == null || !broker.isConnected()) {
			return;
		}
		if (kaTimerId != 0) {
			dispatcher.removeTimer(kaTimerId);
			kaTimerId = 0;
		}
		try {
			sendModule.stopSending();
		} catch (com.ibm.mqttv3.internal.MQTTException mqtte) {
			log.ffdc(mqtte, false);
		}
		try {
			broker.clientDisconnected(clientId);
		} catch (BrokerComponentException bce) {
			log.ffdc(1003L, new Object[] {clientId}, bce, false);
		}
		stackManager.clientDisconnected(clientId, parentModule);
	}

	/**
	 * The client disconnects: cleanly, when its will is dropped (also the one the broker holds for
	 * it), or not, when the will is left to be published. The caller commits.
	 */
	protected void disconnectClient(boolean clean) throws com.ibm.mqttv3.internal.MQTTException {
		if (clean) {
			lwt = null;
			if (broker != null) {
				broker.setWill(null);
			}
		}
		disconnect();
	}

	/**
	 * Logs that the client has connected.
	 */
	protected void logClientConnected() {
		log.info(1756L, new Object[] {clientId, protocolStack.toString(), protocolStack.getPeerAddr()});
	}

	/**
	 * @return true if the packet is larger than the maximum; the first of every 500 such packets
	 * is logged
	 */
	protected boolean isMessageTooBig(MqttPayload buffer, String msgType) {
		int size = buffer.payload.length - buffer.offset;
		if (size <= maxMessageSize) {
			return false;
		}
		if (numLargeMessages % 500 == 0) {
			log.error(1761L, new Object[] {clientId, msgType, Integer.toString(maxMessageSize), Integer.toString(size)});
			numLargeMessages = 0;
		}
		numLargeMessages++;
		return true;
	}

	/**
	 * Traces a packet of a type the module does not know.
	 */
	protected void traceUnrecognizedPacket(byte msgType, MqttPayload buffer) {
		trace.traceFourArgs((byte) 1, this, (short) 10016, clientId, new Byte(msgType),
				PayloadTraceHelper.getLength(buffer), PayloadTraceHelper.format(buffer));
	}

	/**
	 * Traces a packet that could not be handled.
	 */
	protected void traceBadPacket(String msgType, MqttPayload buffer, Throwable t) {
		trace.traceManyArgs((byte) 1, this, (short) 10017, new Object[] {clientId, msgType,
				PayloadTraceHelper.getLength(buffer), PayloadTraceHelper.format(buffer), t});
	}
}
