package com.ibm.micro.internal.bridge.connection.jms.jndi;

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
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A link to a JMS provider found through JNDI: the initial context is made from the
 * connection's "jndiProperty" settings, and the connection factory, the sync queue and the
 * dead-letter destination are looked up under the keys "connectionFactoryKey", "syncQName" and
 * "deadLetterDestKey". Without a sync queue key the link does not carry QoS 2 messages.
 */
public class JMSJNDIBridgeConnection extends JMSBridgeConnection {

	protected static final String PROPERTY_JNDI = "jndiProperty";
	protected static final String PROPERTY_CONNECTION_FACTORY_KEY = "connectionFactoryKey";
	protected static final String PROPERTY_DEAD_LTR_DEST_KEY = "deadLetterDestKey";

	private Context context = null;
	private Hashtable jndiProperties = null;
	private String connectionFactoryKey = null;

	/**
	 * Makes the initial context and looks the connection factory up in it.
	 */
	protected ConnectionFactory initialiseConnectionFactory(Hashtable params) throws JMSException, BridgeException {
		jndiProperties = (Hashtable) params.get(PROPERTY_JNDI);
		connectionFactoryKey = (String) params.get(PROPERTY_CONNECTION_FACTORY_KEY);
		if (connectionFactoryKey == null) {
			throw new BridgeException(2119L, new Object[] {pipeName, PROPERTY_CONNECTION_FACTORY_KEY});
		}
		syncQName = (String) params.get(PROPERTY_SYNC_Q_NAME);
		dldName = (String) params.get(PROPERTY_DEAD_LTR_DEST_KEY);
		closeIfQoS2Unsupported = (syncQName == null);
		try {
			context = new InitialContext(jndiProperties == null ? new Hashtable() : jndiProperties);
			ConnectionFactory factory = (ConnectionFactory) context.lookup(connectionFactoryKey);
			initialised = true;
			return factory;
		} catch (NamingException e) {
			throw toJMSException(e);
		}
	}

	private JMSException toJMSException(NamingException e) {
		JMSException jmse = new JMSException(e.toString());
		jmse.setLinkedException(e);
		return jmse;
	}

	protected BridgeDestination getSyncQDestination() throws BridgeException {
		return (syncQName == null) ? null : new BridgeMessageProvider().createJNDIDestination(syncQName);
	}

	protected BridgeDestination getDeadLetterDestination() throws BridgeException {
		return (dldName == null) ? null : new BridgeMessageProvider().createJNDIDestination(dldName);
	}

	/**
	 * A JNDI destination is looked up by its name as key; a queue or topic is made by the
	 * session under its name.
	 */
	protected Destination createDestination(Session session, BridgeDestination bridgeDestination)
			throws JMSException, BridgeException {
		if (bridgeDestination == null) {
			return null;
		}
		String type = bridgeDestination.getType();
		if (type.equalsIgnoreCase("JNDI")) {
			try {
				return (Destination) context.lookup(bridgeDestination.getName());
			} catch (NamingException e) {
				InvalidDestinationException ide = new InvalidDestinationException(e.toString());
				ide.setLinkedException(e);
				throw ide;
			}
		} else if (type.equalsIgnoreCase("QUEUE")) {
			return session.createQueue(bridgeDestination.getName());
		} else if (type.equalsIgnoreCase("TOPIC")) {
			return session.createTopic(bridgeDestination.getName());
		}
		throw new BridgeException(2503L, new Object[] {type});
	}

	/**
	 * Closes the initial context.
	 */
	protected String internalShutdown(NotificationSettings status) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15675, pipeName, e);
			}
			context = null;
		}
		return "clean.disconnect.message";
	}

	protected void writeStateSnapshotJMSProvider(Writer stream, int indentLevel, String indentString) throws IOException {
		XMLWriter providerXML = new XMLWriter(stream, indentLevel, indentString, "JNDI");
		providerXML.tagStart();
		providerXML.item("connection-factory-key", connectionFactoryKey);
		if (jndiProperties != null) {
			providerXML.item("initial-context-factory", (String) jndiProperties.get(Context.INITIAL_CONTEXT_FACTORY));
			providerXML.item("provider-url", (String) jndiProperties.get(Context.PROVIDER_URL));
		}
		providerXML.tagEnd();
	}
}
