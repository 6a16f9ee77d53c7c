/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: a sorted map of Tokens whose changes are
 * transactional.
 */
package com.ibm.ws.objectManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A map from key Tokens to value Tokens kept in a store, in the order of its comparator. The
 * comparator is saved with the map, so it must be Serializable; it is called as
 * compare(key, entryKey), where key is what the caller passed (a Token, or for lookups any object
 * the comparator understands, such as a String) and entryKey is a Token in the map.
 * <p>
 * A transaction sees committed entries and its own changes; an entry another transaction is adding
 * is hidden from it, and an entry another transaction is removing or replacing still shows its
 * committed value. Changing a key that another transaction is changing waits until that
 * transaction ends (a minute at most, then fails). The forms without a
 * transaction see every change, committed or not.
 * <p>
 * An entry whose key object no longer exists cannot be ordered by the comparator; it is moved out
 * of the ordered entries when met. get and containsKey no longer find it; it is iterated first, and
 * remove given its own key Token removes it.
 */
public class TreeMap extends ManagedObject implements Map {

	private static final long serialVersionUID = 1L;

	private Comparator comparator;

	/** Entries in key order; a key being replaced has its old and new entries side by side. */
	private transient ArrayList entries = new ArrayList();
	/** Entries whose key object no longer exists, out of key order. */
	private transient ArrayList orphans = new ArrayList();
	/** Number of entries not being removed. */
	private transient long size = 0;
	/** Transaction to Vector of the entries it is adding or removing. */
	private transient Hashtable pending = new Hashtable();
	/** While an image is written: the transaction whose changes count as committed, or null. */
	private transient Transaction imageView = null;

	static class Entry {
		Token key;
		Token value;
		Transaction addedBy;
		Transaction removedBy;
		boolean gone;

		Entry(Token key, Token value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Makes an empty map in the store, added to the store by the transaction.
	 */
	public TreeMap(Comparator comparator, Transaction transaction, ObjectStore objectStore) throws ObjectManagerException {
		this.comparator = comparator;
		objectStore.allocate(this);
		transaction.add(this);
	}

	public Comparator comparator() {
		return comparator;
	}

	/**
	 * @return the value Token of the key as the transaction sees it, or null.
	 */
	public synchronized Token get(Object key, Transaction transaction) throws ObjectManagerException {
		Entry entry = find(key, transaction, false);
		return entry == null ? null : entry.value;
	}

	/**
	 * @return the value Token of the key in the latest state, or null.
	 */
	public Token get(Object key) throws ObjectManagerException {
		return get(key, null);
	}

	public boolean containsKey(Object key, Transaction transaction) throws ObjectManagerException {
		return get(key, transaction) != null;
	}

	public boolean containsKey(Object key) throws ObjectManagerException {
		return get(key, null) != null;
	}

	/**
	 * Maps the key to the value within the transaction.
	 * @return the value the key had, or null.
	 */
	public synchronized Token put(Token key, Token value, Transaction transaction) throws ObjectManagerException {
		checkTransaction(transaction);
		awaitOthers(key, transaction);
		int first = firstIndex(key);
		Entry found = null;
		for (int i = first; i < entries.size(); i++) {
			if (orphan(i)) {
				i--;
				continue;
			}
			Entry entry = (Entry) entries.get(i);
			if (compare(key, entry) != 0) {
				break;
			}
			if ((entry.addedBy != null && entry.addedBy != transaction)
					|| (entry.removedBy != null && entry.removedBy != transaction)) {
				throw new ObjectManagerException("Map key is being changed by another transaction: " + key);
			}
			if (visible(entry, transaction)) {
				found = entry;
			}
		}
		transaction.touch(this);
		if (found != null && found.addedBy == transaction) {
			Token previous = found.value;
			found.key = key;
			found.value = value;
			return previous;
		}
		if (found != null) {
			found.removedBy = transaction;
			pend(transaction, found);
			size--;
		}
		Entry entry = new Entry(key, value);
		entry.addedBy = transaction;
		entries.add(first, entry);
		pend(transaction, entry);
		size++;
		return found == null ? null : found.value;
	}

	/**
	 * Removes the key within the transaction.
	 * @return the value the key had, or null.
	 */
	public synchronized Token remove(Object key, Transaction transaction) throws ObjectManagerException {
		checkTransaction(transaction);
		awaitOthers(key, transaction);
		Entry entry = find(key, transaction, true);
		if (entry == null) {
			return null;
		}
		remove(entry, transaction);
		return entry.value;
	}

	/**
	 * Removes every entry the transaction sees.
	 */
	public synchronized void clear(Transaction transaction) throws ObjectManagerException {
		checkTransaction(transaction);
		Object[] all = all();
		for (int i = 0; i < all.length; i++) {
			Entry entry = (Entry) all[i];
			if (!entry.gone && visible(entry, transaction)) {
				remove(entry, transaction);
			}
		}
	}

	/**
	 * @return the number of entries, counting uncommitted changes of every transaction.
	 */
	public synchronized long size() {
		return size;
	}

	/**
	 * @return the keys, in order.
	 */
	public Collection keyCollection() {
		return new View(true);
	}

	/**
	 * @return the values, in key order.
	 */
	public Collection values() {
		return new View(false);
	}

	private void checkTransaction(Transaction transaction) throws ObjectManagerException {
		if (transaction == null) {
			throw new ObjectManagerException("A transaction is needed to change a map");
		}
	}

	/**
	 * Waits while another transaction is adding or removing an entry with the key.
	 */
	private void awaitOthers(Object key, Transaction transaction) throws ObjectManagerException {
		long giveUp = System.currentTimeMillis() + 60000;
		while (changedByOther(key, transaction)) {
			long wait = giveUp - System.currentTimeMillis();
			if (wait <= 0) {
				throw new ObjectManagerException("Map key is being changed by another transaction: " + key);
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new ObjectManagerException("Interrupted waiting for a map key: " + key, e);
			}
		}
	}

	private boolean changedByOther(Object key, Transaction transaction) {
		for (int i = firstIndex(key); i < entries.size(); i++) {
			if (orphan(i)) {
				i--;
				continue;
			}
			Entry entry = (Entry) entries.get(i);
			if (compare(key, entry) != 0) {
				break;
			}
			if ((entry.addedBy != null && entry.addedBy != transaction)
					|| (entry.removedBy != null && entry.removedBy != transaction)) {
				return true;
			}
		}
		return false;
	}

	private int compare(Object key, Entry entry) {
		return comparator.compare(key, entry.key);
	}

	/** @return the orphans then the ordered entries. */
	private Object[] all() {
		ArrayList all = new ArrayList(orphans);
		all.addAll(entries);
		return all.toArray();
	}

	/**
	 * Moves the entry at index to the orphans if its key object no longer exists.
	 * @return true if it was moved.
	 */
	private boolean orphan(int index) {
		Entry entry = (Entry) entries.get(index);
		if (entry.key.managedObject != null) {
			return false;
		}
		entries.remove(index);
		orphans.add(entry);
		return true;
	}

	/** @return the index of the first entry whose key is not below key. */
	private int firstIndex(Object key) {
		int low = 0;
		int high = entries.size();
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (orphan(middle)) {
				high--;
			} else if (compare(key, (Entry) entries.get(middle)) > 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	private Entry find(Object key, Transaction transaction, boolean orphaned) {
		for (int i = firstIndex(key); i < entries.size(); i++) {
			if (orphan(i)) {
				i--;
				continue;
			}
			Entry entry = (Entry) entries.get(i);
			if (compare(key, entry) != 0) {
				break;
			}
			if (visible(entry, transaction)) {
				return entry;
			}
		}
		for (int i = 0; orphaned && i < orphans.size(); i++) {
			Entry entry = (Entry) orphans.get(i);
			if (entry.key == key && visible(entry, transaction)) {
				return entry;
			}
		}
		return null;
	}

	private boolean visible(Entry entry, Transaction transaction) {
		if (transaction == null) {
			return entry.removedBy == null;
		}
		if (entry.addedBy != null) {
			return entry.addedBy == transaction && entry.removedBy == null;
		}
		return entry.removedBy != transaction;
	}

	private void remove(Entry entry, Transaction transaction) throws ObjectManagerException {
		if (entry.gone || (entry.addedBy != null && entry.addedBy != transaction)
				|| (entry.removedBy != null)) {
			throw new ObjectManagerException("Map entry is being changed by another transaction or is gone: " + entry.key);
		}
		transaction.touch(this);
		if (entry.addedBy == transaction) {
			drop(entry);
		} else {
			entry.removedBy = transaction;
			pend(transaction, entry);
		}
		size--;
	}

	private void drop(Entry entry) {
		if (!entry.gone) {
			if (!entries.remove(entry)) {
				orphans.remove(entry);
			}
			entry.gone = true;
		}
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
		notifyAll();
		for (int i = 0; i < list.size(); i++) {
			Entry entry = (Entry) list.elementAt(i);
			if (entry.addedBy == transaction) {
				entry.addedBy = null;
			}
			if (entry.removedBy == transaction) {
				drop(entry);
			}
		}
	}

	synchronized void backout(Transaction transaction) {
		Vector list = (Vector) pending.remove(transaction);
		if (list == null) {
			return;
		}
		notifyAll();
		for (int i = 0; i < list.size(); i++) {
			Entry entry = (Entry) list.elementAt(i);
			if (entry.addedBy == transaction) {
				if (!entry.gone) {
					drop(entry);
					size--;
				}
			} else if (entry.removedBy == transaction) {
				entry.removedBy = null;
				size++;
			}
		}
	}

	/** The next image written shows the map as it is once transaction commits (null: as committed). */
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
		Vector kept = new Vector();
		Object[] all = all();
		for (int i = 0; i < all.length; i++) {
			Entry entry = (Entry) all[i];
			if (inImage(entry)) {
				kept.addElement(entry);
			}
		}
		out.writeInt(kept.size());
		for (int i = 0; i < kept.size(); i++) {
			Entry entry = (Entry) kept.elementAt(i);
			out.writeObject(entry.key);
			out.writeObject(entry.value);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		entries = new ArrayList();
		orphans = new ArrayList();
		pending = new Hashtable();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			entries.add(new Entry((Token) in.readObject(), (Token) in.readObject()));
		}
		size = count;
	}

	/** The keys or the values of the map. */
	private class View implements Collection {
		private final boolean keys;

		View(boolean keys) {
			this.keys = keys;
		}

		public Iterator iterator() throws ObjectManagerException {
			synchronized (TreeMap.this) {
				return new MapIterator(keys, all());
			}
		}
	}

	/**
	 * Walks the entries the map had when the iterator was made, skipping those removed since or
	 * not seen by the transaction. next returns the entry hasNext found, whatever form either was
	 * called in and whatever other transactions did to it in between.
	 */
	private class MapIterator implements Iterator {
		private final boolean keys;
		private final Object[] snapshot;
		private int index = 0;
		private Entry last = null;
		/** Set when hasNext found the entry at index. */
		private boolean found = false;

		MapIterator(boolean keys, Object[] snapshot) {
			this.keys = keys;
			this.snapshot = snapshot;
		}

		public boolean hasNext() throws ObjectManagerException {
			return hasNext(null);
		}

		public boolean hasNext(Transaction transaction) throws ObjectManagerException {
			synchronized (TreeMap.this) {
				while (index < snapshot.length) {
					Entry entry = (Entry) snapshot[index];
					if (!entry.gone && visible(entry, transaction)) {
						found = true;
						return true;
					}
					index++;
				}
				found = false;
				return false;
			}
		}

		public Object next() throws ObjectManagerException {
			return next(null);
		}

		public Object next(Transaction transaction) throws ObjectManagerException {
			synchronized (TreeMap.this) {
				if (!found && !hasNext(transaction)) {
					throw new NoSuchElementException();
				}
				found = false;
				last = (Entry) snapshot[index++];
				return keys ? last.key : last.value;
			}
		}

		public void remove(Transaction transaction) throws ObjectManagerException {
			synchronized (TreeMap.this) {
				checkTransaction(transaction);
				if (last == null) {
					throw new ObjectManagerException("No entry to remove: next was not called");
				}
				TreeMap.this.remove(last, transaction);
				last = null;
			}
		}
	}
}
