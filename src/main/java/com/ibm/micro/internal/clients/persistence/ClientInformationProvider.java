/*
 * Holds one messaging client's record as a managed object in the object manager. The persisted
 * part is the client's identity: client id, transmission queue name, durability, protocol,
 * connection time and stack manager name, plus tokens to two tree maps of send and receive message
 * state that are created with it in the same kind of store. A factory builds the record inside a
 * transaction, the table provider stores and looks it up, and connect, disconnect and delete calls
 * lock it in the caller's transaction before replacing or deleting it. Runtime-only state is
 * transient: open queue handles, the messaging engine, will and keep-alive messages, and
 * destination registrations.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.clients.ClientInformation;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.KeyedWrapper;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.persistence.TreeMapIterator;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.LifecycleMessage;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.spi.StackManager;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.ws.objectManager.TreeMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Persisted fields are written by the object manager's serialization, transient fields are not.
 * After a reload the transient fields hold Java defaults until readObject, setMessagingEngine or
 * the registration methods fill them.
 */
public class ClientInformationProvider
    extends ManagedObject
    implements ClientInformation {
    
	private static final long serialVersionUID = 200L;
    
    private String clientId = null;
    private String  defaultQueueName;
    /**
     * Only the tokens of the two state maps are stored, never the maps themselves, so every use
     * fetches the map again through getManagedObject.
     */
    private Token sendStateToken;
    private Token receiveStateToken;
    private boolean durable;
    private long connTime;
    private String protocolName;
    private String protocolVersion;
    private String stackManagerName;

    /**
     * Volatile but not transient: the flag is persisted, and a thread reading it sees the latest
     * write without taking a transaction lock.
     */
    private volatile boolean connected = false; 
    /**
     * Not persisted; readObject sets it to the load time instead.
     */
    private transient long lastActive;
    private transient boolean localToBroker = false;
    private transient MessagingEngine messagingEngine = null;
    /**
     * Open queue handles keyed by caller-chosen objects. It stays null until setMessagingEngine or
     * readObject creates it, so the handle methods below need one of those to have run first.
     */
    private transient Hashtable openQHandles = null;
    /**
     * Reconnect values are transient, so after a reload they are zero until the setters give them
     * a value again.
     */
    private transient int reconnectToken = 0;
    private transient int reconnectInterval = 0;
    private transient LifecycleMessage will = null;
    private transient LifecycleMessage ofka = null;
    private transient int ofkaInterval = 0;
    private transient StackManager stackManager;
    private transient BrokerConnection connection;
    
    // Registered topic and queue names, sets of integer handle ids
    private transient Hashtable registeredIdsToQueues = null;
    /**
     * All four registration tables are transient and readObject does not recreate them, so after a
     * reload they are null. The registration methods test the ids-to-queues table as the marker
     * and recreate all four together.
     */
    private transient Hashtable registeredIdsToTopics = null;
    private transient Hashtable registeredQueuesToIds = null;
    private transient Hashtable registeredTopicsToIds = null;
    
    /**
     * Builds the record, allocates it in the persistent store when durable and in the
     * non-persistent store otherwise, then adds it to the transaction. The constructor picks the
     * same kind of store for the two state maps, so record and maps always share one store kind.
     * Any failure, including object manager errors, is wrapped in a BrokerException that carries
     * the client id.
     */
    public static ClientInformation createClientInformation(String theClientId, 
                                                     StackManager stackManager,
                                                     BrokerConnection connection,
                                                     boolean isDurable,
                                                     String protocolName,
                                                     String protocolVersion,
                                                     String defaultQueueName,
                                                     int reconnectToken,
                                                     int reconnectInterval,
                                                     Transaction transaction,
                                                     Persistence persistence,
                                                     ComponentLog log) 
                                                     throws BrokerException {
        ClientInformationProvider cInfo = null;
        try {
            cInfo = new ClientInformationProvider(theClientId, 
                                                  stackManager, 
                                                  connection,
                                                  isDurable,
                                                  protocolName,
                                                  protocolVersion,
                                                  defaultQueueName,
                                                  reconnectToken,
                                                  reconnectInterval,
                                                  transaction, 
                                                  persistence,
                                                  log);
                                                  
            if (isDurable) {
                persistence.allocatePersistent(cInfo);
            } else {
                persistence.allocateNonPersistent(cInfo);
            }
            transaction.add(cInfo);
        } catch (Exception e) {
            throw new BrokerException(1500L, 
                                      new Object[] {theClientId},
                                      e);
        }
        
        return cInfo;
    }
    
    /**
     * Marks the client connected and stamps the connection time and the last activity with the
     * same clock reading. The two state maps are new tree maps created inside the given
     * transaction; only their tokens are kept.
     */
    private ClientInformationProvider(String theClientId, 
                                      StackManager stackManager,
                                      BrokerConnection connection,
                                      boolean isDurable,
                                      String protocolName,
                                      String protocolVersion,
                                      String defaultQueueName,
                                      int reconnectToken,
                                      int reconnectInterval,
                                      Transaction transaction, 
                                      Persistence persistence,
                                      ComponentLog log) 
                                      throws ObjectManagerException {
        super();
        clientId = theClientId;
        // The stack manager's name is persisted next to the transient reference, so the name
        // survives a reload even though the reference does not.
        stackManagerName = stackManager == null ? null : stackManager.getName();
        this.stackManager = stackManager;
        this.connection = connection;
        durable = isDurable;
        this.connected = true;
        this.protocolName = protocolName;
        this.protocolVersion = protocolVersion;
        connTime = System.currentTimeMillis();
        lastActive = connTime;
        this.reconnectToken = reconnectToken;
        this.reconnectInterval = reconnectInterval;
        
        registeredIdsToQueues = new Hashtable();
        registeredIdsToTopics = new Hashtable();
        registeredQueuesToIds = new Hashtable();
        registeredTopicsToIds = new Hashtable();
        
        ObjectStore store = null;
        if (durable) {
            store = persistence.getPersistentObjectStore();
        } else {
            store = persistence.getNonPersistentObjectStore();
        }
        
        this.defaultQueueName = defaultQueueName;
        
        // Each map gets its own comparator bound to the log; setLog rebinds both after a reload.
        TreeMap ssMap = new TreeMap(new ClientStateComparator(log), transaction, store);
        sendStateToken = ssMap.getToken();
        
        TreeMap rsMap = new TreeMap(new ClientStateComparator(log), transaction, store);
        receiveStateToken = rsMap.getToken();
    }
    
    /**
     * Reattaches the log to the comparators of both state maps, fetching each map through its
     * token. An object manager failure is rethrown as a BrokerComponentException.
     */
    public void setLog(ComponentLog log) throws BrokerComponentException {
        try {
            TreeMap map = (TreeMap) sendStateToken.getManagedObject();
            ((TreeMapComparator)map.comparator()).setLog(log);
            
            map = (TreeMap) receiveStateToken.getManagedObject();
            ((TreeMapComparator)map.comparator()).setLog(log);
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }
    
    /**
     * Must run before the queue-handle methods or getTransmissionQueue, which use the engine and
     * the handle table without null checks; the table provider calls it on every lookup and put.
     * An existing handle table is kept, so handles opened earlier survive repeated calls.
     */
    public void setMessagingEngine(MessagingEngine me) {
        // Set the messaging engine
        messagingEngine = me;
        
        // Create queue handles hash table if necessary
        if (openQHandles == null) {
            openQHandles = new Hashtable();
        }
    }
    
    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive() {
        lastActive = System.currentTimeMillis();
    }

    public void setLocalToBroker(boolean local) {
        localToBroker = local;
    }

    public boolean isLocalToBroker() {
        return localToBroker;
    }

	public long getConnectionTime() {
        return connTime;
    }
    
	public String getClientId() {
        return clientId;
    }
    
	public String getStackManagerName() {
	    return stackManagerName;
	}

	/**
	 * Resolves the $SYS.-prefixed name from getTransmissionQueueName through the messaging engine,
	 * within the caller's transaction.
	 */
	public Queue getTransmissionQueue(Transaction transaction) throws BrokerComponentException {
	    return messagingEngine.getQueue(getTransmissionQueueName(), transaction);
    }

	/**
	 * Tears the client down in one transaction: lock, then the transmission queue, then both state
	 * maps, then this record. The maps are deleted before the record because this code reaches
	 * them only through the record's token fields. A null queue lookup is skipped.
	 */
	public void delete(Transaction transaction) throws BrokerComponentException {
        try {
            transaction.lock(this); // Acquire lock to ensure that individual messages can't be 
                                    // added to the client state while the client is being deleted
            
            //
            // Delete the transmission queue for this client
            //
            Queue q = getTransmissionQueue(transaction);
            if (q != null) {
                q.delete(true, transaction);
            }

            // 
            // Delete the send state information for this client
            //
            TreeMap ssMap = (TreeMap)sendStateToken.getManagedObject();
            transaction.delete(ssMap);
            
            //
            // Delete the receive state information for this client
            //
            TreeMap rsMap = (TreeMap)receiveStateToken.getManagedObject();
            transaction.delete(rsMap);
            
            // 
            // Delete this client information object
            //
            transaction.delete(this);
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
        
    }

	public void setDurable(boolean durable) {
       this.durable = durable;
    }

	public boolean isDurable() {
        return durable;
    }
    
	public boolean isConnected() {
        return connected;
    }

    /**
     * The client reconnects on the connection it has; see the form that also takes the connection.
     */
	public void reconnected(Transaction txn, String protName, String protVersion) throws ObjectManagerException {
        reconnected(txn, connection, protName, protVersion);
    }

	/**
	 * Locks the record in the transaction, updates the persisted connection fields and the live
	 * connection, then replaces the record so the transaction holds the updated version.
	 */
	public void reconnected(Transaction txn, BrokerConnection conn, String protName, String protVersion) 
                            throws ObjectManagerException {
        txn.lock(this);
        connected = true; 
        connTime = System.currentTimeMillis();
        protocolName = protName;
        protocolVersion = protVersion;
        connection = conn;
        txn.replace(this);
    }
    
	/**
	 * Persists connected as false, then closes every open queue handle whose queue still exists. A
	 * failed close does not stop the loop. The variable is overwritten on each failure, so the
	 * exception thrown once all handles have been tried is the one from the last failing close.
	 */
	public void setDisconnected(Transaction txn) throws BrokerComponentException, ObjectManagerException {
        txn.lock(this);
        connected = false;
        txn.replace(this);
        
        BrokerComponentException firstBce = null;
      
        Iterator qhi = getAllQueueHandles();
        while (qhi.hasNext()) {
            QueueHandle qh = (QueueHandle)qhi.next();
            
            Queue q = qh.getQueue();
            
            if (q != null) {
                try {
                    q.close(qh, txn);
                } catch (BrokerComponentException bce) {
                    firstBce = bce;
                }
            }
        }
        
        if (firstBce != null) {
            throw firstBce;
        }
    }
    
    // State type 1 selects the send state, any other value the receive state
    private TreeMap getStateMap(byte stateType) throws ObjectManagerException {
        TreeMap map = null;
        
        if (stateType == 1) {
            map = (TreeMap)sendStateToken.getManagedObject();
        } else {
            map = (TreeMap)receiveStateToken.getManagedObject();
        }
        
        return map;
    }
    
    /**
     * Stores send or receive message state under the given key.
     */
    public void addState(byte stateType, Transaction transaction, ObjectStore store, String stateKey, MessageState stateValue) throws BrokerComponentException {
        try {
            TreeMap map = getStateMap(stateType);
            
            // The state object must be a ManagedObject that already has a token. A KeyedWrapper
            // pairs the string key with that token and is created in the same transaction and
            // store. The wrapper's token is both map key and value, while lookups pass the plain
            // string, so finding an entry depends on the map's comparator matching the two.
            KeyedWrapper key = KeyedWrapper.createKeyedWrapper(stateKey, ((ManagedObject)stateValue).getToken(), transaction, store);
            map.put(key.getToken(), key.getToken(), transaction);
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }
    
    /**
     * A hit yields the wrapper token, and the state is reached through the wrapper's inner token.
     * Returns null when the key is absent.
     */
    public MessageState getState(byte stateType, Transaction transaction, String key) throws BrokerComponentException {
        MessageState state = null;
        
        try {
            TreeMap map = getStateMap(stateType);
            Token stateToken = (Token) map.get(key, transaction);
            
            if (stateToken != null) {
                KeyedWrapper kw = (KeyedWrapper)stateToken.getManagedObject();
                state = (MessageState)kw.getWrappedToken().getManagedObject();
            }
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
        
        return state;
    }
    
    /**
     * Removes the entry and deletes its wrapper in the same transaction, then returns the state
     * object it pointed to. The state object itself is not deleted here. Returns null when the key
     * is absent.
     */
    public MessageState removeState(byte stateType, Transaction transaction, String key) throws BrokerComponentException {
        MessageState state = null;
        
        try {
            TreeMap map = getStateMap(stateType);
            Token stateToken = (Token) map.remove(key, transaction);
            
            if (stateToken != null) {
                KeyedWrapper kw = (KeyedWrapper)stateToken.getManagedObject();
                state = (MessageState)kw.getWrappedToken().getManagedObject();
                transaction.delete(kw);
            }
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
        
        return state;
    }
    
    /**
     * Wraps the key collection's iterator in a TreeMapIterator starting at 0; no transaction is
     * passed to either.
     */
    public com.ibm.ws.objectManager.Iterator getStateKeyIterator(byte stateType) throws BrokerComponentException {
        try {
            TreeMap map = getStateMap(stateType);
            return new TreeMapIterator(0, map.keyCollection().iterator());
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }
    
    public long getStateSize(byte stateType, Transaction transaction) throws BrokerComponentException {
        try {
            TreeMap map = getStateMap(stateType);
            return map.size();
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }
    
	public String getProtocolName() {
        return protocolName;
    }

	public String getProtocolVersion() {
        return protocolVersion;
    }
    
    /**
     * After the default fields are read, the activity time is set to the load time, the engine is
     * cleared until setMessagingEngine supplies it, and an empty handle table is created. The
     * registration tables, will and keep-alive messages, stack manager and connection keep their
     * defaults of null, false or zero.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        lastActive = System.currentTimeMillis();
        messagingEngine = null;
        openQHandles = new Hashtable(); 
    }
    
	/**
	 * Copies the persisted fields plus the handle table reference, so both objects
	 * then share one handle table. The other transient fields keep this object's own values.
	 */
	public void becomeCloneOf(ManagedObject other) {
        ClientInformationProvider cInfo = (ClientInformationProvider)other;
        
        this.clientId = cInfo.getClientId();
        this.defaultQueueName = cInfo.defaultQueueName;
        this.sendStateToken = cInfo.sendStateToken;
        this.receiveStateToken = cInfo.receiveStateToken;
        this.stackManagerName = cInfo.stackManagerName;
        this.durable = cInfo.isDurable();
        this.connected = cInfo.connected;
        this.connTime = cInfo.connTime;
        this.protocolName = cInfo.protocolName;
        this.protocolVersion = cInfo.protocolVersion;
        this.openQHandles = cInfo.openQHandles;
    }

    /**
     * Handles go into the table made by setMessagingEngine or readObject. Hashtable throws
     * NullPointerException for a null key or handle.
     */
    public void addQueueHandle(Object key, QueueHandle handle) {
        openQHandles.put(key, handle);
    }
    
    public QueueHandle getQueueHandle(Object key) {
        return (QueueHandle)openQHandles.get(key);
    }
    
    public QueueHandle removeQueueHandle(Object key) {
        return (QueueHandle)openQHandles.remove(key);
    }
    
    public java.util.Iterator getAllQueueHandles() {
        return openQHandles.values().iterator();
    }
    
    /**
     * Adds the $SYS. prefix exactly once: "orders" gives "$SYS.orders", while "$SYS.orders" comes
     * back unchanged. The stored name is not modified, and a null name throws.
     */
    /**
     * The default queue of a client is its transmission queue.
     */
    public Queue getDefaultQueue(Transaction transaction) throws BrokerComponentException {
        return getTransmissionQueue(transaction);
    }

    public String getDefaultQueueName() {
        return defaultQueueName;
    }

    public void setDefaultQueueName(String defaultQueue) {
        defaultQueueName = defaultQueue;
    }

    public String getTransmissionQueueName() {
        if (defaultQueueName.startsWith("$SYS.")) {
            return defaultQueueName;
        } else { 
            return new StringBuffer().append("$SYS.").append(defaultQueueName).toString();
        }
    }
    
    /**
     * Stores the name as given; the prefix is added when the name is read, not here.
     */
    public void setTransmissionQueueName(String name) {
        defaultQueueName = name;
    }
    
	public LifecycleMessage getOfka() {
        return ofka;
    }
    
	public int getOfkaInterval() {
        return ofkaInterval;
    }
    
	public int getReconnectInterval() {
        return reconnectInterval;
    }
    
	public int getReconnectToken() {
        return reconnectToken;
    }
    
	public void setReconnectInterval(int interval) {
        reconnectInterval = interval;
    }
    
	public void setReconnectToken(int token) {
        reconnectToken = token;
    }
    
	public LifecycleMessage getWill() {
        return will;
    }
    
	/**
	 * The keep-alive message and its interval are set together, and both are transient.
	 */
	public void setOfka(LifecycleMessage ofka, int ofkaInterval) {
        this.ofka = ofka;
        this.ofkaInterval = ofkaInterval;
    }
    
	public void setWill(LifecycleMessage will) {
        this.will = will;
    }

    public StackManager getStackManager() {
        return stackManager;
    }
    
    /**
     * The live reference is set before the lock; only the persisted name goes through lock and
     * replace. If locking throws, the reference has already changed while the stored name has not.
     */
    public void setStackManager(StackManager stackManager, Transaction txn) throws ObjectManagerException {
        this.stackManager = stackManager;
        txn.lock(this);
        this.stackManagerName = stackManager == null ? null : stackManager.getName();
        txn.replace(this);
    }

    public void setBrokerConnection(BrokerConnection connection) {
        this.connection = connection;
    }
    
    public BrokerConnection getBrokerConnection() {
        return connection;
    }
    
    // Registered topic and queue operations, mapping destination names
    // to integer ids. Type 1 is a queue, 0 a topic.
    public void registerDestination(int id, String name, byte type) {
        // A null ids-to-queues table means the tables were lost in a reload, so all four are
        // recreated. Any type other than 1 is filed as a topic. Each registration writes both
        // directions: for example, id 7 with queue name "a" adds 7 to "a" and "a" to 7.
        if (registeredIdsToQueues == null) {
            clearAllRegistrations();
        }
        
        if (type == 1) {
            registeredIdsToQueues.put(new Integer(id), name);
            registeredQueuesToIds.put(name, new Integer(id));
        } else {
            registeredIdsToTopics.put(new Integer(id), name);
            registeredTopicsToIds.put(name, new Integer(id));
        }
      
    }

    /**
     * Does nothing before any registration. The id is tried as a queue first, then as a topic. Its
     * name is then removed from both reverse tables, whichever forward table held it.
     */
    public void unregisterDestination(int id) {
        if (registeredIdsToQueues == null) {
            return;
        }
        
        String name = (String)registeredIdsToQueues.remove(new Integer(id));
        
        if (name == null) {
            name = (String)registeredIdsToTopics.remove(new Integer(id));
        }
        
        if (name != null) {
            registeredQueuesToIds.remove(name);
            registeredTopicsToIds.remove(name);
        }
    }
    
    /**
     * Returns 1 for a queue id, 0 for a topic id and -1 for an unregistered one. Queues are
     * checked first, so an id present in both tables reports 1.
     */
    public byte getRegisteredDestinationType(int id) {
        if (registeredIdsToQueues == null) {
            clearAllRegistrations();
        }
        
        byte type = -1;
        if (registeredIdsToQueues.containsKey(new Integer(id))) {
            type = 1;
        } else if (registeredIdsToTopics.containsKey(new Integer(id))) { 
            type = 0;
        }
        
        return type;   
    }
    
    
    /**
     * Checks queues before topics like the type lookup; returns null when the id is unknown.
     */
    public String getRegisteredDestinationName(int id) {
        if (registeredIdsToQueues == null) {
            clearAllRegistrations();
        }
        
        String name = null;
        if (registeredIdsToQueues.containsKey(new Integer(id))) {
            name = (String)registeredIdsToQueues.get(new Integer(id));
        } else if (registeredIdsToTopics.containsKey(new Integer(id))) { 
            name =  (String)registeredIdsToTopics.get(new Integer(id));
        }
        
        return name;
    }
    
    /**
     * Replaces all four tables together so the forward and reverse mappings stay in step; it is
     * also the recovery path when the tables are null.
     */
    public void clearAllRegistrations() {
        registeredIdsToQueues = new Hashtable();
        registeredIdsToTopics = new Hashtable();
        registeredQueuesToIds = new Hashtable();
        registeredTopicsToIds = new Hashtable();
    }
    
    /**
     * Returns -1 before any registration or when the name is unknown for that type. Type 1 reads
     * the queue table and any other value reads the topic table.
     */
    public int getRegisteredDestinationId(String name, byte type) {
        if (registeredIdsToQueues == null) {
            return -1;
        }
        
        int id = -1;
        Integer idi = null;
        if (type == 1) {
            idi = (Integer)registeredQueuesToIds.get(name);
        } else {
            idi = (Integer)registeredTopicsToIds.get(name);
        }
        
        if (idi != null) {
            id = idi.intValue();
        }
        
        return id;        
    }

}
