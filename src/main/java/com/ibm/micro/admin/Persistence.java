package com.ibm.micro.admin;

/**
 * Provides information about persistence supported by
 * WebSphere MQ MicroBroker
 */
public interface Persistence {
    /**
     * Get the current object store size in bytes
     *
     * @return long object store bytes allocated
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getCurrentObjectStoreSize()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Get the current recovery log in bytes
     *
     * @return long recovery log bytes allocated
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    long getLogSize()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Get a persistence definiton from the existing persistence configuration
     *
     * @return PersistenceDefinition
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    PersistenceDefinition getDefinition()
    throws BrokerNotConnectedException, AdminException;

}
