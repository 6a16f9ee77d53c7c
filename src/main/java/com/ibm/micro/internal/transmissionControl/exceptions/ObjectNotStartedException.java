package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * An event reached transmission control that is not started.
 */
public class ObjectNotStartedException extends TransmissionControlException
{
	public ObjectNotStartedException()
	{
		super(OBJECT_NOT_STARTED);
	}
}
