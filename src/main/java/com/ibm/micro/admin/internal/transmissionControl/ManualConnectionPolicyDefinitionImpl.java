/*
 * Manual connection policy that adds no settings of its own and, when built fresh, only seeds the
 * two retry properties from the base class.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.ManualConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class ManualConnectionPolicyDefinitionImpl extends ConnectionPolicyDefinitionImpl
	implements ManualConnectionPolicyDefinition {

	public static final String POLICY_NAME = 
		"ManualConnectionPolicyDefinition";

	private static final int DEFAULT_CONNECTION_RETRY_INTERVAL = 0;
	private static final int DEFAULT_CONNECTION_RETRY_DURATION = -2;
	
	
	
	/**
	 * Stores retry interval 0 and retry duration -2 through the validating setters, so both must
	 * pass AttributeValidator or construction fails.
	 */
	public ManualConnectionPolicyDefinitionImpl() throws AdminException {
		super(POLICY_NAME);
		
		setConnectionRetryInterval(DEFAULT_CONNECTION_RETRY_INTERVAL);
		setConnectionRetryDuration(DEFAULT_CONNECTION_RETRY_DURATION);
	}

	/**
	 * Used when reading the active policy back; keeps the given properties and applies no
	 * defaults.
	 */
	public ManualConnectionPolicyDefinitionImpl(AdminProperties admProp) {
		
		super(admProp);
	}
	
	/**
	 * Widens the protected base method to public and adds no checks of its own.
	 */
	public AdminRequest validate () throws AdminException {			
			return super.validate();
	}

}
