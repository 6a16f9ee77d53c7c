/*
 * Maps each token in a client's saved-state map to a string: the key of the KeyedWrapper object
 * the token refers to.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.micro.internal.persistence.KeyedWrapper;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;

/**
 * Orders a client's saved message states by their keys.
 */
public class ClientStateComparator extends TreeMapComparator {
	private static final long serialVersionUID = 200L;

	public ClientStateComparator(ComponentLog log) {
		super(log);
	}

	public String tokenToString(Token token) throws ObjectManagerException {
		// The cast expects every token here to refer to a KeyedWrapper; any other kind throws
		// ClassCastException.
		KeyedWrapper wrapper = (KeyedWrapper) token.getManagedObject();
		// A token with no managed object yields null, not a key.
		return wrapper == null ? null : wrapper.getKey();
	}
}
