package com.ibm.micro.internal.bridge;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.trace.core.Trace;

/**
 * The log and trace a pipe writes to.
 */
public interface BridgeConfig {

	public IComponentLog getLog();

	public Trace getTrace();
}
