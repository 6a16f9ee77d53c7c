package com.ibm.micro.internal.persistence;

import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

/**
 * A stored pair of a string key and the token of another stored object, so that a TreeMap keyed
 * by tokens can be ordered and looked up by the string.
 */
public class KeyedWrapper extends ManagedObject {
	private static final long serialVersionUID = 200L;

	private String key;
	private Token wrapped;

	/**
	 * Makes the wrapper in the store, within the transaction.
	 */
	public static KeyedWrapper createKeyedWrapper(String key, Token wrapped, Transaction transaction, ObjectStore store) throws ObjectManagerException {
		KeyedWrapper wrapper = new KeyedWrapper(key, wrapped);
		store.allocate(wrapper);
		transaction.add(wrapper);
		return wrapper;
	}

	private KeyedWrapper(String key, Token wrapped) {
		this.key = key;
		this.wrapped = wrapped;
	}

	public String getKey() {
		return key;
	}

	public Token getWrappedToken() {
		return wrapped;
	}

	public void becomeCloneOf(ManagedObject other) {
		KeyedWrapper wrapper = (KeyedWrapper) other;
		key = wrapper.key;
		wrapped = wrapper.wrapped;
	}
}
