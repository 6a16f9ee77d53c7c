package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.MessagePropertiesProvider;
import com.ibm.micro.internal.clients.persistence.MessageStateImpl;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.matchspace.TemporaryTopicsUtils;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.GetOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.LifecycleMessage;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.spi.ObjectMessage;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueExistsException;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Session;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Implements the BrokerConnection interface. Instances of this class should not be shared
 * between multiple concurrent threads of execution. Common resources internal to the Broker
 * such as the Persistence component instance, however, are correctly synchronized and can safely
 * be used by multiple concurrent threads. Note also that the 'clientConnected' and 'clientDisconnected'
 * methods do not lock 'this' synchronization monitor because calling this method from inside one thread
 * may cause a deadlock with another thread in a call level above the Broker Core.
 */

public class BrokerConnectionImpl implements BrokerConnection {

  private ClientManager    clientManager      = null;
  private MessagingEngine  messagingEngine    = null;
  private Persistence      persistence        = null;
  private Transaction      moduleTxn          = null;
  private ClientInformation clientState        = null; 
  private Queue            defaultQueue       = null;
  private QueueHandle      defaultQueueHandle = null;
  private boolean          durable = false;
  private ComponentLog     log;
  private Trace trace;

  /**
   * Service Provider fronting requests from this connection to the core broker
   */
  private BrokerServiceProvider serviceProvider = null;
  private MessageDispatcher     dispatcher      = null;
  
  /**
   * Storage for this client's sessions.Key is an Integer (the SessionID).
   * Value is a Session object.
   */
  private Hashtable sessions = null;
  
  /**
   * Storage for the QueueHandles of this client's temporary queues.
   */
  private Vector tempQueues;
  
  private static final int STATE_STOPPED       = 0;
  private static final int STATE_STOPPING      = 1;
  private static final int STATE_STARTED       = 2;
  private static final int STATE_DISCONNECTING = 3;
  private int state = STATE_STOPPED;
  
  private int stoppedSessionsCount = 0;
  private int pendingStopID = 0;

  /** The message published for the client when its connection is lost; null when it has none. */
  private LifecycleMessage will = null;

  /**
   * Constructs an instance of a BrokerConnection.
   *
   * @param cm The Client Manager instance
   * @param me The Messaging Engine instance
   * @param pm The Persistence Manager instance
   * @param log The component log to use for diagnostics
   * @param trace The trace object
   * @throws BrokerComponentException if there is a problem constructing the component
   */
  public BrokerConnectionImpl(ClientManager cm, MessagingEngine me, Persistence pm, ComponentLog log,Trace trace) throws BrokerComponentException {
    this.clientManager = cm;
    this.messagingEngine = me;
    this.persistence = pm;
    this.sessions = new Hashtable();
    this.tempQueues = new Vector();
    this.log = log;
    this.trace = trace;
  }

  public void setMessageDispatcher(MessageDispatcher d) {
    dispatcher = d;
  }
  
  /**
   * Returns a transactional unit of work associated with this broker connection. This will
   * ensure that only a single transactional unit of work is associated with a broker connection
   * at any time. This approach allows a transaction to begin in one call and only be closed
   * at a later point in time.
   */
  private synchronized Transaction getOrCreateTransaction() throws BrokerComponentException {
    // Only one transaction is held at a time; every operation joins it until commit or backout
    // clears it, so work from several calls is committed together.
    if (moduleTxn == null) {
      moduleTxn = persistence.createTransaction();
    }
    return moduleTxn;
  }

  /**
   * Set the state of this connection as local or remote to the broker
   * @param local true if the connection is set to be local to the broker 
   */
  public void setLocalToBroker(boolean local) {
    // Requires clientConnected to have run, since clientState is null before that.
    clientState.setLocalToBroker(local);
  }

  /**
   * @return The state of this connection as local or remote to the broker
   */
  public boolean isLocalToBroker() {
    return clientState.isLocalToBroker();
  }

  /**
   * @see com.ibm.micro.spi.BrokerConnection#isConnected()
   */
  public boolean isConnected()
  {    
	// Connected means clientState is set, which happens in clientConnected and is cleared in
	// clientDisconnected.
	return (this.clientState!=null);
  }
  
  /**
   * Returns whether there is a durable connection.
   * 
   * @return boolean true if there is a durable connection.
   */
  public boolean isDurableConnection()
  {
	return durable;  
  }
  
  /**
   * Friendly method to allow the Broker Core to indicate that a client has connected.
   * This method does not lock the synchronized monitor of this connection; it locks
   * the monitor of the Client Manager instead.
   * 
   * @param clientID The Client Identifier for this new client
   * @param sp The Stack Provider representing the network connection for this client
   * @param name Name of the protocol that a client can support
   * @param version Version of the protocol that a client can support
   * @param durable <code>true</code> if the connection is durable; otherwise <code>false</code>
   * @param disconnectDuplicate is set 'true' when a client is expected to be disconnected if a duplicate is found
   * 
   * @throws BrokerComponentException If there is a problem obtaining the transaction.
   */
  public void clientConnected(String clientID, StackManager sp, String name, String version, boolean durable, boolean disconnectDuplicate) throws BrokerComponentException {
	this.durable = durable;  
    state = STATE_STOPPED;
    // The shared transaction must exist before the client manager is told of the connection,
    // because the same moduleTxn is handed to it and to the default-queue lookup.
    getOrCreateTransaction();
    synchronized (clientManager) {     
      // Every call below reads clientState, so nothing else on this connection works until this
      // assignment succeeds; isConnected reports true from here on.
      clientState = clientManager.clientConnected(moduleTxn,clientID, sp,name,version,durable, disconnectDuplicate);
      defaultQueue = clientState.getDefaultQueue(moduleTxn);
      // The default queue handle is cached once here and reused for subscribe, put, listener and
      // prioritised get, so it must be resolved inside the same client-manager lock as the client
      // state it comes from.
      defaultQueueHandle = clientState.getQueueHandle(defaultQueue.getName());
      // A new service provider is built per connection, bound to this clientState, so sessions
      // created later share it.
      serviceProvider = new BrokerServiceProvider(clientManager, messagingEngine, persistence, clientState,trace);
    }
  }

  /**
   * Friendly method to allow the Broker Core to indicate that a client has disconnected.
   * @param clientId the client which is disconnecting
   * @throws BrokerComponentException
   */
  public void clientDisconnected(String clientId) throws BrokerComponentException {   
    getOrCreateTransaction();
    // A will the client did not drop by disconnecting cleanly is published as it goes.
    if (will != null) {
      publish(createPublication(clientId, will.getTopic(), will.getQos(), will.isRetained(), 0, (Hashtable) null, will.getPayload()));
      will = null;
    }
    // Setting the state first matters: sessionDeleted checks for STATE_DISCONNECTING and then
    // skips sending a reply for sessions torn down here, since msgID -1 belongs to no client
    // request.
    state = STATE_DISCONNECTING;

    // Sessions are deleted by key while this enumeration is open; sessionDeleted removes entries
    // from the same Hashtable during the walk.
    Enumeration sessionEnum = sessions.keys();
    while (sessionEnum.hasMoreElements())
    {
      int sId = ((Integer) sessionEnum.nextElement()).intValue();
      // Passing -1 as the message ID marks this as an internal teardown with no reply expected.
      deleteSession(-1,sId);      
    }
    
  	// Temporary queue handles are closed under the tempQueues lock, the same lock
  	// createTemporaryQueue takes when adding, so a concurrent add cannot change the Vector
  	// mid-walk.
  	synchronized(tempQueues) {
      Enumeration queues = tempQueues.elements();
  	  while (queues.hasMoreElements())
  	  {
  	  	QueueHandle handle = (QueueHandle) queues.nextElement();
  	  	Queue queue = handle.getQueue();
  	  	// A handle whose queue is already gone is skipped rather than closed.
  	  	if (queue != null)
  	  	{
  	  	  queue.close(handle, moduleTxn);
  	  	}
  	  }
  	  tempQueues.removeAllElements();
  	}
  	
    // The last-active time is recorded before the client manager is told, while clientState is
    // still set.
    clientState.setLastActive();
    synchronized (clientManager) {
      clientManager.clientDisconnected(moduleTxn,clientId);        
    }
    // Clearing clientState makes isConnected return false; any later call that reads clientState
    // will fail until clientConnected runs again.
    clientState = null;
    
  }
  
  /**
   * Creates a publication object containing the necessary data for publication to a
   * Message Space. A Publication object is immutable and may be used to publish to
   * multiple Message Spaces through the #publish method.
   * 
   * @param originatingId The client identifier for the client request. Optional.
   * @param topic The topic name in the format of com.ibm.broker.Topic or com/ibm/broker/Topic.
   * @param QoS The quality of service to use for this publication.
   * @param retained Whether or not this publication represents a retained message.
   * @param priority The priority for the message at the destination.
   * @param properties the properties for the publication instance
   * @param payload The payload for this publication. May be null.
   * @return The Publication instance representing this publication.
   * @throws BrokerComponentException if there is a problem creating the Publication object
   * 
   * @see #publish(Publication)
   */
  public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, Hashtable properties, PayloadBuffer payload) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createPublication(originatingId, topic, QoS, retained, priority, properties, payload, moduleTxn);
  }

  /**
   * Creates a publication object containing the necessary data for publication to a
   * Message Space. A Publication object is immutable and may be used to publish to
   * multiple Message Spaces through the #publish method.
   * 
   * @param originatingId The client identifier for the client request. Optional.
   * @param topic The topic name in the format of com.ibm.broker.Topic or com/ibm/broker/Topic.
   * @param QoS The quality of service to use for this publication.
   * @param retained Whether or not this publication represents a retained message.
   * @param priority The priority for the message at the destination.
   * @param properties the properties for the publication instance
   * @param payload The payload for this publication. May be null.
   * @return The Publication instance representing this publication.
   * @throws BrokerComponentException if there is a problem creating the Publication object
   * 
   * @see #publish(Publication)
   */
  public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, MessageProperties properties, PayloadBuffer payload) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createPublication(originatingId, topic, QoS, retained, priority, properties, payload, moduleTxn);
  }

  /**
   * @see BrokerConnection#createPublication(String, String, int, boolean, int, Hashtable, Serializable)
   */
  public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, Hashtable properties, Serializable payload) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createPublication(originatingId, topic, QoS, retained, priority, properties, payload, moduleTxn);
  }

  /**
   * @see BrokerConnection#createPublication(String, String, int, boolean, int, MessageProperties, Serializable)
   */
  public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, MessageProperties properties, Serializable payload) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createPublication(originatingId, topic, QoS, retained, priority, properties, payload, moduleTxn);
  }
  
  /**
   * @see BrokerConnection#createPublication(String, String, int, boolean, int, Hashtable, MessagePayload)
   */
  public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, Hashtable properties, MessagePayload messagePayload) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createPublication(originatingId, topic, QoS, retained, priority, properties, messagePayload, moduleTxn);
  }

  /**
   * @see BrokerConnection#createPublication(String, String, int, boolean, int, MessageProperties, MessagePayload)
   */
  public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, MessageProperties properties, MessagePayload messagePayload) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createPublication(originatingId, topic, QoS, retained, priority, properties, messagePayload, moduleTxn);
  }
  
  /**
   * Creates a subscription object containing the necessary data for subscription to a
   * Message Space. A Subscription object is immutable and may be used to subscribe to
   * multiple Message Spaces through the #subscribe method.
   * 
   * @param originatingId The client identifier for the client request. Optional.
   * @param durable Whether or not the subscription is durable.
   * @param topic The topic name to subscribe to. This value may contain wildcard characters.
   * @param selectionText The text to use for the selection of messages. This text may use the simple
   * selection rules of the Java Message Service.
   * @param QoS The QoS of messages that can be produced.
   * @param correlationId The correlation identifier to associate with messages when they are
   * published this subscription.
   * @return The Subscription instance representing this subscription.
   * @throws BrokerComponentException if there is a problem creating the Subscription object
   * 
   * @see #subscribe(Subscription)
   */
  public Subscription createSubscription(String originatingId, boolean durable, String topic, String selectionText, int QoS, String correlationId) throws BrokerComponentException
  {
    getOrCreateTransaction();
    Subscription subscription = serviceProvider.createSubscription(originatingId, durable, topic, selectionText, QoS, correlationId, moduleTxn);
    
    return subscription;
  }

  /**
   * Creates a subscription object containing the necessary data for subscription to a
   * Message Space.
   * 
   * @param originatingId The client identifier for the client request. Optional.
   * @param topic The topic name to subscribe to. This value may contain wildcard characters.
   * @param noLocal The no-local flag for the subscription.
   * @param selectionText The text to use for the selection of messages. This text may use the simple
   * selection rules of the Java Message Service.
   * @param QoS The QoS of messages that can be produced.
   * @param correlationId The correlation identifier to associate with messages when they are
   * published this subscription.
   * @return The Subscription instance representing this subscription.
   * @throws BrokerComponentException if there is a problem creating the Subscription object
   * 
   * @see #subscribe(Subscription)
   */  
  public Subscription createSubscription(String originatingId, String topic, boolean noLocal, String selectionText, int QoS, String correlationId) throws BrokerComponentException
  {
    getOrCreateTransaction();
    Subscription subscription = serviceProvider.createSubscription(originatingId, topic, noLocal, selectionText, QoS, correlationId, moduleTxn);    
    return subscription;
  }
  
  /**
   * @see BrokerConnection#createSubscription(String, String, String, boolean, String, int)
   */
  public Subscription createSubscription(String originatingId, String topic, String durableName, boolean noLocal, String selectionText, int QoS) throws BrokerComponentException {
	getOrCreateTransaction();
    Subscription subscription = serviceProvider.createSubscription(originatingId, topic, durableName, noLocal, selectionText, QoS, moduleTxn);
    return subscription;
  }
  
  /**
   * @see BrokerConnection#createTemporarySubscription(String, int, String)
   */
  public Subscription createTemporarySubscription(String originatingId, int QoS, String correlationId) throws BrokerComponentException   {
	getOrCreateTransaction();
	Subscription subscription =  serviceProvider.createTemporarySubscription(originatingId, QoS, correlationId, moduleTxn);
	return subscription;
  }


  /**
   * Creates a unsubscribe object containing the necessary data for removing a subscription from a
   * Message Space.
   *  
   * @param originatingId The client identifier for the client request. Optional.
   * @param topicString the topic to unsubscribe from
   * @param correlationID correlation identifier
   * @return the unsubscribe token to be used by #unsubscribe
   */
  public Subscription createUnsubscribe(String originatingId, String topicString, String correlationID) {
	return serviceProvider.createUnsubscribe(originatingId, topicString,correlationID);  
  }
  
  /**
   * Creates a unsubscribe object containing the necessary data for removing a subscription from a queue.
   *  
   * @param originatingId The client identifier for the client request. Optional.
   * @param topicString the topic to unsubscribe from
   * @param queueName queue name to unsubscribe from
   * @param correlationID correlation identifier
   * @return the unsubscribe token to be used by #unsubscribe
   */
  public Subscription createUnsubscribe(String originatingId, String topicString, String queueName, String correlationID) {
    return serviceProvider.createUnsubscribe(originatingId, topicString, queueName, correlationID);  
  }
  
  /**
   * Creates a unsubscribe object containing the necessary data for removing a subscription from a queue and topic.
   *  
   * @param originatingId The client identifier for the client request. Optional.
   * @param topicString the topic to unsubscribe from
   * @param queueName queue name to unsubscribe from
   * @param correlationID correlation identifier
   * @param durable whether the subscription is durable
   * @return the unsubscribe token to be used by #unsubscribe
   */  
  public Subscription createUnsubscribe(String originatingId, String topicString, String queueName, String correlationID, boolean durable) {
    return serviceProvider.createUnsubscribe(originatingId, topicString, queueName, correlationID, durable);
  }  

  
  /**
   * Creates a message that can transport a Java Object as the payload of the message.
   * This is useful when not sending XML text as a payload between client and broker.
   * 
   * @param clientID The client identifier for the client request. Optional.
   * @param qos      The quality of service to use for this publication.
   * @param priority The priority for the message at the destination.
   * @param object   The Java Object to carry
   * @return the container message object for the Java Object
   */
  public ObjectMessage createObjectMessage(String clientID, int qos, int priority, Object object) throws BrokerComponentException {
    getOrCreateTransaction();
    return serviceProvider.createObjectMessage(clientID, qos, priority, object, moduleTxn);  
  }
  
  /**
   * Commit the current transaction.
   *
   * @param cleanup Not used.
   * @throws BrokerComponentException if the commit fails
   */
  public void commit(boolean cleanup) throws BrokerComponentException {
    // With no open transaction this is a no-op, so repeated commits are harmless.
    if (moduleTxn != null) {
      try {
        moduleTxn.commit(false);
        // The field is cleared only after a successful commit; if commit throws, the same
        // transaction stays open for a later backout.
        moduleTxn = null;
      } catch (ObjectManagerException ome) {
          throw new BrokerComponentException(ome);
      }
    }
  }
  
  /**
   * Backout the current transaction.
   *
   * @param cleanup Not used.
   * @throws BrokerComponentException if the backout fails
   */
  public void backout(boolean cleanup) throws BrokerComponentException {
    // With no open transaction this is a no-op.
    if (moduleTxn != null) {
      try {
        moduleTxn.backout(false);
        // As with commit, the field is cleared only after the backout succeeds, so a failure
        // leaves the transaction available for retry.
        moduleTxn = null;
      } catch (ObjectManagerException ome) {
        throw new BrokerComponentException(ome);
      }
    }
  }
  
  /**
   * Subscribes to messages from the broker based on the supplied subscription. If this subscription
   * relates to a durable subscription it is advised that separate connection instances are used for each
   * durable subscription to avoid collisions within the Broker Core.
   * 
   * @param subscription The subscription to use for this subscription operation.
   *
   * @throws QueueFullException if it is not possible to send messages to this consumer.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   */
  public void subscribe(Subscription subscription) throws QueueFullException, BrokerComponentException {
    getOrCreateTransaction();  
    serviceProvider.subscribe(subscription, defaultQueueHandle, moduleTxn);
  }
  
  /**
   * Adds a queue listener
   * 
   * @param queueName the name of the queue to listen on
   * @param l the listener to add
   * @throws BrokerComponentException
   */
  public void addNamedQueueListener(String queueName, QueueListener l) throws BrokerComponentException {
    getOrCreateTransaction();
    serviceProvider.addNamedQueueListener(queueName, l, moduleTxn);
  }

  /**
   * Unsubscribe from messages at the broker previously subscribed to with the subscription object.
   *
   * @param subscription The subscription to use for this subscription operation.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   *
   * @see #subscribe(Subscription)
   */
  public void unsubscribe(Subscription subscription) throws BrokerComponentException {
    getOrCreateTransaction();
    serviceProvider.unsubscribe(subscription, moduleTxn);
  }
  
  
  /**
   * Publish a message to elements that match the publication object.
   *
   * @param publication The Publication with the information to publish.
   * @throws QueueFullException if it is not possible to send messages to this consumer.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   */
  public void publish(Publication publication) throws QueueFullException, BrokerComponentException {
    getOrCreateTransaction();
    serviceProvider.publish(publication, moduleTxn);
  }
  
  /**
   * Adds a state block to the store that represents a message that has been sent and now 
   * needs to be held for possible recovery.
   * @param key Key for this state component (should match messageID).
   * @param message The message to associate with the state.
   * @param state The state to store.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   */
  public void addSendState(String key, Message message, Object state) throws BrokerComponentException {
    getOrCreateTransaction();
    ObjectStore store = null;
    // Only a durable connection carrying a message with QoS above 0 is stored persistently; QoS 0
    // or a non-durable connection uses the non-persistent store.
    if (durable && (message.getQos()>0)) store = persistence.getPersistentObjectStore();    
    else store = persistence.getNonPersistentObjectStore();
    MessageStateImpl messageState = MessageStateImpl.createMessageState(key,message,state,moduleTxn,store);
    // Type 1 is the send-state table used by every send-state method here; receive state uses type
    // 0, so the two keys never collide.
    clientState.addState((byte) 1, moduleTxn, store, key, messageState);
  }
  
  /**
   * @see BrokerConnection#getSendState(String)
   */
  public MessageState getSendState(String stateKey) throws BrokerComponentException {
    getOrCreateTransaction();
    return clientState.getState((byte) 1, moduleTxn, stateKey);
  }
  
  /**
   * Removes the state associated with the supplied key from the underlying
   * persistence store and deletes it.
   * 
   * @param stateKey Key for this state component.
   * @return the stored state.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   */
  public MessageState removeSendState(String stateKey) throws BrokerComponentException {
    getOrCreateTransaction();
    // Removal from the client state and deletion of the stored object happen in the same
    // transaction, so a backout restores both.
    MessageStateImpl state = (MessageStateImpl) clientState.removeState((byte) 1, moduleTxn, stateKey);
    // A missing key returns null without error.
    if (state != null) state.delete(moduleTxn);
    return state;
  }
  
  /**
   * @see com.ibm.micro.spi.BrokerConnection#getAllSendState()
   */
  public List getAllSendState() throws BrokerComponentException {
    getOrCreateTransaction();
    // Only the keys are collected, not the states; callers fetch each state by key.
    ArrayList returnList = new ArrayList();
    Iterator stateIterator = clientState.getStateKeyIterator((byte) 1);
    try {
      while (stateIterator.hasNext(moduleTxn)) {
        Object stateKey = stateIterator.next(moduleTxn);
        returnList.add (stateKey);
      }
    }
    catch (ObjectManagerException ome) {
      throw new BrokerComponentException(ome);
    }    
    return returnList;
  }
  
  /** 
   * @see com.ibm.micro.spi.BrokerConnection#getSendStateSize()
   */
  public long getSendStateSize() throws BrokerComponentException {
    getOrCreateTransaction();
    return clientState.getStateSize((byte) 1, moduleTxn);
  }
  
  /**
   * Adds a state block to the store that represents a message that has been received and now 
   * needs to be held for possible recovery.
   * @param key Key for this state component (should match messageID).
   * @param message The message to associate with the state.
   * @param state The state to store.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   */
  public void addReceiveState(String key, Message message, Object state) throws BrokerComponentException {
    getOrCreateTransaction();
    ObjectStore store = null;
    // Same store rule as addSendState: persistent only for a durable connection and a message with
    // QoS above 0.
    if (durable && (message.getQos()>0)) store = persistence.getPersistentObjectStore();    
    else store = persistence.getNonPersistentObjectStore();    
    MessageStateImpl messageState = MessageStateImpl.createMessageState(key,message,state,moduleTxn,store);
    // The key stored is the one taken from the created state, not the key argument; receive state
    // goes in the type 0 table.
    clientState.addState((byte) 0, moduleTxn, store, messageState.getKey(), messageState);
  }
  
  /**
   * @see BrokerConnection#getReceiveState(String)
   */
  public MessageState getReceiveState(String stateKey) throws BrokerComponentException {
    getOrCreateTransaction();
    return clientState.getState((byte) 0, moduleTxn, stateKey);
  }
   
  /**
   * Removes the state associated with the supplied key from the underlying
   * persistence store and deletes it.
   * 
   * @param stateKey Key for this state component.
   * @return the stored state.
   * @throws BrokerComponentException if there is a problem conducting the operation.
   */
  public MessageState removeReceiveState(String stateKey) throws BrokerComponentException {
    getOrCreateTransaction();
    // Null is returned when the key is absent, and nothing is deleted then.
    MessageStateImpl state = (MessageStateImpl) clientState.removeState((byte) 0, moduleTxn, stateKey);
    if (state != null) state.delete(moduleTxn);
    return state;
  }
  
  /**
   * @see BrokerConnection#getAllReceiveState()
   */
  public List getAllReceiveState() throws BrokerComponentException {
    getOrCreateTransaction();
    ArrayList returnList = new ArrayList();
    Iterator stateIterator = clientState.getStateKeyIterator((byte) 0);
    try {
      while (stateIterator.hasNext(moduleTxn)) {
        Object stateKey = stateIterator.next(moduleTxn);
        returnList.add(stateKey);
      }
    }
    catch (ObjectManagerException ome) {
      throw new BrokerComponentException(ome);
    }    
    return returnList;
  }
  
  
  /** 
   * @see com.ibm.micro.spi.BrokerConnection#getReceiveStateSize()
   */
  public long getReceiveStateSize() throws BrokerComponentException {    
    getOrCreateTransaction();
    return clientState.getStateSize((byte) 0, moduleTxn);
  }
  
  /**
   * Adds the provided queue listener object to receive notification from the default queue.
   * @throws BrokerComponentException If there is a problem adding the listener.
   * 
   * @see BrokerConnection#addDefaultQueueListener(QueueListener)
   */
  public void addDefaultQueueListener(QueueListener callback) throws BrokerComponentException {
    // This uses the handle cached at connect time, so it must be called after clientConnected.
    defaultQueue.addListener(defaultQueueHandle, callback);
  }
 
  /**
   * Removes the queue listener attached to the default queue.
   * 
   * @see BrokerConnection#removeDefaultQueueListener()
   */
  public void removeDefaultQueueListener() {
	defaultQueue.removeListener(defaultQueueHandle);
  }  
  
  /**
   * Puts a message directly onto the system default queue.
   * 
   * @param message the message to put
   */
  public void putToDefaultQueue(Message message) throws QueueFullException, BrokerComponentException {
    getOrCreateTransaction();
    // Put with null options goes to the cached default handle inside the open transaction; it is
    // not visible to others until commit.
    defaultQueue.put(defaultQueueHandle, null, message, moduleTxn);
  }
  
  /**
   * Gets a message from the system default queue. 
   * @throws BrokerComponentException
   * 
   */
  public Message getFromDefaultQueue() throws BrokerComponentException {
    getOrCreateTransaction();
    synchronized (clientManager) {
      // The handle is looked up again from the client state under the client-manager lock instead
      // of the cached one.
      Message[] messages = defaultQueue.get(clientState.getQueueHandle(defaultQueue.getName()), null, moduleTxn);
      // Only a single returned message counts; null, empty or multi-message results yield null.
      if (messages != null && messages.length == 1) {
        return messages[0];
      }

      return null;
    }
  }
  
  /**
   * Gets a message from a known Queue name
   * 
   * @param queueName the name of the queue to get from
   * @return the message, or null if none was returned
   * @throws BrokerComponentException
   */
  public Message getFromNamedQueue(String queueName) throws BrokerComponentException {
    getOrCreateTransaction();
    synchronized (clientManager) {
      // A queue this client never opened gives no handle here, and null is returned.
      QueueHandle h = clientState.getQueueHandle(queueName);
      if (h == null) return null;
      Message[] messages = h.getQueue().get(clientState.getQueueHandle(h.getQueue().getName()), null, moduleTxn);
      if (messages != null && messages.length == 1) {
        return messages[0];
      }

      return null;
    }
  }
  
  public Message getFromDefaultQueue(int priority) throws BrokerComponentException {
    getOrCreateTransaction();
    GetOptions gOpts = new GetOptions();
    // The priority option restricts the get to that priority level.
    gOpts.setPriority(priority);
    synchronized (clientManager) {
      Message messages[] = defaultQueue.get(defaultQueueHandle, gOpts, moduleTxn);
      if (messages != null && messages.length == 1) {
        return messages[0];
      }
     
      return null;
    }  
  }
  
  
  /**
   * Retrieves the number of messages held queued for this connection. 
   * @return count of how many messages are queued for this connection.
   */
  public long getDefaultQueueDepth() throws BrokerComponentException {
    // Depth is read without a transaction, so it may include uncommitted work.
    return defaultQueue.getDepth(null);
  }

  /**
   * Signals that the delivery of the specified message has completed successfully.
   * 
   * @param message the delivered message
   */
  public void deliveryComplete(Message message) throws BrokerComponentException {
    getOrCreateTransaction();
    serviceProvider.deliveryComplete(message, moduleTxn);
  }  
  
  /**
   * Method to clear down the client state.
   * 
   * @param clearTxn Transaction to run clear in.
   * @param clientState Client information.
   * @throws BrokerException 
   * @throws BrokerComponentException
   */
  public static void clearClientState(Transaction clearTxn, ClientInformation clientState) throws BrokerException, BrokerComponentException {
    try {
	  // The default queue may be absent, in which case only the stored states are cleared.
	  Queue defaultQueue = clientState.getDefaultQueue(clearTxn);
	  if(defaultQueue!=null) defaultQueue.clear(clearTxn);
      // Every send state (type 1) drops one reference on its message before removal, so messages
      // shared by several clients are freed only when the last reference goes.
      Iterator stateIterator = clientState.getStateKeyIterator((byte) 1);
      while(stateIterator.hasNext(clearTxn)) {
        String stateKey = (String) stateIterator.next(clearTxn);
        MessageStateImpl state = (MessageStateImpl) clientState.getState((byte) 1, clearTxn, stateKey);
        ((MessageInternal) state.getMessage()).decrementReferenceCount(clearTxn);
        stateIterator.remove(clearTxn);
      }       
      
      // Receive states (type 0) are released the same way.
      stateIterator = clientState.getStateKeyIterator((byte) 0);
      while(stateIterator.hasNext(clearTxn)) {
        String stateKey = (String) stateIterator.next(clearTxn);
        MessageStateImpl state = (MessageStateImpl) clientState.getState((byte) 0, clearTxn, stateKey);
        ((MessageInternal) state.getMessage()).decrementReferenceCount(clearTxn);      
        stateIterator.remove(clearTxn);
      }
    }
    catch (ObjectManagerException ome) {
      throw new BrokerComponentException(ome);
    }    
  }
  
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#sessionDeleted(int, int)
   */
  public void sessionDeleted(int messageID, int sessionID) {
	// The session is removed before replying, so a new session may reuse this ID as soon as the
	// reply arrives.
	sessions.remove(new Integer(sessionID));    
    // No reply is sent during disconnect, since those deletions came from clientDisconnected
    // rather than a client request.
    if (state != STATE_DISCONNECTING)
    {
    	dispatcher.sendReply(messageID);
    }
  }
  
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#sessionStopped(int)
   */
  public void sessionStopped(int sessionID) {
  	// Notifications outside STATE_STOPPING are ignored, so a stray stop notice cannot change the
  	// state.
  	if (state == STATE_STOPPING)
  	{    	
      // The counter was set to the session count by stop; each session reports once.
      stoppedSessionsCount--;

      // The pending stop reply is sent only when the last session has stopped, e.g. with 3
      // sessions after the third notice.
      if (stoppedSessionsCount == 0)
      {
        state = STATE_STOPPED;
        dispatcher.sendReply(pendingStopID);
      }  		  		
  	}
  }
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#start(int)
   */
  public void start(int msgId) throws BrokerComponentException {
	trace.traceOneArg((byte) 1,this,(short) 20012,clientState.getClientId());
    // Starting from stopped starts every session before the state changes, so a session created
    // meanwhile is not started twice.
    if (state == STATE_STOPPED)
    {
      Enumeration e = sessions.keys();
      Session s;
      while (e.hasMoreElements())
      {
      	s = (Session)sessions.get(e.nextElement());
      	s.connectionStarted();
      }
      state = STATE_STARTED;
	}
    else if (state != STATE_STARTED)
    {
      // start is only valid while stopped or already started
      throw new BrokerComponentException(new BrokerException(1910L,new Object[]{clientState.getClientId()}));
    }
  }
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#stop(int)
   */
  public void stop(int msgId) throws BrokerComponentException {
	trace.traceOneArg((byte) 1,this,(short) 20013,clientState.getClientId());  
    // With sessions present the reply is deferred until sessionStopped has been called once per
    // session.
    if (sessions.size() > 0)
    {
      // The message ID is kept so sessionStopped can reply to it later.
      pendingStopID = msgId;
      state = STATE_STOPPING;      
      // The count is taken before the sessions are told, so a session that stops at once still
      // finds the full count.
      stoppedSessionsCount = sessions.size();

      Enumeration e = sessions.keys();
      Session s;
      while (e.hasMoreElements())
      {
      	s = (Session)sessions.get(e.nextElement());
      	s.connectionStopped();
      }
    }
    else
    {      
      // With no sessions the stop completes at once and replies immediately.
      state = STATE_STOPPED;
      dispatcher.sendReply(msgId);
    }
  }
  
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#isStarted()
   */
  public boolean isStarted() {
  	return (state == STATE_STARTED);
  }
    
  /**
   * Protected and extendable method to create new instances of Session Provider objects.
   * Overriding this method allows subclasses to create their own specialized versions
   * that extend Session Provider.
   * 
   * @param sessionID the sessionID for this new Session Provider
   * @param sProvider The Service Provider interface into the Broker
   * @param transacted indicates if the session is transacted
   * @param dispatcher Dispatcher used to post data back to the protocol specific client.
   * @param connection The Connection Provider holding the state related to this user
   * @param clientID The client Identifier of the user associated with this SessionProvider
   * @param log The component log to use for diagnostics
   * @param trace The trace object
   * @return SessionProvider instance
   */
  protected SessionProvider createSessionProvider(int sessionID, BrokerServiceProvider sProvider, boolean transacted, MessageDispatcher dispatcher,
      BrokerConnection connection, String clientID, IComponentLog log,Trace trace) {

    return new SessionProvider(sessionID, sProvider, transacted, dispatcher, connection, clientID, log,trace);
  }
  
  /**
   * @see BrokerConnection#createSession(int, boolean)
   */
  public Session createSession(int sessionID, boolean transacted) throws QueueFullException, BrokerComponentException {
    String clientID = clientState.getClientId();
    
    trace.traceThreeArgs((byte) 1,this,(short) 20014,clientID,new Integer(sessionID),new Boolean(transacted));  
    
    // Reject a session ID that is already in use
    Session s = null;
    // A duplicate session ID is logged and rejected; the existing session is left in place.
    if (sessions.get(new Integer(sessionID)) != null)
    {
      Object [] inserts = new Object[] { clientState.getClientId(), new Integer(sessionID) };
      
      clientManager.getClientManagerLog().error(1908L, inserts);
      throw new BrokerComponentException(new BrokerException(1908L,inserts));        
    }
    s = createSessionProvider(sessionID, serviceProvider, transacted, dispatcher, this, clientID,  clientManager.getClientManagerLog(),trace);
    // The session is registered before being started so it is already visible to stop and
    // disconnect.
    sessions.put(new Integer(sessionID), s);
    // A session created while the connection is started is started at once; otherwise it waits for
    // start.
    if (state == STATE_STARTED)
    {
      s.connectionStarted();
    }
    
    return s;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#getSession(int)
   */
  public Session getSession(int sessionID) {
    return (Session)sessions.get(new Integer(sessionID));
  }
  
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#deleteSession(int, int)
   */
  public void deleteSession(int msgID, int sessionID) throws BrokerComponentException {
	trace.traceTwoArgs((byte) 1,this,(short) 20015,clientState.getClientId(),new Integer(sessionID));
	
    Session s = (Session)sessions.get(new Integer(sessionID));    
    // An unknown session ID is an error rather than a no-op.
    if (s == null)
    {
      throw new BrokerComponentException(new BrokerException(1909L,new Object[]{clientState.getClientId(), new Integer(sessionID)}));
    }
    // The session entry is removed later through sessionDeleted, not here.
    s.delete(msgID);   
  }
  /* (non-Javadoc)
   * @see com.ibm.micro.spi.BrokerConnection#getAllSessions()
   */
  public Enumeration getAllSessions() {
    return sessions.elements();
  }
  /**
   * Deletes a durable subscription.
   * @param durableName The name of the durable subscription that must be deleted is derived from 
   * the clientIdentifier State and the durableName provided.
   * @throws BrokerComponentException If there is a problem deleting the subscription.
   */
  public void deleteNamedDurableSubscription(String durableName) throws BrokerComponentException {
    getOrCreateTransaction();
    serviceProvider.deleteNamedDurableSubscription(durableName, moduleTxn);
  }
  
  /**
   * Creates a temporary Topic for this BrokerConnection
   * @return a String containing the name of the temporary Topic
   * @throws BrokerComponentException
   */
  public String createTemporaryTopic() throws BrokerComponentException {
	getOrCreateTransaction();
	String clientId = clientState.getClientId();
	String topicName = TemporaryTopicsUtils.generateTemporaryTopic(clientId);    
    trace.traceTwoArgs((byte) 1,this,(short) 20026,clientState.getClientId(),topicName);  
    return topicName;
  }
  
  /**
   * Creates a temporary Queue for this BrokerConnection
   * @return a String containing the name of the temporary Queue
   * @throws BrokerComponentException
   */
  public String createTemporaryQueue() throws BrokerComponentException {
	  getOrCreateTransaction();	
	  String clientId = clientState.getClientId();
	  // The name combines client ID and current time in milliseconds; a name already in use is
	  // replaced by one taken at a later millisecond.
	  String queueName = "$TEMP." + clientId + "." + System.currentTimeMillis();
	  trace.traceTwoArgs((byte) 1,this,(short) 20016,clientState.getClientId(),queueName);
	  	  
	  CreateOptions createOptions = messagingEngine.createCreateOptions(queueName);
	  createOptions.setSystemQueue(false);
	  OpenOptions openOptions = new OpenOptions(clientId, null, 3);
	  QueueHandle handle = null;
	  boolean opened = false;
	  while (!opened) {
	    try {
	      // openTempQueue opens a queue of that name that already exists instead of failing
	      if (messagingEngine.getQueue(queueName, moduleTxn) != null) {
	        throw new QueueExistsException(queueName);
	      }
          handle = messagingEngine.openTempQueue(queueName, openOptions, createOptions, moduleTxn);
          opened = true;
	    } catch (QueueExistsException ex) {
	      trace.traceOneArg((byte) 1,this,(short) 20017,queueName);
	      queueName = "$TEMP." + clientId + "." + System.currentTimeMillis();
	      createOptions = messagingEngine.createCreateOptions(queueName);
	      createOptions.setSystemQueue(false);
	    }
	  }
	  synchronized(tempQueues)
	  {
        // no handle is kept when none was returned
        if (handle != null) {
          tempQueues.add(handle);
        }
	  }
	  return queueName;
  }
  
  public int getMaximumPriorityOnDefaultQueue() throws BrokerComponentException {
    return determineMaximumPriorityForQueue(defaultQueue);
  }
  
  private int determineMaximumPriorityForQueue(Queue q) throws BrokerComponentException {
    getOrCreateTransaction();
    // -1 means no priority level holds a message.
    int maxPriority = -1;
    
    // Levels are scanned from highest to lowest, so the first non-empty level is the answer; e.g.
    // with 10 levels and messages only at 3 and 7, the result is 7.
    for (int i =q.getNumPriorities()-1; i > -1; i--) {
      long depth = q.getDepth(i, moduleTxn);
      if (depth > 0) {
        maxPriority = i;
        // Setting i to -1 ends the loop after the first hit.
        i = -1;
      }
    }
    
    return maxPriority;
  }
  
  public int getMaximumPriorityOnNamedQueue(String queue) throws BrokerComponentException {
    getOrCreateTransaction();
    
    QueueHandle qh = serviceProvider.getQueueHandle(queue);
    // An unknown queue gives -1, the same as an empty one.
    if (qh == null) return -1;
    
    return determineMaximumPriorityForQueue(qh.getQueue());
  }
  
  /**
   * This connection keeps no record of the sessions rolled back on a disconnect, so there is
   * nothing to forget.
   * @see BrokerConnection#clearRolledBackSessionIds(String)
   */
  public void clearRolledBackSessionIds(String clientId) {
  }

  /**
   * No session is recorded as rolled back (see clearRolledBackSessionIds), so there is none to report.
   * @see BrokerConnection#getRolledBackSessionIds(String)
   */
  public int[] getRolledBackSessionIds(String clientId) {
    return new int[0];
  }

  /**
   * Connects a client that also gives a clean-session flag and reconnect settings; this connection
   * keeps its state by the durable flag alone and has no reconnect handling.
   * @see BrokerConnection#clientConnected(String, StackManager, String, String, boolean, boolean, boolean, int, int)
   */
  public void clientConnected(String clientID, StackManager sp, String name, String version, boolean cleanSession, boolean durable, boolean disconnectExisting, int reconnectToken, int reconnectInterval) throws BrokerComponentException {
    clientConnected(clientID, sp, name, version, durable, disconnectExisting);
  }

  /**
   * @see BrokerConnection#setWill(LifecycleMessage)
   */
  public void setWill(LifecycleMessage will) {
    this.will = will;
  }

  /**
   * @see BrokerConnection#getTransactionDiagnosis()
   */
  public String getTransactionDiagnosis() {
    return String.valueOf(moduleTxn);
  }

  /**
   * Minimal destination describing a plain queue by name only: no selector, no durable
   * subscription, QoS 0, not durable and no no-local flag.
   */
  private class QueueMessageDestination implements MessageDestination {
    private String name = null;
    public QueueMessageDestination(String name) {
      this.name = name;
    }
    public byte getDestinationType() {
      return 1;
    }
    public String getDurableSubscription() {
      return null;
    }
    public String getMessageSelector() {
      return null;
    }
    public String getName() {
      return name;
    }
    public byte getQoS() {
      return 0;
    }
    public boolean isDurable() {
      return false;
    }
    public boolean isNoLocal() {
      return false;
    }
    public void setName(String name) {
      this.name = name;
    }
  }
  
  public void openQueueForGet(String queue, boolean exclusive) throws BrokerComponentException {
    getOrCreateTransaction();
    
    MessageDestination destination = new QueueMessageDestination(queue);
    serviceProvider.openQueueForGet(moduleTxn, destination, exclusive);        
  }
  
  public void openQueueForGet(String queue, boolean exclusive, Object key) throws BrokerComponentException {
    getOrCreateTransaction();
    
    // The option value differs for shared and exclusive gets; the put variants use their own pair
    // of values.
    int options = 2;
    if (exclusive) {
      options = 8;
    }
    MessageDestination destination = new QueueMessageDestination(queue);
    serviceProvider.openQueue(moduleTxn, destination, options, key);        
  }
  
  
  public void openQueueForPut(String queue, boolean exclusive) throws BrokerComponentException {
    getOrCreateTransaction();
    
    MessageDestination destination = new QueueMessageDestination(queue);
    serviceProvider.openQueueForPut(moduleTxn, destination, exclusive);       
  }
  
  public void openQueueForPut(String queue, boolean exclusive, Object key) throws BrokerComponentException {
    getOrCreateTransaction();    
    int options = 1;
    if (exclusive) {
      options = 4;
    }
    MessageDestination destination = new QueueMessageDestination(queue);
    serviceProvider.openQueue(moduleTxn, destination, options, key);       
  }
  
  
  public void closeQueue(String queueName) throws BrokerComponentException {
    getOrCreateTransaction();
    QueueHandle qh = serviceProvider.getQueueHandle(queueName);
    // Closing a queue this client has no handle for is silently ignored.
    if (qh == null) return;
    
    serviceProvider.closeQueue(qh, moduleTxn, queueName);
  }
  
  public void removeNamedQueueListener(String queueName, QueueListener l) throws BrokerComponentException {
    getOrCreateTransaction();
    
    QueueHandle qh = serviceProvider.getQueueHandle(queueName);
    // Removing a listener from an unopened queue is silently ignored.
    if (qh == null) return;
    
    qh.getQueue().removeListener(qh);
  }
  

  public QueuedMessage createQueuedMessage(String originatingId, String queueName, int qos, int priority, MessageProperties properties, PayloadBuffer payload) throws BrokerComponentException {
    // The message is built inside the connection transaction, so it is backed out with it.
    getOrCreateTransaction();
    return serviceProvider.createQueuedMessage(originatingId, queueName, qos, priority, properties, payload, moduleTxn);
  }
  
  public void sendQueuedMessage(QueuedMessage queuedMessage) throws BrokerComponentException {
    getOrCreateTransaction();

    QueueHandle qh = serviceProvider.getQueueHandle(queuedMessage.getDestination());
    // A message addressed to a queue with no open handle is dropped without error.
    if (qh == null) return;
    serviceProvider.send(qh, queuedMessage, moduleTxn);
  }
  
  public void sendQueuedMessage(Object handleKey, QueuedMessage queuedMessage) throws BrokerComponentException {
    getOrCreateTransaction();

    QueueHandle qh = serviceProvider.getQueueHandle(handleKey);
    // An unknown handle key also drops the message silently.
    if (qh == null) return;
    serviceProvider.send(qh, queuedMessage, moduleTxn);
  }

  /**
   * A publication with an expiry, from a payload array and offset; -1 leaves the expiry unset.
   * @see BrokerConnection#createPublication(String, String, int, boolean, int, long, Hashtable, byte[], int)
   */
  public ManagedMessage createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, long expiry, Hashtable properties, byte[] payload, int offset) throws BrokerComponentException {
    ManagedMessage message = (ManagedMessage) createPublication(originatingId, topic, QoS, retained, priority, properties, new PayloadBuffer(payload, offset));
    if (expiry != -1) {
      message.setExpiry(expiry, moduleTxn);
    }
    return message;
  }

  /**
   * A message for a queue with an expiry, from a payload array and offset; -1 leaves the expiry unset.
   * @see BrokerConnection#createQueuedMessage(String, String, int, int, long, Hashtable, byte[], int)
   */
  public ManagedMessage createQueuedMessage(String originatingId, String queueName, int qos, int priority, long expiry, Hashtable properties, byte[] payload, int offset) throws BrokerComponentException {
    MessageProperties props = properties == null ? null : MessagePropertiesProvider.createPropertiesFromObjects(properties);
    ManagedMessage message = (ManagedMessage) createQueuedMessage(originatingId, queueName, qos, priority, props, new PayloadBuffer(payload, offset));
    if (expiry != -1) {
      message.setExpiry(expiry, moduleTxn);
    }
    return message;
  }

  /**
   * @return a transaction of its own, for reads made beside the connection's transaction
   */
  public Transaction getSecondaryTransaction() throws BrokerComponentException {
    return persistence.createTransaction();
  }

  /**
   * @return whether this connection has the queue open
   */
  public boolean isQueueOpen(String queueName) {
    return serviceProvider != null && serviceProvider.getQueueHandle(queueName) != null;
  }

  /**
   * @return the number of messages on a queue, read in the transaction given (or none)
   */
  public long getQueueDepth(Transaction txn, String queueName) throws BrokerComponentException {
    Queue q = messagingEngine.getQueue(queueName, txn);
    if (q == null) return 0;
    return q.getDepth(txn);
  }

  public long getQueueDepth(String queueName) throws BrokerComponentException {
    return getQueueDepth(getOrCreateTransaction(), queueName);
  }

  /**
   * @return the maximum depth of a queue, -1 for no such queue
   */
  public long getMaximumQueueDepth(String queueName) throws BrokerComponentException {
    Queue q = messagingEngine.getQueue(queueName, null);
    if (q == null) return -1;
    return q.getMaxDepth();
  }

  /**
   * @return the highest priority held on an open queue, read in the transaction given; -1 when
   * it is empty or not open
   */
  public int getMaximumPriorityOnNamedQueue(Transaction txn, String queueName) throws BrokerComponentException {
    QueueHandle qh = serviceProvider.getQueueHandle(queueName);
    if (qh == null) return -1;
    Queue q = qh.getQueue();
    for (int i = q.getNumPriorities()-1; i > -1; i--) {
      if (q.getDepth(i, txn) > 0) {
        return i;
      }
    }
    return -1;
  }
}
