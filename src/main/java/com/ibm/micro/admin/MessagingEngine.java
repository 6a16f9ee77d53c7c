package com.ibm.micro.admin;

/**
 * Extends the PublishSubscribeEngine with methods to manage queues
 */
public interface MessagingEngine extends PublishSubscribeEngine {

    /**
     * Create a static queue from the supplied queue definition.
     * Once the queue has been created a producer or consumer can
     * obtain the queue using the JMS SPI.
     * @param definition the queue definition
     * @throws AdminException
     */
    void createStaticQueue(QueueDefinition definition)
    throws AdminException;

    /**
     * Returns all dynamic queues
     *
     * @return an array of queues
     */
    Queue[] getDynamicQueues()
    throws AdminException;

    /**
     * Returns all static queues
     *
     * @return an array of queues
     */
    Queue[] getStaticQueues()
    throws AdminException;

    /**
     * Returns all temporary queues
     *
     * @return an array of queues
     */
    Queue[] getTemporaryQueues()
    throws AdminException;

    /**
     * Creates a queue definition. A QueueDefinition is used for creation of
     * static queues
     * @param name
     * @return QueueDefinition
     * @throws AdminException any other exception
     */
    QueueDefinition createQueueDefinition(String name)
        throws AdminException;
}
