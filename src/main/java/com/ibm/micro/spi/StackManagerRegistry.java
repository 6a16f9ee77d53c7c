/*
 * Exposes one shared StackManagerImpl registry through INSTANCE, created when the interface
 * initialises; factories are registered and unregistered on it.
 */
package com.ibm.micro.spi;

import com.ibm.micro.internal.clients.StackManagerRegistryImpl;

/**
 * The process-wide registry of stack manager factories.
 */
public interface StackManagerRegistry {
	public static final StackManagerRegistry INSTANCE = new StackManagerRegistryImpl();

	public void registerStackManagerFactory(StackManagerFactory factory);

	public void unregisterStackManagerFactory(StackManagerFactory factory);
}
