/*
 * Holds the name and type of a bridge source or target in plain fields; subclasses fix the type in
 * their constructors, and FlowDefinitionImpl copies both values into flow properties.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.DestinationDefinition;

public abstract class DestinationDefinitionImpl implements DestinationDefinition {

	protected String					name;
	protected String					type;

	public DestinationDefinitionImpl(String name) throws AdminException {
		setName(name);
	}

	
	public void setName(String name) throws AdminException{
		 // Null or empty names are rejected, so every constructed definition has a non-empty name.
		 if (name == null || name.equals("")){
			 throw new InvalidParameterException(BridgeImpl.INVALID_PROPERTY_VALUE);
		 }
		 this.name = name;
	}
	
	public String getName(){
		return name;
	}
	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}
}
