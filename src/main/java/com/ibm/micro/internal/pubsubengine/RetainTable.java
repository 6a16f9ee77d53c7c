/*
 * Contract for the store of retained publications. put and remove run under a Transaction, get
 * returns an Iterator for a subscribed topic, and getSize reports its size.
 */
package com.ibm.micro.internal.pubsubengine;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.Publication;
import com.ibm.ws.objectManager.Transaction;

import java.util.Iterator;

public interface RetainTable {
	public void put(Transaction transaction, Publication publication) throws BrokerException; 
	public Iterator get(Transaction transaction, String subscribedTopic) throws BrokerException;
	public void remove(Transaction transaction, String topic) throws BrokerException;
	public int getSize();
}
