/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the reference to an object in a store.
 */
package com.ibm.ws.objectManager;

import java.io.Serializable;

/**
 * Names one ManagedObject in one ObjectStore. Objects refer to each other through Tokens; a saved
 * Token is its store name and number, and reading it back gives the store's one Token for that
 * number. A Token whose object has been deleted (or was never saved, or was in an IN_MEMORY store
 * of an earlier run) gives null.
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

	public String toString() {
		return "Token(" + getSignature() + ")";
	}
}
