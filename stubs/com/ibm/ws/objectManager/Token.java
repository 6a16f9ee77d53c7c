/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the reference to an object in a store.
 */
package com.ibm.ws.objectManager;

import java.io.Serializable;

/**
 * Names one ManagedObject in one ObjectStore. Objects refer to each other through Tokens; a saved
 * Token is its store name and number, and reading it back gives the store's one Token for that
 * number. A Token whose object has been deleted (or was never saved) gives null.
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	final String storeName;
	final long id;

	transient ObjectStore objectStore;
	transient volatile ManagedObject managedObject;

	Token(ObjectStore objectStore, String storeName, long id) {
		this.objectStore = objectStore;
		this.storeName = storeName;
		this.id = id;
	}

	/**
	 * @return the object, or null when it has been deleted or no longer exists.
	 */
	public ManagedObject getManagedObject() throws ObjectManagerException {
		return managedObject;
	}

	/**
	 * @return "storeName/number", which names the object for trace.
	 */
	public String getSignature() {
		return storeName + "/" + id;
	}

	public boolean equals(Object other) {
		if (!(other instanceof Token)) {
			return false;
		}
		Token t = (Token) other;
		return id == t.id && storeName.equals(t.storeName);
	}

	public int hashCode() {
		return storeName.hashCode() ^ (int) (id ^ (id >>> 32));
	}

	public String toString() {
		return "Token(" + getSignature() + ")";
	}
}
