/*
 * Carries, for the message, which connection start time list went above its limit: the offending
 * value, the list's name, its position in it, the list written out and the greatest value allowed.
 */
package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A calendar connection start time list holds a value above the greatest allowed.
 */
public class ConnectionStartTimeParameterTooHighException extends TransmissionControlException
{
	private final int value;
	private final String arrayName;
	private final int index;
	/** The list, written out, e.g. "7,19" */
	private final String array;
	private final int max;

	public ConnectionStartTimeParameterTooHighException(int value, String arrayName, int index, String array, int max)
	{
		// Sets the TCException type that marks a value as too high, so handlers can tell this case
		// from the other parameter errors.
		super(PARAMETER_TOO_HIGH);
		this.value = value;
		this.arrayName = arrayName;
		this.index = index;
		this.array = array;
		this.max = max;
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

	public int getMax()
	{
		return max;
	}
}
