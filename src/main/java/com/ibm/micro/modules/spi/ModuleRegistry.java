package com.ibm.micro.modules.spi;

import java.util.Hashtable;
import java.util.Vector;

import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.RegistryException;

/**
 * The process-wide registry of the modules protocol stacks are made of, by name. Listeners
 * are told when a module is registered or unregistered.
 */
public class ModuleRegistry {
	public static final ModuleRegistry INSTANCE = new ModuleRegistry();

	private Hashtable factories = new Hashtable();
	private Vector listeners = new Vector();

	/**
	 * @throws AlreadyRegisteredException if a module of that name is registered
	 */
	public void registerModuleFactory(ModuleFactory factory) throws AlreadyRegisteredException {
		Vector toTell;
		synchronized (this) {
			if (factories.get(factory.getName()) != null) {
				throw new AlreadyRegisteredException(factory.getName());
			}
			factories.put(factory.getName(), factory);
			toTell = (Vector) listeners.clone();
		}
		for (int i = 0; i < toTell.size(); i++) {
			((ProviderListener) toTell.elementAt(i)).serviceRegistered(factory);
		}
	}

	/**
	 * @throws RegistryException if the factory is not registered
	 */
	public void unregisterModuleFactory(ModuleFactory factory) throws RegistryException {
		Vector toTell;
		synchronized (this) {
			if (factories.get(factory.getName()) != factory) {
				throw new RegistryException(factory.getName());
			}
			factories.remove(factory.getName());
			toTell = (Vector) listeners.clone();
		}
		for (int i = 0; i < toTell.size(); i++) {
			((ProviderListener) toTell.elementAt(i)).serviceUnregistered(factory);
		}
	}

	/**
	 * @return the class of the module registered under the name, or null
	 */
	public synchronized Class getModuleClass(String name) {
		ModuleFactory factory = (ModuleFactory) factories.get(name);
		return factory == null ? null : factory.getModuleClass();
	}

	public synchronized void addListener(ProviderListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public synchronized void removeListener(ProviderListener listener) {
		listeners.removeElement(listener);
	}
}
