/*
 * Defines the always-connected policy definition. It adds no settings of its own and relies on the
 * base constructor to read and check the retry interval and retry duration from the given
 * preferences. It also publishes its policy name and default retry values as constants.
 */
package com.ibm.micro.internal.bridge.transmissionControl.impl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.transmissionControl.policyDefinitions.AlwaysConnectedConnectionPolicyDefinition;

/** Always Connected, Transmission Control Policy Configuration Class.
 *
 */
public class AlwaysConnectedConnectionPolicyDefinitionImpl
extends ConnectionPolicyDefinitionImpl
implements AlwaysConnectedConnectionPolicyDefinition
{

	public final static String POLICY_NAME = "AlwaysConnectedConnectionPolicyDefinition"; //$NON-NLS-1$
	
	public static int CONNECTION_DURATION_1_SECOND = 1;
	
	public static int CONNECTION_RETRY_DURATION_FOREVER = -2;
	
	/**
	 * Evaluates to 1 * 30 = 30 when the class is initialised, because the multiplier is read at
	 * that moment.
	 */
	public final static int DEFAULT_CONNECTION_RETRY_INTERVAL = CONNECTION_DURATION_1_SECOND * 30;
	public final static int DEFAULT_CONNECTION_RETRY_DURATION = CONNECTION_RETRY_DURATION_FOREVER;
	
	/** Constructor method.
	 * 
	 * @param newPrefs Transmission Control Properties
	 * 
	 */
	public AlwaysConnectedConnectionPolicyDefinitionImpl(final BrokerPreferences newPrefs) throws BridgeException
	{
		super(newPrefs);
	}
	
}
