package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A timer was asked for by an index that does not exist.
 */
public class TimerIndexOutOfBoundsException extends TransmissionControlException
{
	private final int index;

	public TimerIndexOutOfBoundsException(int index)
	{
		super(TIMER_INDEX_OUT_OF_BOUNDS);
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}
}
