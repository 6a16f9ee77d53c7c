/*
 * Wraps an existing persisted message for delivery, keeping a separate table of override
 * properties and only a token back to the original. createPropertiesMessage builds the wrapper,
 * allocates it in the object store and adds it to the transaction. getOriginalMessage resolves the
 * token through the object manager. decrementReferenceCount uses that lookup to lower the
 * original's count before the wrapper's own.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.PropertiesMessage;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

import java.util.Hashtable;

/**
 * This type of message is used when a message is delivered, with properties overrideing
 * and augmenting any properties on the original message.
 **/
public class PropertiesMessageImpl extends AbstractMessage implements PropertiesMessage {
	private static final long serialVersionUID = 200L;
	private Token origMsgToken = null;
	private Hashtable properties = null;
	private String originatingId = null;
	
	public static PropertiesMessage createPropertiesMessage(Message origMsg, Hashtable props, int qos, 
			Transaction txn1, 
			ObjectStore objectStore) throws BrokerException {
		PropertiesMessageImpl propMsg = null;
		
		try {

			propMsg = new PropertiesMessageImpl(origMsg, qos, props);
			objectStore.allocate(propMsg);	
			txn1.add(propMsg);
			}
		catch (ObjectManagerException ome) {
			throw new BrokerException(
					1804L,
					new Object[] {	origMsg.getOriginatingId() }, ome);
			}
		return propMsg;
	}
	
	public PropertiesMessageImpl(Message origMsg, int qos, Hashtable props) {
		// The superclass gets no properties and no managed reference count. The original's
		// properties are applied afterward through setProperties, and the override table is kept
		// apart in properties.
		super(origMsg.getOriginatingId(), qos, origMsg.getPriority(), (Hashtable) null, null);
		originatingId = origMsg.getOriginatingId();
		properties = props;
		setProperties(origMsg.getProperties());
		// The cast requires origMsg to be a ManagedObject; any other Message implementation throws
		// ClassCastException here.
		origMsgToken = (((ManagedObject)origMsg).getToken());
	}
	
	public Message getOriginalMessage() throws BrokerComponentException {
		Message origMessage = null;
		try {
			origMessage =  (Message)origMsgToken.getManagedObject();
			} 
		catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
			}
		return origMessage;
	}

	/**
	 * The typed getters read only the override table, never the original's properties. They cast
	 * the stored value, so a value of another type throws ClassCastException, and a missing name
	 * returns null.
	 */
	public Boolean getBooleanProperty(String propName) {
		return (Boolean) properties.get(propName);
	}
	
	public Integer getIntegerProperty(String propName) {
		return (Integer) properties.get(propName);
	}

	public String getStringProperty(String propName) {
		return (String) properties.get(propName);
	}
	
	public int getMessageType() {
		return 4;
	}
	
	/** Decrement reference count.
	 * @param txn
	 *            The transaction under which this is managed.
	 **/
	public int decrementReferenceCount(Transaction txn) throws BrokerComponentException {
		// The original message's count is lowered first, then the wrapper's own through the
		// superclass. The returned 0 is constant and reflects neither count.
		Message origMsg = getOriginalMessage();
		((MessageInternal)origMsg).decrementReferenceCount(txn);
		decrementReferenceCountForWrapper(txn);
		return 0;
	}
	
	public void decrementReferenceCountForWrapper(Transaction txn) throws BrokerComponentException {
		super.decrementReferenceCount(txn);
	}

	public String getOriginatingId() {
		return originatingId;
	};

	public void becomeCloneOf(ManagedObject pMessage) {
		super.becomeCloneOf(pMessage);
		PropertiesMessageImpl opm = (PropertiesMessageImpl)pMessage;
		// The token, override properties and originatingId are copied from the source.
		origMsgToken = opm.origMsgToken;
		properties = opm.properties;
		originatingId = opm.originatingId;
	}
}
