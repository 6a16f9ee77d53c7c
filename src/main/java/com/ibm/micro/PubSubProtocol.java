package com.ibm.micro;

import com.ibm.micro.mqisdp.OnlineClient;
import com.ibm.micro.persist.BasePersistence;
import com.ibm.micro.queue.QueueOutFlow;

import java.io.IOException;

/**
 *
 *	Interface to a PubSubProtocol
 *
 */
public interface PubSubProtocol extends PubSubOutFlow {

	/**
	 * Request to create a new client on the protocol
	 * 
	 * @param CommsAdapter client Adapter
	 * 		The clients Adapter 	 
	 * @returns OnlineClient which is the stub that has
	 * 		been presented to the engine for this client	 
	 * @throws IOException
	 * 		Exception if error creation RemoteClient 
	 */
	public OnlineClient newClient (CommsAdapter clientAdapter, boolean doSecurityChecks) throws IOException;

	/**
	 * Clean stop of the PubSubProtocol. 
	 */	
	public void stopSafe();

	/**
	 * Notification that persistence is available
	 * 
     * @param pstore the Persistence interface
	 * @returns boolean indicating whether persistence is in use
	 */	
	public boolean setPersistenceInterface(BasePersistence pstore);
	
	/**
	 * List the state information held in the PubSubProtocol. 
	 * 
	 * @returns byte[] array containing formated UTF8 information	 
	 */	
	public byte[] listStateInfo();
	
	/**
	 * Returns the Queue from the Engine
	 * 
	 * @returns QueueOutFlow the Queue 	 
	 */	
	public QueueOutFlow getQueue();

	/**
	 * Returns the Connect Window for the PubSubProtocol 
	 * 
	 * @returns int the connectWindow
	 */
	public int getConnectWindow();

}
