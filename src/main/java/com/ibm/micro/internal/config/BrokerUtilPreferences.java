/*
 * Backs the broker's preferences with one java.util.prefs user node held in a field. Every getter
 * and putter calls the same-named Preferences method on that node. The parent and node methods
 * wrap the Preferences they reach in a new BrokerUtilPreferences, so the tree of brokers and their
 * sub-nodes is walked one wrapper at a time. BackingStoreException and the other store failures
 * become BrokerComponentException, except in nodeExists, which answers false.
 */
package com.ibm.micro.internal.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import com.ibm.micro.spi.BrokerComponentException;

/**
 * The broker preferences kept in the Java preferences store of the user
 * (<code>java.util.prefs</code>), so they last from one run to the next. Made by name by
 * <code>BrokerPreferences.getPreferences()</code>: the no-argument constructor gives the node
 * under which each broker has its own node, <code>BROKER_ROOT</code>.
 */
public class BrokerUtilPreferences extends BrokerPreferences {
	/**
	 * The node every call works on; it is fixed at construction.
	 */
	private Preferences node;

	public BrokerUtilPreferences() {
		// Preferences.node creates BROKER_ROOT under the user root if it is not there yet.
		this(Preferences.userRoot().node(BROKER_ROOT));
	}

	protected BrokerUtilPreferences(Preferences node) {
		this.node = node;
	}

	public void put(String key, String value) {
		// As with the other put methods, the change may reach the backing store only later; flush
		// forces it out.
		node.put(key, value);
	}

	public String get(String key, String def) {
		return node.get(key, def);
	}

	public void putByteArray(String key, byte[] value) {
		node.putByteArray(key, value);
	}

	public byte[] getByteArray(String key, byte[] def) {
		// The bytes are kept as Base64 text; def comes back when the key is absent or its text is
		// not valid Base64.
		return node.getByteArray(key, def);
	}

	public void putBoolean(String key, boolean value) {
		node.putBoolean(key, value);
	}

	public boolean getBoolean(String key, boolean def) {
		return node.getBoolean(key, def);
	}

	public void putInt(String key, int value) {
		node.putInt(key, value);
	}

	public int getInt(String key, int def) {
		return node.getInt(key, def);
	}

	public void putLong(String key, long value) {
		node.putLong(key, value);
	}

	public long getLong(String key, long def) {
		return node.getLong(key, def);
	}

	public void remove(String key) {
		node.remove(key);
	}

	public void clear() throws BrokerComponentException {
		try {
			node.clear();
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		}
	}

	public String[] keys() throws BrokerComponentException {
		try {
			return node.keys();
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		}
	}

	public String[] childrenNames() throws BrokerComponentException {
		try {
			return node.childrenNames();
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		}
	}

	public BrokerPreferences parent() {
		Preferences parent = node.parent();
		// The root node has no parent, so there this returns null.
		return parent == null ? null : new BrokerUtilPreferences(parent);
	}

	public BrokerPreferences node(String pathname) {
		// A relative pathname is resolved below this node, and a missing node is created;
		// nodeExists, unlike this, only looks.
		return new BrokerUtilPreferences(node.node(pathname));
	}

	public boolean nodeExists(String pathname) {
		try {
			return node.nodeExists(pathname);
		} catch (BackingStoreException e) {
			// A store that cannot be read is reported as no node.
			return false;
		}
	}

	public void removeNode() throws BrokerComponentException {
		try {
			// The parent is taken before removal, since most methods of a removed node throw
			// IllegalStateException; flushing the parent writes the removal out.
			Preferences parent = node.parent();
			node.removeNode();
			if (parent != null) {
				parent.flush();
			}
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		}
	}

	public String name() {
		return node.name();
	}

	public String absolutePath() {
		return node.absolutePath();
	}

	public void flush() throws BrokerComponentException {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		}
	}

	public void sync() throws BrokerComponentException {
		try {
			node.sync();
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		} catch (IllegalStateException e) {
			throw new BrokerComponentException(e);
		}
	}

	public void exportPreferences(OutputStream os) throws BrokerComponentException {
		try {
			node.exportSubtree(os);
		} catch (IOException e) {
			throw new BrokerComponentException(e);
		} catch (BackingStoreException e) {
			throw new BrokerComponentException(e);
		}
	}

	public void importPreferences(InputStream is) throws BrokerComponentException {
		try {
			// This is static: the XML names the nodes it fills, so it may write outside this node.
			Preferences.importPreferences(is);
		} catch (IOException e) {
			throw new BrokerComponentException(e);
		} catch (InvalidPreferencesFormatException e) {
			throw new BrokerComponentException(e);
		}
	}
}
