package com.ibm.micro.admin;

/**
 * Provides information about communications supported by
 * WebSphere MQ MicroBroker, along with methods for
 * controlling listeners.
 */
public interface Communications {
    /**
     * Return the number of clients
     *
     * @return int
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    int getNumberOfClients()
    throws BrokerNotConnectedException, AdminException;

    /**
     * Create a listener definition
     * @param name name of listener
     * @param type type of listener
     * @param protocol protocol of listener
     * @return ListenerDefiniton
     */
    ListenerDefinition createListenerDefinition(String name, String type, String protocol) ;
    
    /**
     * Create a MQTT TCP listener definition
     * @param port port for the listener
     * @return MQTTTCPListenerDefiniton
     * @throws InvalidParameterException
     */
    MQTTTCPListenerDefinition createMQTTTCPListenerDefinition(int port) throws InvalidParameterException;
    
    /**
     * Create a MQTT Local listener definition
     * @return MQTTLocalListenerDefiniton
     */
    MQTTLocalListenerDefinition createMQTTLocalListenerDefinition();
    
    /**
     * Create a MQTT TLS TCP listener definition
     * @param port port for the listener
     * @return MQTTTLSListenerDefiniton
     * @throws InvalidParameterException
     */
    MQTTTLSListenerDefinition createMQTTTLSListenerDefinition(int port) throws InvalidParameterException;
    
    /**
     * Create a new listener
     * @param definition defines the listener to be created
     * @return Listener
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws DuplicateResourceException if a listener exists
     *  with the same id
     * @throws AdminException Any other exception
     */
    Listener addListener(ListenerDefinition definition)
    throws BrokerNotConnectedException,
        DuplicateResourceException, AdminException;
    
    /**
     * Create a new tcp listener
     * @param definition defines the tcp listener to be created
     * @return MQTTTCPListener
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws DuplicateResourceException if a listener exists
     *  with the same id
     * @throws AdminException Any other exception
     */
    MQTTTCPListener addTCPListener(MQTTTCPListenerDefinition definition)
    throws BrokerNotConnectedException,
        DuplicateResourceException, AdminException;
    
    /**
     * Create a new local listener
     * @param definition defines the local listener to be created
     * @return MQTTLocalListener
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws DuplicateResourceException if a listener exists
     *  with the same id
     * @throws AdminException Any other exception
     */
    MQTTLocalListener addLocalListener(MQTTLocalListenerDefinition definition)
    throws BrokerNotConnectedException,
        DuplicateResourceException, AdminException;
    
    /**
     * Create a new tls listener
     * @param definition defines the tls listener to be created
     * @return MQTTTLSListener
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws DuplicateResourceException if a listener exists
     *  with the same id
     * @throws AdminException Any other exception
     */
    MQTTTLSListener addTLSListener(MQTTTLSListenerDefinition definition)
    throws BrokerNotConnectedException,
        DuplicateResourceException, AdminException;
    
    /**
     * Get a listener for an instance id
     * @param id id of the listener
     * @return Listener
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws ResourceNotFoundException if a listener does not exist
     *  with the same id
     * @throws AdminException Any other exception
     */
    Listener getListener(String id)
    throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;

    /**
     * Get a list of listeners
     * @return Listener[]
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Listener[] getListeners()
    throws BrokerNotConnectedException, AdminException;
    
    /**
     * Get the MQTT v3 clients connected to the broker
     *
     * @return client[]
     * @throws BrokerNotConnectedException If the broker is not running
     * @throws AdminException Any other exception
     */
    Client[] getClients()
    throws BrokerNotConnectedException, AdminException;
    
    /**
     * Obtain a specific MQTT v3 client
     *
     * @param clientId id of the client
     * @return client
     * @throws ResourceNotFoundException if a client with specified id does not exist
     */
    Client getClient(String clientId)
    throws BrokerNotConnectedException, ResourceNotFoundException, AdminException;
}
