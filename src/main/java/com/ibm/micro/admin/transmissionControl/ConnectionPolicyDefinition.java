/*
 * Declares the retry settings that every connection policy inherits: how long to keep retrying a
 * failed connection and how often, each with a getter and a setter.
 */
package com.ibm.micro.admin.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.internal.bridge.RemoteBridgeAdminObject;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

/**
 * The definition of when a bridge pipe's connection is made and broken.
 */
public interface ConnectionPolicyDefinition {
	public int getConnectionRetryDuration() throws AdminException;
	/**
	 * By the parameter names, the retry duration is set in minutes and the retry interval in
	 * seconds.
	 */
	public void setConnectionRetryDuration(int minutes) throws AdminException;
	public int getConnectionRetryInterval() throws AdminException;
	public void setConnectionRetryInterval(int seconds) throws AdminException;
}

