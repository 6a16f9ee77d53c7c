/*
 * Stand-in for the JMS connection factory of a queue manager's client library, a server product
 * that cannot be had here. The MQJMS connector names the queue manager and either its host and
 * port (a client connection) or nothing more (a local connection). This stand-in opens the
 * connection on a JMS provider found through JNDI instead: the initial context factory is the
 * one the JVM's JNDI environment names (system property java.naming.factory.initial, or a
 * jndi.properties resource), the provider URL is tcp://<host>:<port> for a client connection and
 * vm://<queueManager> for a local one (the URL forms ActiveMQ takes), and the connection factory
 * is looked up under the name "ConnectionFactory". Queues and topics are then the provider's, by
 * the same names. Channels, SSL and the pub/sub broker version have no counterpart here.
 */
package com.ibm.micro.internal.bridge.connection.jms.mq;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Connections to one queue manager, local or reached by host and port.
 */
public class QueueManagerConnectionFactory implements ConnectionFactory {

	private String queueManager = "";
	private String hostName = "localhost";
	private int port = 1414;
	private boolean local = false;

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param local true for a queue manager in this JVM, false for one reached by host and port
	 */
	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * @return the provider's connection factory for this queue manager
	 */
	private ConnectionFactory getProviderFactory() throws JMSException {
		Hashtable env = new Hashtable();
		env.put(Context.PROVIDER_URL, local ? "vm://" + queueManager : "tcp://" + hostName + ":" + port);
		try {
			Context context = new InitialContext(env);
			try {
				return (ConnectionFactory) context.lookup("ConnectionFactory");
			} finally {
				context.close();
			}
		} catch (NamingException e) {
			JMSException jmse = new JMSException("Queue manager " + queueManager + " is not available: " + e);
			jmse.setLinkedException(e);
			throw jmse;
		}
	}

	public Connection createConnection() throws JMSException {
		return getProviderFactory().createConnection();
	}

	public Connection createConnection(String userName, String password) throws JMSException {
		return getProviderFactory().createConnection(userName, password);
	}

	public JMSContext createContext() {
		throw new UnsupportedOperationException();
	}

	public JMSContext createContext(String userName, String password) {
		throw new UnsupportedOperationException();
	}

	public JMSContext createContext(String userName, String password, int sessionMode) {
		throw new UnsupportedOperationException();
	}

	public JMSContext createContext(int sessionMode) {
		throw new UnsupportedOperationException();
	}
}
