package com.ibm.micro.admin;

/**
 * Represents a retained publication in the messaging system.
 */
public interface RetainedPublication {
    /**
     * Returns the topic of the retained publication
     *
     * @return the topic of the retained publication
     */
    String getTopic();

    /**
     * Returns the payload of the publication
     *
     * @return the payload
     */
    byte[] getPayload();

    /**
     * Returns the QOS used by the publisher to send the retained publication
     *
     * @return the QOS
     */
    int getQOS();

    /**
     * Deletes this publication from the retained messaging service
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    void delete()
        throws BrokerNotConnectedException, AdminException;
}
