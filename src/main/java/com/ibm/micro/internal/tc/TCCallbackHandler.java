package com.ibm.micro.internal.tc;

/**
 * Told by a TCManager of what it decides on its own: a new state when one of its timers fires
 * (or the connection it relied on is lost), a failure in a timer, and which retry settings are
 * in force after a transmit command.
 */
public interface TCCallbackHandler
{
	/**
	 * The retry duration now in force is the one given to transmitStart.
	 */
	public void handleManualOverrideConnectionRetryDuration();

	/**
	 * The retry interval now in force is the one given to transmitStart.
	 */
	public void handleManualOverrideConnectionRetryInterval();

	/**
	 * The retry duration now in force is the policy's.
	 */
	public void handlePolicyConnectionRetryDuration();

	/**
	 * The retry interval now in force is the policy's.
	 */
	public void handlePolicyConnectionRetryInterval();

	/**
	 * The TCManager moved to a new state without being called.
	 * @param tcState the new state
	 * @return true if the state was taken
	 */
	public boolean handleTimerEvent(TCState tcState);

	/**
	 * A timer of the TCManager failed.
	 * @param e
	 */
	public void handleTimerException(TCException e);
}
