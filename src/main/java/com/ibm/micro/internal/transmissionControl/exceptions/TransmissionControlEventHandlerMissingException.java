package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * Transmission control was started with no callback handler.
 */
public class TransmissionControlEventHandlerMissingException extends TransmissionControlException
{
	public TransmissionControlEventHandlerMissingException()
	{
		super(EVENT_HANDLER_MISSING);
	}
}
