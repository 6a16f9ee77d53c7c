package com.ibm.mqttdirect.security.access;

/**
 * This is the base interface for an ACL repository.
 */

public interface IAccessControlRepository {
	
	/**
	 * Get the queue ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Queue read ACLs entries
	 */
	public String[] getReadAccessQueues(String user);

	/**
	 * Get the topic ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Topic read ACLs entries
	 */
	public String[] getReadAccessTopics(String user);

	/**
	 * Get the queue ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Queue write ACLs entries
	 */
	public String[] getWriteAccessQueues(String user);

	/**
	 * Get the topic ACLs for the given user
	 * @param user user to get the ACLs. 
	 * @return Array of strings with Topic write ACLs entries
	 */
	public String[] getWriteAccessTopics(String user);
}
