package com.ibm.micro.internal.bridge.connection.jms.common;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.bridge.Flow;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Receives the messages of one inbound flow from the JMS provider: a session of its own
 * (transacted when the flow's QoS is above 0, so a message is taken only once the pipe has
 * committed it) and a consumer on each of the flow's sources, with the flow's selector and
 * noLocal setting; a topic source of a durable flow gets a durable subscription named after
 * the flow and the source. Each message is handed to the connection's incomingMessageArrived.
 */
public class JMSBridgeMessageListener {

	private Flow flow;
	private JMSBridgeConnection bridgeConnection;
	private Session session;
	private boolean transacted;
	/** one consumer per source, in the order of the sources */
	private Vector consumers = new Vector();
	private BridgeDestination[] sources;

	/**
	 * Creates the session and, unless purging, the consumers; messages flow only once
	 * createMessageListeners has run.
	 *
	 * @param purging true when the listener is made only to unsubscribe its durable subscriptions
	 */
	public JMSBridgeMessageListener(Flow flow, Connection connection, JMSBridgeConnection bridgeConnection, boolean purging)
			throws JMSException, BridgeException {
		this.flow = flow;
		this.bridgeConnection = bridgeConnection;
		this.transacted = flow.getQos() > 0;
		this.sources = flow.getSources();
		session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
		if (purging) {
			return;
		}
		for (int i = 0; i < sources.length; i++) {
			Destination destination = bridgeConnection.createDestination(session, sources[i]);
			MessageConsumer consumer;
			if (flow.isDurable() && destination instanceof Topic) {
				consumer = session.createDurableSubscriber((Topic) destination, getSubscriptionName(sources[i]),
						flow.getJmsSelector(), flow.isNoLocal());
			} else {
				consumer = session.createConsumer(destination, flow.getJmsSelector(), flow.isNoLocal());
			}
			consumers.add(consumer);
		}
	}

	private String getSubscriptionName(BridgeDestination source) {
		return new StringBuffer().append(flow.getName()).append(":").append(source.getName()).toString();
	}

	/**
	 * Starts the delivery of each source's messages to the connection.
	 */
	public void createMessageListeners() throws JMSException {
		for (int i = 0; i < consumers.size(); i++) {
			final BridgeDestination source = sources[i];
			((MessageConsumer) consumers.get(i)).setMessageListener(new MessageListener() {
				public void onMessage(Message message) {
					bridgeConnection.incomingMessageArrived(flow, source, message);
				}
			});
		}
	}

	/**
	 * Closes the consumers and the session.
	 */
	public void stopListening() throws JMSException {
		for (int i = 0; i < consumers.size(); i++) {
			((MessageConsumer) consumers.get(i)).close();
		}
		consumers.clear();
		session.close();
	}

	/**
	 * Closes the consumers and removes the flow's durable subscriptions.
	 */
	public void unsubscribe() throws JMSException {
		for (int i = 0; i < consumers.size(); i++) {
			((MessageConsumer) consumers.get(i)).close();
		}
		consumers.clear();
		if (flow.isDurable()) {
			for (int i = 0; i < sources.length; i++) {
				if (!sources[i].getType().equalsIgnoreCase("QUEUE")) {
					try {
						if (bridgeConnection.createDestination(session, sources[i]) instanceof Topic) {
							session.unsubscribe(getSubscriptionName(sources[i]));
						}
					} catch (BridgeException e) {
						JMSException jmse = new JMSException(e.getMessage());
						jmse.setLinkedException(e);
						throw jmse;
					}
				}
			}
		}
		session.close();
	}

	public String getFlowName() {
		return flow.getName();
	}

	public boolean isTransacted() {
		return transacted;
	}

	public Session getSession() {
		return session;
	}
}
