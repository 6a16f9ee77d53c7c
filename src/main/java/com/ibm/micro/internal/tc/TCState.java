package com.ibm.micro.internal.tc;

/**
 * A transmission control state: the level a pipe's outbound connection is to be at, and the
 * connection retry settings to use while getting there. A state never changes once made.
 */
public class TCState
{
	/** No outbound connection. */
	public static final int LEVEL_DISCONNECTED = 0;
	/** Connected, but no outbound messages are sent (inbound ones still arrive). */
	public static final int LEVEL_CONNECTED = 1;
	/** Connected and sending. */
	public static final int LEVEL_TRANSMITTING = 2;

	private final int level;
	/** Seconds between connection attempts; -1 never retry, 0 retry at once. */
	private final int retryInterval;
	/** Minutes to go on retrying; -2 for ever. */
	private final int retryDuration;

	/**
	 * Constructor
	 * @param level one of the LEVEL constants
	 * @param retryInterval in seconds
	 * @param retryDuration in minutes
	 */
	public TCState(int level, int retryInterval, int retryDuration)
	{
		this.level = level;
		this.retryInterval = retryInterval;
		this.retryDuration = retryDuration;
	}

	public int getLevel()
	{
		return level;
	}

	/**
	 * @return the level's name, for trace and logs
	 */
	public String getLevelAsString()
	{
		switch (level)
		{
		case LEVEL_DISCONNECTED:
			return "DISCONNECTED";
		case LEVEL_CONNECTED:
			return "CONNECTED";
		case LEVEL_TRANSMITTING:
			return "TRANSMITTING";
		default:
			return "UNKNOWN(" + level + ")";
		}
	}

	public int getRetryInterval()
	{
		return retryInterval;
	}

	public int getRetryDuration()
	{
		return retryDuration;
	}

	/**
	 * @param other
	 * @return true if the other state has the same retry interval and duration as this one
	 */
	public boolean retryEquals(TCState other)
	{
		return (other.retryInterval == retryInterval) && (other.retryDuration == retryDuration);
	}

	public String toString()
	{
		return "TCState[level=" + getLevelAsString() + ", retryInterval=" + retryInterval
				+ ", retryDuration=" + retryDuration + "]";
	}
}
