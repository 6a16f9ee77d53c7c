package com.ibm.micro.admin;

import java.util.Hashtable;

/**
 * Encapsulates configuration of a WebSphere MQ MicroBroker. A BrokerDefinition
 * is used to create a new broker and can be obtained to characterize
 * an existing one
 */
public interface BrokerDefinition {
    /**
     * Broker system property for specifying broker data directory
     */
    final static String BROKER_DATA_DIR = "microbroker.data";
    /**
     * Broker system property for specifying broker port
     */
    final static String BROKER_PORT = "microbroker.port";

    /**
     * Sets the broker data directory
     * <p>
     * Note: this attribute can not be obtained from
     * an existing broker
     * @param path to broker data directory
     */
    void setDataDirectory(String path);

    /**
     * Returns the broker's data directory
     * @return the path to the broker data directory
     */
    String getDataDirectory();

    /**
     * Sets the broker name
     * <p>
     * Note: this attribute can not be obtained from
     * an existing broker
     * @param brokerName the name of the broker
     */
    void setName(String brokerName);

    /**
     * Returns the broker name
     * @return the name of the broker
     */
    String getName();    

    /**
     * The port that the broker will listen on. Port 1883 is the port
     * allocated by IANA for the MQTT protocol. However, this is not
     * mandatory for the use of the protocol.
     *
     * @param port
     */
    void setPort(int port);
    
    /**
     * The TLS port that the broker will listen on.
     *
     * @param port
     */
    void setTLSPort(int port);

    /**
     * Obtain the port used for non-TLS connections.
     *
     * @return the port used for Client connections.
     */
    int getPort();
    
    /**
     * Obtain the port used for TLS connections.
     *
     * @return the port used for Client connections.
     */
    int getTLSPort();
    
    /**
     * Get the maximum message size that can be sent to this broker
     * by a client. This value is set in the broker definition an
     * cannot be overridden in the topic or client definition.
     *
     * If a limit is not set, defaults to Integer.MAX_VALUE.
     *
     * @return The maximum message size in bytes.
     */
    int getMaximumMessageSize();

    /**
     * Set the maximum message size that can be sent to this broker
     * by a client. This value is set in the broker definition an
     * cannot be overridden in the topic or client definition.
     *
     * If a limit is not set, defaults to Integer.MAX_VALUE.
     *
     * @param maxSize The maximum message size in bytes.
     */
    void setMaximumMessageSize(int maxSize);

    /**
     * Returns the administrator password.
     *
     * @return the administrator password
     */
    String getAdminPassword();

    /**
     * Sets the administrator password.
     * To unset the password, set it to null.
     *
     * @param adminPassword The administrator password
     */
    void setAdminPassword(String adminPassword);

    /**
     * Returns the administrator user id.
     *
     * @return the administrator user id
     */
    String getAdminUser();
    
    /**
     * Sets the administrator user id.
     *
     * @param adminUser The administrator user id
     */
    void setAdminUser(String adminUser);
    
    /**
     * Returns the maximum number of concurrent MQTT v3 clients
     * <p>
     * A value of -1 indicates that there is no limit
     *
     * @return the maximum number of concurrent clients
     */
    int getMaxNumberOfClients();
    
    /**
     * Sets the maximum number of concurrent MQTT v3 clients
     *
     * @param clients concurrent clients
     */
    void setMaxNumberOfClients(int clients);
    
    /**
     * Enable or disable local performance optimizations.
     * Defaults to true. 
     *  
     * @param local
     */
    void setLocalOptimizationEnabled(boolean local);
    
    /**
     * Indicates if local performance optimizations are enabled.
     */
    public boolean isLocalOptimizationEnabled();
    
    /**
     * Returns the queuing configuration.
     *
     * @return queuing configuration
     */
    QueuingDefinition getQueuingDefinition();

    /**
     * Sets the queuing configuration.
     *
     * @param definition queuing configuration
     */
    void setQueuingDefinition(QueuingDefinition definition);

    /**
     * Returns default message expiry for messages which have not explicitly expired.
     * Messages retained when the broker is shutdown, or otherwise where the sender does
     * not specify an expiry will be expired using this default value.
     *
     * @return default message expiry
     */
    long getMessageExpiryDefault();
    
    /**
     * Sets default message expiry for messages which have not explicitly expired.
     * Messages retailed when the broker is shutdown, or otherwise where the sender does
     * not specify an expiry will be expired using this default value.
     *
     * @param expiry default expiry
     */
    void setMessageExpiryDefault(long expiry);
    
    /**
     * Sets the MQTT v3 protocol configuration parameter to control the number of
     * concurrent unacknowledged QOS 1 and 2 messages.
     *
     * @param window
     */
    void setMQTTV3InFlightWindow(int window);
    
    /**
     * Returns the current (or post start broker) MQTT v3 protocol configuration parameter
     * governing the number of concurrent unacknowledged QOS 1 and 2 messages.
     *
     * @return MQTT protocol inflight window
     */
    int getMQTTV3InFlightWindow();
    
    /**
     * Set whether the broker should be started after creation.
     *
     * @param start
     */
    void setAutoStartEnabled(boolean start);
    
    /**
     * Indicates if the broker should be started after creation.
     *
     * @return boolean
     */
    boolean isAutoStartEnabled();
    
    /**
     * Property used to set default instance level TLS truststore.
     * <p>
     * File is relative to the broker data directory.
     *
     * @param truststore
     */
    void setTLSTruststore(String truststore);
    
    /**
     * Property used to set default instance level keystore
     * <p>
     * File is relative to the broker data directory.
     *
     * @param keystore
     */
    void setTLSKeystore(String keystore);
    
    /**
     * Property used to set default instance level ssl keystore password
     *
     * @param keystorePassword
     */
    void setTLSKeystorePassword(String keystorePassword);
    
    /**
     * Property used to set default instance level ssl key password
     *
     * @param keyPassword
     */
    void setTLSKeyPassword(String keyPassword);
    
    /**
     * Property used to set default instance level trust manager algorithm
     *
     * @param trustManagerAlgorithm
     */
    void setTLSTrustManagerAlgorithm(String trustManagerAlgorithm);
    
    /**
     * Property used to set default instance level keystore type
     *
     * @param keystoreType
     */
    void setTLSKeystoreType(String keystoreType);
    
    /**
     * Property used to set default instance level protocol
     *
     * @param protocol
     */
    void setTLSProtocol(String protocol);
    
    /**
     * Property used to set default instance level security provider
     *
     * @param securityProvider
     */
    void setTLSSecurityProvider(String securityProvider);
    
    /**
     * Property used to set the default instance level cipher suites
     *
     * @param cipherSuites
     */
    void setTLSCipherSuites(String cipherSuites);
    
    /**
     * Property used to set the default instance level client authentication property
     *
     * @param requireClientCertificate
     */
    void setTLSRequireClientCertificate(boolean requireClientCertificate);
    
    /**
     * Returns the additional TLS properties.
     *
     * @return properties
     */
    Hashtable getTLSproperties();
    
    /**
     * Property used to get default instance level TLS truststore.
     * <p>
     * File is relative to the broker data directory.
     *
     * @return String
     */
    String getTLSTruststore();
    
    /**
     * Property used to get the default instance level keystore.
     * <p>
     * File is relative to the broker data directory.
     *
     * @return String
     */
    String getTLSKeystore();
    
    /**
     * Property used to get default instance level trust manager algorithm
     *
     * @return String
     */
    String getTLSTrustManagerAlgorithm();
    
    /**
     * Property used to get default instance level keystore type
     *
     * @return String
     */
    String getTLSKeystoreType();
    
    /**
     * Property used to get default instance level protocol
     *
     * @return String
     */
    String getTLSProtocol();
    
    /**
     * Property used to get the default instance level security provider
     *
     * @return String
     */
    String getTLSSecurityProvider();
    
    /**
     * Property used to get the default instance level cipher suites
     *
     * @return String
     */
    String getTLSCipherSuites();
    
    /**
     * Property used to get the default instance level client authentication property
     *
     * @return boolean
     */
    boolean getTLSRequireClientCertificate();
    
    /**
     * Returns the Persistence Definition.
     *
     * @return persistence definition
     */
    PersistenceDefinition getPersistenceDefinition();
    
    /**
     * Sets Persistence Definition.
     * @param pd persistence definition
     */
    void setPersistenceDefinition(PersistenceDefinition pd);
    
    /**
     * In order to set the broker into unlimited client mode (i.e. no limit on concurrent
     * clients) call maxNumberOfClients(-1)
     */
    final static int UNLIMITED_CLIENTS = -1;

    /**
     * This reflects the VoltaireMQ v3 High Integrity Model (and is largely for historical compatibility
     * - use Performance model unless you have specific requirements around logging only and immediately
     * messages written to persistent storage sooner).
     */
    final static int MQTT_V3_HIGH_INTEGRITY = 1;

    /**
     * This is the default model for MQTT v3
     */
    final static int MQTT_V3_HIGH_PERFORMANCE = 10;
}
