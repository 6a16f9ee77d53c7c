package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A calendar connection start time list holds the "any" value (-1) at another place than the
 * first.
 */
public class ConnectionStartTimeParameterAllNotFirstException extends TransmissionControlException
{
	private final String allName;
	private final String arrayName;
	private final int index;
	/** The list, written out, e.g. "7,-1" */
	private final String array;

	public ConnectionStartTimeParameterAllNotFirstException(String allName, String arrayName, int index, String array)
	{
		super(PARAMETER_ALL_NOT_FIRST);
		this.allName = allName;
		this.arrayName = arrayName;
		this.index = index;
		this.array = array;
	}

	public String getAllName()
	{
		return allName;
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
