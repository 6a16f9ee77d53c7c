/*
 * Holds four queuing settings: a dynamic queue expiry default, a maximum depth default and two
 * on/off switches. The no-argument constructor keeps the built-in field values, the property-bag
 * constructor replaces all four, and the setters change them one at a time.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.QueuingDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

public class QueuingDefinitionImpl implements QueuingDefinition
{
	/**
	 * The L is needed because 4*7*24*60*60*1000 is 2,419,200,000, which is above the int maximum
	 * of 2,147,483,647.
	 */
	long dynamicQueueExpiryDefault = 4L*7*24*60*60*1000; //4 weeks
	/**
	 * Package-private, like the other fields, so classes in this package can read and write them
	 * directly.
	 */
	int maximumDepthDefault = 1000;
	boolean dynamicQueueCreationEnabled = true;
	boolean queueExpiryEnabled = true;
	
	public QueuingDefinitionImpl()
	{
		
	}

	
	protected QueuingDefinitionImpl(AdminProperties properties) throws AdminException
	{
		this.dynamicQueueExpiryDefault = properties.getLongProperty("ExpiryDefault");
		this.maximumDepthDefault = properties.getIntProperty("MaxDepthDefault");
	
		// Unboxing with booleanValue throws NullPointerException if the bag returns null for this
		// key.
		Boolean dynamicQueuesEnabled = properties.getBooleanProperty("DynamicQueuesEnabled");
		this.dynamicQueueCreationEnabled = dynamicQueuesEnabled.booleanValue();
		

		Boolean queueExpiryEnabled = properties.getBooleanProperty("ExpiryEnabled");
		this.queueExpiryEnabled = queueExpiryEnabled.booleanValue();
	
	}
	
	public long getDynamicQueueExpiryDefault() 
	{
		return this.dynamicQueueExpiryDefault;
	}
	
	public int getMaximumDepthDefault() 
	{
		return this.maximumDepthDefault;
	}

	public boolean isDynamicQueueCreationEnabled() 
	{
		return this.dynamicQueueCreationEnabled;
	}
	
	public boolean isQueueExpiryEnabled() 
	{
		return this.queueExpiryEnabled;
	}

	
	public void setDynamicQueueCreationEnabled(boolean enabled) 
	{
		this.dynamicQueueCreationEnabled = enabled;		
	}

	public void setDynamicQueueExpiryDefault(long dynamicQueueExpiryDefault) 
	{
		this.dynamicQueueExpiryDefault=dynamicQueueExpiryDefault;	
	}
	
	public void setMaximumDepthDefault(int maximumDepthDefault) 
	{
		this.maximumDepthDefault = maximumDepthDefault;	
	}
	
	public void setQueueExpiryEnabled(boolean queueExpiryEnabled) 
	{
		this.queueExpiryEnabled = queueExpiryEnabled;	
	}
}
