package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageState;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

public class MessageStateImpl extends ManagedObject implements MessageState {
	
	private static final long serialVersionUID = 200L;
	
	// Key - identifier of the group that the state contains
	private String key = null;
	
	// Token for the message that the state relates to
	private Token msgToken = null;
	
	// The survived state
	private Object state = null;

	
	/*
	 * Factory method to create a MessageStateImpl instance and add it to the 
	 * ObjectManager under the specified transaction.
	 */
	public static MessageStateImpl createMessageState(
			String key, Message msg, Object msgState, Transaction txn, ObjectStore objectStore) 
	throws BrokerComponentException {
	
		MessageStateImpl state = null;
		try {			
			state = new MessageStateImpl(key, msg, msgState);			
			// The object must be allocated in the store before being added to the transaction.
			objectStore.allocate(state);
			txn.add(state);		
			} 
		catch (ObjectManagerException ome) {
			// Object manager failures are wrapped so callers see only the broker exception type.
			throw new BrokerComponentException(ome);
		}
		return state;				
	}
	
	/* 
	 * Constructor.
	 */
	private MessageStateImpl(String key, Message msg, Object msgState) {
	
		this.key = key;
		this.state = msgState;		
		// Keep a token pointer to the message
		msgToken = (((ManagedObject) msg).getToken());
	}
	
	public String getKey() { return key; }
	
	public Message getMessage() throws BrokerComponentException {
		
		Message msg = null;
		try {
			// Resolving the token can fail with an object manager error, which is rethrown
			// wrapped.
			msg = (Message) msgToken.getManagedObject();
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
		return msg;
	}
	
	public Object getMessageState() {return state;}
	
	public void delete(Transaction delTransaction) throws BrokerComponentException {
		
		try {
			delTransaction.delete(this);
		}
		catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
	}
	
	/**
	 * Copies every field from the other instance; a new field must be added here or it is lost on
	 * clone.
	 */
	public void becomeCloneOf(ManagedObject other) {
			
		MessageStateImpl otherMessageState = (MessageStateImpl)other;
		
		key = otherMessageState.key;		
		msgToken  = otherMessageState.msgToken;
		state     = otherMessageState.state;
	}

}
