package com.ibm.micro.internal.persistence;

import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

/**
 * The broker's persistence component: the object stores every other component keeps its state
 * in, the transactions their changes are made in, and the objects they find again by name.
 */
public interface Persistence extends MicroBrokerComponent {
	/** @return a new transaction on the stores, or null when the component is not started */
	public Transaction createTransaction() throws BrokerComponentException;

	/** @return the store whose objects last as long as the broker's persistence type says */
	public ObjectStore getPersistentObjectStore();

	/** @return the store whose objects last until the broker stops */
	public ObjectStore getNonPersistentObjectStore();

	public void allocatePersistent(ManagedObject object) throws ObjectManagerException;

	public void allocateNonPersistent(ManagedObject object) throws ObjectManagerException;

	/** @return the object stored under the name, or null */
	public ManagedObject getNamedObject(String name, Transaction transaction) throws ObjectManagerException;

	/** Stores the object under the name, within the transaction. */
	public void storeNamedObject(Transaction transaction, String name, ManagedObject object) throws ObjectManagerException;

	/** @return the release of the broker the stores are written for */
	public int getReleaseVersion();
}
