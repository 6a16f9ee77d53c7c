package com.ibm.micro.admin;

/**
 * Represents a Listener.
 */
public interface Listener {

    /**
     * Returns the name of the listener
     *
     * @return String
     */
    String getName();

    /**
     * Returns the type of the listener
     *
     * @return String
     */
    String getType();

    /**
     * Returns the definition of the listener
     *
     * @return ListenerDefinition
     */
    ListenerDefinition getFullDefinition();

    /**
     * Returns a flag indicating whether the listener is started
     *
     * @return boolean
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    boolean isStarted()
        throws BrokerNotConnectedException, AdminException;

    /**
     * Returns the clients for the listener
     *
     * @return Client[]
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Client[] getClients()
        throws BrokerNotConnectedException, AdminException;

    /**
     * Start the listener
     *
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws ResourceNotFoundException if the listener does not exist
     * @throws AdminException Any other exception
     */
    void start()
    throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

    /**
     * Stop the listener optionally allowing activty to quiesce first
     *
     * @param quiesce quiesce activity before shutting down connections
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws ResourceNotFoundException if the listener does not exist
     * @throws AdminException Any other exception
     */
    void stop(boolean quiesce)
    throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

    /**
     * Restarts the listener
     * <br>
     * This stops the listener, and then starts it again. If the stop operation
     * times out, the restart will still proceed.
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws ResourceNotFoundException if the listener does not exist
     * @throws AdminException Any other exception
     */
    void restart()
    throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

    /**
     * This removes the listener. If the listener is currently running an exception will be returned.
     *
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws ResourceNotFoundException if the listener does not exist (or has been removed)
     * @throws AdminException Any other exception
     */
    void remove()
    throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

}
