/*
 * Carries, for the message, which connection start time list went below its limit: the offending
 * value, the list's name, its position in it, the list written out and the least value allowed.
 */
package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A calendar connection start time list holds a value below the least allowed.
 */
public class ConnectionStartTimeParameterTooLowException extends TransmissionControlException
{
	private final int value;
	private final String arrayName;
	private final int index;
	/** The list, written out, e.g. "7,19" */
	private final String array;
	private final int min;

	public ConnectionStartTimeParameterTooLowException(int value, String arrayName, int index, String array, int min)
	{
		// Sets the TCException type that marks a value as too low, so handlers can tell this case
		// from the other parameter errors.
		super(PARAMETER_TOO_LOW);
		this.value = value;
		this.arrayName = arrayName;
		this.index = index;
		this.array = array;
		this.min = min;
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

	public int getMin()
	{
		return min;
	}
}
