package com.ibm.micro.admin;

/**
 * Obtain information about the status of the publish / subscribe engine.
 * For queue information the calling code must cast to Messaging interface.
 */
public interface PublishSubscribeEngine {
    /**
     * Returns an array of retained publications for the given topic
     *
     * @param topic
     * @return an array of retained publications 
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    RetainedPublication[] getRetainedPublications(String topic)
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns an array of all retained publications in the system
     *
     * @return an array of retained publications
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    RetainedPublication[] getAllRetainedPublications()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Clear all retained messages for a topic
     *
     * @param topic
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    void clearRetainedPublications(String topic)
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns all subscribers for the given topic
     *
     * @param topic
     * @return an array of subscribers
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Subscription[] getSubscriptions(String topic)
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns all subscribers
     *
     * @return an array of subscribers
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Subscription[] getAllSubscriptions()
    throws BrokerNotConnectedException, AdminException;

    
}
