package com.ibm.micro.spi;

import java.io.Serializable;

import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

/**
 * A message published on a topic. Its payload is held as bytes, or as an object that is turned
 * into bytes when they are asked for.
 */
public interface Publication extends Message {
	public String getTopic();

	/** @return true if the publisher asked for the publication to be retained */
	public boolean isOriginalRetained();

	public PayloadBuffer getPayload() throws BrokerComponentException;

	public void setObjectPayload(Serializable object);

	public Serializable getObjectPayload() throws BrokerComponentException;

	/**
	 * @return a copy of the publication in the given store, with its own reference count of 1
	 */
	public Message copy(ObjectStore objectStore, Transaction transaction) throws BrokerComponentException;
}
