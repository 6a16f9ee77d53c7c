package com.ibm.micro.internal.security.access;

/**
 * What an access decision is asked about: an action on a resource of a type, by name.
 */
public class DecisionRequest {
	public Object subject;
	public int action;
	public String resourceName;
	public int resourceType;
	public Environment environment;

	public DecisionRequest(Object subject, int action, String resourceName, int resourceType, Environment environment) {
		this.subject = subject;
		this.action = action;
		this.resourceName = resourceName;
		this.resourceType = resourceType;
		this.environment = environment;
	}
}
