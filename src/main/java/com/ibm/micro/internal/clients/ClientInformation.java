package com.ibm.micro.internal.clients;

import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageState;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

/**
 * This is the Broker's representation of a 'client'.
 * This informationen contains information about the
 * current connection to the client (if any)
 */
public interface ClientInformation {

	/**
	 * Set the last time anything arrived from this
	 * client
	 */
	void setLastActive();

	/**
	 * @return the time anything arrived from this
	 * client
	 */
	long getLastActive();

	/**
	 * Set whether this client is local to the broker
	 * @param b
	 */
	void setLocalToBroker(boolean b);

	/**
	 * @return whether this client is local to the broker
	 */
	boolean isLocalToBroker();

	/**
	 * @return the time this client connected
	 */
	long getConnectionTime();

	/**
	 * @return the client identifier
	 */
	String getClientId();

	/**
	 * @return the name of the stack manager for this client
	 */
	String getStackManagerName();

	/**
	 * @return the default queue for this client (created if not defined)
	 * @throws BrokerComponentException
	 */
	Queue getDefaultQueue(Transaction transaction) throws BrokerComponentException;

	/**
	 * Delete any resources associated with this client identifier
	 */
	void delete(Transaction transaction) throws BrokerComponentException;

	/**
	 * @return whether this client is durable
	 */
	boolean isDurable();

	/**
	 * @return flag to indicate if the client is connected
	 */
	boolean isConnected();
	
	/**
	 * Set the client as connected
	 */
	void reconnected(Transaction transaction, String protocol, String protocolVersion) throws ObjectManagerException;

	/**
	 * Set the client as disconnected
	 */
	void setDisconnected(Transaction transaction) throws BrokerComponentException, ObjectManagerException;

	/**
	 * Add a message state to this connection
	 * @param type
	 * @param messageState
	 * @throws BrokerComponentException 
	 */
	void addState(byte type, Transaction transaction, ObjectStore queueStorage, String handle, MessageState messageState) throws BrokerComponentException;

	/**
	 * @param type the type of state required
	 * @param handle the handle associated with the state
	 * @return the message state required
	 * @throws BrokerComponentException 
	 */
	MessageState getState(byte type, Transaction transaction, String handle) throws BrokerComponentException;

	/**
	 * @param type the type of state required
	 * @param handle the handle associated with the state
	 * @return the message state removed
	 * @throws BrokerComponentException 
	 */
	MessageState removeState(byte type, Transaction transaction, String handle) throws BrokerComponentException;

	/**
	 * @param type the type of states required
	 * @return an iterator for iterating over all states
	 * of this type
	 * @throws BrokerComponentException 
	 */
	Iterator getStateKeyIterator(byte type) throws BrokerComponentException;

	/** Recieve message state - i.e. delivered from broker to client*/
	static final byte RECV_STATE = 0;

	/** Send message state - i.e. sent by client */
	static final byte SEND_STATE = 1;

	/**
	 * @param type the type of states required
	 * @return the number of states of this type
	 * @throws BrokerComponentException 
	 */
	long getStateSize(byte type, Transaction transaction) throws BrokerComponentException;

	/**
	 * @return the protocol used to connect this client
	 */
	String getProtocolName();

	/**
	 * @return the protocol version used to connect this client
	 */
	String getProtocolVersion();

	/**
	 * Return the token associated with this client information.
	 * This can be used to retrieve the persistent values.
	 */
	Token getToken();
	
	/**
	 * Associate a queue handle with this client.
	 * Temporary queue handles are associated with the client 
	 * that created them and are deleted when the client 
	 * disconnects. 
	 * 
	 * @param key used to identify this queue handle
	 * @param queueHandle the queue handle to add.
	 */
    public void addQueueHandle(Object key, QueueHandle queueHandle);
    
    /**
     * Return a queue handle associated with this client.
     * 
     * @param key used to identify the queue handle
     * @return queueHandle the queue handle object
     */
    public QueueHandle getQueueHandle(Object key);
    
    /**
     * Remove a queue handle associated with this client.
     *    
     * @param key used to identify the queue handle to be removed.
     * @return queueHandle the queue handle removed
     */
    public QueueHandle removeQueueHandle(Object key);
    
    /**
     * Return an iterator over the queue handles for this client
     * @return the queue handle iterator
     */
    public java.util.Iterator getAllQueueHandles();
    
    /**
     * Return the default queue for this client.  This may return
     * null if a default queue hasn't been set, this is typically
     * because this object is used transiently to represent the
     * client
     * @return the default queue name, or null
     */
    public String getDefaultQueueName();
                                           
    /**
     * Set the default queue name for this client information
     * 
     * @param defaultQueue
     */
    public void setDefaultQueueName(String defaultQueue);

    /**
     * Return the queue this client's messages without a subscription are put on.
     * 
     * @param transaction the transaction to look the queue up in
     * @return the transmission queue, or null if it does not exist
     */
    public Queue getTransmissionQueue(Transaction transaction) throws BrokerComponentException;

    /**
     * Return the name of the queue this client's messages without a subscription are put on.
     * 
     * @return the transmission queue name
     */
    public String getTransmissionQueueName();

}
