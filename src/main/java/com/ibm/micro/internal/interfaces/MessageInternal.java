package com.ibm.micro.internal.interfaces;

import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

/**
 * The broker's view of a stored message: its token, and the count of the places that refer
 * to it. The message is deleted when the count falls to 0.
 */
public interface MessageInternal {
	public Token getToken();

	/** Adds a reference, for one more place that holds the message. */
	public void incrementReferenceCount(Transaction transaction) throws BrokerComponentException;

	/** @return the reference count left */
	public int decrementReferenceCount(Transaction transaction) throws BrokerComponentException;
}
