/*
 * Message-based policy definition. After the base constructor has loaded the retry settings, it
 * reads seven more integers from the same preferences: connection delay, idle timeout, maximum
 * connection duration, and the priority and volume high and low water marks. Each value is exposed
 * through a getter. Construction either loads every value or throws, so a built instance never
 * holds INVALID_VALUE in any field.
 */
package com.ibm.micro.internal.bridge.transmissionControl.impl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.transmissionControl.policyDefinitions.MessageBasedConnectionPolicyDefinition;

/** Message Based Transmission Control Policy Configuration Class.
 *
 */
public class MessageBasedConnectionPolicyDefinitionImpl
extends ConnectionPolicyDefinitionImpl
implements MessageBasedConnectionPolicyDefinition
{
	
	public final static String POLICY_NAME = "MessageBasedConnectionPolicyDefinition"; //$NON-NLS-1$
	
	private int idleTimeout;
	private int maxConnectDuration;
	private int messagePriorityHighWaterMark;
	private int messagePriorityLowWaterMark;
	private int messageVolumeLowWaterMark;
	private int messageVolumeHighWaterMark;
	private int connectionDelay;
	
	/** Constructor method.
	 * 
	 * @param newPrefs Transmission Control Properties
	 * 
	 */
	public MessageBasedConnectionPolicyDefinitionImpl(final BrokerPreferences newPrefs) throws BridgeException
	{
		super(newPrefs);
		
		// Reads happen in a fixed order and the first missing key throws. With both connection
		// delay and idle timeout absent, the error names only "Connection Delay".
		connectionDelay = pref.getInt(CONNECTION_DELAY, INVALID_VALUE);
		if(INVALID_VALUE == connectionDelay)
		{
			// Message 2800 with the setting name, like the checks below.
			throw new BridgeException(2800L,
					new String[] {"Connection Delay"}); //$NON-NLS-1$
		}
		
		idleTimeout = pref.getInt(IDLE_TIMEOUT, INVALID_VALUE);
		if(INVALID_VALUE == idleTimeout)
		{
			throw new BridgeException(2800L,
					new String[] {"Idle Timeout"}); //$NON-NLS-1$
		}
		
		maxConnectDuration = pref.getInt(MAXIMUM_CONNECTION_DURATION, INVALID_VALUE);
		if(INVALID_VALUE == maxConnectDuration)
		{
			throw new BridgeException(2800L,
					new String[] {"Maximum Connect Duration"}); //$NON-NLS-1$
		}
		
		// No relation between a high and a low mark is checked here; each value only has to differ
		// from INVALID_VALUE.
		messagePriorityHighWaterMark = pref.getInt(MESSAGE_PRIORITY_HIGH_WATERMARK, INVALID_VALUE);
		if(INVALID_VALUE == messagePriorityHighWaterMark)
		{
			throw new BridgeException(2800L,
					new String[] {"Message Priority High Water Mark"}); //$NON-NLS-1$
		}
		
		messagePriorityLowWaterMark = pref.getInt(MESSAGE_PRIORITY_LOW_WATERMARK, INVALID_VALUE);
		if(INVALID_VALUE == messagePriorityLowWaterMark)
		{
			throw new BridgeException(2800L,
					new String[] {"Message Priority Low Water Mark"}); //$NON-NLS-1$
		}
		
		// Volume low is read before volume high, the reverse of the priority pair. This decides
		// which name message 2800 reports when both volume keys are missing.
		messageVolumeLowWaterMark = pref.getInt(MESSAGE_VOLUME_LOW_WATERMARK, INVALID_VALUE);
		if(INVALID_VALUE == messageVolumeLowWaterMark)
		{
			throw new BridgeException(2800L,
					new String[] {"Message Volume Low Water Mark"}); //$NON-NLS-1$
		}

		messageVolumeHighWaterMark = pref.getInt(MESSAGE_VOLUME_HIGH_WATERMARK, INVALID_VALUE);
		if(INVALID_VALUE == messageVolumeHighWaterMark)
		{
			throw new BridgeException(2800L,
					new String[] {"Message Volume High Water Mark"}); //$NON-NLS-1$
		}

	}
	
	public int getIdleTimeout()
	{
		return idleTimeout;
	}
	
	public int getMaximumConnectionDuration()
	{
		return maxConnectDuration;
	}
	
	public int getMessagePriorityHighWatermark()
	{
		return messagePriorityHighWaterMark;
	}

	
	public int getMessagePriorityLowWatermark()
	{
		return messagePriorityLowWaterMark;
	}
	
	public int getMesssageVolumeHighWatermark()
	{
		return messageVolumeHighWaterMark;
	}
	
	public int getMesssageVolumeLowWatermark()
	{
		return messageVolumeLowWaterMark;
	}

	
	
	/**
	 * Returns the value read under the base class's protected CONNECTION_DELAY key.
	 */
	public int getConnectionDelay()
	{
		return connectionDelay;
	}
	

}
