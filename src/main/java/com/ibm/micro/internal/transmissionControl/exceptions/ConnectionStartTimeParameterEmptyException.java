package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A calendar policy has an empty list for one of its connection start time parameters. The parameter is named by its java.util.Calendar field (DAY_OF_WEEK, HOUR_OF_DAY or MINUTE).
 */
public class ConnectionStartTimeParameterEmptyException extends TransmissionControlException
{
	private final int parameterName;

	public ConnectionStartTimeParameterEmptyException(int parameterName)
	{
		super(PARAMETER_EMPTY);
		this.parameterName = parameterName;
	}

	public int getParameterName()
	{
		return parameterName;
	}
}
