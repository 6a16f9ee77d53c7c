/*
 * Declares a transactional store of ClientInformation keyed by client ID: put, get and remove each
 * take an object-manager Transaction and may throw ObjectManagerException, while listing clients
 * needs no transaction and dumping writes the table to a Writer.
 */
package com.ibm.micro.internal.clients;

import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;

import java.io.Writer;

/**
 * The ClientInformationTable interface
 *
 */
public interface ClientInformationTable {

	public void putClientInformation(Transaction tran, String clientID, ClientInformation info) throws ObjectManagerException;

	public ClientInformation getClientInformation(Transaction tran, String clientID) throws ObjectManagerException;

	public ClientInformation removeClientInformation(Transaction tran, String clientID) throws ObjectManagerException;

	public String[] listClients() throws ObjectManagerException; 
	
	public void dumpTable(Writer writer);
	
}
