package com.ibm.micro.internal.clients.persistence;

import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

/**
 * A stored counter: the reference count shared by a message and the places that refer to it.
 */
public class ManagedInteger extends ManagedObject {
	private static final long serialVersionUID = 200L;

	private int value;

	/**
	 * Makes the counter in the store, within the transaction.
	 */
	public ManagedInteger(Transaction transaction, ObjectStore store, int value) throws ObjectManagerException {
		this.value = value;
		store.allocate(this);
		transaction.add(this);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Adds to the counter within the transaction.
	 * @return the new value
	 */
	public int add(int delta, Transaction transaction) throws ObjectManagerException {
		transaction.lock(this);
		value += delta;
		transaction.replace(this);
		return value;
	}

	public void becomeCloneOf(ManagedObject other) {
		value = ((ManagedInteger) other).value;
	}
}
