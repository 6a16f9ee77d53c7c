package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.ResourceNotFoundException;

import java.util.Vector;

/**
 * Defines an ordered list of transformationDefinitions.
 * 
 */
public interface TransformationDefinitionList {
	/**
	 * 
	 * add a new transformationDefinition object to the list.
	 */
	public void addTransformation(TransformationDefinition transformation) throws AdminException, InvalidParameterException;
	
	/**
	 * 
	 * Remove an existing transformationDefinition object from the list.
	 */
	public void removeTransformation(TransformationDefinition transformation) throws AdminException, ResourceNotFoundException;
	
	/**
	 * 
	 * gets an ordered list of all transformationDefinitions assigned to this List.
	 */
	public Vector getAllTransformations();

}
