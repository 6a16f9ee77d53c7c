package com.ibm.micro;

import com.ibm.micro.persist.PubSubPersistence;

/**
 * Defines the outgoing interface for the Broker. Publish/ subscribe queues
 * should only have access to the Broker via this interface, they should
 * not be interested in or have any access to more complex or lower level methods.
 */
public interface BrokerOutFlow {

    /**
     * Supplies the persistence layer the broker uses to store pub/sub state.
     */
    public void setPersistenceInterface(PubSubPersistence pi);

    public void setSysMsgProcessor(SystemMessageProcessor proc);
    
}
