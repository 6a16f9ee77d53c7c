/*
 * Keeps the broker's table of client records in two object manager tree maps. Durable clients go
 * in a persistent map stored under a fixed name and reused across restarts; all others go in a
 * non-persistent map that starts empty each time. Lookups and removals by client id try the
 * persistent map first, then the other, and insertions pick the map from the record's durability.
 * Records handed out are given the table's messaging engine. The table also lists client ids and
 * writes an XML diagnostic snapshot of each client with its send and receive state keys.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.clients.ClientInformation;
import com.ibm.micro.internal.clients.ClientInformationTable;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.Map;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.ws.objectManager.TreeMap;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

/**
 * ClientInformationTableProvider implementation.
 *
 */
public class ClientInformationTableProvider implements ClientInformationTable {
 
    /**
     * Name under which the persistent map is registered with persistence, so a restart finds the
     * same map.
     */
    public static final String CLIENT_INFO_TABLE_NAME = "MBClientInfoTable";

    private TreeMap backingTreeMap = null;
    private TreeMap tempBackingTreeMap = null;
    private MessagingEngine messagingEngine = null;
    /**
     * Guards put, remove and listing against each other; getClientInformation reads without it.
     */
    private Object syncObject = new Object();

    /**
     * Runs the constructor's load-or-create logic in the given transaction.
     */
    public static ClientInformationTable getClientInformationTable(Transaction transaction, 
                                                                   Persistence persistence,
    															   ComponentLog log,
                                                                   MessagingEngine messagingEngine) 
                                                                   throws BrokerComponentException {
        ClientInformationTableProvider table = 
            new ClientInformationTableProvider(persistence, messagingEngine, log, transaction);
        return table;
    }
    
    private ClientInformationTableProvider(Persistence persistence, 
                                          MessagingEngine messagingEngine,
    									  ComponentLog log,
                                          Transaction transaction) 
                                          throws BrokerComponentException {
        this.messagingEngine = messagingEngine;
        
        try {
            // When the stored map exists, the log is reattached to its comparator and the map is
            // pruned. Otherwise the map is created in the persistent store and registered by name
            // in the same transaction.
            backingTreeMap = (TreeMap) persistence.getNamedObject(CLIENT_INFO_TABLE_NAME, transaction);
            if (backingTreeMap == null) {
                backingTreeMap = new TreeMap(new ClientInformationComparator(log), transaction, persistence.getPersistentObjectStore());
                persistence.storeNamedObject(transaction, CLIENT_INFO_TABLE_NAME, backingTreeMap);
            } else {
                ((TreeMapComparator) backingTreeMap.comparator()).setLog(log);
                pruneBackingTreeMap(transaction);
            }
            
            // The non-persistent map is always new, so non-durable clients are not found again
            // after a restart.
            tempBackingTreeMap = new TreeMap(new ClientInformationComparator(log), transaction, persistence.getNonPersistentObjectStore());
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }    
    }
    
    /**
     * Walks the keys and removes each one whose get returns null, leaving only keys with a
     * resolvable value.
     */
    private void pruneBackingTreeMap(Transaction transaction) throws ObjectManagerException {
    	// Remove keys whose entry can no longer be found in the map.
    	Iterator iterator = backingTreeMap.keyCollection().iterator();
    	while (iterator.hasNext(transaction)) {
    		Token qToken = (Token)iterator.next();
    		Token cToken = (Token)backingTreeMap.get(qToken, transaction);
    		if (cToken == null) {
    			backingTreeMap.remove(qToken, transaction);
    		}
    	}
    }
    
	/**
	 * Tries the durable map, then the non-durable one. Keys are record tokens but the lookup
	 * passes the client id string, so a match rests on the comparator. A hit is resolved to the
	 * record and given the engine before it is returned; a miss returns null.
	 */
	public ClientInformation getClientInformation(Transaction transaction, String clientId) 
                                                  throws ObjectManagerException {
        ClientInformationProvider cInfo = null;
        Token cInfoToken = (Token)backingTreeMap.get(clientId, transaction);
        if (cInfoToken == null) {
            cInfoToken = (Token)tempBackingTreeMap.get(clientId, transaction);
        } 
        
        if (cInfoToken == null) {
            return null;
        } 
        cInfo = (ClientInformationProvider)cInfoToken.getManagedObject();
        if (cInfo != null) {
            cInfo.setMessagingEngine(messagingEngine);
        }
        return cInfo;
    }

	/**
	 * The engine is set before insertion so a record fetched later already has it. The record's
	 * own token is both key and value, and the record's durability at call time picks the map.
	 */
	public void putClientInformation(Transaction transaction, String clientId, ClientInformation clientInfo) 
                                     throws ObjectManagerException {
        ((ClientInformationProvider)clientInfo).setMessagingEngine(messagingEngine);
        
        synchronized(syncObject) {
            if (clientInfo.isDurable()) {
                backingTreeMap.put(clientInfo.getToken(), clientInfo.getToken(), transaction);
            } else {
                tempBackingTreeMap.put(clientInfo.getToken(), clientInfo.getToken(), transaction);
            }
        }
    }

	/**
	 * Containment is checked before each remove, and the durable map wins when an id is in both.
	 * The record is returned, not deleted.
	 */
	public ClientInformation removeClientInformation(Transaction transaction, String clientId) 
                                                     throws ObjectManagerException {
        Token cInfoToken = null;
        synchronized(syncObject) {
            if (backingTreeMap.containsKey(clientId)) {
                cInfoToken  = (Token)backingTreeMap.remove(clientId, transaction);
            } 
            
            if (cInfoToken  == null && tempBackingTreeMap.containsKey(clientId)) {
                cInfoToken = (Token)tempBackingTreeMap.remove(clientId, transaction);
            }
        }
        
        if (cInfoToken == null) {
            return null;
        } 
        
        return (ClientInformation)cInfoToken.getManagedObject();
    }

    /**
     * Resolves each value token to its record and appends its client id in the map's iteration
     * order.
     */
    private void addClientIdsToList (List list, Map clientMap) 
								throws ObjectManagerException {
        Iterator dumpIterator = clientMap.values().iterator();
        while (dumpIterator.hasNext()) {
            Token cInfoToken = (Token)dumpIterator.next();
            ClientInformation cInfo = (ClientInformation)cInfoToken.getManagedObject();
            if (cInfo != null) {
                list.add(cInfo.getClientId());
            }
        }
     }
    
    /**
     * Durable ids come first, then non-durable ones. The list is built under the lock so no put or
     * remove from this class interleaves with it.
     */
    public String[] listClients() throws ObjectManagerException {
        synchronized(syncObject) {
    		List clientList = new LinkedList();
        
    		addClientIdsToList(clientList, backingTreeMap);
    		addClientIdsToList(clientList, tempBackingTreeMap);
    
            String[] result = new String[clientList.size()];
            return (String[]) clientList.toArray(result);    	
    	}
    }
    
    private void writeStateSnapshot(Writer stream, 
    								int indentLevel, 
    								String indentString, 
    								ClientInformation cInfo, 
    								byte stateType) 
    								throws ObjectManagerException, IOException {
        // Write send or receive state to the XML stream; type 0 is the receive state
        String tag;
    	if (stateType == 0) {
    		tag = "receive-state"; 
    	} else {
    		tag = "send-state";
    	}
    	// Writes one element whose tag names the state kind, with one msg item per key: key 42
    	// gives id="42". A failure from the state iterator is written as an error inside the
    	// element, so the closing tag is still emitted.
    	XMLWriter clientStateXML = new XMLWriter(stream, indentLevel + 1, indentString, tag);
        clientStateXML.tagStart();
        try {
            Iterator stateIterator = cInfo.getStateKeyIterator(stateType);
            while (stateIterator.hasNext()) {
                String key = (String)stateIterator.next();
                clientStateXML.item("msg", new StringBuffer().append("id=\"").append(key).append("\"").toString(), "");
            } 
        } catch (BrokerComponentException ex) {
            clientStateXML.error(ex);
        }
        clientStateXML.tagEnd();
    }
    
    private void writeStateSnapshot(Writer stream, 
    								int indentLevel, 
    								String indentString, 
    								Map clientMap)
								throws ObjectManagerException, IOException {
		// Skips tokens whose record resolves to null. Each client element is nested one level
		// deeper than the clients element, and its two state elements one level deeper again.
		final String XML_TAG_NAME_CLIENT_INFO = "client";
		// Scan all clients reporting their current state
		Iterator dumpIterator = clientMap.values().iterator();
		while (dumpIterator.hasNext()) {
			Token cInfoToken = (Token)dumpIterator.next();
			ClientInformation cInfo = (ClientInformation)cInfoToken.getManagedObject();
			if (cInfo != null) {
				XMLWriter clientInfoXML = new XMLWriter(stream, indentLevel+1, indentString, XML_TAG_NAME_CLIENT_INFO);
				clientInfoXML.tagStart( new StringBuffer().append("id =\"").append(cInfo.getClientId()).append("\"").toString());
				clientInfoXML.item("protocol-name", cInfo.getProtocolName());
				clientInfoXML.item("protocol-version", cInfo.getProtocolVersion());
				clientInfoXML.dateItem("connection-time", cInfo.getConnectionTime());
				clientInfoXML.dateItem("last-active", cInfo.getLastActive());
				clientInfoXML.item("durable", String.valueOf(cInfo.isDurable()));
				clientInfoXML.item("connected", String.valueOf(cInfo.isConnected()));
				clientInfoXML.item("local", String.valueOf(cInfo.isLocalToBroker()));
				clientInfoXML.item("xmit-queue", cInfo.getTransmissionQueueName());
				clientInfoXML.item("stack-manager", cInfo.getStackManagerName());
				writeStateSnapshot(stream, indentLevel+1, indentString, cInfo, (byte) 0);
				writeStateSnapshot(stream, indentLevel+1, indentString, cInfo, (byte) 1);
				clientInfoXML.tagEnd();
			}
		}
	}
 

	/**
	 * Writes the table, as its state snapshot, for a failure capture.
	 */
	public void dumpTable(Writer writer) {
		try {
			writeStateSnapshot(writer, 1, "  ");
		} catch (IOException e) {
		}
	}

	/**
	 * Opens the clients element and writes the durable clients, then the non-durable ones. Object
	 * manager and runtime failures are recorded as an error inside the element so the closing tag
	 * is always written; I/O errors from the writer still propagate.
	 */
	public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException {
		final String XML_TAG_NAME_CLIENTS = "clients";
		XMLWriter clientsXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_CLIENTS);
		clientsXML.tagStart();
		try {
		    writeStateSnapshot(stream, indentLevel, indentString, backingTreeMap);
		    writeStateSnapshot(stream, indentLevel, indentString, tempBackingTreeMap);
	    } catch (ObjectManagerException ex) {
			clientsXML.error(ex);
	    } catch (RuntimeException ex) {
			clientsXML.error(ex);
	    }
		clientsXML.tagEnd();
	}
    
    
}
