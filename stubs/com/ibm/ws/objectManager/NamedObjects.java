/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: a store's table of named objects.
 */
package com.ibm.ws.objectManager;

import java.util.Hashtable;

/**
 * Name to Token of the objects named in one store. It is kept in the store like any other object,
 * so names are saved, logged and backed out with the transaction that sets them.
 */
class NamedObjects extends ManagedObject {

	private static final long serialVersionUID = 1L;

	/** Replaced, never changed in place, so the copy kept by a lock stays as it was. */
	Hashtable names = new Hashtable();

	public void becomeCloneOf(ManagedObject other) {
		names = ((NamedObjects) other).names;
	}
}
