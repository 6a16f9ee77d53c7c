package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

import java.util.Properties;

/**
 * API for configuring the inputs to a transformation. Note that the transformations
 * are an ordered set and need to be added or removed in order.
 * 
 */
public interface TransformationDefinition {
	/**
	 * A name is assigned when a transformation definition is created.
	 */
	public String getName();
	
	/**
	 * Add an input to a transformation.
	 * @param name The name of the input.
	 * @param value The value of the input as a String.
	 */
	public void setInput(String name, String value) throws AdminException, InvalidParameterException;
	
	/**
	 * Gets an input of this transformation instance.
	 * @param name
	 * @return String value of the input or null if not found.
	 */
	public String getInput(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns all inputs associated with a transformation as a 
	 * {@link java.util.Properties}, or null if unassigned.
	 */
	public Properties getInputs();
	
	/**
	 * Add all transformation inputs to one operation. Note that this causes the
	 * inputs to be replaced.
	 * 
	 * @param inputs
	 *            An {@link java.util.Properties} containing the input names and
	 *            values. Passing <code>null</code> will remove any transformation
	 *            inputs which have already been set.
	 */
	public void setInputs(Properties inputs) throws AdminException;
	
	/**
	 * Retrieves the name of the class implementing this transformation.
	 * @return String containing the full class name.
	 */
	public String getClassName() throws AdminException, InvalidParameterException;
	
	/**
	 * Identifies the class that implements the transformation 
	 * referenced by the rule.
	 * 
	 * @throws InvalidParameterException
	 *             Classname does not conform to the required rules.
	 */
	public void setClassName(String classname) throws AdminException, InvalidParameterException;

}
