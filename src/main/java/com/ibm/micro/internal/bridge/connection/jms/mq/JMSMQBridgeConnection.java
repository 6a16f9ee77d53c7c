/*
 * Turns a connection's parameter table into a queue manager connection factory and gives the base
 * connector the rest of what it asks for. initialiseConnectionFactory must run first, since it
 * fills the fields that the other methods read. Those are the sync and dead-letter queues, the
 * provider snapshot and the log of settings. createDestination maps the flows' bridge destinations
 * to session queues and topics.
 */
package com.ibm.micro.internal.bridge.connection.jms.mq;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.bridge.BridgeMessageProvider;
import com.ibm.micro.internal.bridge.NotificationSettings;
import com.ibm.micro.internal.bridge.connection.jms.common.JMSBridgeConnection;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A link to a queue manager through its JMS client: the queue manager is named by the
 * connection's "queueManager" key and reached at "host" and "port", or locally when "local" is
 * "true". The sync queue ("syncQName", default fmb.sync.q) and the dead-letter queue
 * ("deadLetterQueue", default SYSTEM.DEAD.LETTER.QUEUE) are queues of that queue manager.
 */
public class JMSMQBridgeConnection extends JMSBridgeConnection {

	protected static final String PROPERTY_QUEUE_MANAGER = "queueManager";

	private String queueManager = null;
	private String host = null;
	private String port = null;
	private boolean local = false;

	protected ConnectionFactory initialiseConnectionFactory(Hashtable params) throws JMSException, BridgeException {
		queueManager = (String) params.get(PROPERTY_QUEUE_MANAGER);
		if (queueManager == null) {
			throw new BridgeException(2119L, new Object[] {pipeName, PROPERTY_QUEUE_MANAGER});
		}
		// The match ignores case, so "TRUE" counts too. Any other value, or no value, means a
		// client connection over host and port.
		local = "true".equalsIgnoreCase((String) params.get("local"));
		host = (String) params.get("host");
		port = (String) params.get("port");
		syncQName = (String) params.get(PROPERTY_SYNC_Q_NAME);
		// With these defaults the link always has a sync queue and a dead-letter queue, even when
		// the keys are absent.
		if (syncQName == null) {
			syncQName = "fmb.sync.q";
		}
		dldName = (String) params.get(PROPERTY_DEAD_LTR_DEST);
		if (dldName == null) {
			dldName = "SYSTEM.DEAD.LETTER.QUEUE";
		}

		QueueManagerConnectionFactory factory = new QueueManagerConnectionFactory();
		factory.setQueueManager(queueManager);
		factory.setLocal(local);
		// Host and port are checked only for a remote link; a local link ignores them even when
		// set.
		if (!local) {
			if (host == null || port == null) {
				throw new BridgeException(2219L, new Object[] {params.get("name"), pipeName});
			}
			factory.setHostName(host);
			// A port that is not a number, such as "abc", makes parseInt throw a
			// NumberFormatException, not a BridgeException.
			factory.setPort(Integer.parseInt(port));
		}
		// This is reached only once every check has passed, so a missing key or host leaves the
		// connector uninitialised.
		initialised = true;
		return factory;
	}

	protected BridgeDestination getSyncQDestination() throws BridgeException {
		return new BridgeMessageProvider().createQueue(syncQName);
	}

	protected BridgeDestination getDeadLetterDestination() throws BridgeException {
		return new BridgeMessageProvider().createQueue(dldName);
	}

	/**
	 * A queue or topic of the queue manager under its name.
	 */
	protected Destination createDestination(Session session, BridgeDestination bridgeDestination)
			throws JMSException, BridgeException {
		if (bridgeDestination == null) {
			return null;
		}
		String type = bridgeDestination.getType();
		// Only queues and topics are known here, so a JNDI destination ends in error 2503, which
		// carries its type.
		if (type.equalsIgnoreCase("QUEUE")) {
			return session.createQueue(bridgeDestination.getName());
		} else if (type.equalsIgnoreCase("TOPIC")) {
			return session.createTopic(bridgeDestination.getName());
		}
		throw new BridgeException(2503L, new Object[] {type});
	}

	protected String internalShutdown(NotificationSettings status) {
		// There is no context to close. The string returned is the key under which
		// NotificationSettings reads the clean-disconnect text.
		return "clean.disconnect.message";
	}

	protected void writeStateSnapshotJMSProvider(Writer stream, int indentLevel, String indentString) throws IOException {
		// Host and port are written for a local link too, where they may be null.
		XMLWriter providerXML = new XMLWriter(stream, indentLevel, indentString, "MQJMS");
		providerXML.tagStart();
		providerXML.item("queue-manager", queueManager);
		providerXML.item("local", String.valueOf(local));
		providerXML.item("host", host);
		providerXML.item("port", port);
		providerXML.tagEnd();
	}
}
