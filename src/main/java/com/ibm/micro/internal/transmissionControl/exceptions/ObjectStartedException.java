package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * Transmission control was started while already started.
 */
public class ObjectStartedException extends TransmissionControlException
{
	public ObjectStartedException()
	{
		super(OBJECT_STARTED);
	}
}
