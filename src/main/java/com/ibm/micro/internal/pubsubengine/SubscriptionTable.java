/*
 * Contract for the store of subscriptions. Changes and client lookups run under a Transaction.
 */
package com.ibm.micro.internal.pubsubengine;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.Transaction;

public interface SubscriptionTable {
	public void put(Transaction transaction, Subscription sub) throws BrokerException; 
	/**
	 * Matching by topic takes no Transaction and returns a RecipientSet, which holds at most one
	 * subscription per client and context.
	 */
	public RecipientSet get(String topic) throws BrokerException; 
 	public Subscription[] getAllSubscription(Transaction transaction) throws BrokerException;  
 	public Subscription[] getForClientID(Transaction transaction, String clientID) throws BrokerException; 
	public void remove(Transaction transaction, Subscription sub, boolean ignoreAbsentSub) throws BrokerException; 	
	public int getSize() throws BrokerException;	
}
