/*
 * Describes one subscription by its topic, client ID, context and QoS. It sends a delete request
 * naming the client and topic through its AdminHandler, and it derives a type code and a durable
 * name from the context string.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Subscription;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

public class SubscriptionImpl implements Subscription
{
	private String topic;
	private String clientID;
	private String context;
	private int qos;
	private AdminHandler handler;
	
	SubscriptionImpl(AdminHandler handler, String topic, String clientID, String context, int qos) 
	{
		this.handler = handler;
	
		this.topic = topic;
		this.clientID = clientID;
		this.context = context;
		this.qos = qos;
	}

	public String getTopic() 
	{
		return this.topic;
	}
	
	public String getClientID()
	{
		return this.clientID;
	}

	public String getContext() throws AdminException
	{
		return this.context;
	}

	public int getQOS() 
	{
		return this.qos;
	}
	
	public void delete() throws AdminException
	{
		AdminRequest req = new AdminRequest(
				(byte) 4, 
				(byte) 3, 
				(byte) 2);		

		req.addProperty(new StringAdminProperty("ClientId",this.clientID));	
		req.addProperty(new StringAdminProperty("Topic",this.topic));	
		
		this.handler.processAdminRequest(req);	
	}

	/*
	 * @see com.ibm.micro.admin.Subscription#getType()
	 */
	public int getType() 
	{
		// A null context gives 1, a context starting with SESSION. or DURABLE. gives 2, and any
		// other context, including an empty string, gives 0.
		if (this.context == null) {
			return 1;
		} else if (this.context.startsWith("SESSION.") || 
				   this.context.startsWith("DURABLE.")) {
			return 2;
		}
		return 0;
	}
	
	/*
	 * @see com.ibm.micro.admin.Subscription#getDurableName()
	 */
	public String getDurableName() throws AdminException
	{
		if ((this.context != null) && (this.context.startsWith("DURABLE."))){
			// Cuts after the first dot, so DURABLE.a.b yields a.b; because the prefix is checked
			// first, that dot is always the one that ends DURABLE.
			return this.context.substring(this.context.indexOf(".")+1);
		}
		return null;
	}
}
