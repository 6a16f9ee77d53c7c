/*
 * Carries an integer type code from the constants below, which callers read back with getType. The
 * message text comes from that code alone, and an optional cause can be attached.
 */
package com.ibm.micro.internal.tc;

/**
 * Failure of the transmission control engine. The type says what failed; the types are
 * numbered like the bridge's transmission control messages (message 4000 + type).
 */
public class TCException extends Exception
{
	public static final int INTERNAL_ERROR = 0;
	public static final int PARAMETER_NULL = 2;
	public static final int PARAMETER_EMPTY = 3;
	public static final int PARAMETER_ALL_NOT_FIRST = 4;
	public static final int PARAMETER_NEGATIVE = 5;
	public static final int TRANSMISSION_CONTROL_NOT_STARTED = 6;
	public static final int UNRECOGNISED_SUBCLASS = 7;
	public static final int TRANSMISSION_STATE_EVENT_UNEXPECTED = 8;
	public static final int PARAMETER_TOO_LOW = 9;
	public static final int PARAMETER_TOO_HIGH = 10;
	public static final int OBJECT_UNINITIALISED = 11;
	public static final int OBJECT_NOT_STARTED = 12;
	public static final int EVENT_HANDLER_MISSING = 13;
	public static final int TIMER_INDEX_OUT_OF_BOUNDS = 14;
	public static final int DISPATCHER_START = 15;
	public static final int OBJECT_STARTED = 16;

	private final int type;

	public TCException(int type)
	{
		// The message only names the number, so type 6 reads "transmission control error 6".
		super("transmission control error " + type);
		this.type = type;
	}

	public TCException(int type, Throwable cause)
	{
		this(type);
		// The cause is set after delegating because this(type) takes no cause. initCause can still
		// be called here because the String-only superclass constructor leaves the cause unset.
		initCause(cause);
	}

	public int getType()
	{
		return type;
	}
}
