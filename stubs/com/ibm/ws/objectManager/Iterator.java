/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the iterator over a TreeMap's keys or values or a
 * LinkedList's tokens.
 */
package com.ibm.ws.objectManager;

/**
 * Walks a collection of the object store. The forms without a transaction see the latest state,
 * including changes not yet committed; the forms with a transaction see what that transaction may
 * see: committed entries and its own changes, but not entries another transaction is adding or
 * removing. The collection may change while it is walked.
 */
public interface Iterator {

	boolean hasNext() throws ObjectManagerException;

	boolean hasNext(Transaction transaction) throws ObjectManagerException;

	/**
	 * @throws java.util.NoSuchElementException when there is no further entry.
	 */
	Object next() throws ObjectManagerException;

	Object next(Transaction transaction) throws ObjectManagerException;

	/**
	 * Removes the entry last returned by next, within the transaction.
	 */
	void remove(Transaction transaction) throws ObjectManagerException;
}
