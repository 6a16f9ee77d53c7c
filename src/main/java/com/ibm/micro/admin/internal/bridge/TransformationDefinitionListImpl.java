package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.bridge.TransformationDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;

import java.util.Vector;

/**
 * Ordered list of transformations; position is the index written when the list is encoded.
 */
public class TransformationDefinitionListImpl implements
		TransformationDefinitionList
{

	private Vector trans = new Vector(0, 1);

	public TransformationDefinitionListImpl()
	{
	}

	public Vector getAllTransformations ()
	{
		return trans;
	}
	
	/**
	 * This method validates the value and adds it to the transformation list.
	 * If the value is null, an InvalidParameterException is thrown.
	 * 
	 * @param item
	 *            the value to be added
	 */
	public void addTransformation(TransformationDefinition item) throws AdminException
	{
		// The item must be a TransformationDefinitionImpl and must have a name and class, or
		// validate throws.
		if (item != null)
		{
			((TransformationDefinitionImpl)item).validate();
			trans.addElement(item);
		}
		else
		{
			throw new InvalidParameterException(
					"A null value can not be added");
		}
	}

	/**
	 * Grows the list with null slots when index lies past the end, then replaces whatever is at
	 * index.
	 */
	protected void addTransformationWithIndex(TransformationDefinition item, int index) throws AdminException
	{
		if (item != null)
		{
			((TransformationDefinitionImpl)item).validate();
			trans.size();
			if ( index >= trans.size() )
			{
				trans.setSize(index + 1);
			}
			trans.setElementAt(item, index);
		}
		else
		{
			throw new InvalidParameterException(
					"A null value can not be added");
		}
	}
	
	/**
	 * This method deletes a transformation from the transformation list.
	 * 
	 * @param item
	 *            the transformation to be deleted
	 */
	public void removeTransformation(TransformationDefinition item) throws AdminException
	{
		boolean ok = false;
		ok = trans.remove(item);
		if ( ! ok )
		{
			throw new ResourceNotFoundException("The transformation can not be removed as it did not exist");
		}
		
	}
}
