package com.ibm.micro.admin;

/**
 * A MQTT TLS Listener definiton is used to create an MQTT TLS Listener.
 * 
 * <p>
 * All relative file paths are relative to the broker data directory.  If the file
 * paths do exist in a file system and if the file paths specify a client resource 
 * file then the client resource (keystore, truststore etc) file is obtained from
 * the classpath.
 */
public interface MQTTTLSListenerDefinition extends MQTTTCPListenerDefinition {
	/**
	 * Configures the listener to use the specified truststore for server
	 * authentication.
	 * 
	 * <p>
	 * The <code>truststoreFile</code> may have the following values:
	 * <ul>
	 * <li>Fully qualified file path to the file
	 * <li>If the supplied truststoreFile does not exist in the file system the
	 * file is obtained from the classpath.
	 * </ul>
	 * 
	 * @param truststoreFile
	 */
	void setTLSTruststore(String truststoreFile);

	/**
	 * Configures the TLS listener to use the specified keystore for client
	 * authentication.
	 * 
	 * <p>
	 * The <code>keystore</code> may have the following values:
	 * <ul>
	 * <li>Fully qualified file path to the file
	 * <li>If the supplied keystore does not exist in the file system the
	 * file is obtained from the classpath.
	 * </ul>
	 * 
	 * @param keystore
	 */
	void setTLSKeystore(String keystore);

	/**
	 * Configures the TLS listener using the password for the keystore.
	 * 
	 * @param keystorePassword
	 */
	void setTLSKeystorePassword(String keystorePassword);

	/**
	 * Configures the TLS listener using the key password for the keystore.
	 * 
	 * @param keyPassword
	 */
	void setTLSKeyPassword(String keyPassword);

	/**
	 * Configures the trust manager algorithm for the TLS listener.
	 * 
	 * @param trustManagerAlgorithm
	 */
	void setTLSTrustManagerAlgorithm(String trustManagerAlgorithm);

	/** 
	 * Configures the keystore type for the TLS listener.
	 * 
	 * @param keystoreType
	 */
	void setTLSKeystoreType(String keystoreType);

	/**
	 * Configures the JSSE protocol used for the TLS listener.
	 * 
	 * @param protocol
	 */
	void setTLSProtocol(String protocol);

	/**
	 * Configures the security provider used for the TLS listener.
	 * 
	 * @param securityProvider
	 */
	void setTLSSecurityProvider(String securityProvider);

	/**
	 * Configures the cipher suites used for the TLS listener.
	 * 
	 * @param cipherSuites
	 */
	void setTLSCipherSuites(String cipherSuites);

	/**
	 * Configures the TLS listener to require (or not) client certificate
	 * authentication.
	 * <p>
	 * Default is <code>false</code>.
	 * 
	 * @param value
	 */
	void setTLSRequireClientCertificate(boolean value);

	/**
	 * Gets the configured truststore.
	 * <p>
	 * Note that if the truststore file exists in the file system the file's
	 * fully qualified path in the file system is returned. Otherwise the truststore
	 * returned is the logical name.
	 * 
	 * @return truststore.
	 */
	String getTLSTruststore();

	/**
	 * Gets the configured keystore.
	 * <p>
	 * Note that if the keystore file exists in the file system the file's
	 * fully qualified path in the file system is returned. Otherwise the keystore
	 * returned is the logical name.
	 * 
	 * @return keystore.
	 */
	String getTLSKeystore();

	/**
	 * Gets the configured trust manager algorithm.
	 * 
	 * @return trustManagerAlgorithm
	 */
	String getTLSTrustManagerAlgorithm();

	/**
	 * Gets the configured keystore type.
	 * 
	 * @return keystoreType
	 */
	String getTLSKeystoreType();

	/**
	 * Gets the configured JSSE protocol for the TLS listener.
	 * 
	 * @return protocol
	 */
	String getTLSProtocol();

	/**
	 * Gets the configured security provider for the TLS listener.
	 * 
	 * @return securityProvider
	 */
	String getTLSSecurityProvider();

	/**
	 * Gets the configured cipher suites for the TLS listener.
	 * 
	 * @return cipherSuites
	 */
	String getTLSCipherSuites();

	/**
	 * Returns <code>true</code> if the TLS listener requires client certificate
	 * authentication.
	 * 
	 * @return <code>true</code> if client certificate authentication is
	 *         required.
	 */
	boolean getTLSRequireClientCertificate();
}
