/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the base class of every object kept in a store.
 */
package com.ibm.ws.objectManager;

import java.io.Serializable;

/**
 * An object kept in an ObjectStore. It is given its Token by ObjectStore.allocate and joins the store
 * when the transaction that adds it commits. Its non-transient fields are what is saved (Java
 * serialization); other objects are referred to by their Tokens, never directly.
 * <p>
 * To change an object inside a transaction: transaction.lock(object), change its fields,
 * transaction.replace(object). The lock keeps a copy (a shallow clone) of the object; if the
 * transaction backs out, the live object is given that copy through becomeCloneOf.
 */
public abstract class ManagedObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** Set by ObjectStore.allocate, and again when the object is read back from its store file. */
	transient Token token = null;

	/** The transaction holding the lock on this object, or null. Guarded by the ObjectManager. */
	transient Transaction lockedBy = null;

	/** The copy taken when lockedBy locked it, for backout; null for objects added by lockedBy. */
	transient ManagedObject beforeImage = null;

	/** True once the transaction that added the object has committed. */
	transient boolean inStore = false;

	public ManagedObject() {
	}

	/**
	 * @return the Token naming this object in its store, or null before it is allocated.
	 */
	public Token getToken() {
		return token;
	}

	/**
	 * Makes this object take the state of other. The store calls it on the live object with the copy
	 * taken at lock time when a transaction that locked the object backs out. The base class has no
	 * state of its own to copy; subclasses copy their fields.
	 */
	public void becomeCloneOf(ManagedObject other) {
	}

	/**
	 * Called after a transaction commits, for each object whose Token was given to
	 * Transaction.requestCallback.
	 */
	public void postCommit(Transaction transaction) throws ObjectManagerException {
	}

	/**
	 * Called after a transaction backs out, for each object whose Token was given to
	 * Transaction.requestCallback.
	 */
	public void postBackout(Transaction transaction) throws ObjectManagerException {
	}

	/**
	 * @return a shallow copy of this object, kept as the before-image of a lock.
	 */
	ManagedObject copy() throws ObjectManagerException {
		try {
			return (ManagedObject) clone();
		} catch (CloneNotSupportedException e) {
			throw new ObjectManagerException("Cannot copy " + getClass().getName(), e);
		}
	}
}
