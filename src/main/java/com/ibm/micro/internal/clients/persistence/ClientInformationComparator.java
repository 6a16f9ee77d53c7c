/*
 * Maps each token in the client information map to a string: the client id of the
 * ClientInformation object the token refers to, read through the object manager.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.clients.ClientInformation;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;

/**
 * Orders the client information table by client id.
 */
public class ClientInformationComparator extends TreeMapComparator {
	private static final long serialVersionUID = 200L;

	public ClientInformationComparator(ComponentLog log) {
		super(log);
	}

	public String tokenToString(Token token) throws ObjectManagerException {
		// The cast expects every token here to refer to a ClientInformation; a token of any other
		// kind throws ClassCastException.
		ClientInformation info = (ClientInformation) token.getManagedObject();
		return info == null ? null : info.getClientId();
	}
}
