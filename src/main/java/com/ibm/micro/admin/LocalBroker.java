package com.ibm.micro.admin;

/**
 * Represents a local broker instance. An instance is used to manage the
 * lifecycle of the broker (start / stop), and obtain branches to sub areas
 * (persistence, communications, bridge, queuing etc)
 * <p>
 * @see BrokerFactory
 * @see Broker
 */
public interface LocalBroker extends Broker {
    /**
     * Starts the broker
     * @throws AdminException Any other exception
     */
    void start()
        throws AdminException;

    /**
     * Stops a broker optionally allowing activity to quiesce first
     * @param quiesce  quiesce activity before shutting down
     * @throws AdminException Any other exception
     */
    void stop(boolean quiesce)
        throws AdminException;

    /**
     * Restarts the broker
     * <br>
     * This stops the broker, and then starts it again. If this stop operation
     * times out, the restart will still proceed.
     * @throws AdminException Any other exception
     */
    void restart()
        throws AdminException;

    /**
     * Indicates if the broker is running
     *
     * @return boolean
     * @throws AdminException Any other exception
     */
    boolean isRunning()
    	throws AdminException;
}
