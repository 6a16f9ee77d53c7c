package com.ibm.micro.admin;

import com.ibm.micro.internal.admin.BrokerFactoryImpl;
import com.ibm.mqttclient.factory.MqttProperties;

/**
 * Creates new local brokers and obtains references to existing brokers
 */
public interface BrokerFactory {
    /**
     * Obtain an instance of the broker factory
     */
    static final BrokerFactory INSTANCE = BrokerFactoryImpl.newInstance();

    /**
     * Creates a WebSphere MQ MicroBroker
     *
     * @param definition  defines the broker to be created
     * @return a LocalBroker
     * @throws DuplicateResourceException if a broker already exists with that name
     * @throws AdminException an internal error code
     */
    LocalBroker create(BrokerDefinition definition)
        throws DuplicateResourceException, AdminException;

    /**
     * Creates a secure WebSphere MQ MicroBroker
     *
     * @param definition  defines the broker to be created
     * @return a LocalBroker
     * @throws DuplicateResourceException if a broker already exists with that name
     * @throws AdminException an internal error code
     */   
    LocalBroker createSecureBroker(BrokerDefinition definition, String keyStorePass)
        throws DuplicateResourceException, AdminException;

    /**
     * Returns a BrokerDefinition from which a broker can be created
     *
     * @param brokerName the name of the broker
     * @return definition  defines the broker to be created
     */
    BrokerDefinition createBrokerDefinition(String brokerName);

    /**
     * Tests whether a broker with the specified name already exists
     *
     * @param brokerName the name of the broker
     * @return boolean
     * @throws AdminException an internal error code
     */
    boolean exists(String brokerName)
    		throws AdminException;

    /**
     * Returns a list of the brokers defined to this host
     *
     * @return an Array of broker names
     * @throws AdminException an internal error code
     */
    String[] list()
    	throws AdminException;

    /**
     * Returns a LocalBroker that represents a broker instance
     *
     * @param brokerName the name of the broker
     * @return LocalBroker a local broker
     * @throws ResourceNotFoundException if the broker does not exist
     * @throws AdminException an internal error code
     */
    LocalBroker getByName(String brokerName)
        throws ResourceNotFoundException, AdminException;

    /**
     * Returns a RemoteBroker that represents a broker instance
     *
     * @param address the address of the broker (in the format tcp://[name]:port;localClientId)
     * @return a remote broker
     * @throws AdminException an internal error code
     */
    RemoteBroker getByAddress(String address)
    	throws ResourceNotFoundException, AdminException;
    
    /**
     * Returns a RemoteBroker that represents a broker instance. If the
     * broker requires a user and password (configured by the brokers administrator)
     * then these must be specified in the <code>properties</code> parameter.
     *
     * @param address the address of the broker (in the format tcp://[name]:port;localClientId)
     * @param properties a set of properties used to perform mutual authentication
     * @return a remote broker
     * @throws AdminException an internal error code
     */
    RemoteBroker getByAddress(String address, MqttProperties properties)
	throws ResourceNotFoundException, AdminException;

    /**
     * Deletes a Broker
     *
     * @param brokerName the name of the broker to delete
     * @throws ResourceInUseException if the broker is running
     * @throws ResourceNotFoundException if the broker does not exist
     * @throws AdminException an internal error code
     */
    void delete(String brokerName)
        throws ResourceInUseException,ResourceNotFoundException, AdminException;
}
