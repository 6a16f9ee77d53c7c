package com.ibm.micro.spi;

import com.ibm.ws.objectManager.Transaction;

/**
 * The saved delivery state of one message, kept under a key naming the group it belongs to.
 */
public interface MessageState {
	public String getKey();

	public Message getMessage() throws BrokerComponentException;

	public Object getMessageState();

	public void delete(Transaction transaction) throws BrokerComponentException;
}
