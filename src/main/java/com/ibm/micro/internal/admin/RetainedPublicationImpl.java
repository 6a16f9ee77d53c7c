/*
 * Describes one retained publication by its topic, payload and QoS, and can ask for its deletion
 * through the AdminHandler it was built with.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.RetainedPublication;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

public class RetainedPublicationImpl implements RetainedPublication
{
	private String topic;
	private byte[] payload;
	private int qos;
	private AdminHandler adminHandler;
	
	RetainedPublicationImpl(AdminHandler adminHandler, String topic, byte[] payload, int qos) 
	{
		this.adminHandler = adminHandler;
		this.topic = topic;
		this.payload = payload;
		this.qos = qos;
	}

	public String getTopic() 
	{
		return this.topic;
	}

	public byte[] getPayload() 
	{
		// Returns the stored array itself, so changes the caller makes to it show up in later
		// calls.
		return this.payload;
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
				(byte) 3);		

		// Only the topic is sent, so the request names the retained publication by topic alone.
		req.addProperty(new StringAdminProperty("Topic",getTopic()));	

		this.adminHandler.processAdminRequest(req);	
	}
}
