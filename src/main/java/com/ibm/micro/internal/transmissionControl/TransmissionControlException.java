package com.ibm.micro.internal.transmissionControl;

import com.ibm.micro.internal.tc.TCException;

/**
 * Base of the transmission control exceptions that carry details for their message; each
 * subclass gives its TCException type.
 */
public class TransmissionControlException extends TCException
{
	public TransmissionControlException()
	{
		super(INTERNAL_ERROR);
	}

	protected TransmissionControlException(int type)
	{
		super(type);
	}
}
