package com.ibm.micro.admin;

/**
 * Represents a remote broker instance. An instance is used to obtain
 * branches to sub areas (persistence, communications, queuing etc)
 * <p>
 * @see BrokerFactory
 * @see Broker
 */
public interface RemoteBroker extends Broker {
    /**
     * Stops a remote broker.
     * The broker optionally allows activity to quiesce first
     * @param quiesce  quiesce activity before shutting down
     * @throws AdminException thrown if an exception is associated with the operation
     * @throws BrokerNotConnectedException If the broker is not running
     */
    void stop(boolean quiesce)
        throws AdminException, BrokerNotConnectedException;

    /**
     * Restarts the remote broker
     * <br>
     * This stops the broker and attempts to restart it. The remote broker is
     * required to be on the local host.
     * @throws AdminException thrown if an exception is associated with the operation
     * @throws BrokerNotConnectedException If the broker is not running
     */
    void restart()
        throws AdminException, BrokerNotConnectedException;
    
    /**
     * Perform a logon for using to perform administration operations on a remote broker.
     * 
     * @param user user
     * @param password password (or null)
     * @throws AdminException on any error
     */
    void logon(String user, String password)
        throws AdminException, ResourceNotFoundException;
    
    /**
     * Logoff the administration user.
     * 
     * @throws AdminException on any error
     */
    void logoff()
        throws AdminException;
}
