package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.StackManager;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;

/**
 * The ClientManager class is used to maintain client connections
 * to the MicroBroker.
 *
 */
public interface ClientManager extends MicroBrokerComponent {

	/**
     * Register an admin handler to process admin messages for a particular
     * component
     * @param componentID - the ID of the component to process admin messages for
     * @param adminHandler - the handler
     */
	public void registerAdminHandler(byte componentID, ComponentAdminHandler adminHandler);
	
	/**
     * Unregister an admin handler
     * @param componentID - the ID of the component to process admin messages for
     */
	public void unregisterAdminHandler(byte componentID);
	
	/**
	 * @param connection - the connection to dispatch messages to
	 * @param clientID - the name of this client
	 * @param username - the username (if any)
	 * @param password - the password (if any)
	 * @param cleanSession - true if the client would like to discard the state of any previous session
	 * @param secure - true if the connection is secure
	 * @return ClientInformation object
	 */
	public ClientInformation clientConnected(Transaction tran, String clientID, StackManager connection, String username, String password, boolean cleanSession, boolean secure) throws BrokerComponentException;
	
	/**
	 * Client has disconnected, expire any pubSubClients information
	 * @param clientID - the client that has been disconnected
	 */
	public void clientDisconnected(Transaction tran, String clientID) throws BrokerComponentException;

	/**
     * Create a BrokerConnection object. Use this method in order to instantiate a broker 
     * connection object, an internal class that can dispatch messages to the broker.
     * @return the BrokerConnection object
     * @throws BrokerComponentException if the component cannot create a connection
     */
	public BrokerConnection createBrokerConnection(StackParameters stackParams) throws BrokerComponentException;

	/**
     * Create a BrokerConnection object. Use this method in order to instantiate a broker 
     * connection object, an internal class that can dispatch messages to the broker.
     * @return the BrokerConnection object
     * @throws BrokerComponentException if the component cannot create a connection
     */
	public BrokerConnection createBrokerConnection() throws BrokerComponentException;

	/**
	 * @return whether the ClientManager is in started state
	 */
	public boolean isStarted();

	/**
	 *  Set the MessagingEngine that this ClientCommsManager should use while it manages the state of the
	 * MicroBroker
	 *			
	 * @param messagingEngine
	 */
	public void setMessagingEngine(MessagingEngine messagingEngine);

	/**
	 * Reads under the given transaction, so it can see entries that transaction has written but
	 * not yet committed.
	 */
	public ClientInformation getClientInformation(Transaction tran, String clientID) throws ObjectManagerException;

	/**
	 * @return IComponentLog for the component
	 */
	public IComponentLog getClientManagerLog();

}
