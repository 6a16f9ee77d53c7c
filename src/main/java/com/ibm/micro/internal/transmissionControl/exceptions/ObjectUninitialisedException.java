package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * Transmission control was started without a policy.
 */
public class ObjectUninitialisedException extends TransmissionControlException
{
	public ObjectUninitialisedException()
	{
		super(OBJECT_UNINITIALISED);
	}
}
