package com.ibm.micro.internal.tc;

/**
 * A connection policy as the transmission control engine runs it: its type and name and the
 * settings of that type. Made by the create methods; settings a type does not have read as -1
 * (watermarks as 0, calendar lists as null).
 * <p>
 * Units: retry interval and idle timeout and maximum connection duration in seconds, retry
 * duration and connection delay and connection frequency in minutes. -1 means "never" for the
 * retry interval and the idle timeout and "none" for the maximum connection duration; -2 means
 * "for ever" for the retry duration. Calendar lists hold days of the week (Calendar.SUNDAY to
 * Calendar.SATURDAY), hours (0-23) and minutes (0-59); a list starting with -1 means any.
 * A watermark pair that is 0 and 0 is not used. Message priorities are 0-9, -1 for no priority
 * and -2 for no messages.
 */
public class TCPolicy
{
	public static final int TYPE_ALWAYS_CONNECTED = 0;
	public static final int TYPE_CALENDAR = 1;
	public static final int TYPE_MANUAL = 2;
	public static final int TYPE_MESSAGE_BASED = 3;
	public static final int TYPE_TARIFF_BASED = 4;

	/** The policy names, by type, as kept under "name" in the preferences. */
	private static final String[] NAMES = {
		"AlwaysConnectedConnectionPolicyDefinition",
		"CalendarConnectionPolicyDefinition",
		"ManualConnectionPolicyDefinition",
		"MessageBasedConnectionPolicyDefinition",
		"TariffBasedConnectionPolicyDefinition" };

	private final int type;
	private final int connectionRetryInterval;
	private final int connectionRetryDuration;
	private int idleTimeout = -1;
	private int maximumConnectionDuration = -1;
	private int messagePriorityHighWatermark = 0;
	private int messagePriorityLowWatermark = 0;
	private int messageVolumeHighWatermark = 0;
	private int messageVolumeLowWatermark = 0;
	private int[] connectDaysOfWeek = null;
	private int[] connectHours = null;
	private int[] connectMinutes = null;
	private int connectionDelay = -1;
	private int connectionFrequency = -1;

	private TCPolicy(int type, int connectionRetryInterval, int connectionRetryDuration)
	{
		this.type = type;
		this.connectionRetryInterval = connectionRetryInterval;
		this.connectionRetryDuration = connectionRetryDuration;
	}

	/**
	 * Always connected and sending.
	 */
	public static TCPolicy createAlwaysConnected(int retryInterval, int retryDuration)
	{
		return new TCPolicy(TYPE_ALWAYS_CONNECTED, retryInterval, retryDuration);
	}

	/**
	 * Connected and sending only between transmitStart and transmitStop.
	 */
	public static TCPolicy createManual(int retryInterval, int retryDuration)
	{
		return new TCPolicy(TYPE_MANUAL, retryInterval, retryDuration);
	}

	/**
	 * Connected from each time that matches the days, hours and minutes, for the maximum
	 * connection duration or until idle; also when the outbound messages pass a high watermark,
	 * until they fall to the low ones.
	 */
	public static TCPolicy createCalendar(int retryInterval, int retryDuration,
			int[] daysOfWeek, int[] hours, int[] minutes, int maximumConnectionDuration, int idleTimeout,
			int priorityHighWatermark, int priorityLowWatermark, int volumeHighWatermark, int volumeLowWatermark)
	{
		TCPolicy p = new TCPolicy(TYPE_CALENDAR, retryInterval, retryDuration);
		p.connectDaysOfWeek = copy(daysOfWeek);
		p.connectHours = copy(hours);
		p.connectMinutes = copy(minutes);
		p.maximumConnectionDuration = maximumConnectionDuration;
		p.idleTimeout = idleTimeout;
		p.setWatermarks(priorityHighWatermark, priorityLowWatermark, volumeHighWatermark, volumeLowWatermark);
		return p;
	}

	/**
	 * Connected when the outbound messages pass a high watermark, or when messages have waited
	 * for the connection delay; sending stops when they fall to the low watermarks (or, after a
	 * delay, when none are left) and the connection ends when idle or after the maximum
	 * connection duration.
	 */
	public static TCPolicy createMessageBased(int retryInterval, int retryDuration,
			int connectionDelay, int idleTimeout, int maximumConnectionDuration,
			int priorityHighWatermark, int priorityLowWatermark, int volumeHighWatermark, int volumeLowWatermark)
	{
		TCPolicy p = new TCPolicy(TYPE_MESSAGE_BASED, retryInterval, retryDuration);
		p.connectionDelay = connectionDelay;
		p.idleTimeout = idleTimeout;
		p.maximumConnectionDuration = maximumConnectionDuration;
		p.setWatermarks(priorityHighWatermark, priorityLowWatermark, volumeHighWatermark, volumeLowWatermark);
		return p;
	}

	/**
	 * Connected at start and then every connection frequency minutes, each time for the maximum
	 * connection duration or until idle.
	 */
	public static TCPolicy createTariffBased(int retryInterval, int retryDuration,
			int connectionFrequency, int idleTimeout, int maximumConnectionDuration)
	{
		TCPolicy p = new TCPolicy(TYPE_TARIFF_BASED, retryInterval, retryDuration);
		p.connectionFrequency = connectionFrequency;
		p.idleTimeout = idleTimeout;
		p.maximumConnectionDuration = maximumConnectionDuration;
		return p;
	}

	private void setWatermarks(int priorityHigh, int priorityLow, int volumeHigh, int volumeLow)
	{
		messagePriorityHighWatermark = priorityHigh;
		messagePriorityLowWatermark = priorityLow;
		messageVolumeHighWatermark = volumeHigh;
		messageVolumeLowWatermark = volumeLow;
	}

	private static int[] copy(int[] values)
	{
		return (null == values) ? null : values.clone();
	}

	public String getName()
	{
		return NAMES[type];
	}

	public int getType()
	{
		return type;
	}

	public int getConnectionRetryInterval()
	{
		return connectionRetryInterval;
	}

	public int getConnectionRetryDuration()
	{
		return connectionRetryDuration;
	}

	public int getIdleTimeout()
	{
		return idleTimeout;
	}

	public int getMaximumConnectionDuration()
	{
		return maximumConnectionDuration;
	}

	public int getMessagePriorityHighWatermark()
	{
		return messagePriorityHighWatermark;
	}

	public int getMessagePriorityLowWatermark()
	{
		return messagePriorityLowWatermark;
	}

	public int getMessageVolumeHighWatermark()
	{
		return messageVolumeHighWatermark;
	}

	public int getMessageVolumeLowWatermark()
	{
		return messageVolumeLowWatermark;
	}

	public int[] getConnectDaysOfWeek()
	{
		return copy(connectDaysOfWeek);
	}

	public int[] getConnectHours()
	{
		return copy(connectHours);
	}

	public int[] getConnectMinutes()
	{
		return copy(connectMinutes);
	}

	public int getConnectionDelay()
	{
		return connectionDelay;
	}

	public int getConnectionFrequency()
	{
		return connectionFrequency;
	}

	/**
	 * @return true if the policy decides on the number of outbound messages waiting
	 */
	public boolean isVolumeRequired()
	{
		return (TYPE_CALENDAR == type) || (TYPE_MESSAGE_BASED == type);
	}

	/**
	 * @return true if the policy decides on the highest priority of the outbound messages waiting
	 */
	public boolean isPriorityRequired()
	{
		return (TYPE_CALENDAR == type) || (TYPE_MESSAGE_BASED == type);
	}
}
