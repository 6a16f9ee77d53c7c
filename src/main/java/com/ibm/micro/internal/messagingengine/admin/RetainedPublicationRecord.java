package com.ibm.micro.internal.messagingengine.admin;

/**
 * 
 * Record representing a retained publication on a MicroBroker
 *
 */

public interface RetainedPublicationRecord {
	
	/**
	 * Topic the publication was retained under.
	 */
	public String getTopic();
	public byte[] getPayload();
	public int getQOS();
	public void delete();
	
}
