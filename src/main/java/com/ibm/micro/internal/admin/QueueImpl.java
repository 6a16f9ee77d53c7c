/*
 * Represents one existing queue. Its fixed settings (lifecycle, limits, expiry default and
 * creation time) are captured once, through restoreQueue or the constructor, and are returned from
 * fields. By contrast, clear, delete and the consumer-count, depth and expiry-remaining queries
 * each build an AdminRequest naming the queue and send it through the AdminHandler, so their
 * results are live. The handler starts null and restoreQueue does not set it, so setAdminHandler
 * must be called before any method that sends a request.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerNotConnectedException;
import com.ibm.micro.admin.Queue;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Date;

public class QueueImpl implements Queue
{
	private AdminHandler adminHandler = null;
	private String name 			= null;
	private int lifecycle    		= 0;
	private int maxDepth    		= 0;
	private int maxMsgSize			= 0;
	private Date creationDateTime 	= null;
	private long messageExpiryDefault = 0;

	protected QueueImpl(String name, int lifecycle, int maxDepth, int maxMsgSize, Date creationDateTime, long messageExpiryDefault)
	{
		this.name = name;
		this.lifecycle = lifecycle;
		this.maxDepth = maxDepth;
		this.creationDateTime = creationDateTime;
		this.maxMsgSize = maxMsgSize;
		this.messageExpiryDefault = messageExpiryDefault;
	}
	
	/**
	 * The name comes from the caller, not from the bag, and CreationDateTime is read as epoch
	 * milliseconds and wrapped in a Date.
	 */
	protected static QueueImpl restoreQueue(String name, AdminProperties properties) throws AdminException 
	{
		int lifecycle = properties.getIntProperty("QueueLifecycle");
		int maxDepth = properties.getIntProperty("MaxDepth");
		int maxMsgSize = properties.getIntProperty("MaxMsgSize");
		long messageExpiryDefault = properties.getLongProperty("MsgExpiryDefault");
		Date creationDateTime = new Date(properties.getLongProperty("CreationDateTime"));	
		
		QueueImpl queue = new QueueImpl(name,lifecycle,maxDepth, maxMsgSize, creationDateTime,messageExpiryDefault);
		return queue;
	}

	public void clear() throws AdminException 
	{
		AdminRequest req = new AdminRequest(
				(byte) 4, 
				(byte) 12, 
				(byte) 13);		

		// The queue is identified only by its name, as in every request this class sends.
		req.addProperty(new StringAdminProperty("Name",this.name));	

		this.adminHandler.processAdminRequest(req);	
	}

	public void delete(boolean force) 
	throws BrokerNotConnectedException, AdminException 
	{
		AdminRequest req = new AdminRequest(
				(byte) 4, 
				(byte) 3, 
				(byte) 11);		

		req.addProperty(new StringAdminProperty("Name",this.name));	
		// Force is the only property sent besides the name.
		req.addProperty(new BooleanAdminProperty("Force",force));

		this.adminHandler.processAdminRequest(req);		
	}

	public int getConsumerCount() throws BrokerNotConnectedException, AdminException 
	{
		AdminRequest req = new AdminRequest(
				(byte) 4, 
				(byte) 0, 
				(byte) 15);		

		req.addProperty(new StringAdminProperty("Name",this.name));	

		// Nothing is cached: each call sends a fresh request, and the count comes back under
		// ConsumerCount.
		AdminResponse resp = this.adminHandler.processAdminRequest(req);
		return resp.getIntProperty("ConsumerCount");		
	}

	public Date getCreationDateTime() throws BrokerNotConnectedException, AdminException
	{
		// Unlike the depth and consumer queries, this returns the value captured at construction
		// without sending a request.
		return creationDateTime;
	}

	public int getCurrentDepth() throws BrokerNotConnectedException, AdminException 
	{
		AdminRequest req = new AdminRequest(
				(byte) 4, 
				(byte) 0, 
				(byte) 14);		

		req.addProperty(new StringAdminProperty("Name",this.name));	

		AdminResponse resp = this.adminHandler.processAdminRequest(req);
		return resp.getIntProperty("CurrentDepth");		
	}
	
	public long getExpiryTimeRemaining()
		throws BrokerNotConnectedException, AdminException
	{
		AdminRequest req = new AdminRequest(
				(byte) 4, 
				(byte) 0, 
				(byte) 16);		

		req.addProperty(new StringAdminProperty("Name",this.name));	

		AdminResponse resp = this.adminHandler.processAdminRequest(req);
		// Read as a long, unlike the int depth and consumer-count replies.
		return resp.getLongProperty("ExpiryTimeRemaining");		

	}

	public int getMaximumDepth() throws BrokerNotConnectedException, AdminException
	{
		// A snapshot from construction, which the class has no setter for, so it does not follow
		// later changes.
		return maxDepth;
	}

	public int getMaximumMessageSize() throws BrokerNotConnectedException, AdminException 
	{
		return maxMsgSize;
	}
	
	public long getMessageExpiryDefault()  
	{
		return this.messageExpiryDefault;
	}
	
	public String getName() 
	{
		return name;
	}	

	public int getLifecycle() 
	{
		return lifecycle;
	}	

	protected AdminHandler getAdminHandler() 
	{
		return adminHandler;
	}	

	protected void setAdminHandler(AdminHandler adminHandler) 
	{
		this.adminHandler = adminHandler;
	}	
}
