/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: a list of Tokens whose changes are transactional.
 */
package com.ibm.ws.objectManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A list of Tokens kept in a store; entries are added at the end. An entry added by a transaction is
 * seen by that transaction only until it commits, and an entry being removed by a transaction is
 * seen by no other (so two transactions never take the same entry); backout puts it back. The forms
 * without a transaction (size(), an iterator's hasNext() and next()) see every change, committed or
 * not.
 */
public class LinkedList extends ManagedObject {

	private static final long serialVersionUID = 1L;

	/** Long position to Entry, in the order added. */
	private transient java.util.TreeMap entries = new java.util.TreeMap();
	private transient long nextPosition = 0;
	/** Number of entries not being removed. */
	private transient long size = 0;
	/** Transaction to Vector of the entries it is adding or removing. */
	private transient Hashtable pending = new Hashtable();
	/** While an image is written: the transaction whose changes count as committed, or null. */
	private transient Transaction imageView = null;

	static class Entry {
		final long position;
		final Token token;
		Transaction addedBy;
		Transaction removedBy;

		Entry(long position, Token token) {
			this.position = position;
			this.token = token;
		}
	}

	/**
	 * Makes an empty list in the store, added to the store by the transaction.
	 */
	public LinkedList(Transaction transaction, ObjectStore objectStore) throws ObjectManagerException {
		objectStore.allocate(this);
		transaction.add(this);
	}

	/**
	 * Adds the Token at the end of the list within the transaction.
	 */
	public synchronized void add(Token token, Transaction transaction) throws ObjectManagerException {
		transaction.touch(this);
		Entry entry = new Entry(nextPosition++, token);
		entry.addedBy = transaction;
		entries.put(new Long(entry.position), entry);
		pend(transaction, entry);
		size++;
	}

	/**
	 * @return the number of entries, counting uncommitted changes of every transaction.
	 */
	public synchronized long size() {
		return size;
	}

	/**
	 * @return the number of entries the transaction sees.
	 */
	public synchronized long size(Transaction transaction) throws ObjectManagerException {
		long count = 0;
		for (java.util.Iterator i = entries.values().iterator(); i.hasNext();) {
			if (visible((Entry) i.next(), transaction)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return true if the transaction (or, when null, the latest state) sees no entry.
	 */
	public synchronized boolean isEmpty(Transaction transaction) throws ObjectManagerException {
		return after(-1, transaction) == null;
	}

	/**
	 * Removes every entry the transaction sees.
	 */
	public synchronized void clear(Transaction transaction) throws ObjectManagerException {
		Entry entry = after(-1, transaction);
		while (entry != null) {
			remove(entry, transaction);
			entry = after(entry.position, transaction);
		}
	}

	/**
	 * Removes the first entry the transaction sees.
	 * @return its Token.
	 * @throws NoSuchElementException when the transaction sees no entry.
	 */
	public synchronized Token removeFirst(Transaction transaction) throws ObjectManagerException {
		Entry entry = after(-1, transaction);
		if (entry == null) {
			throw new NoSuchElementException();
		}
		remove(entry, transaction);
		return entry.token;
	}

	/**
	 * @return an iterator from the start of the list; it sees entries added while it is used.
	 */
	public Iterator iterator() throws ObjectManagerException {
		return new ListIterator();
	}

	private boolean visible(Entry entry, Transaction transaction) {
		if (transaction == null) {
			return entry.removedBy == null;
		}
		return (entry.addedBy == null || entry.addedBy == transaction) && entry.removedBy == null;
	}

	/** @return the first entry after position that the transaction sees, or null. */
	private Entry after(long position, Transaction transaction) {
		for (java.util.Iterator i = entries.tailMap(new Long(position + 1)).values().iterator(); i.hasNext();) {
			Entry entry = (Entry) i.next();
			if (visible(entry, transaction)) {
				return entry;
			}
		}
		return null;
	}

	private void remove(Entry entry, Transaction transaction) throws ObjectManagerException {
		if (transaction == null) {
			throw new ObjectManagerException("A transaction is needed to remove from a list");
		}
		if (entries.get(new Long(entry.position)) != entry || entry.removedBy != null
				|| (entry.addedBy != null && entry.addedBy != transaction)) {
			throw new ObjectManagerException("List entry is being changed by another transaction or is gone: " + entry.token);
		}
		transaction.touch(this);
		if (entry.addedBy == transaction) {
			entries.remove(new Long(entry.position));
		} else {
			entry.removedBy = transaction;
			pend(transaction, entry);
		}
		size--;
	}

	private void pend(Transaction transaction, Entry entry) {
		Vector list = (Vector) pending.get(transaction);
		if (list == null) {
			list = new Vector();
			pending.put(transaction, list);
		}
		list.addElement(entry);
	}

	synchronized void commit(Transaction transaction) {
		Vector list = (Vector) pending.remove(transaction);
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Entry entry = (Entry) list.elementAt(i);
			if (entry.addedBy == transaction) {
				entry.addedBy = null;
			}
			if (entry.removedBy == transaction) {
				entries.remove(new Long(entry.position));
			}
		}
	}

	synchronized void backout(Transaction transaction) {
		Vector list = (Vector) pending.remove(transaction);
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Entry entry = (Entry) list.elementAt(i);
			if (entry.addedBy == transaction) {
				if (entries.remove(new Long(entry.position)) != null) {
					size--;
				}
			} else if (entry.removedBy == transaction) {
				entry.removedBy = null;
				size++;
			}
		}
	}

	/** The next image written shows the list as it is once transaction commits (null: as committed). */
	void imageOf(Transaction transaction) {
		imageView = transaction;
	}

	void imageDone() {
		imageView = null;
	}

	private boolean inImage(Entry entry) {
		return (entry.addedBy == null || (imageView != null && entry.addedBy == imageView))
				&& (imageView == null || entry.removedBy != imageView);
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		Vector tokens = new Vector();
		for (java.util.Iterator i = entries.values().iterator(); i.hasNext();) {
			Entry entry = (Entry) i.next();
			if (inImage(entry)) {
				tokens.addElement(entry.token);
			}
		}
		out.writeInt(tokens.size());
		for (int i = 0; i < tokens.size(); i++) {
			out.writeObject(tokens.elementAt(i));
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		entries = new java.util.TreeMap();
		pending = new Hashtable();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Entry entry = new Entry(i, (Token) in.readObject());
			entries.put(new Long(i), entry);
		}
		nextPosition = count;
		size = count;
	}

	/** Walks the list by position, so entries may be added and removed while it is used. */
	private class ListIterator implements Iterator {
		private long position = -1;
		private Entry last = null;

		public boolean hasNext() throws ObjectManagerException {
			return hasNext(null);
		}

		public boolean hasNext(Transaction transaction) throws ObjectManagerException {
			synchronized (LinkedList.this) {
				return after(position, transaction) != null;
			}
		}

		public Object next() throws ObjectManagerException {
			return next(null);
		}

		public Object next(Transaction transaction) throws ObjectManagerException {
			synchronized (LinkedList.this) {
				Entry entry = after(position, transaction);
				if (entry == null) {
					throw new NoSuchElementException();
				}
				position = entry.position;
				last = entry;
				return entry.token;
			}
		}

		public void remove(Transaction transaction) throws ObjectManagerException {
			synchronized (LinkedList.this) {
				if (last == null) {
					throw new ObjectManagerException("No entry to remove: next was not called");
				}
				LinkedList.this.remove(last, transaction);
				last = null;
			}
		}
	}
}
