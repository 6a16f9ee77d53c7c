package com.ibm.micro.admin;

import com.ibm.micro.admin.bridge.Bridge;

/**
 * Represents a broker instance within the architecture.
 * <p>
 * A Broker can connect to other peers in the architecture via a Bridge,
 * this is configured using a Bridge block within the broker's configuration
 * file. All messages received at the broker prefixed with
 * <code>bridge/[name]</code> will be transferred to the remote broker.
 * <p>
 * Similarly all messages received at the remote broker will be prefixed with
 * <code>bridge/[name]</code> and made available to subscribers at the broker.
 */
public interface Broker {
    /**
     * Returns the name of the Broker.
     *
     * @return name
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    String getName()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the bridge.
     *
     * @return bridge
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Bridge getBridge()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the communications object for the Broker.
     *
     * @return communications
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Communications getCommunications()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the broker version.
     *
     * @return version
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    public String getVersion()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the broker uptime.
     *
     * @return uptime
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    public long getUptime()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the persistence object for the Broker.
     *
     * @return persistence
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Persistence getPersistence()
    throws BrokerNotConnectedException, AdminException;
    
    /**
     * Returns the number of messages sent.
     *
     * @return messages sent
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getMessagesSent()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the number of messages received.
     *
     * @return messages received
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getMessagesReceived()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the number of bytes sent.
     *
     * @return bytes sent
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getBytesSent()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the number of bytes received.
     *
     * @return bytes received
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getBytesReceived()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the number of publish / subscribe messages sent / received.
     *
     * @return publish / subscribe messages sent / received
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getPubSubMessagesSent()
    throws BrokerNotConnectedException, AdminException;
    
    /**
     * Received counterpart of getPubSubMessagesSent, counting publish / subscribe messages
     * arriving at the broker. Like every Broker getter it throws BrokerNotConnectedException when
     * the broker is not running, and AdminException for any other failure.
     */
    long getPubSubMessagesReceived()
    throws BrokerNotConnectedException, AdminException;
        
	 /**
     * Returns the number of publish / subscribe bytes sent / received.
     *
     * @return publish / subscribe bytes sent / received
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getPubSubBytesSent()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Received counterpart of getPubSubBytesSent, counting publish / subscribe bytes arriving at
     * the broker. It throws BrokerNotConnectedException when the broker is not running, and
     * AdminException for any other failure.
     */
    long getPubSubBytesReceived()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the number of queue messages sent / received.
     *
     * @return queue messages sent / received
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getQueueMessagesSent()
    throws BrokerNotConnectedException, AdminException;


    /**
     * Received counterpart of getQueueMessagesSent, counting queue messages arriving at the
     * broker. It throws BrokerNotConnectedException when the broker is not running, and
     * AdminException for any other failure.
     */
    long getQueueMessagesReceived()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the number of queue bytes sent / received.
     *
     * @return queue bytes messages sent / received
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getQueueBytesSent()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Received counterpart of getQueueBytesSent, counting queue bytes arriving at the broker. It
     * throws BrokerNotConnectedException when the broker is not running, and AdminException for
     * any other failure. Sent and received figures are separate counters, so a caller wanting the
     * total must add the two.
     */
    long getQueueBytesReceived()
    throws BrokerNotConnectedException, AdminException;




    /**
     * Returns the publish / subscribe engine.
     *
     * @return publish / subscribe engine
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    PublishSubscribeEngine getPublishSubscribeEngine()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the messaging (publish / subscribe plus queues) engine.
     *
     * @return messaging engine
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    MessagingEngine getMessagingEngine()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the tracing interface.
     *
     * @return trace
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Trace getTrace()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the broker definition.
     *
     * @return definition
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    BrokerDefinition getDefinition()
    throws BrokerNotConnectedException, AdminException;
}
