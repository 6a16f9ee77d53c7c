package com.ibm.micro.internal.persistence;

import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

/**
 * Walks the keys or the values of a stored TreeMap whose entries are KeyedWrappers, giving what
 * they wrap: in KEYS mode the string key of each entry, in VALUES mode the object each entry's
 * wrapper points to (or the entry's own object when it is not a wrapper).
 */
public class TreeMapIterator implements Iterator {
	public static final int KEYS = 0;
	public static final int VALUES = 1;

	private int mode;
	private Iterator iterator;

	public TreeMapIterator(int mode, Iterator iterator) {
		this.mode = mode;
		this.iterator = iterator;
	}

	public boolean hasNext() throws ObjectManagerException {
		return iterator.hasNext();
	}

	public boolean hasNext(Transaction transaction) throws ObjectManagerException {
		return iterator.hasNext(transaction);
	}

	public Object next() throws ObjectManagerException {
		return unwrap(iterator.next());
	}

	public Object next(Transaction transaction) throws ObjectManagerException {
		return unwrap(iterator.next(transaction));
	}

	public void remove(Transaction transaction) throws ObjectManagerException {
		iterator.remove(transaction);
	}

	private Object unwrap(Object next) throws ObjectManagerException {
		if (!(next instanceof Token)) {
			return next;
		}
		ManagedObject object = ((Token) next).getManagedObject();
		if (object instanceof KeyedWrapper) {
			KeyedWrapper wrapper = (KeyedWrapper) object;
			if (mode == KEYS) {
				return wrapper.getKey();
			}
			return wrapper.getWrappedToken().getManagedObject();
		}
		return object;
	}
}
