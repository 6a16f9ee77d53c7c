/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: a unit of work over the stores of one
 * ObjectManager.
 */
package com.ibm.ws.objectManager;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * A unit of work, from ObjectManager.getTransaction(). Objects are added, locked and replaced, and
 * deleted through it, and TreeMap and LinkedList changes are made under it. commit makes all of it
 * visible to other transactions and, for a logged store, durable in the log before it returns;
 * backout undoes all of it. With reUse true the transaction stays active for more work, otherwise it
 * ends (state STATE_INACTIVE) and only backout, which then does nothing, may still be called.
 * A commit that fails backs the transaction out and ends it.
 */
public class Transaction {

	/** The transaction is open for work. */
	public static final int STATE_ACTIVE = 1;
	/** The transaction has ended: committed, backed out, or failed and backed out. */
	public static final int STATE_INACTIVE = 16;

	final ObjectManager objectManager;
	private int state = STATE_ACTIVE;

	/** Objects added, locked, replaced or deleted, in the order first met. */
	Vector objects = new Vector();
	/** For each entry of objects (by identity), its Change. */
	private IdentityHashMap changes = new IdentityHashMap();
	/** TreeMaps and LinkedLists with entries changed by this transaction. */
	Vector collections = new Vector();
	/** Tokens whose objects get postCommit or postBackout. */
	private Vector callbacks = new Vector();

	/** What this transaction does to one object. */
	static class Change {
		boolean added;
		boolean replaced;
		boolean deleted;
	}

	Transaction(ObjectManager objectManager) {
		this.objectManager = objectManager;
	}

	/**
	 * @return STATE_ACTIVE or STATE_INACTIVE.
	 */
	public synchronized int getState() {
		return state;
	}

	/**
	 * Makes an allocated object part of its store when this transaction commits.
	 */
	public synchronized void add(ManagedObject object) throws ObjectManagerException {
		checkActive();
		if (object.token == null) {
			throw new ObjectManagerException("Object not allocated in a store: " + object.getClass().getName());
		}
		if (object.inStore) {
			throw new ObjectManagerException("Object already in its store: " + object.token);
		}
		objectManager.lock(object, this, false);
		change(object).added = true;
	}

	/**
	 * Locks the object for this transaction, waiting while another transaction holds it, and keeps a
	 * copy of it for backout. Call it before changing the object's fields.
	 */
	public void lock(ManagedObject object) throws ObjectManagerException {
		checkActive();
		if (object.token == null) {
			throw new ObjectManagerException("Object not allocated in a store: " + object.getClass().getName());
		}
		objectManager.lock(object, this, !(object instanceof TreeMap || object instanceof LinkedList));
		synchronized (this) {
			change(object);
		}
	}

	/**
	 * Records that the object's fields have changed, so that commit saves its new state.
	 */
	public void replace(ManagedObject object) throws ObjectManagerException {
		lock(object);
		synchronized (this) {
			((Change) changes.get(object)).replaced = true;
		}
	}

	/**
	 * Removes the object from its store when this transaction commits; its Token then gives null.
	 */
	public void delete(ManagedObject object) throws ObjectManagerException {
		lock(object);
		synchronized (this) {
			((Change) changes.get(object)).deleted = true;
		}
	}

	/**
	 * Asks for the object's postCommit or postBackout to be called when this transaction ends its
	 * current unit of work.
	 */
	public synchronized void requestCallback(Token token) throws ObjectManagerException {
		checkActive();
		if (!callbacks.contains(token)) {
			callbacks.addElement(token);
		}
	}

	public void commit(boolean reUse) throws ObjectManagerException {
		Vector toCall;
		synchronized (this) {
			checkActive();
			try {
				objectManager.commit(this);
			} catch (ObjectManagerException e) {
				backoutWork();
				end(false);
				throw e;
			}
			toCall = end(reUse);
		}
		for (Enumeration e = toCall.elements(); e.hasMoreElements();) {
			ManagedObject object = ((Token) e.nextElement()).getManagedObject();
			if (object != null) {
				object.postCommit(this);
			}
		}
	}

	public void backout(boolean reUse) throws ObjectManagerException {
		Vector toCall;
		synchronized (this) {
			if (state != STATE_ACTIVE) {
				return;
			}
			backoutWork();
			toCall = end(reUse);
		}
		for (Enumeration e = toCall.elements(); e.hasMoreElements();) {
			ManagedObject object = ((Token) e.nextElement()).getManagedObject();
			if (object != null) {
				object.postBackout(this);
			}
		}
	}

	/** Undoes this transaction's work and releases its locks. */
	void backoutWork() {
		for (Enumeration e = collections.elements(); e.hasMoreElements();) {
			Object collection = e.nextElement();
			if (collection instanceof TreeMap) {
				((TreeMap) collection).backout(this);
			} else {
				((LinkedList) collection).backout(this);
			}
		}
		for (Enumeration e = objects.elements(); e.hasMoreElements();) {
			ManagedObject object = (ManagedObject) e.nextElement();
			Change change = (Change) changes.get(object);
			if (change.added) {
				object.token.objectStore.forget(object.token);
			} else if (object.beforeImage != null) {
				object.becomeCloneOf(object.beforeImage);
			}
		}
		objectManager.release(this);
	}

	/** Clears the work done; returns the callbacks to make. */
	private Vector end(boolean reUse) {
		Vector toCall = callbacks;
		objects = new Vector();
		changes = new IdentityHashMap();
		collections = new Vector();
		callbacks = new Vector();
		if (!reUse) {
			state = STATE_INACTIVE;
			objectManager.ended(this);
		}
		return toCall;
	}

	/** Called by TreeMap and LinkedList when they hold an entry changed by this transaction. */
	synchronized void touch(ManagedObject collection) throws ObjectManagerException {
		checkActive();
		if (!collections.contains(collection)) {
			collections.addElement(collection);
		}
	}

	synchronized Change getChange(ManagedObject object) {
		return (Change) changes.get(object);
	}

	private Change change(ManagedObject object) {
		Change change = (Change) changes.get(object);
		if (change == null) {
			change = new Change();
			changes.put(object, change);
			objects.addElement(object);
		}
		return change;
	}

	private void checkActive() throws ObjectManagerException {
		if (state != STATE_ACTIVE) {
			throw new ObjectManagerException("Transaction has ended");
		}
	}

	synchronized void stop() {
		if (state == STATE_ACTIVE) {
			backoutWork();
			end(false);
		}
	}
}
