package com.ibm.micro.registry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The process-wide registry of the broker's components, by type and name. Listeners of a
 * type and name are told when a component of that type and name is registered or unregistered.
 */
public class Registry {
	private static Registry registry = new Registry();

	/** type to (name to Provider) */
	private Hashtable components = new Hashtable();

	/** type + "/" + name to Vector of ProviderListener */
	private Hashtable listeners = new Hashtable();

	public static Registry getRegistry() {
		return registry;
	}

	/**
	 * Registers the provider, in place of any provider of the same type and name, and tells the
	 * listeners of its type and name.
	 */
	public void registerComponent(Provider provider) throws RegistryException {
		Vector toTell;
		synchronized (this) {
			Hashtable named = (Hashtable) components.get(provider.getType());
			if (named == null) {
				named = new Hashtable();
				components.put(provider.getType(), named);
			}
			named.put(provider.getName(), provider);
			toTell = listenersOf(provider.getName(), provider.getType());
		}
		for (int i = 0; i < toTell.size(); i++) {
			((ProviderListener) toTell.elementAt(i)).serviceRegistered(provider);
		}
	}

	/**
	 * Unregisters the provider and tells the listeners of its type and name.
	 * @throws RegistryException if the provider is not registered
	 */
	public void unregisterComponent(Provider provider) throws RegistryException {
		Vector toTell;
		synchronized (this) {
			Hashtable named = (Hashtable) components.get(provider.getType());
			if (named == null || named.get(provider.getName()) != provider) {
				throw new RegistryException(provider.getType() + " " + provider.getName());
			}
			named.remove(provider.getName());
			toTell = listenersOf(provider.getName(), provider.getType());
		}
		for (int i = 0; i < toTell.size(); i++) {
			((ProviderListener) toTell.elementAt(i)).serviceUnregistered(provider);
		}
	}

	/**
	 * @param listener if not null, it is told from now on when a component of this type and name
	 * is registered or unregistered
	 * @return the component of the type registered under the name, or null
	 */
	public synchronized Provider getComponent(String name, String type, ProviderListener listener) {
		if (listener != null) {
			addComponentListener(name, type, listener);
		}
		Hashtable named = (Hashtable) components.get(type);
		return named == null ? null : (Provider) named.get(name);
	}

	/**
	 * @return the components of the type
	 */
	public synchronized Provider[] listComponents(String type) {
		Hashtable named = (Hashtable) components.get(type);
		if (named == null) {
			return new Provider[0];
		}
		Provider[] providers = new Provider[named.size()];
		int i = 0;
		for (Enumeration e = named.elements(); e.hasMoreElements();) {
			providers[i++] = (Provider) e.nextElement();
		}
		return providers;
	}

	public synchronized void addComponentListener(String name, String type, ProviderListener listener) {
		Vector list = (Vector) listeners.get(type + "/" + name);
		if (list == null) {
			list = new Vector();
			listeners.put(type + "/" + name, list);
		}
		if (!list.contains(listener)) {
			list.addElement(listener);
		}
	}

	public synchronized void removeComponentListener(String name, String type, ProviderListener listener) {
		Vector list = (Vector) listeners.get(type + "/" + name);
		if (list != null) {
			list.removeElement(listener);
		}
	}

	private Vector listenersOf(String name, String type) {
		Vector list = (Vector) listeners.get(type + "/" + name);
		return list == null ? new Vector() : (Vector) list.clone();
	}
}
