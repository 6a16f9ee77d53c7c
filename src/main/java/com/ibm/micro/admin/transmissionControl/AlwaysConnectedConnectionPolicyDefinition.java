/*
 * Declares the AlwaysConnected connection policy, which adds only validate to the retry settings
 * it inherits.
 */
package com.ibm.micro.admin.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

/**
 * A connection policy: AlwaysConnected.
 */
public interface AlwaysConnectedConnectionPolicyDefinition extends ConnectionPolicyDefinition {
	public AdminRequest validate() throws AdminException;
}

