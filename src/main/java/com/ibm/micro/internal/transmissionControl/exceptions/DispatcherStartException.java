package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * The thread that delivers transmission control events could not be started.
 */
public class DispatcherStartException extends TransmissionControlException
{
	public DispatcherStartException()
	{
		super(DISPATCHER_START);
	}
}
