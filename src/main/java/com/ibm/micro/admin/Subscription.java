package com.ibm.micro.admin;

/**
 * Represents a subscription in the messaging system.
 */
public interface Subscription {
	/**
	 * Unknown client type
	 */
	static final int CLIENT_TYPE_UNKNOWN = 0;
    /**
     * MQTT v3 client
     */
	static final int CLIENT_TYPE_MICROBROKER_MQTT = 1;
	/**
     * JMS SPI client
     */
	static final int CLIENT_TYPE_MICROBROKER_JMS = 2;
	
	/**
     * Returns the topic of this subscription
     *
     * @return the topic of this subscription
     */
    String getTopic();

    /**
     * Returns the id of this client subscribing.
     *
     * @return the id of this client
     */
    String getClientID();

    /**
     * Returns the QOS used by the subscriber to send this subscription
     *
     * @return the QOS
     */
    int getQOS();
    
    /**
     * Gets the client's type
     * @return CLIENT_TYPE_UNKNOWN, CLIENT_TYPE_MICROBROKER_MQTT or CLIENT_TYPE_MICROBROKER_JMS
     * @throws AdminException
     */
    int getType() throws AdminException;
    
    /**
     * If this is a durable subscription, returns the name of
     * the durable subscription.
     * @return String name
     * @throws AdminException
     */
    String getDurableName() throws AdminException;

    /**
     * Deletes this subscription
     *
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    void delete()
        throws BrokerNotConnectedException, AdminException;
}
