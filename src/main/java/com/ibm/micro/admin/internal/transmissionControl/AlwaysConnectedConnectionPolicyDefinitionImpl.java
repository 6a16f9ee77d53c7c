/*
 * Builds the always-connected connection policy definition on top of
 * ConnectionPolicyDefinitionImpl's inherited setters. The no-argument constructor registers
 * POLICY_NAME and sets a retry interval of 30 and a retry duration of -2. The AdminProperties
 * constructor applies neither default, so its values come only from the given properties.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class AlwaysConnectedConnectionPolicyDefinitionImpl extends ConnectionPolicyDefinitionImpl implements AlwaysConnectedConnectionPolicyDefinition {

	public static final String POLICY_NAME = "AlwaysConnectedConnectionPolicyDefinition";
	
	public AlwaysConnectedConnectionPolicyDefinitionImpl() throws AdminException {
		super(POLICY_NAME);
		setConnectionRetryInterval(DEFAULT_CONNECTION_RETRY_INTERVAL);
		setConnectionRetryDuration(DEFAULT_CONNECTION_RETRY_DURATION);
	}
	
	public AlwaysConnectedConnectionPolicyDefinitionImpl(AdminProperties admProp) {
		super(admProp);
	}

	public static final int DEFAULT_CONNECTION_RETRY_INTERVAL = 30;
	public static final int DEFAULT_CONNECTION_RETRY_DURATION = -2; // retry forever

	/**
	 * Adds no checks of its own, so the inherited validation alone decides the returned request.
	 */
	public AdminRequest validate() throws AdminException {
		return super.validate();
	}
}
