/*
 * Each step may fail with BrokerComponentException; initialise hands the component its
 * preferences, trace and FFDC before it is started.
 */
package com.ibm.micro.internal.interfaces;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.trace.core.Trace;

/**
 * The lifecycle every broker component goes through: initialise, start, stop, terminate.
 */
public interface Lifecycle {
	public void initialise(BrokerPreferences config, Trace trace, FFDC ffdc) throws BrokerComponentException;

	public void start() throws BrokerComponentException;

	/**
	 * The messaging engine passes the same quiesce flag on to each of its parts.
	 */
	public void stop(boolean quiesce) throws BrokerComponentException;

	public void terminate() throws BrokerComponentException;
}
