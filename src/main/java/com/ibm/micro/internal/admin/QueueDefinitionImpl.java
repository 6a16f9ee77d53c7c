/*
 * Holds the settings for a queue that is to be created, either set one at a time through the
 * setters or read from an AdminProperties bag, and writes them back into such a bag through
 * addAdminProperties. The property-bag constructor and addAdminProperties use the same four keys,
 * so a bag written by one can be read by the other. Renaming a key in only one of the two places
 * breaks that round trip.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.QueueDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.admin.shared.LongAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

public class QueueDefinitionImpl implements QueueDefinition
{
	private String name = null;
	private int maxDepth = 1000;
	private int maxMessageSize = 50;
	/**
	 * The 6L makes the whole product long: 6*30*24*60*60*1000 is 15,552,000,000, which would
	 * overflow an int.
	 */
	private long messageExpiryDefault = 6L*30*24*60*60*1000; //6 months

	public QueueDefinitionImpl(String name) 
	{
		this.name = name;
	}
	
	/**
	 * Ignores the field defaults, because every field is taken from the bag.
	 */
	protected QueueDefinitionImpl(AdminProperties properties) throws AdminException
	{
		this.name = properties.getStringProperty("Name");
		this.maxDepth = properties.getIntProperty("MaxDepth");
		this.maxMessageSize = properties.getIntProperty("MaxMsgSize");
		this.messageExpiryDefault = properties.getLongProperty("MsgExpiryDefault");
	}
	
	protected void addAdminProperties(AdminProperties properties)
	{
		properties.addProperty(new StringAdminProperty("Name",this.name));
		properties.addProperty(new IntAdminProperty("MaxDepth",this.maxDepth));
		properties.addProperty(new IntAdminProperty("MaxMsgSize",this.maxMessageSize));
		properties.addProperty(new LongAdminProperty("MsgExpiryDefault",this.messageExpiryDefault));
	}
	
	public int getMaximumDepth() 
	{
		return this.maxDepth;
	}

	public int getMaximumMessageSize() 
	{
		return this.maxMessageSize;
	}
	
	public long getMessageExpiryDefault() 
	{
		return this.messageExpiryDefault;
	}	

	public String getName() 
	{
		return this.name;
	}

	public void setMaximumDepth(int maxDepth) 
	{
		this.maxDepth = maxDepth;
	}

	public void setMaximumMessageSize(int maxMessageSize) 
	{
		this.maxMessageSize = maxMessageSize;
	}
	
	public void setMessageExpiryDefault(long messageExpiryDefault) 
	{
		this.messageExpiryDefault = messageExpiryDefault;
	}	

	public void setName(String name) 
	{
		this.name = name;	
	}
}
