/*
 * Creates a persistent message whose payload is any object, registering it with an object store
 * under a transaction. createObjectMessage builds the instance, attaches a managed reference count
 * only when refCount exceeds one, allocates it in the store and then adds it to the transaction.
 * Object-manager failures surface as a BrokerException carrying the originating id. becomeCloneOf
 * restores the payload along with the superclass state.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.ObjectMessage;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

import java.io.Serializable;
import java.util.Hashtable;

/***
 * An ObjectMessage
 *
 *
 */
public class ObjectMessageImpl extends AbstractMessage implements ObjectMessage {
	
	private static final long serialVersionUID = 200L;
	/**
	 * The payload as given. getObjectPayload casts it to Serializable, so a payload that is not
	 * Serializable throws ClassCastException there, while getObject returns it unchanged.
	 */
	private Object theObject = null;
	
	public static ObjectMessage createObjectMessage(String originatingId, int refCount,
			int qos, int priority, Hashtable props, Object theMessage, 
			Transaction txn1, 
			ObjectStore objectStore) throws BrokerException {
		
		ObjectMessageImpl om = null;
		ManagedInteger mi = null;
		try {
			// A managed reference count is only needed when shared by more than one reference
			if(refCount > 1) {
				mi = new ManagedInteger(txn1, objectStore, refCount);
			} else {  mi = null;  }
			
			om = new ObjectMessageImpl(originatingId, mi, qos, priority, props, theMessage);
				
			objectStore.allocate(om);	
			txn1.add(om);
			}
		catch (ObjectManagerException ome) {
			throw new BrokerException(
					1804L,
					new Object[] {	originatingId }, ome);
			}
		return om;
	}
	
	private ObjectMessageImpl(String originatingId, ManagedInteger refCount,
			int qos, int priority, Hashtable props, Object theMessage) {
		
		super(originatingId, qos, priority, props, refCount);
		theObject = theMessage;

	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.ObjectMessage#getObject()
	 */
	public Object getObject() { return theObject; }

	/**
	 * The object is the payload of the managed message.
	 */
	public Serializable getObjectPayload() { return (Serializable) theObject; }
	
	public int getMessageType() {
		return 5;
	}
	
	/**
	 * The payload reference is shared with the source, not copied.
	 */
	public void becomeCloneOf(ManagedObject mo) {
		super.becomeCloneOf(mo);
		ObjectMessageImpl other = (ObjectMessageImpl)mo;
		theObject = other.theObject;
	}
}
