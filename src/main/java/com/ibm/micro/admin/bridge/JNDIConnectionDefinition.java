package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;

import java.util.Properties;

/**
 * An API to configure and to set up a JMS connection endpoint.
 * 
 */
public interface JNDIConnectionDefinition extends ConnectionDefinition {
	// Copy of javax.naming.Context values
	public static final String APPLET = "java.naming.applet";
	/**
	 * Each value must match the javax.naming.Context key exactly, character for character, because
	 * a JNDI provider looks up its environment by the exact string. A misspelt key would not be
	 * recognised as that setting. These constants are meant as keys for addJNDIProperty and
	 * setJNDIProperties.
	 */
	public static final String AUTHORITATIVE = "java.naming.authoritative";
	/**
	 * The value is a number written as a decimal string, since Properties holds only strings.
	 */
	public static final String BATCHSIZE = "java.naming.batchsize";
	public static final String DNS_URL = "java.naming.dns.url";
	public static final String LANGUAGE = "java.naming.language";
	/**
	 * The value is a colon-separated list of fully qualified factory class names.
	 */
	public static final String OBJECT_FACTORIES = "java.naming.factory.object";
	public static final String REFERRAL = "java.naming.referral";
	public static final String SECURITY_AUTHENTICATION = "java.naming.security.authentication";
	/**
	 * The value is a secret, stored as a plain String entry in the JNDI properties.
	 * getJNDIProperties can return it along with the other entries.
	 */
	public static final String SECURITY_CREDENTIALS = "java.naming.security.credentials";
	public static final String SECURITY_PRINCIPAL = "java.naming.security.principal";
	public static final String SECURITY_PROTOCOL = "java.naming.security.protocol";
	/**
	 * The value is a colon-separated list of state factory class names.
	 */
	public static final String STATE_FACTORIES = "java.naming.factory.state";
	/**
	 * The value is a colon-separated list of package prefixes, not full class names.
	 */
	public static final String URL_PKG_PREFIXES = "java.naming.factory.url.pkgs";
	/**
	 * The value is the location of the naming service used for lookups.
	 */
	public static final String PROVIDER_URL = "java.naming.provider.url";
	/**
	 * The value is the fully qualified class name of the factory that creates the initial context.
	 */
	public static final String INITIAL_CONTEXT_FACTORY = "java.naming.factory.initial";

	/**
	 * Get the jndi url.
	 * 
	 * @throws AdminException
	 */
	public String getURL() throws AdminException;

	/**
	 * Get the value of Initial Context.
	 * @throws AdminException
	 */
	public String getInitialContext() throws AdminException;

	/**
	 * Set the jndi url.
	 * 
	 * @param url jndi url.
	 * 
	 * @throws AdminException
	 */
	public void setURL(String url) throws AdminException;

	/**
	 * Set the value of Initial Context.
	 * @param className the jndi provider context 
	 * @throws AdminException
	 */
	public void setInitialContext(String className) throws AdminException;
	
	/**
	 * Sets the jndi lookup key for connection factory lookup.
	 * 
	 * @param lookupKey
	 * 
	 * @throws AdminException
	 */
	public void setConnectionFactoryKey(String lookupKey) throws AdminException;

	/**
	 * Gets the jndi lookup key for the connection factory.
	 * 
	 * @throws AdminException
	 */
	public String getConnectionFactoryKey() throws AdminException;
	
	/**
	 * Sets the jndi lookup key for the synchronization queue.
	 * 
	 * @param lookupKey
	 * 
	 * @throws AdminException
	 */
	public void setSyncQKey(String lookupKey) throws AdminException;

	/**
	 * Gets the jndi lookup key for the synchronization queue.
	 * 
	 * @throws AdminException
	 */
	public String getSyncQKey() throws AdminException;

	/**
	 * Gets a JNDI property.
	 * 
	 * @param key
	 * 
	 * @throws AdminException
	 */
	public String getJNDIProperty(String key) throws AdminException;
	
	/**
	 * Removes a JNDI property.
	 * 
	 * @param key
	 * 
	 * @throws AdminException
	 */
	public void removeJNDIProperty(String key) throws AdminException;
	
	/**
	 * Adds a JNDI property.
	 * 
	 * @param key
	 * @param value
	 * 
	 * @throws AdminException
	 */
	public void addJNDIProperty(String key, String value) throws AdminException;
	
	/**
	 * A collection of name-value pairs containing JNDI properties.
	 * 
	 * @throws AdminException
	 */	
	public void setJNDIProperties(java.util.Properties properties) throws AdminException;
	
	/**
	 * Return the JNDI properties associated with this connection instance.
	 * 
	 * @throws AdminException
	 */		
	public java.util.Properties getJNDIProperties() throws AdminException;
	
	/**
	 * Get the name of the class that should be supplied to the JMS connection factory for
	 * use by JMS clients connecting to this JMS provider.
	 * Returns null if security class name has not been set.
	 * 
	 * @throws AdminException
	 */		
	public String getSecurityClassName() throws AdminException;
	
	/**
	 * Set the name of the class that should be supplied to the JMS connection factory for
	 * use by JMS clients connecting to this JMS provider.
	 * 
	 * @throws AdminException
	 */		
	public void setSecurityClassName(String name) throws AdminException;
	
	/**
	 * Set the jndi lookup key for the dead letter destination.
	 * 
	 * @param lookupKey
	 * 
	 * @throws AdminException
	 */
	public void setDeadLetterKey(String lookupKey) throws AdminException;

	/**
	 * Get the jndi lookup key for the dead letter destination.
	 * 
	 * @throws AdminException
	 */
	public String getDeadLetterKey() throws AdminException;

}
