/*
 * Extends the stack-manager contract with a setup step that takes broker preferences and a trace
 * object, plus access to an admin handler.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.trace.core.Trace;

public interface BuiltInStackManager extends StackManager
{
	public void initialise(BrokerPreferences prefs, Trace trace);
	
	public ComponentAdminHandler getAdminHandler();
}
