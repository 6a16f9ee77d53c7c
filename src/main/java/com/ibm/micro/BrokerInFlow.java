package com.ibm.micro;

import com.ibm.micro.storage.Publication;

/**
 * Defines the incoming interface for the Broker. Publish/ subscribe queues
 * should only have access to the Broker via this interface, they should
 * not be interested in or have any access to more complex or lower level methods.
 */
public interface BrokerInFlow extends PubSubInFlow {
    
    /**
     * Enables or disables the supplied publication
     * @param pubHandle The ID of the publication to enable / disable
     * @param enable The enabling state to apply
     * @return The previous enabling status of this publication
     */
    public boolean pubEnable(long pubHandle, boolean enable);
    
    /**
     * Signals to the broker that this client has died, associated memory can be reclaimed
     * @param id The ID of the client to be removed
     */
    public void clientDied(String id);
    
    /**
     * Looks up a publication in the in memory cache
     * @param pubId the unique reference for a publication 
     * @return The Publication object that can be used to access the stored publication message
     */
    public Publication getPublication(long pubId);
    
    /**
     * Populates the DUP field on a specific publication
     * @param pubHandle
     * @param dupstr
     */
    public void setPubDup(long pubHandle, String dupstr);

    /**
     * Updates the state of the publication to acknowledge that it has been delivered to a client
     * @param pubHandle
     * @param id The client Id to acknowledge
     * @param type The ack type to update for that client (see Pub ACK states in PubSubQueue)
     * @return True if the publication has been released for GC
     */
    public boolean pubSent(long pubHandle, String id, int type);
    
    /**
     * Called on reconnection of a client to clean up previous state, subscriptions are retained
     * @param id The identity of the client that has reconnected
     * @return True if this is a new client
     */
    public boolean clean(String id);
    
    /**
     * Returns the live client count
     * @return The # of live clients
     */
    public int getClientCount();
}
