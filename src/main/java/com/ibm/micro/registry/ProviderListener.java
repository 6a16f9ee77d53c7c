package com.ibm.micro.registry;

/**
 * Told when a provider is registered or unregistered.
 */
public interface ProviderListener {
	public void serviceRegistered(Provider provider);

	public void serviceUnregistered(Provider provider);
}
