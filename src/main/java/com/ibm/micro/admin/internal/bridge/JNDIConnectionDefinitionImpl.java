/*
 * Describes a JMS connection that is looked up through JNDI. Besides plain string properties for
 * the connection factory key, sync queue key, security class and dead-letter key, it keeps the
 * JNDI environment as a nested set of string properties under "jndiProperty". getURL and
 * getInitialContext read the standard JNDI keys java.naming.provider.url and
 * java.naming.factory.initial from that set. validate requires both of these plus the connection
 * factory key before the parent checks the class name and builds the request. Single entries go in
 * through addJNDIProperty and the whole set through setJNDIProperties.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.JNDIConnectionDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Iterator;
import java.util.Properties;

public class JNDIConnectionDefinitionImpl extends ConnectionDefinitionImpl implements JNDIConnectionDefinition {

	public static final String				SYNCQ							= "syncQName";
	public static final String				CONNECTION_FACTORY_KEY			= "connectionFactoryKey";
	private static final String				JNDI_PROPERTY					= "jndiProperty";
	private static final String				SECURITY_CLASS					= "securityClass";
	private static final String				JMS_JNDI_CONNECTION_CLASS_ALIAS = "com.ibm.micro.internal.bridge.connection.jms.JMSJNDIBridgeConnection";
	private static final String				DEAD_LETTER_DEST_KEY = "deadLetterDestKey";

	

	protected JNDIConnectionDefinitionImpl(AdminProperties response) {
		super(response);
	}
	
	public JNDIConnectionDefinitionImpl(String name) throws AdminException {
		super(name);
		// Sets the connection kind to "JNDI"; the constructor that takes a reply sets no kind
		// itself.
		setClassName("JNDI");
	}
	
	protected AdminRequest validate() throws AdminException {
		// getURL and getInitialContext throw PROPERTY_NOT_SET with the missing key, so validation
		// stops at the first absent entry, in the order URL, initial context, connection factory
		// key.
		getURL();
		getInitialContext();
		getConnectionFactoryKey();
		return super.validate();
	}

	@Override
	public void setSyncQKey(String syncQname) throws AdminException {
		setProperty(SYNCQ, syncQname);
	}

	@Override
	public String getSyncQKey() throws AdminException {
		return getProperty(SYNCQ);
	}

	public String getURL() throws AdminException {
		return getJNDIProperty("java.naming.provider.url");
	}

	public String getInitialContext() throws AdminException {
		return getJNDIProperty("java.naming.factory.initial");
	}
	
	public void setURL(String url) throws AdminException {
		// Goes through setPropertyJNDIType, so a null or empty URL is rejected before anything is
		// stored.
		addJNDIProperty("java.naming.provider.url", url);
	}

	public void setInitialContext(String ic) throws AdminException {
		addJNDIProperty("java.naming.factory.initial", ic);
	}

	public void setConnectionFactoryKey(String key) throws AdminException {
		setProperty(CONNECTION_FACTORY_KEY, key);
	}

	public String getConnectionFactoryKey() throws AdminException {
		return getProperty(CONNECTION_FACTORY_KEY);
	}

	public String getJNDIProperty(String JNDIPropertyKey) throws AdminException {
		AdminProperties props= getPropertiesArrayProperty(JNDI_PROPERTY);
		// A key absent from the set gives null, which is reported as PROPERTY_NOT_SET + the key
		// rather than returned.
		String value = props.getStringProperty(JNDIPropertyKey);
		if (value == null)
			throw new InvalidParameterException(BridgeImpl.PROPERTY_NOT_SET + JNDIPropertyKey);
		return value;
	}

	public void removeJNDIProperty(String JNDIPropertyKey) throws AdminException {
		AdminProperties props= getPropertiesArrayProperty(JNDI_PROPERTY);
		String value = props.getStringProperty(JNDIPropertyKey);
		if (value == null)
			throw new InvalidParameterException(BridgeImpl.PROPERTY_NOT_SET + JNDIPropertyKey);
		// Removal uses a property built from the key and its current value, so the lookup above
		// both confirms that the key exists and supplies the value to match.
		StringAdminProperty remove = new StringAdminProperty(JNDIPropertyKey, value);
		props.removeProperty(remove);
	}

	public void addJNDIProperty(String JNDIPropertyKey, String JNDIValue) throws AdminException {
		setPropertyJNDIType(JNDIPropertyKey,JNDIValue);
	}

	public void setJNDIProperties(Properties jndiProperties) throws AdminException {
		if (jndiProperties == null)
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + JNDI_PROPERTY);

		AdminProperties sourceProps = new AdminProperties();

		// Every value must be a String because each becomes a StringAdminProperty; a non-String
		// value throws AdminException and nothing is stored, since the set is handed over only
		// after the loop.
		Iterator iterator = jndiProperties.keySet().iterator();
		while (iterator.hasNext()){
			String key = (String)iterator.next();
			Object value = jndiProperties.get(key);

			if (!(value instanceof String))
				throw new AdminException("Properties must set to String values.");

			StringAdminProperty name = new StringAdminProperty(key,(String)value);
			sourceProps.addProperty(name);

		}
		setPropertiesArrayProperty(JNDI_PROPERTY, sourceProps );
	}

	private void setPropertyJNDIType(String key, String property) throws AdminException{
		// equalsIgnoreCase("") is true only for the empty string, so these checks reject null or
		// empty keys and values; for example, addJNDIProperty("java.naming.factory.initial", "")
		// throws INVALID_PROPERTY_VALUE + that key.
		if (key == null || key.equalsIgnoreCase("")){
			throw new InvalidParameterException("The key can not be null or an empty string");
		}
		if (property == null || property.equalsIgnoreCase("")){
			throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE + key);
		}

		StringAdminProperty name = new StringAdminProperty(key, property);
		// The single property goes under the same "jndiProperty" name that getJNDIProperty and
		// getJNDIProperties read.
		setPropertiesArrayProperty(JNDI_PROPERTY, name );
	}

	public Properties getJNDIProperties() throws AdminException {
		AdminProperties props = getPropertiesArrayProperty(JNDI_PROPERTY);

		Iterator i = props.getProperties();
		Properties values = new Properties();
		while (i.hasNext()){
			// Every entry is cast to StringAdminProperty, which matches what setJNDIProperties and
			// setPropertyJNDIType write; names become keys and the strings become values.
			StringAdminProperty prop = (StringAdminProperty)i.next();
			values.put(prop.getName(), prop.getString());
		}

		return values;
	}

	public String getSecurityClassName() throws AdminException {
		return getProperty(SECURITY_CLASS);
	}

	public void setSecurityClassName(String className) throws AdminException {
		setProperty(SECURITY_CLASS,className);
	}
	
	public void setDeadLetterKey(String destinationKey) throws AdminException{
		setProperty(DEAD_LETTER_DEST_KEY, destinationKey);
	}
	
	public String getDeadLetterKey() throws AdminException{
		return getProperty(DEAD_LETTER_DEST_KEY);
	}

}
