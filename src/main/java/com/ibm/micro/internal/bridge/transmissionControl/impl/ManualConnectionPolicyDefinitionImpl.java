/*
 * Manual connection policy definition. It holds no settings beyond the retry interval and retry
 * duration that the base constructor reads, and construction fails with a BridgeException when
 * either is missing.
 */
package com.ibm.micro.internal.bridge.transmissionControl.impl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.transmissionControl.policyDefinitions.ManualConnectionPolicyDefinition;

/** Manual Connection Policy Class.
 *
 */
public class ManualConnectionPolicyDefinitionImpl
extends ConnectionPolicyDefinitionImpl
implements ManualConnectionPolicyDefinition
{
	
	public final static String POLICY_NAME = "ManualConnectionPolicyDefinition"; //$NON-NLS-1$

	/** Constructor method.
	 * 
	 * @param newPrefs Transmission Control Properties
	 * 
	 */
	public ManualConnectionPolicyDefinitionImpl(final BrokerPreferences newPrefs) throws BridgeException
	{
		super(newPrefs);
	}
	
}
