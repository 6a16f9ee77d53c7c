package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

/**
 * An API to configure a destination object.
 * 
 */
public interface DestinationDefinition {
	/**
	 * Destination is an IBM MQ Queue
	 */
	public static final String TYPE_QUEUE = "QUEUE";

	/**
	 * Destination is an IBM MQ Topic
	 */
	public static final String TYPE_TOPIC = "TOPIC";

	/**
	 * Destination is a JMS destination accessed by a JNDI lookup
	 */
	public static final String TYPE_JNDI = "JNDI";

	/**
	 * Set the name of the destination.
	 */
	public void setName(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Get the name of the destination.
	 */
	public String getName();
	
	/**
	 * Gets the type of the destination.
	 */
	public String getType();
			
}
