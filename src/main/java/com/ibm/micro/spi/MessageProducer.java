/*
 * Declares a producer that sends publications and queued messages within a session. Each send is
 * tied to the client's request msgID and may throw QueueFullException. A Transaction can be set on
 * the producer, and commit ends the work. The producer reports the messages it has received and
 * whether its received and pending lists are empty. Messages are created in two forms: from a
 * PayloadBuffer with MessageProperties, or from raw bytes with an offset and a Hashtable of
 * properties, which return ManagedMessage.
 */
package com.ibm.micro.spi;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Session;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A producer of messages to a queue or topic, within a session.
 */
public interface MessageProducer {
	public void delete(int msgId) throws BrokerComponentException;
	/**
	 * send is overloaded for a Publication and for a QueuedMessage, and both take the request
	 * msgID first.
	 */
	public void send(int msgID,Publication p) throws QueueFullException, BrokerComponentException;
	public void send(int msgID,QueuedMessage qm) throws QueueFullException, BrokerComponentException;
	public String getDestination();
	public void commit() throws BrokerComponentException;
	public void setTransactionObject(Transaction t);
	public void clearTransactionStateVariables();
	public boolean isRecievedMessagesEmpty();
	public int getNumReceivedMessages();
	public Vector getReceivedMessages();
	public boolean isPendingMessagesEmpty();
	public void sessionDeleted(int msgID) throws BrokerComponentException;
	/**
	 * These two factories take a PayloadBuffer and MessageProperties and have no expiry argument,
	 * unlike the byte-array versions below.
	 */
	public Publication createPublication(String topic, int qos, boolean retained, int priority, MessageProperties properties, PayloadBuffer payload) throws BrokerComponentException;
	public QueuedMessage createQueuedMessage(String destination, int qos,int priority, MessageProperties properties, PayloadBuffer buffer) throws BrokerComponentException;
	/** Creates a publication from a client's bytes and plain-value properties; expiry -1 means none given. */
	public ManagedMessage createPublication(String topic, int qos, boolean retained, int priority, long expiry, Hashtable properties, byte[] payload, int offset) throws BrokerComponentException;
	/** Creates a queued message from a client's bytes and plain-value properties; expiry -1 means none given. */
	public ManagedMessage createQueuedMessage(String destination, int qos, int priority, long expiry, Hashtable properties, byte[] payload, int offset) throws BrokerComponentException;
}

