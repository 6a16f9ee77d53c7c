/*
 * Holds one property collection from which a bridge admin object is built, and gives subclasses
 * typed, string-keyed ways to write and read it. The object is either created fresh from a name,
 * which starts a new AdminRequest, or wrapped around a received collection. Mandatory getters
 * throw InvalidParameterException with PROPERTY_NOT_SET when a key is absent. Optional getters
 * fall back to a caller-supplied default. Numeric and boolean values are stored as strings and
 * parsed on every read. validate checks the name before handing the collection out as an
 * AdminRequest.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.internal.admin.shared.StringArrayAdminProperty;

import java.util.Iterator;

public abstract class RemoteBridgeAdminObject
{
	/*
	 * main body of AdminObject
	 */

	public static final String NAME = "name";

	/**
	 * The only state of the object: every setter writes here and every getter reads here. Both
	 * constructors store an AdminRequest in it, which is what lets validate cast it back.
	 */
	private AdminProperties request;

	protected RemoteBridgeAdminObject(String name)
			throws AdminException
	{
		this.request = new AdminRequest();
		// Goes through setProperty, so a null or empty name throws InvalidParameterException and
		// no object is constructed.
		setName(name);
	}

	protected RemoteBridgeAdminObject(AdminProperties response)
	{
		// A collection that is already an AdminRequest is kept as is. Any other collection is
		// passed to the AdminRequest(response) constructor, so the later cast in validate holds.
		if (response instanceof AdminRequest)
			request = response;
		else
			request = new AdminRequest(response);
	}

	private void setName(String name)
			throws AdminException
	{
		setProperty(NAME, name);
	}

	public String getName()
	{
		try
		{
			return getProperty(NAME);
		}
		catch (AdminException e)
		{
			// A missing name is reported as an empty string rather than an exception. Only an
			// object built from a received collection can lack the name, because the name
			// constructor always sets it.
			return "";
		}
	}

	protected AdminRequest validate() throws AdminException
	{
		// The name is read directly, so a missing name throws PROPERTY_NOT_SET.
		getProperty(NAME);

		return (AdminRequest) request;
	}

	/*
	 * Properties methods
	 * 
	 * Protected methods to aid in the process of setting and retrieving both
	 * mandatory and optional properties
	 * 
	 * Exposed for use in the other classes of this package
	 */

	protected void setProperty(String key, String value)
			throws AdminException
	{
		// Both key and value must be non-empty. The message ends with the key, so a null host
		// reports INVALID_PROPERTY_VALUE followed by "host".
		if (value == null || value.equals("") || key == null
				|| key.equals(""))
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + key);
		request.addProperty(new StringAdminProperty(key, value));
	}

	protected void setStringArrayProperty(String key, String[] value)
	{
		// Unlike setProperty, the key and array are not checked here.
		request.addProperty(new StringArrayAdminProperty(key, value));
	}
	
	protected void setPropertiesArrayProperty (String key, AdminProperty value)
	{
		AdminProperties previousProps;
		try
		{
			// Read-modify-write: the existing nested collection under key is fetched, or a fresh
			// empty one is started when the lookup throws PROPERTY_NOT_SET. The value is then
			// appended and the grown collection is added back under the same key.
			previousProps = getPropertiesArrayProperty (key);
		}
		catch (AdminException e)
		{
			previousProps = new AdminProperties();
		}
		previousProps.addProperty(value);
		request.addProperty(new AdminPropertiesAdminProperty (key, previousProps));
	}
	
	protected void addFlowProperties(String key, AdminPropertiesAdminProperty value)
	{
		AdminProperties previousProps;
		try
		{
			previousProps = getPropertiesArrayProperty (key);
		}
		catch (AdminException e)
		{
			previousProps = new AdminProperties();
		}
		// Nests one level deeper than setPropertiesArrayProperty: values collect in a child
		// collection named "flow" inside the collection stored under key.
		AdminProperties flowNode = previousProps.getAdminPropertiesProperty("flow");
		if (flowNode == null)
			flowNode = new AdminProperties ();
		flowNode.addProperty(value);
		AdminPropertiesAdminProperty thisFlowNode = new AdminPropertiesAdminProperty("flow", flowNode);
		previousProps.addProperty(thisFlowNode);
		request.addProperty(new AdminPropertiesAdminProperty (key, previousProps));
	}
	
	protected void setPropertiesArrayProperty (String key, AdminProperties value)
	{
		request.addProperty(new AdminPropertiesAdminProperty (key, value));
	}

	protected String[] getStringArrayProperty(String key)
			throws AdminException
	{
		// A null result means the key is absent, which is reported as PROPERTY_NOT_SET.
		String[] names = request.getStringArrayProperty(key);
		if (names == null)
			throw new InvalidParameterException(
					BridgeImpl.PROPERTY_NOT_SET + key);
		return names;
	}
	
	protected AdminProperties getPropertiesArrayProperty(String key)
			throws AdminException
	{
		AdminProperties names = request.getAdminPropertiesProperty(key);
		if (names == null)
			throw new InvalidParameterException(
					BridgeImpl.PROPERTY_NOT_SET + key);
		return names;
	}

	protected int getIntProperty(String propertyName)
			throws AdminException
	{
		String propertyString = getProperty(propertyName);
		if (propertyString == null)
			throw new InvalidParameterException(
					BridgeImpl.PROPERTY_NOT_SET + propertyName);

		try
		{
			// Text that is not a decimal integer, such as "abc", becomes INVALID_PROPERTY_VALUE
			// instead of a NumberFormatException.
			int propertyInt = Integer.parseInt(propertyString);
			return propertyInt;
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + propertyName);
		}
	}

	protected int getIntProperty(String propertyName, String defaultValue)
			throws AdminException
	{
		// The default is parsed the same way as a stored value, so a non-numeric default also
		// throws. For example, getIntProperty("qos", "0") with qos unset returns 0.
		String propertyString = getProperty(propertyName, null);
		if (propertyString == null)
			propertyString = defaultValue;

		try
		{
			int propertyInt = Integer.parseInt(propertyString);
			return propertyInt;
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + propertyName);
		}
	}

	protected short getShortProperty(String propertyName)
			throws AdminException
	{
		String propertyString = getProperty(propertyName);
		if (propertyString == null)
			throw new InvalidParameterException(
					BridgeImpl.PROPERTY_NOT_SET + propertyName);

		try
		{
			// Short range is -32768 to 32767, so a stored "40000" throws INVALID_PROPERTY_VALUE.
			short propertyInt = Short.parseShort(propertyString);
			return propertyInt;
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + propertyName);
		}
	}

	protected boolean getBooleanProperty(String propertyName, String defaultValue)
			throws AdminException
	{
		String propertyString = getProperty(propertyName, null);
		if (propertyString == null)
			propertyString = defaultValue;

		// Boolean.valueOf yields true only for "true" in any letter case. Any other text, or a
		// null default, yields false.
		return Boolean.valueOf(propertyString).booleanValue();
	}

	protected String getProperty(String propertyName)
			throws AdminException
	{
		// The qualified form reaches the same field as this.request.
		String propertyString = RemoteBridgeAdminObject.this.request
				.getStringProperty(propertyName);
		if (propertyString == null)
			throw new InvalidParameterException(
					BridgeImpl.PROPERTY_NOT_SET + propertyName);
		else
			return propertyString;
	}

	protected String getProperty(String propertyName, String defaultValue)
	{
		String propertyString = RemoteBridgeAdminObject.this.request
				.getStringProperty(propertyName);
		if (propertyString == null)
			return defaultValue;
		else
			return propertyString;
	}

	protected Iterator getAllProperties()
	{
		// Includes every stored property, the name among them, so callers that want only their own
		// keys must filter.
		return request.getProperties();
	}

}
