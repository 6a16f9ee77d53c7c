package com.ibm.micro.internal.transmissionControl.policyDefinitions;

/**
 * A connection policy read from the broker's preferences.
 */
public interface ConnectionPolicyDefinition
{
	/**
	 * @return minutes to go on retrying a connection; -2 for ever
	 */
	public int getConnectionRetryDuration();

	/**
	 * @return seconds between connection attempts; -1 never retry, 0 retry at once
	 */
	public int getConnectionRetryInterval();
}
