package com.ibm.micro.spi;

import com.ibm.micro.registry.Provider;

/**
 * Makes the stack manager of one kind; registered as a provider of type TYPE.
 */
public interface StackManagerFactory extends Provider {
	public static final String TYPE = "StackManagerFactory";

	public StackManager getStackManager() throws BrokerComponentException;
}
