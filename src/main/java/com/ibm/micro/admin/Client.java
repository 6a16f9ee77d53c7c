package com.ibm.micro.admin;

/**
 * Represents a Client.
 */
public interface Client {

    /**
     * Returns the protocol
     *
     * @return String
     */
    String getProtocol()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

    /**
     * Returns the protocol version
     *
     * @return String
     */
    String getProtocolVersion()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;


    /**
     * Returns the client id
     *
     * @return String
     */
    String getName()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
        
    /**
     * Returns if the client is connected to the server
     *
     * @return boolean
     */
    boolean isConnected() 
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
        
    /**
     * Returns the last activity time of this client
     *
     * @return String
     */
    String getLastActivityTime()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
    
    /**
     * Returns the time this client connected to the server
     *
     * @return String
     */
    String getConnectionTime()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
        
    /**
     * Returns the number of messages queued up for this client
     *
     * @return int
     */
    int getNumberOfQueuedMessages()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
    
    /**
     * Returns the number of in flight messages for this client
     *
     * @return int
     */
    int getNumberOfInFlightMessages()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
    
    /**
     * Returns the number of subscriptions for this client
     *
     * @return int
     */
    int getNumberOfSubscriptions()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
    
    /**
     * Returns a flag indicating the existence of a clean session for this client
     * 
     * @return boolean
     */
    boolean isCleanSession()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
    
    /**
     * Returns an array of subscriptions for this client
     *
     * @return Subscription[]
     */
    Subscription[] getSubscriptions()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

    /**
     * Disconnects (or aborts) the client
     *
     * @param discardMessages
     */
    void disconnect(boolean discardMessages)
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
    
    /**
     * Flushes (removes some un-needed objects from memory). 
     * 
     * Note: This must only be used if the client is disconnected, otherwise, the client may be unrecoverable. 
     */
    void flush()
        throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
}
