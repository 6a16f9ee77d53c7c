/*
 * Defines a secure MQTT connection whose TLS settings (keystore, truststore, passwords, protocol,
 * provider and trust manager algorithm) are string properties on the shared request. A new
 * definition is marked with class name "SECMQTT" and given defaults for trust manager algorithm,
 * protocol and keystore type. Those three getters therefore succeed without being set, while
 * keystore, truststore and provider throw PROPERTY_NOT_SET until set. Every setter goes through
 * setProperty, so a null or empty value is rejected.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.SecureMQTTConnectionDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

import java.security.InvalidParameterException;

public class SecureMQTTConnectionDefinitionImpl extends MQTTConnectionDefinitionImpl
		implements SecureMQTTConnectionDefinition
{

	/**
	 * Default written by the name constructor. Each of these defaults can be overwritten by its
	 * setter.
	 */
	private static final String DEFAULT_TRUSTMANAGERALGORITHM = "IBMX509";
	private static final String DEFAULT_SECUREPROTOCOL = "TLS";
	private static final String DEFAULT_KEYSTORETYPE = "JKS";

	public SecureMQTTConnectionDefinitionImpl(String name)
			throws AdminException
	{
		super(name);
		// Runs after super(name), so the name is already stored before the class name and defaults
		// are added.
		setClassName("SECMQTT");
		setTrustManagerAlgorithm(DEFAULT_TRUSTMANAGERALGORITHM);
		setSecureProtocol(DEFAULT_SECUREPROTOCOL);
		setKeystoreType(DEFAULT_KEYSTORETYPE);
	}
	
	protected SecureMQTTConnectionDefinitionImpl (AdminProperties response)
	{
		// No defaults are applied here. Every value comes from the received collection.
		super (response);
	}

	public String getKeystore()
			throws AdminException
	{
		return getProperty("Keystore");
	}

	public String getKeystoreType()
			throws AdminException
	{
		return getProperty("KeystoreType");
	}

	public String getSecureProtocol()
			throws AdminException
	{
		return getProperty("Protocol");
	}

	public String getSecurityProvider()
			throws AdminException
	{
		return getProperty("Provider");
	}

	public String getTrustManagerAlgorithm()
			throws AdminException
	{
		return getProperty("TrustManagerAlg");
	}

	public String getTruststore()
			throws AdminException
	{
		return getProperty("Truststore");
	}

	public void setKeyPassword(String keyPassword)
			throws AdminException, InvalidParameterException
	{
		// The key password uses its own key, KeyPwd, separate from the keystore password stored
		// under KeystorePwd.
		setProperty("KeyPwd", keyPassword);
	}

	public void setKeystore(String keystore)
			throws AdminException, InvalidParameterException
	{
		setProperty("Keystore", keystore);
	}

	public void setKeystorePassword(String storePwd)
			throws AdminException, InvalidParameterException
	{
		setProperty("KeystorePwd", storePwd);

	}

	public void setKeystoreType(String keystoreType)
			throws AdminException, InvalidParameterException
	{
		setProperty("KeystoreType", keystoreType);

	}

	public void setSecureProtocol(String protocol)
			throws AdminException, InvalidParameterException
	{
		setProperty("Protocol", protocol);

	}

	public void setSecurityProvider(String provider)
			throws AdminException, InvalidParameterException
	{
		setProperty("Provider", provider);

	}

	public void setTrustManagerAlgorithm(String trustMgrAlgo)
			throws AdminException, InvalidParameterException
	{
		setProperty("TrustManagerAlg", trustMgrAlgo);
	}

	public void setTruststore(String trustStore)
			throws AdminException, InvalidParameterException
	{
		setProperty("Truststore", trustStore);
	}

}
