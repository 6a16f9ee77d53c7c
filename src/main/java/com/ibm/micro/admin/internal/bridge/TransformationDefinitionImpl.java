package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.TransformationDefinition;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * One transformation: a class name plus free-form inputs, all kept as string properties beside the
 * name.
 */
public class TransformationDefinitionImpl extends RemoteBridgeAdminObject
		implements TransformationDefinition
{
	protected static final String INDEX = "index";

	public TransformationDefinitionImpl(String name) throws AdminException
	{
		super(name);
	}

	public String getName()
	{
		return super.getName();
	}

	/**
	 * This method sets the key and its value specific to the transformation
	 * class.
	 * 
	 * @param key
	 *            key of the data set
	 * @param value
	 *            value of the data set
	 */
	public void setInput(String key, String value) throws AdminException
	{
		// name, class and index are reserved for the object's own use and cannot be set as inputs.
		if (RemoteBridgeAdminObject.NAME.equals(key) || "class".equals(key) || INDEX.equals(key) )
		{
			throw new InvalidParameterException ("Key " + key + " can not be set as it is a reserved key");
		}
		setProperty(key, value);
	}

	/**
	 * This method returns value specific to the transformation class.
	 * 
	 * @param key
	 *            key of the data set whose value is required.
	 * @return the value for the key.
	 */
	public String getInput(String key) throws AdminException
	{
		return getProperty(key);
	}

	/**
	 * This method returns the keys and there values specific to the
	 * transformation class.
	 * 
	 * @return a properties object with correspondent values of the keys.
	 */
	public Properties getInputs()
	{
		final Iterator i = getAllProperties();
		final Properties values = new Properties();
		while (i.hasNext())
		{
			final StringAdminProperty prop = (StringAdminProperty) i
					.next();
			if (!NAME.equals(prop.getName()) && !"class".equals(prop.getName()) && !INDEX.equals(prop.getName()))
			{
				values.put(prop.getName(), prop.getString());
			}
		}
		return values;
	}

	/**
	 * This methods sets the keys and its values specific to the transformation
	 * class.
	 * 
	 * @param inputs
	 *            the key, value pairs to be set
	 */
	public void setInputs(Properties inputs) throws AdminException
	{
		if ( inputs == null )
		{
			throw new InvalidParameterException ("Function parameter inputs cannot be null");
		}
		
		final Enumeration props = inputs.keys();
		while (props.hasMoreElements())
		{
			String key = (String) props.nextElement();
			setInput(key, inputs.getProperty(key));
		}
	}

	/**
	 * Bypasses the reserved-key check so stored objects, including their index, can be rebuilt.
	 */
	protected  void setInternalInput (String key, String value) throws AdminException
	{
		setProperty(key, value);
	}
	
	/**
	 * Returns every property including name, class and index, as needed for encoding the list.
	 */
	protected Properties getInternalInputs () throws AdminException
	{
		final Iterator i = getAllProperties();
		final Properties values = new Properties();
		while (i.hasNext())
		{
			final StringAdminProperty prop = (StringAdminProperty) i
					.next();
			values.put(prop.getName(), prop.getString());
		}
		return values;
	}
	
	/*
	 * Methods for classBasedTransformation properties
	 */
	
	public String getClassName() throws AdminException
	{
		return getProperty("class");
	}
	
	public void setClassName(String className) throws AdminException
	{
		setProperty("class", className);
	}
	
	/**
	 * A transformation also needs a class name before it is accepted into a list.
	 */
	protected AdminRequest validate() throws AdminException
	{
		getClassName();
		
		return super.validate();
	}
	
}
