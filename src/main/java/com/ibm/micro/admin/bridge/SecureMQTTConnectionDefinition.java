package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;

import java.security.InvalidParameterException;

/**
 * An API to configure and to set up an MQTT broker secure connection.
 * 
 */
public interface SecureMQTTConnectionDefinition extends MQTTConnectionDefinition {
	
	/**
	 * The truststore used to authenticate the server certificate.
	 * @param truststore java trust store
	 */
	public void setTruststore(String truststore) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns the truststore.  
	 */	
	public String getTruststore() throws AdminException;
	
	/**
	 * The algorithm used to manage the trust managers for the truststore. Default is jvm specific
	 * i.e. SunX509
	 * @param algorithm for example SunX509 or IbmX509.
	 */
	public void setTrustManagerAlgorithm(String algorithm) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns the truststore algorithm.  
	 */	
	public String getTrustManagerAlgorithm() throws AdminException;
	
	/**
	 * The name of the SSLContext protocol.
	 * @param protocol the SSL protocol
	 */
	public void setSecureProtocol(String protocol) throws AdminException, InvalidParameterException;

	/**
	 * Returns the secure socket protocol in use.  
	 */	
	public String getSecureProtocol() throws AdminException;
	
	
	/** 
	 * The security provider used by the SSLContext. Default used if not set.
	 * @param provider security provider
	 */
	public void setSecurityProvider(String provider) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns the security provider in use.  
	 */	
	public String getSecurityProvider() throws AdminException;
	
	/**
	 * The keystore used for the secure connection.
	 * @param keystore a key store
	 */
	public void setKeystore(String keystore) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns the keystore.  
	 */	
	public String getKeystore() throws AdminException;
	
	/**
	 * The type of the keystore used for the secure connection.
	 * @param keystoreType the key store type
	 */
	public void setKeystoreType(String keystoreType) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns the keystore type.  
	 */	
	public String getKeystoreType() throws AdminException;
	
	/**
	 * The keystore password.
	 * @param password keystore password
	 */
	public void setKeystorePassword(String password) throws AdminException, InvalidParameterException;
	
	/**
	 * Set keypassword.
	 * @param password keypassword
	 */
	public void setKeyPassword(String password) throws AdminException, InvalidParameterException;
}
