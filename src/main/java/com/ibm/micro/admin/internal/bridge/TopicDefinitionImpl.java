/*
 * Destination definition whose type is set to "TOPIC" at construction, after the superclass stores
 * the name.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.TopicDefinition;

public class TopicDefinitionImpl extends DestinationDefinitionImpl
		implements TopicDefinition
{

	public TopicDefinitionImpl(String name) throws AdminException
	{
		super(name);
		setType("TOPIC");
	}

}
