package com.ibm.micro.registry;

import java.util.Hashtable;

/**
 * The process-wide registry of the broker's components, by type and name.
 */
public class Registry {
	private static Registry registry = new Registry();

	/** type to (name to Provider) */
	private Hashtable components = new Hashtable();

	public static Registry getRegistry() {
		return registry;
	}

	/**
	 * Registers the provider, in place of any provider of the same type and name.
	 */
	public synchronized void registerComponent(Provider provider) {
		Hashtable named = (Hashtable) components.get(provider.getType());
		if (named == null) {
			named = new Hashtable();
			components.put(provider.getType(), named);
		}
		named.put(provider.getName(), provider);
	}

	/**
	 * @throws RegistryException if the provider is not registered
	 */
	public synchronized void unregisterComponent(Provider provider) throws RegistryException {
		Hashtable named = (Hashtable) components.get(provider.getType());
		if (named == null || named.get(provider.getName()) != provider) {
			throw new RegistryException(provider.getType() + " " + provider.getName());
		}
		named.remove(provider.getName());
	}
}
