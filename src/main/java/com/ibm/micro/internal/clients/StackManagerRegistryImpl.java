/*
 * Keeps the registered stack manager factories and the listeners in two Vectors guarded by the
 * registry's monitor. Each change and its snapshot of the other Vector are taken together under
 * the lock. The callbacks run on that snapshot after the lock is released, so no callback runs
 * while the monitor is held.
 */
package com.ibm.micro.internal.clients;

import java.util.Vector;

import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.spi.StackManagerFactory;
import com.ibm.micro.spi.StackManagerRegistry;

/**
 * The registry of stack manager factories: listeners are told of every factory registered,
 * those registered before they were added included.
 */
public class StackManagerRegistryImpl implements StackManagerRegistry {
	private Vector factories = new Vector();
	private Vector listeners = new Vector();

	public void registerStackManagerFactory(StackManagerFactory factory) {
		Vector toTell;
		synchronized (this) {
			factories.addElement(factory);
			// The add and the clone happen under one lock. A listener being added at the same
			// moment therefore hears of this factory exactly once, either here or in its own
			// replay.
			toTell = (Vector) listeners.clone();
		}
		for (int i = 0; i < toTell.size(); i++) {
			((ProviderListener) toTell.elementAt(i)).serviceRegistered(factory);
		}
	}

	public void unregisterStackManagerFactory(StackManagerFactory factory) {
		Vector toTell;
		synchronized (this) {
			// A factory that was never registered, or was already removed, is not announced to
			// listeners.
			if (!factories.removeElement(factory)) {
				return;
			}
			toTell = (Vector) listeners.clone();
		}
		for (int i = 0; i < toTell.size(); i++) {
			((ProviderListener) toTell.elementAt(i)).serviceUnregistered(factory);
		}
	}

	public void addStackManagerFactoryTypeListener(ProviderListener listener) {
		Vector known;
		synchronized (this) {
			listeners.addElement(listener);
			known = (Vector) factories.clone();
		}
		for (int i = 0; i < known.size(); i++) {
			listener.serviceRegistered((StackManagerFactory) known.elementAt(i));
		}
	}

	public synchronized void removeStackManagerFactoryTypeListener(ProviderListener listener) {
		listeners.removeElement(listener);
	}
}
