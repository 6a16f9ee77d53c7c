package com.ibm.mqttdirect.security.access;

import javax.security.auth.Subject;

/**
 * Simple interface to provide control of Topic and Queue access
 */
public interface IClientAccessController {

	/** ACL for Queue Read Access */
	public static final int QUEUE_READ = 0;

	/** ACL for Queue Write Access */
	public static final int QUEUE_WRITE = 1;

	/** ACL for Topic Read (aka Subscription ) Access */
	public static final int TOPIC_READ = 2;

	/** ACL for Topic Write (aka Publish) Access */
	public static final int TOPIC_WRITE = 3;
	
	
	/**
	 * Test if a client has access to the destination
	 * 
	 * @param clientName
	 * @param dest
	 *            destination
	 * @param operation
	 *            Type of access
	 * @return true if access
	 * @throws AccessException
	 */
	public boolean isOk(Subject clientName, String dest, int operation) throws AccessException; 

}
