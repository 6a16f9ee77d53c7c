package com.ibm.micro.spi;

import com.ibm.micro.internal.security.access.AccessCtrlHandle;
import com.ibm.micro.internal.security.access.DecisionRequest;

/**
 * Decides whether an authenticated client may do what it asks on a topic or queue.
 */
public interface AccessController {
	/** @return 1 if the access is permitted */
	public int checkAccess(AccessCtrlHandle handle, DecisionRequest request);
}
