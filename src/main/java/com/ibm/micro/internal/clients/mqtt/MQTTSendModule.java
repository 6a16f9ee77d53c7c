package com.ibm.micro.internal.clients.mqtt;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttv3.internal.MQTTException;

import java.util.Iterator;

/**
 * Base of the send modules: takes the messages the broker queues for a client
 * and sends them down the client's stack. All of its work runs on the
 * dispatcher for the protocol module that owns it: the broker's "message
 * available" becomes a timer event ("TS") that ends in handleSend, and the
 * retry timer ("RT") ends in handleRetry.
 */
public abstract class MQTTSendModule implements QueueListener {

	/** Token of the event that runs a send pass */
	public static final String SEND_TOKEN = "TS";
	/** Token of the retry timer */
	public static final String RETRY_TOKEN = "RT";

	protected BrokerConnection broker = null;
	protected String clientId = null;
	protected MQTTProtocolModule parentModule = null;
	protected IDispatcher dispatcher = null;
	protected IProvider downModule = null;
	protected Stack protocolStack = null;
	protected IComponentLog log = null;
	protected Trace trace = null;
	/** The most flows that may wait for their acknowledgement at once */
	protected int inFlightWindowSize = 10;
	/** The message id given to the last flow sent */
	protected int nextMsgId = 0;
	/** Set between initialize and stopSending */
	protected volatile boolean sending = false;

	/**
	 * Sends what waits on the client's queue.
	 */
	protected abstract void handleSend();

	/**
	 * Sends again what has not been acknowledged.
	 */
	protected abstract void handleRetry();

	/**
	 * Starts sending to the client set by initialize.
	 */
	public abstract void startSending() throws BrokerComponentException, MQTTException;

	/**
	 * Links the module to its protocol module and stack.
	 */
	protected void setParameters(MQTTProtocolModule parent, IDispatcher theDispatcher, IProvider theProvider,
			Stack theStack, StackParameters params) throws MqttDirectException {
		parentModule = parent;
		dispatcher = theDispatcher;
		downModule = theProvider;
		protocolStack = theStack;
		log = parent.getLog();
		trace = parent.getTrace();
	}

	/**
	 * Sets the client the module sends to and its broker connection. Message ids go on
	 * from the highest one a resumed client still has waiting for its acknowledgement.
	 */
	public void initialize(String clientId, BrokerConnection broker) throws BrokerComponentException {
		this.clientId = clientId;
		this.broker = broker;
		sending = true;
		Iterator keys = broker.getAllSendState().iterator();
		while (keys.hasNext()) {
			try {
				nextMsgId = Math.max(nextMsgId, Integer.parseInt((String) keys.next()));
			} catch (NumberFormatException nfe) {
				// not a message id
			}
		}
	}

	/**
	 * Sets the client and starts sending to it.
	 */
	public void startSending(String clientId, BrokerConnection broker) throws BrokerComponentException, MQTTException {
		initialize(clientId, broker);
		startSending();
	}

	/**
	 * Stops sending: the broker no longer tells the module of new messages.
	 */
	public void stopSending() throws MQTTException {
		sending = false;
		if (broker != null && broker.isConnected()) {
			broker.removeDefaultQueueListener();
		}
	}

	/**
	 * Runs a send pass on the dispatcher.
	 */
	protected void triggerSend() {
		if (sending) {
			dispatcher.addTimer(0, false, parentModule, SEND_TOKEN);
		}
	}

	/**
	 * Moves to the next message id: 1 to 65535, then 1 again.
	 */
	protected void generateNextMsgId() {
		nextMsgId++;
		if (nextMsgId > 65535) {
			nextMsgId = 1;
		}
	}

	/**
	 * A timer of the send module has fired.
	 */
	protected void handleTimeOut(Object token) {
		if (!sending) {
			return;
		}
		if (RETRY_TOKEN.equals(token)) {
			handleRetry();
		} else {
			handleSend();
		}
	}
}
