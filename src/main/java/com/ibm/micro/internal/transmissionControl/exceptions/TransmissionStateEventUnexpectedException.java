/*
 * Carries the retry interval and duration of a transmission state that arrived when none was
 * expected, so the message can report them; the state's level is not kept.
 */
package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A transmission state with these retry settings came when none was expected.
 */
public class TransmissionStateEventUnexpectedException extends TransmissionControlException
{
	private final int retryInterval;
	private final int retryDuration;

	public TransmissionStateEventUnexpectedException(int retryInterval, int retryDuration)
	{
		// Marks this case with its own TCException type.
		super(TRANSMISSION_STATE_EVENT_UNEXPECTED);
		this.retryInterval = retryInterval;
		this.retryDuration = retryDuration;
	}

	public int getRetryInterval()
	{
		return retryInterval;
	}

	public int getRetryDuration()
	{
		return retryDuration;
	}
}
