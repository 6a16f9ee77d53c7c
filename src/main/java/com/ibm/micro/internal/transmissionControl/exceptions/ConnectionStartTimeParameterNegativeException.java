package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A calendar connection start time list holds a negative value other than a leading -1 (any).
 */
public class ConnectionStartTimeParameterNegativeException extends TransmissionControlException
{
	private final int value;
	private final String arrayName;
	private final int index;
	/** The list, written out, e.g. "7,19" */
	private final String array;

	public ConnectionStartTimeParameterNegativeException(int value, String arrayName, int index, String array)
	{
		super(PARAMETER_NEGATIVE);
		this.value = value;
		this.arrayName = arrayName;
		this.index = index;
		this.array = array;
	}

	public int getValue()
	{
		return value;
	}

	public String getArrayName()
	{
		return arrayName;
	}

	public int getIndex()
	{
		return index;
	}

	public String getArray()
	{
		return array;
	}
}
