/*
 * Tariff-based policy definition. On top of the base retry settings, it loads idle timeout,
 * maximum connection duration and connection frequency from the preferences, and throws
 * BridgeException 2800 naming the first one that is missing.
 */
package com.ibm.micro.internal.bridge.transmissionControl.impl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.transmissionControl.policyDefinitions.TariffBasedConnectionPolicyDefinition;

/** Tariff Based Transmission Control Policy Configuration Class.
 *
 */
public class TariffBasedConnectionPolicyDefinitionImpl
	extends ConnectionPolicyDefinitionImpl
	implements TariffBasedConnectionPolicyDefinition
{
	
	public final static String POLICY_NAME = "TariffBasedConnectionPolicyDefinition"; //$NON-NLS-1$
	
	private int connFreq;
	/**
	 * This initialiser runs right after super(newPrefs) returns and before the constructor body,
	 * so pref is already set. The check against INVALID_VALUE is left to the constructor body.
	 */
	private int idleTimeout = pref.getInt(IDLE_TIMEOUT, INVALID_VALUE);
	private int maxConnectDuration;
	
	/** Constructor method.
	 * 
	 * @param newPrefs Transmission Control Properties
	 * 
	 */
	public TariffBasedConnectionPolicyDefinitionImpl(final BrokerPreferences newPrefs) throws BridgeException
	{
		super(newPrefs);
		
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
		
		// Checked last, so it is reported only when idle timeout and maximum connection duration
		// are both present.
		connFreq = pref.getInt(CONNECTION_FREQUENCY, INVALID_VALUE);
		if(INVALID_VALUE == connFreq)
		{
			throw new BridgeException(2800L,
					new String[] {"Connection Frequency"}); //$NON-NLS-1$
		}
	}
	
	public int getConnectionFrequency()
	{
		return connFreq;
	}
	
	public int getIdleTimeout()
	{
		return idleTimeout;
	}
	
	public int getMaximumConnectionDuration()
	{
		return maxConnectDuration;
	}
}
