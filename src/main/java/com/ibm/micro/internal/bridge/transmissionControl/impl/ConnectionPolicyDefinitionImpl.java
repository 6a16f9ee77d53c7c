/*
 * Base class for every connection policy definition. Its constructor keeps the preferences object
 * in pref for subclasses and loads the two retry settings that all policies share, so any subclass
 * constructor that reaches its own reads has already passed these checks. The key constants name
 * the preference entries that this class and its subclasses read.
 */
package com.ibm.micro.internal.bridge.transmissionControl.impl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.transmissionControl.policyDefinitions.ConnectionPolicyDefinition;

public abstract class ConnectionPolicyDefinitionImpl implements ConnectionPolicyDefinition
{

	protected static final String CONNECTION_DELAY = "connectionDelay"; //$NON-NLS-1$

	public final static String CONNECTION_RETRY_INTERVAL = "connectionRetryInterval"; //$NON-NLS-1$


	public final static String IDLE_TIMEOUT = "idleTimeout"; //$NON-NLS-1$
	public final static String MAXIMUM_CONNECTION_DURATION = "maximumConnectionDuration"; //$NON-NLS-1$
	public final static String MESSAGE_PRIORITY_HIGH_WATERMARK = "messagePriorityHighWaterMark"; //$NON-NLS-1$
	public final static String MESSAGE_VOLUME_HIGH_WATERMARK = "messageVolumeHighWaterMark"; //$NON-NLS-1$
	public final static String MESSAGE_PRIORITY_LOW_WATERMARK = "messagePriorityLowWaterMark"; //$NON-NLS-1$
	public final static String MESSAGE_VOLUME_LOW_WATERMARK = "messageVolumeLowWaterMark"; //$NON-NLS-1$
	public final static String CONNECTION_RETRY_DURATION = "connectionRetryDuration"; //$NON-NLS-1$
	public final static String CALENDAR_CONNECT_MINUTES = "calendarConnectMinutes"; //$NON-NLS-1$
	public final static String CALENDAR_CONNECT_HOURS = "calendarConnectHours"; //$NON-NLS-1$
	public final static String CALENDAR_CONNECT_DAYS_OF_WEEK = "calendarConnectDaysOfWeek"; //$NON-NLS-1$
	public final static String ACTIVE_POLICY = "ActiveTransmissionControl"; //$NON-NLS-1$
	
	public final static String CONNECTION_FREQUENCY = "connectionFreqency"; //$NON-NLS-1$
	
	/**
	 * Passed as the fallback to each getInt read. A result equal to -10 is treated as a missing
	 * setting, so a setting actually stored as -10 is rejected too.
	 */
	public final static int INVALID_VALUE = -10;

    /**
     * Protected so that subclass constructors and field initialisers can read further keys after
     * super returns.
     */
    protected BrokerPreferences pref;

	private int connRetryInterval;
	private int connRetryDuration;
	
	public ConnectionPolicyDefinitionImpl(final BrokerPreferences newPrefs) throws BridgeException
	{
		pref = newPrefs;

		// The interval is checked before the duration, so when both are absent, message 2800 names
		// only "Connection Retry Interval".
		connRetryInterval = pref.getInt(CONNECTION_RETRY_INTERVAL, INVALID_VALUE);
		if(INVALID_VALUE == connRetryInterval)
		{
			throw new BridgeException(2800L, 
					new String[] {"Connection Retry Interval"}); //$NON-NLS-1$
		}
		
		connRetryDuration = pref.getInt(CONNECTION_RETRY_DURATION, INVALID_VALUE);
		if(INVALID_VALUE == connRetryDuration)
		{
			throw new BridgeException(2800L, 
					new String[] {"Connection Retry Duration"}); //$NON-NLS-1$
		}
	}

	public int getConnectionRetryDuration()
	{
		return connRetryDuration;
	}

	public int getConnectionRetryInterval()
	{
		return connRetryInterval;
	}

}
