package com.ibm.micro.internal.messagingengine.admin;

/**
 * 
 * Record representing a subscription on a MicroBroker
 *
 */

public interface SubscriptionRecord {
	/**
	 * Topic or wildcard the subscription was made on.
	 */
	public String getTopic();
	public String getClientID();
	public int getQOS();
	public void delete();
}
