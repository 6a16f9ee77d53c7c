package com.ibm.micro.plugins;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.trace.core.Trace;

/**
 * An interface implemented by all plugins to MicroBroker.
 */
public interface MbPluginInterface
{

	/**
	 * Start up this plugin.
	 * 
	 * @param brokerProperties
	 * @param theLog
	 * @param theTrace
	 * @throws Exception
	 */
	public void initialise(BrokerProperties brokerProperties, ComponentLog theLog, Trace theTrace) throws Exception;

	/**
	 * This will force a plugin to refresh itself.
	 * 
	 * @throws Exception
	 */
	public void refresh() throws Exception;

	/**
	 * Shutdown this plugin.
	 * 
	 * @throws Exception
	 */
	public void shutdown() throws Exception;

}
