package com.ibm.micro.internal.messagingengine.admin;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.Transaction;

/**
 *
 * Interface exposed by the messaging engine for administration purposes.
 *
 */
public interface MessagingEngineAdmin {

    /**
     * Gets the messages sent statistic
     * @return the current messages sent statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getMessagesSent() throws BrokerException;

    /**
     * Gets the messages received statistic
     * @return the current messages received statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getMessagesReceived() throws BrokerException;

    /**
     * Gets the bytes sent statistic
     * @return the current bytes sent statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getBytesSent() throws BrokerException;

    /**
     * Gets the bytes received statistic
     * @return the current bytes received statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getBytesReceived() throws BrokerException;
    
    /**
     * Gets the publish/subscribe messages sent statistic
     * @return the current publish/subscribe messages sent statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getPubSubMessagesSent() throws BrokerException;

    /**
     * Gets the publish/subscribe messages received statistic
     * @return the current publish/subscribe messages received statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getPubSubMessagesReceived() throws BrokerException;

    /**
     * Gets the publish/subscribe bytes sent statistic
     * @return the current publish/subscribe bytes sent statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getPubSubBytesSent() throws BrokerException;

    /**
     * Gets the publish/subscribe bytes received statistic
     * @return the current publish/subscribe bytes received statistic
     * @throws BrokerException if this request cannot be actioned
     */
    public long getPubSubBytesReceived() throws BrokerException;
    
    /**
     * Gets the queue messages sent statistic, which counts only point-to-point queue traffic and
     * excludes publish/subscribe messages.
     */
    public long getQueueMessagesSent() throws BrokerException;
    
    /**
     * Gets the queue messages received statistic, counting only queue traffic; the overall
     * received total adds this to the publish/subscribe count.
     */
    public long getQueueMessagesReceived() throws BrokerException;
    
    /**
     * Gets the queue bytes sent statistic, the queue share of the overall bytes sent total.
     */
    public long getQueueBytesSent() throws BrokerException;
    
    /**
     * Gets the queue bytes received statistic, the queue share of the overall bytes received
     * total.
     */
    public long getQueueBytesReceived() throws BrokerException;
    
    /**
     * Returns an array of current subscription records.
     * @param tran The transaction to use
     * to retrieve the subscription records.
     * @return an array of current subscription records
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error.
     */
    public Subscription[] getAllSubscriptions(Transaction tran) throws BrokerException;

    /**
     * Returns an array of subscription records that are defined against the
     * given topic wildcard.
     * @param topicWildcard The topic wildcard
     * @return an array of subscription records defined against the given topic wildcard.
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error.
     */
    public Subscription[] getSubscriptions(String topicWildcard) throws BrokerException;

    /**
     * Returns an array of the retained publication records that
     * match the given wildcarded topic
     * @param wildcardedTopic The wildcarded topic
     * @return an array of retained publication records
     *
     *
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error
     */
    public Publication[] getRetainedPublications(String wildcardedTopic)
        throws BrokerException;

    /**
     * Returns an array of all the retained publication records
     * @return an array of all the retained publication records
     *
     *
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error
     */
    public Publication[] getAllRetainedPublications()
        throws BrokerException;

    /**
     * Clears the retained publication records for the given
     * topic wildcard.
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error
     */
    public void clearRetainedPublications(Transaction tran, String topicWildcard)
        throws BrokerException;

}
