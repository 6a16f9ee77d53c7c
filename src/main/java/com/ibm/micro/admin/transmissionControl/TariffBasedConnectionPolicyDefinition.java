/*
 * Declares the TariffBased connection policy: a connection frequency, an idle timeout and a
 * maximum connection duration on top of the inherited retry settings, with two presets named for
 * charging on connect time or on data, and validate.
 */
package com.ibm.micro.admin.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

/**
 * A connection policy: TariffBased.
 */
public interface TariffBasedConnectionPolicyDefinition extends ConnectionPolicyDefinition {
	public void configureAsChargedOnConnectTime() throws AdminException;
	public void configureAsChargedOnData() throws AdminException;
	public int getConnectionFrequency() throws AdminException;
	public int getIdleTimeout() throws AdminException;
	/**
	 * By the parameter names, the frequency is in minutes and the timeout and duration in seconds.
	 */
	public void setConnectionFrequency(int minutes) throws AdminException;
	public void setIdleTimeout(int seconds) throws AdminException;
	public void setMaximumConnectionDuration(int seconds) throws AdminException;
	public int getMaximumConnectionDuration() throws AdminException;
	public AdminRequest validate () throws AdminException;
}

