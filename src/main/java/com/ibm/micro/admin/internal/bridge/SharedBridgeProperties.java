/*
 * Base for bridge definitions that share a quality-of-service level, a retain mode and a
 * transformation list. setQos accepts only 0, 1 or 2, and setRetain accepts only true, false or
 * asis in any case. A transformation list is flattened into a nested collection: each
 * transformation becomes a child named after it, holding all of its properties plus its list
 * position under "index". getTransformationList reverses this and puts each item back at its
 * stored position.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public abstract class SharedBridgeProperties extends RemoteBridgeAdminObject
{
	protected SharedBridgeProperties(String name)
			throws AdminException
	{
		super(name);
	}
	
	protected SharedBridgeProperties (AdminProperties response)
	{
		super (response);
	}

	protected static final String QOS = "qos";
	protected static final String RETAIN = "retain";
	protected static final String TRANSFORMATION = "transformation";

	protected String getRetain(String defaultRetain)
	{
		// The default comes from the subclass, so each definition type can choose its own retain
		// mode when none is stored.
		return getProperty(RETAIN, defaultRetain);
	}

	public void setQos(int qos)
			throws AdminException
	{
		// Any other level, such as 3 or -1, is rejected before anything is stored.
		if (qos != 0 && qos != 1 && qos != 2)
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + QOS);
		setProperty(QOS, String.valueOf(qos));
	}

	protected int getQos(String defaultQOS)
			throws AdminException
	{
		return getIntProperty(QOS, defaultQOS);
	}

	public void setRetain(String retain)
			throws AdminException
	{
		if ( retain == null )
		{
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + RETAIN);
		}
		
		// The value is stored exactly as given, so "ASIS" keeps its upper case.
		if (!retain.equalsIgnoreCase("true") 
				&& !retain.equalsIgnoreCase("false") 
				&& !retain.equalsIgnoreCase("asis")) {
			throw new InvalidParameterException( BridgeImpl.INVALID_PROPERTY_VALUE + RETAIN);
		}

		setProperty(RETAIN, retain);
	}

	protected AdminProperties setTransformationList(
			TransformationDefinitionListImpl transformationList)
			throws AdminException
	{
		if (transformationList == null)
			throw new InvalidParameterException(
					BridgeImpl.INVALID_PROPERTY_VALUE + TRANSFORMATION);
		AdminProperties allTrans = new AdminProperties();
		Vector items = transformationList.getAllTransformations();
		// An empty list is rejected instead of producing an empty transformation node.
		if (items.size() == 0)
		{
			throw new InvalidParameterException(
					"TransformationDefinitionList can not be added as it does not contain any TransformationDefintions");
		}
		for (int i = 0; i < items.size(); i++)
		{

			// AdminProperites will hold: props required by the type
			// inputs required by the type
			// index
			AdminProperties transProps = new AdminProperties();
			// The list position is stored as text, e.g. "0" for the first item and "1" for the
			// second, so that order can be rebuilt on read.
			StringAdminProperty index = new StringAdminProperty(
					TransformationDefinitionImpl.INDEX, new Integer(
							i).toString());
			transProps.addProperty(index);

			TransformationDefinitionImpl item = (TransformationDefinitionImpl) items

			.elementAt(i);

			// getInternalInputs returns every stored property, so the name and class are copied
			// into the child collection alongside the inputs.
			Properties allInputs = item.getInternalInputs();
			Enumeration e = allInputs.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				StringAdminProperty input = new StringAdminProperty(key,
						allInputs.getProperty(key));
				transProps.addProperty(input);
			}
			AdminPropertiesAdminProperty transNameProp = new AdminPropertiesAdminProperty(
					item.getName(), transProps);
			allTrans.addProperty(transNameProp);

		}
		return allTrans;

	}

	protected TransformationDefinitionList getTransformationList(
			AdminProperties rootNode)
			throws AdminException
	{
		TransformationDefinitionListImpl allTransList = new TransformationDefinitionListImpl();
		if (rootNode != null)
		{
			final Iterator i = rootNode.getProperties();
			while (i.hasNext())
			{
				// Each child is cast to AdminPropertiesAdminProperty, so a child of another
				// property type throws ClassCastException.
				AdminPropertiesAdminProperty transNameNode = (AdminPropertiesAdminProperty) i
						.next();
				String name = transNameNode.getName();
				AdminProperties transNameValues = transNameNode

				.getAdminProperties();
				TransformationDefinitionImpl transItem = new TransformationDefinitionImpl(
						name);
				Iterator inputs = transNameValues.getProperties();
				while (inputs.hasNext())
				{
					StringAdminProperty input = (StringAdminProperty) inputs
							.next();
					// Restores every string property, including the name, class and index, through
					// setInternalInput. That path uses setProperty, so an empty stored value
					// throws.
					transItem.setInternalInput(input.getName(), input
							.getString());
				}
				String indexS = transNameValues

				.getStringProperty(TransformationDefinitionImpl.INDEX);
				// A missing index makes Integer.parseInt throw NumberFormatException.
				// addTransformationWithIndex grows the list to fit, so items arriving out of order
				// still land at their saved positions; index 2 arriving first sets the size to 3.
				int index = Integer.parseInt(indexS);
				allTransList.addTransformationWithIndex(transItem, index);
			}
			return allTransList;
		}
		else
		{
			// A null root means the definition holds no transformation list.
			throw new InvalidParameterException(
					BridgeImpl.PROPERTY_NOT_SET + TRANSFORMATION);
		}
	}
}
