package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A transmit command reached transmission control that is not started.
 */
public class TransmissionControlNotStartedException extends TransmissionControlException
{
	public TransmissionControlNotStartedException()
	{
		super(TRANSMISSION_CONTROL_NOT_STARTED);
	}
}
