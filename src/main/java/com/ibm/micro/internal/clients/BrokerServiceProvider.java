package com.ibm.micro.internal.clients;

import com.ibm.micro.internal.clients.persistence.ObjectMessageImpl;
import com.ibm.micro.internal.clients.persistence.PublicationMessageImpl;
import com.ibm.micro.internal.clients.persistence.QueuedMessageImpl;
import com.ibm.micro.internal.clients.persistence.SubscribeMessageImpl;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.matchspace.TemporaryTopicsUtils;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.IllegalQueueAccessException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.ObjectMessage;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueueNotFoundException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Provides functionality that embedded clients can use to make connections to
 * this broker. Embedded clients must use the provisions of this
 * class for messaging operations as they are embedded inside the broker.
 */
public class BrokerServiceProvider{
	
	/**
	 * The client manager with which this service provider proxy is
	 * associated.
	 */
	private ClientManager clientManager = null;

	/**
	 * The messaging engine to which all requests are sent
	 */
	private MessagingEngine messagingEngine = null;

	/**
	 * The persistence layer
	 */
	private Persistence persistence = null;	
	
	/**
	 * The state of the client that this service provider serves
	 */
	private ClientInformation clientState = null;
	
	
	/**
	 * The default trace object
	 */
	private Trace trace;
	
	/**
	 * Constructor that takes a <code>ClientManager</code> 
	 * declaring the context in which this service provider
	 * will be used to service client requests.
	 * 
	 * @param clientManager the client manager that this service provider
	 * will use to initiate requests
	 */
	public BrokerServiceProvider(ClientManager clientManager, MessagingEngine messagingEngine, Persistence persistence, ClientInformation clientInformation, Trace trace)
	{
		this.clientManager = clientManager;
		this.messagingEngine = messagingEngine;
		this.persistence = persistence;
		this.clientState = clientInformation;
		this.trace = trace;
	}
	
	/**
	 * Return the ObjectStore used for persistent or non-persistent data
	 */
	private ObjectStore getObjectStore(int qos, boolean retained)
	{
		ObjectStore store;
		// Retained publications are stored persistently even at qos 0, so only a qos 0,
		// non-retained message goes to the non-persistent store.
		if (retained || qos>0)
			store = persistence.getPersistentObjectStore();
		else
		  store = persistence.getNonPersistentObjectStore();
		return store;
	}
	
	/**
	 * Create a Message object that embedded clients can use to publish a message.
	 * <p>
	 * The message can subsequently be sent, using the <code>send()</code> method.
	 * 
	 * @param originatingId An ID representing the local source of the message.
	 * used when reporting errors to the correct connection.
	 * @param topic the topicString for the message.
	 * @param qos the quality of service to use when publishing the message.
	 * @param priority the priority at which this message is to be published.
	 * Priority indicates the order in which this message is delivered, relative to
	 * other messages held on the same queue.  Messages with a lower priority
	 * number, are delivered before a message with a higher priority number.
	 * @param retain <code>true</code> when this message corresponds to a retained 
	 * message associated with this topic string, false otherwise
	 * @param properties properties to place in the message
	 * @param payload contains the data for the message
	 * @param txn a local transaction in which this operation is being performed
	 * 
	 * @return a Publication that can be used to send the message.
	 * @throws BrokerComponentException if there is a problem creating this message.
	 * The exception's <code>getCause()</code> method can be called to determine
	 * the underlying cause.
	 */
	public Publication createPublication(String originatingId, String topic, int qos, boolean retain, int priority, Hashtable properties, PayloadBuffer payload, Transaction txn) throws BrokerComponentException
	{
		try
		{
			// The store depends on both qos and retain, so a retained qos 0 publication still
			// lands in the persistent store.
			ObjectStore store = getObjectStore(qos, retain);
			return com.ibm.micro.internal.clients.persistence.PublicationMessageImpl.createPublication(originatingId, topic, qos, retain, priority, properties, payload, txn, store);
		}
		catch (BrokerException be)
		{
			// Message ID and inserts go to the client manager log only; the exception thrown
			// carries just the underlying cause.
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}
	
	/**
	 * Create a Message object that embedded clients can use to publish a message.
	 * <p>
	 * The message can subsequently be sent, using the <code>send()</code> method.
	 * 
	 * @param originatingId An ID representing the local source of the message.
	 * used when reporting errors to the correct connection.
	 * @param topic the topicString for the message.
	 * @param qos the quality of service to use when publishing the message.
	 * @param priority the priority at which this message is to be published.
	 * Priority indicates the order in which this message is delivered, relative to
	 * other messages held on the same queue.  Messages with a lower priority
	 * number, are delivered before a message with a higher priority number.
	 * @param retain <code>true</code> when this message corresponds to a retained 
	 * message associated with this topic string, false otherwise
	 * @param properties properties to place in the message
	 * @param payload contains the data for the message
	 * @param txn a local transaction in which this operation is being performed
	 * 
	 * @return a Publication that can be used to send the message.
	 * @throws BrokerComponentException if there is a problem creating this message.
	 * The exception's <code>getCause()</code> method can be called to determine
	 * the underlying cause.
	 */
	public Publication createPublication(String originatingId, String topic, int qos, boolean retain, int priority, MessageProperties properties, PayloadBuffer payload, Transaction txn) throws BrokerComponentException
	{
		try
		{
			ObjectStore store = getObjectStore(qos, retain);
			return PublicationMessageImpl.createPublication(originatingId, topic, qos, retain, priority, properties, payload, txn, store);
		}
		catch (BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}
	
	/**
	 * Create a Message object that embedded clients can use to publish a message.
	 * <p>
	 * The message can subsequently be sent, using the <code>send()</code> method.
	 * 
	 * @param originatingId An ID representing the local source of the message.
	 * used when reporting errors to the correct connection.
	 * @param topic the topicString for the message.
	 * @param qos the quality of service to use when publishing the message.
	 * @param priority the priority at which this message is to be published.
	 * Priority indicates the order in which this message is delivered, relative to
	 * other messages held on the same queue.  Messages with a lower priority
	 * number, are delivered before a message with a higher priority number.
	 * @param retain <code>true</code> when this message corresponds to a retained 
	 * message associated with this topic string, false otherwise
	 * @param properties properties to place in the message
	 * @param payload contains the data for the message
	 * @param txn a local transaction in which this operation is being performed
	 * 
	 * @return a Publication that can be used to send the message.
	 * @throws BrokerComponentException if there is a problem creating this message.
	 * The exception's <code>getCause()</code> method can be called to determine
	 * the underlying cause.
	 */
	public Publication createPublication(String originatingId, String topic, int qos, boolean retain, int priority, Hashtable properties, Serializable payload, Transaction txn) throws BrokerComponentException
	{
		try
		{
			ObjectStore store = getObjectStore(qos, retain);
			return PublicationMessageImpl.createPublication(originatingId, topic, qos, retain, priority, properties, payload, txn, store);
		}
		catch (BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}	

	/**
	 * Create a Message object that embedded clients can use to publish a message.
	 * <p>
	 * The message can subsequently be sent, using the <code>send()</code> method.
	 * 
	 * @param originatingId An ID representing the local source of the message.
	 * used when reporting errors to the correct connection.
	 * @param topic the topicString for the message.
	 * @param qos the quality of service to use when publishing the message.
	 * @param priority the priority at which this message is to be published.
	 * Priority indicates the order in which this message is delivered, relative to
	 * other messages held on the same queue.  Messages with a lower priority
	 * number, are delivered before a message with a higher priority number.
	 * @param retain <code>true</code> when this message corresponds to a retained 
	 * message associated with this topic string, false otherwise
	 * @param properties properties to place in the message
	 * @param payload contains the data for the message
	 * @param txn a local transaction in which this operation is being performed
	 * 
	 * @return a Publication that can be used to send the message.
	 * @throws BrokerComponentException if there is a problem creating this message.
	 * The exception's <code>getCause()</code> method can be called to determine
	 * the underlying cause.
	 */
	public Publication createPublication(String originatingId, String topic, int qos, boolean retain, int priority, MessageProperties properties, Serializable payload, Transaction txn) throws BrokerComponentException
	{
		try
		{
			ObjectStore store = getObjectStore(qos, retain);
			return PublicationMessageImpl.createPublication(originatingId, topic, qos, retain, priority, properties, payload, txn, store);
		}
		catch (BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}
	
	/**
	 * Create a QueuedMessage that embedded clients can use to place a message on a queue.
	 * <p>
	 * The message can subsequently be sent, using the <code>send()</code> method.
	 * 
	 * @param originatingId An ID representing the local source of the message.
	 * used when reporting errors to the correct connection.
	 * @param queueName locates the queue on which the message is to be placed
	 * @param qos the quality of service to use when publishing the message.
	 * @param priority the priority at which this message is to be published.
	 * Priority indicates the order in which this message is delivered, relative to
	 * other messages held on the same queue.  Messages with a lower priority
	 * number, are delivered before a message with a higher priority number.
	 * @param properties properties to place in the message
	 * @param payload contains the data for the message
	 * @param txn a local transaction in which this operation is being performed
	 * 
	 * @return a QueuedMessage that can be used to send the message.
	 * @throws BrokerComponentException if there is a problem creating this message.
	 * The exception's <code>getCause()</code> method can be called to determine
	 * the underlying cause.
	 */
	public QueuedMessage createQueuedMessage(String originatingId, String queueName, int qos, int priority, MessageProperties properties, PayloadBuffer payload, Transaction txn) throws BrokerComponentException
	{
		try
		{
			// Queued messages are never retained, so the store depends on qos alone: qos 0 is
			// non-persistent, anything above is persistent.
			ObjectStore store = getObjectStore(qos, false);
			return QueuedMessageImpl.createQueuedMessage(originatingId, queueName, qos, priority, properties, payload, txn, store);
		}
		catch (BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}	
	}
	/**
	 * Used to create a durable or non-durable subscription whose messages are
	 * delivered to the originating ID's system queue.
	 * 
	 * @param originatingId the ID representing the local source
	 * of the create subscription request (e.g. the management session)
	 * @param durable whether the subscription is durable
	 * @param topic String of the topic to subscribe
	 * @param selector String selector for a selective subscription
	 * @param qos quality to subscribe to
	 * @param context string uniquely representing the source of the 
	 * subscription
	 * @param txn a transaction in which the subscribe is to be performed
	 * @return Subscription
	 * @throws BrokerComponentException
	 */
	public Subscription createSubscription(
		String originatingId,
		boolean durable,
		String topic,
		String selector,
		int qos,
		String context,
		Transaction txn) throws BrokerComponentException
	{
		// disallow temporary topics
		testTopicNameForTemporary(topic, originatingId);
		 
		//default the message buffer sz to 0 to get the default size
		try
		{
			ObjectStore store = null;			
			// The store follows the durable flag, not qos, so a durable qos 0 subscription is
			// still held persistently.
			if (durable)
				store = persistence.getPersistentObjectStore();
			else
				store = persistence.getNonPersistentObjectStore();
			// Messages are delivered to "$SYS." plus the originating ID; subscribe() treats a
			// queue of that form for this client as already in place and skips queue setup. Buffer
			// size 0 selects the default size, and noLocal is always false here.
			return SubscribeMessageImpl.createSubcription(originatingId, durable, topic, qos, 0, false, ("$SYS." + originatingId), null, selector, context, clientState,txn, store);
		}
		catch(BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}
	
	/*
	 * Ensure that a client is not trying to subscribe to the special
	 * temporary topics space manually.
	 */
	private void testTopicNameForTemporary(String topic, String originatingId)
			throws BrokerComponentException {
		// The prefix match is case-sensitive, and a null topic throws NullPointerException before
		// anything is logged.
		if (topic.startsWith("$TEMP/")) {
			clientManager.getClientManagerLog().error(1806L, new Object[]{originatingId, topic, "$TEMP/"});
			// Error 1806 is logged with the reserved prefix as an insert, and the exception thrown
			// has no cause attached.
			throw new BrokerComponentException();
		}
	}
	
	/**
	 * Create a non-durable subscription that is sent to the originatingId
	 * 
	 * @param originatingId thread/client ID identifying the source of the subscription
	 * @param topic topic of the subscription
	 * @param noLocal whether to receive publications from the same connection
	 * @param selector selector for the subscription
	 * @param qos quality of service
	 * @param context string representing the source of the subscription 
	 * e.g. the class name 
	 * @param txn transaction in which the subscribe is to be performed
	 * @return Subscription
	 * @throws BrokerComponentException
	 */
	public Subscription createSubscription(String originatingId,
		String topic,
		boolean noLocal,
		String selector,
		int qos,
		String context,
		Transaction txn) throws BrokerComponentException
	{
		// temporary topics - allow subscriptions to temporary topics
		// but require that the temporary topic belongs to this client
		if (topic.startsWith("$TEMP/"))
		{
			// topic is "$TEMP/" + client ID + "/" + a 13 character suffix
			String topicClientId = topic.substring("$TEMP/".length(), topic.length() - "/".length() - 13);
			// The client ID is what lies between "$TEMP/" and the final "/" plus 13 characters;
			// for "$TEMP/abc/" followed by 13 characters (length 23) it is substring(6, 9), "abc".
			// A topic shorter than 20 characters makes the substring throw
			// StringIndexOutOfBoundsException.
			if (!topicClientId.equals(clientState.getClientId()))
			{
				// Subscribing to another client's temporary topic is rejected before any
				// subscription object is created.
				clientManager.getClientManagerLog().error(1914L, new Object[]{originatingId,
						topic
				});
				// Unlike the check on reserved topics, this exception carries a BrokerException
				// with the same ID and inserts as its cause.
				throw new BrokerComponentException(new BrokerException(1914L, new Object[]{originatingId,
						topic}));
			}
		}
			
		//default the message buffer sz to 0 to get the default size
		try
		{
			// Subscriptions made through this overload are always non-persistent, whatever the
			// qos.
			ObjectStore store = persistence.getNonPersistentObjectStore();
			// A null delivery queue is passed, so the queue name is left to SubscribeMessageImpl.
			return SubscribeMessageImpl.createSubcription(originatingId, false, topic, qos, 0, noLocal, null, selector, context, clientState, txn, store);
		}
		catch(BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}
	
	/**
	 * Create a persistent durable subscription.
	 * 
	 * @param originatingId The client ID of the original client that made the
	 * subscription, unique for that connection.
	 * @param topic topic of the subscription
	 * @param durableName identifies this subscription so that it can be subsequently
	 * reactivated by a consumer. Durable names must be unique within a client.
	 * @param noLocal whether publications published on the same originatingID should be excluded
	 * @param selector selector for the subscription
	 * @param qos quality of service
	 * @param txn The transaction in which the durable subscribe is to be performed
	 * @return subscription made
	 * @throws BrokerComponentException
	 */
	public Subscription createSubscription(String originatingId, 
			String topic,
			String durableName,
			boolean noLocal,
			String selector,
			int qos,
			Transaction txn) throws BrokerComponentException
	{		
		// disallow temporary topics
		testTopicNameForTemporary(topic, originatingId);
		 
		// set context to distinguish durables

		//default the message buffer sz to 0 to get the default size
		try
		{
			// Named durable subscriptions always use the persistent store.
			ObjectStore store = persistence.getPersistentObjectStore();
			// The context marks the subscription as named durable;
			// deleteNamedDurableSubscription() later finds it by this same value.
			String durableContext = generateDurableContext(durableName);
			// Each durable name gets its own queue; originating ID "c1" and name "s1" give queue
			// "$SYS.c1.DURABLE.s1" with context "DURABLE.s1". Because this differs from "$SYS."
			// plus the client ID, subscribe() runs the durable queue lookup for it.
			return SubscribeMessageImpl.createSubcription(originatingId, true, topic, qos, 0, noLocal, ("$SYS." + originatingId + "." + durableContext), null, selector, durableContext, clientState, txn, store);
		}
		catch(BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}
	
	/**
	 * Used to create a non-durable subscription to a newly generated
	 * temporary topic.
	 * 
	 * @param originatingId the ID representing the local source
	 * of the create subscription request (e.g. the management session)
	 * @param qos quality to subscribe to
	 * @param context string uniquely representing the source of the 
	 * subscription
	 * @param txn a transaction in which the subscribe is to be performed
	 * @return Subscription
	 * @throws BrokerComponentException
	 */	
	public Subscription createTemporarySubscription(String originatingId,
		int qos,
		String context,
		Transaction txn) throws BrokerComponentException {
		
		try
		{
			//default the message buffer sz to 0 to get the default size
			ObjectStore store = persistence.getNonPersistentObjectStore();
			// The topic is generated from the originating ID, so it falls in the temporary topic
			// space that the other overloads check against this client's ID.
			return SubscribeMessageImpl.createSubcription(
					originatingId, // originatingId 
					false, // durable
					TemporaryTopicsUtils.generateTemporaryTopic(originatingId), // topic
					qos, // qos
					0, // messageBufferSz
					false, // noLocal
					null, 
					null, 
					context, 
					clientState, 
					txn, 
					store);
		}
		catch(BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}

	/**
	 * Create a message that embedded clients can use to unsubscribe a previously
	 * created subscription.
	 * <p>
	 * The unsubscribe request can be sent, using the <code>unsubscribe()</code> method.
	 * <p>
	 * An unsubscribe object encompasses all of the information needed to describe
	 * a single subscription.
	 * 
	 * @param originatingId the originatingId to which this subscription will be delivered
	 * @param topic the full topic name that corresponds to this subscription. This has
	 * to match the original topic names in the subscribe
	 * @param context a unique string for this connection to differentiate multiple
	 * subscriptions from this connection
	 * @return a Subscription which can be used to unsubscribe from 
	 * a previous subscribe.
	 */
	public Subscription createUnsubscribe(String originatingId, String topic, String context)
	{
		// No store or transaction is involved, so nothing is logged and no
		// BrokerComponentException can arise here.
		return UnsubscribeMessageImpl.createUnsubscribe(originatingId, topic, context);
	}
	
	/**
	 * Create a message that embedded clients can use to unsubscribe from a previously
	 * created subscription.
	 * <p>
	 * The unsubscribe request can be sent using the <code>unsubscribe()</code> method.
	 * <p>
	 * An unsubscribe object encompasses all of the information needed to describe
	 * a single subscription.
	 * 
	 * @param originatingId the originatingId to which this subscription will be delivered
	 * @param topic the full topic name that corresponds to this subscription. This has
	 * to match the original topic names in the subscribe.
	 * @param deliverTo the queue to which the subscription delivers
	 * @param context a unique string for this connection to differentiate multiple
	 * subscriptions from this connection
	 * @return a Subscription which can be used to unsubscribe
	 * from a previous subscribe.
	 */
	public Subscription createUnsubscribe(String originatingId, String topic, String deliverTo, String context)
	{
		return UnsubscribeMessageImpl.createUnsubscribe(originatingId, topic, deliverTo, context);
	}
	
	/**
	 * Create a message that embedded clients can use to unsubscribe from a previously
	 * created subscription.
	 * <p>
	 * The unsubscribe request can be sent using the <code>unsubscribe()</code> method.
	 * <p>
	 * An unsubscribe object encapsulates all of the information needed to describe
	 * a single subscription.
	 * 
	 * @param originatingId the originatingId to which this subscription will be delivered
	 * @param topic the full topic name that corresponds to this subscription. This has
	 * to match the original topic names in the subscribe.
	 * @param deliverTo the queue to which the subscription delivers
	 * @param originatingContext a unique string for this connection to differentiate multiple
	 * subscriptions from this connection
	 * @param durable Whether the subscription is durable or not
	 * @return a Subscription which can be used to unsubscribe
	 * from a previous subscribe.
	 */
	public Subscription createUnsubscribe(String originatingId, String topic, String deliverTo, String originatingContext, boolean durable)
	{
		return UnsubscribeMessageImpl.createUnsubscribe(originatingId, topic, deliverTo, originatingContext, durable);
	}
	
	/**
	 * Create an object message that embedded clients can use to publish a message.
	 * The message can subsequently be sent using the <code>send()</code> method.
	 * 
	 * @param originatingId an ID representing the local source of the message.
	 * Used when reporting errors to the correct connection.
	 * @param qos the quality of service to use when publishing the message.
	 * @param priority the priority at which this message is to be published. 
	 * Messages with a lower priority number, are delivered before a message with a
	 * higher priority number.
	 * @param obj the payload for this message
	 * @param txn the transaction in which to perform the operation
	 * @return ObjectMessage an object message that can be sent.
	 * @throws BrokerComponentException if there is a problem creating
	 * this object message. The exception's <code>getCause()</code>
	 * method can be called to determine
	 * the underlying cause.
	 */
	public ObjectMessage createObjectMessage(String originatingId,
		int qos,
		int priority,
		Object obj,
		Transaction txn) throws BrokerComponentException
	{
		try
		{
			ObjectStore store = null;
			// Only qos chooses the store; qos 0 object messages are non-persistent.
			if (qos>0)
				store = persistence.getPersistentObjectStore();
			else
				store = persistence.getNonPersistentObjectStore();
			// There are no message properties (null), and the fixed value 1 is passed through as
			// given.
			return ObjectMessageImpl.createObjectMessage(originatingId, 1, qos, priority, null, obj, txn, store);
		}
		catch(BrokerException be)
		{
			clientManager.getClientManagerLog().error(be.getMsgId(), be.getInserts(), be.getCause());
			throw new BrokerComponentException(be.getCause());
		}
	}

	
	/**
	 * Register a subscription with the messaging engine.  This causes messages that
	 * satisfy the subscription requirements to be delivered.
	 * <p>
	 * The subscription can be created using any of the <code>createSubscription()</code>
	 * methods.
	 * 
	 * @param subscription a subscription message to register
	 * with the messaging engine.
	 * @param defaultQueueHandle not used
	 * @param txn a transaction associate with the subscribe
	 * @throws QueueFullException if there is no space to receive regular messages.
	 * @throws BrokerComponentException if there is a problem with the request.  The exception's
	 * <code>getCause()</code> method  can be called to determine the underlying cause.
	 */
	public void subscribe(Subscription subscription, QueueHandle defaultQueueHandle, Transaction txn) throws QueueFullException, BrokerComponentException {
		// Traced before any queue work, so a failing subscribe still leaves a trace entry.
		trace.traceTwoArgs((byte) 1, this, (short) 20009, clientState.getClientId(), subscription.getTopic());
		boolean addNewPutHandle = true;
		// Subscriptions delivered to this client's own system queue skip all queue setup and go
		// straight to opening the put handle.
		if (! subscription.getQueueName().equals("$SYS." + clientState.getClientId())) {
			// A non-durable subscription that already has a handle reuses it; otherwise a
			// temporary queue is created and opened for get.
			if (!subscription.isDurable())
			{	if (subscription.getQueueHandle() == null) 
			    {
			    	// create a temporary queue and open it for get
				    OpenOptions oOptions = new OpenOptions(subscription.getOriginatingId(),subscription.getSelector(),OpenOptions.GET);
				    // The temporary queue is a system queue with 10 priority levels, the same as
				    // durable queues made in setupNewDurable().
				    CreateOptions cOptions = messagingEngine.createCreateOptions(subscription.getQueueName());
				    cOptions.setSystemQueue(true);
				    cOptions.setNumPriorities(10);

				    // open the temporary queue
				    QueueHandle cmQueueHandle = messagingEngine.openTempQueue(subscription.getQueueName(), oOptions, cOptions, txn);
				    // The get handle is stored under the queue name so unsubscribe() can find it
				    // and close it.
				    clientState.addQueueHandle(subscription.getQueueName(), cmQueueHandle);
			    }
			    else
			    {
			    	addNewPutHandle = false;
			    }
			} 
			else 
			{
				// subscription is durable
			
				// determine if the queue exists for this subscription
				Subscription[] clientSubs = messagingEngine.getSubscriptionsForClient(txn, subscription.getOriginatingId());
				// The originating ID's durable subscriptions are searched for one already using
				// this queue name.
				Subscription existingSub = null;
				for (int i=0; i<clientSubs.length; i++) {
					if (subscription.getQueueName().equals(clientSubs[i].getQueueName()) && clientSubs[i].isDurable()) {
						existingSub = clientSubs[i];
						// Only the first match is used; the loop stops by pushing the index past
						// the end.
						i = clientSubs.length;  // so we stop looping - assumes only one queue per specific durableName used
					}
				}
				
				// create a new durable if the durableName is not associated with any existing queue names
				if (existingSub==null) 
				{
					// new durable subscription
					setupNewDurable(subscription, txn);
					
				}  
				else
				{
					// check to see whether the existing queue is compatible for this subscription
					String existingSelector = existingSub.getSelector();
					// A null selector is treated as empty, so null and "" count as the same
					// selector.
					if (existingSelector==null) existingSelector = new String("");
					String newSelector = subscription.getSelector();
					if (newSelector==null) newSelector = new String("");
					// Topic and selector must both match for the existing durable queue and its
					// messages to be kept.
					if (existingSub.getTopic().equals(subscription.getTopic()) && newSelector.equals(existingSelector)) 
					{
						// the existing durable subscription and its queue are reused

						// ensure that a queue handle is held in the client state
						if (getQueueHandle(subscription.getQueueName()) == null)
						{
							// The method returns without opening a put handle, updating
							// last-active or calling the engine, so matching a durable again does
							// not register it twice.
							addQueueHandle(subscription.getOriginatingId(), subscription.getQueueName(), txn);
						}
						
						// the subscription already exists, so return without re-subscribing
						return;
					} 
					else 
					{
						// the existing subscription doesn't match the new subscription
						// so remove it first, keeping the durable queue but clearing it
						unsubscribe(existingSub, false, txn);
						
						// now the durable queue has been reset, re-open the queue
						addQueueHandle(subscription.getOriginatingId(), subscription.getQueueName(), txn);
					}
				}
			}
		}
	
		// The put handle uses the subscription's selector and is attached to the subscription;
		// this is skipped when a non-durable subscription already holds one.
		if (addNewPutHandle) {
			// note same clientId is used for enqueue as the subscribe itself
			OpenOptions oOptions = new OpenOptions(subscription.getOriginatingId(),subscription.getSelector(),OpenOptions.PUT);
			QueueHandle sHandle = messagingEngine.openQueue(subscription.getQueueName(), oOptions, txn);
			subscription.setQueueHandle(sHandle);
		}
		// at this point, the subscription queue exists, 
		// finally send request to the messaging engine to make the subscription
		clientState.setLastActive();
		messagingEngine.subscribe(txn, subscription); 
	}
	
	/**
	 * Setup a new durable received in the subscription for the originatingID.
	 */
	private void setupNewDurable(Subscription subscription, Transaction txn) throws BrokerComponentException
	{
		// create the queue only if it does not already exist
		CreateOptions cOptions = messagingEngine.createCreateOptions(subscription.getQueueName());
		// The create options are built even when they are not used, because the queue already
		// exists.
		cOptions.setSystemQueue(true);
		cOptions.setNumPriorities(10);
		// A durable queue left from an earlier subscription is reused with whatever messages it
		// still holds.
		if (messagingEngine.getQueue(subscription.getQueueName(), txn) == null)
		{
			messagingEngine.createQueue(cOptions, txn);
		}
		// A get handle is always opened and stored, whether the queue was just created or already
		// existed.
		addQueueHandle(subscription.getOriginatingId(), subscription.getQueueName(), txn);
	}

	/**
	 * get a current <code>QueueHandle</code> from the name of the queue.
	 * 
	 * @param name the name of the queue that <code>QueueHandle</code> is required
	 * @return QueueHandle QueueHandle associated with the queue
	 * @see com.ibm.micro.internal.interfaces.QueueHandle
	 */
	public QueueHandle getQueueHandle(Object name)
	{
		// Returns null when no handle has been stored under this name.
		return clientState.getQueueHandle(name);
	}

	/*
	 * Open the named queue for get and store the handle in the client state.
	 * 
	 * @param clientId the client ID used to open the queue
	 * @param queueName  the name of the queue to be opened 
	 * @return the new QueueHandle
	 */
	private QueueHandle addQueueHandle(String clientId, String queueName, Transaction txn) throws BrokerComponentException
	{
		// no message selector for this handle
		OpenOptions oOptionsGetter = new OpenOptions(clientId,null,OpenOptions.GET);

		// The get handle is opened with no selector, so every message on the queue is visible
		// through it.
		QueueHandle getQueueHandle = messagingEngine.openQueue(queueName, oOptionsGetter, txn);
		// Stored under the queue name, the key that getQueueHandle() and unsubscribe() look it up
		// by.
		clientState.addQueueHandle(queueName, getQueueHandle);
		return getQueueHandle;
	}
	
	/**
	 * Attaches a listener to the named queue, first opening and storing a get handle under the
	 * queue name if none exists for it.
	 */
	public void addNamedQueueListener(String queueName, QueueListener listener, Transaction txn) throws BrokerComponentException
	{
		QueueHandle q = clientState.getQueueHandle(queueName);	
		if (q == null) {
			q = addQueueHandle(clientState.getClientId(), queueName, txn);
		}
		// The listener is added through the handle, so it is bound to that handle's queue.
		q.getQueue().addListener(q, listener);
	}
	
	/**
	 * Unsubscribe a previous subscription.  Cleans out the queues and
	 * entries for this subscription.
	 * 
	 * @param subscription Subscription message that uniquely identifies the subscription to
	 * be removed
	 * @param txn a transaction associate with the unsubscribe
	 * @throws BrokerComponentException if there is a problem with the request. 
	 * The exception's <code>getCause()</code> method can be called to 
	 * determine the underlying cause.
	 */	
	public void unsubscribe(Subscription subscription, Transaction txn) throws BrokerComponentException
	{
		// The default deletes the durable queue; subscribe() passes false instead so the queue
		// survives a changed durable.
		unsubscribe(subscription, true, txn);
	}
	
	/**
	 * Unsubscribe a previous subscription. Cleans out the queues and
	 * entries for this subscription.  Optionally deletes the
	 * durable queue for durable subscriptions. 
	 * 
	 * @param subscription Subscription message that uniquely identifies the subscription to
	 * be removed
	 * @param deleteDurableQueue whether or not to delete the queue associated with the
	 * subscription
	 * @param txn a transaction associate with the unsubscribe
	 * @throws BrokerComponentException if there is a problem with the request. 
	 * The exception's <code>getCause()</code> method can be called to determine
	 * the underlying cause.
	 */	
	public void unsubscribe(Subscription subscription, boolean deleteDurableQueue, Transaction txn) throws BrokerComponentException
	{
		// The engine registration is removed before any queue is closed, cleared or deleted.
		trace.traceTwoArgs((byte) 1, this, (short) 20010, clientState.getClientId(), subscription.getTopic());
		// remove the subscription from the messaging engine
		messagingEngine.unsubscribe(txn, subscription); 
		
		// handles on the originating ID's system queue are left alone
		if (! subscription.getQueueName().equals("$SYS." + subscription.getOriginatingId())) {
			// get handles that were opened at subscribe time or through durable recreation
			QueueHandle handle = clientState.getQueueHandle(subscription.getQueueName());
			
			// This is the get handle stored at subscribe time or by addQueueHandle(); a handle
			// with no queue is skipped.
			if ((handle != null) && (handle.getQueue() != null)) {
				// close either the temporary queue or the durable queue
				handle.getQueue().close(handle, txn);
			}
			
			// This is the put handle attached in subscribe(), and it is closed separately from the
			// get handle.
			if (subscription.getQueueHandle() != null) {
				// closes the queue handle associated with the given subscription
				if (subscription.getQueueHandle().getQueue() != null) {
					subscription.getQueueHandle().getQueue().close(subscription.getQueueHandle(), txn);
				}
			} 
			
			if (subscription.isDurable()) 
			{
				Queue subQueue = messagingEngine.getQueue(subscription.getQueueName(), txn);
				if (subQueue != null) {
					// clean out the durable queue or destroy it
					if (deleteDurableQueue) {
						// Deleting removes the queue and its messages; clearing keeps the queue
						// for a durable that is being replaced.
						subQueue.delete(true, txn);
					} else {
						// The emptied queue keeps its name, so subscribe() can reopen it at once
						// for the new subscription.
						subQueue.clear(txn);
					}
				}
			}
			
			// remove the queue handle from the client state
			clientState.removeQueueHandle(subscription.getQueueName());
		}
		
		// Cleared on every path, including system queue subscriptions, so the subscription no
		// longer references a closed handle.
		subscription.setQueueHandle(null);		
		clientState.setLastActive();
		
	}

	
	/**
	 * Publish a message to the MessagingEngine
	 * @param publication message to be published to the MessagingEngine
	 * @param txn transaction associate with the publication
	 * @throws QueueFullException
	 * @throws BrokerComponentException
	 */
	public void publish(Publication publication, Transaction txn) throws QueueFullException, BrokerComponentException {
		// Traced and marked active before the engine call, so a failed publish still counts as
		// activity.
		trace.traceTwoArgs((byte) 1, this, (short) 20011, clientState.getClientId(), publication.getTopic());
		clientState.setLastActive();
		messagingEngine.publishMessage(txn, publication);
	}
	
	//
	// performs the open queue logic
	//
	protected QueueHandle openQueue(Transaction transaction,MessageDestination destination, int options,Object key) throws IllegalQueueAccessException,BrokerComponentException {
		// Opens a queue for this client, uses the given selector rules, and stores the handle in
		// the client state under the given key.
		String queueName = destination.getName();
		// attempt to get a handle to the named destination
		Queue queue = messagingEngine.getQueue(queueName, transaction);
		
		// disallow system queues
		if ((queue !=null) && (queue.isSystemQueue())) {
			// System queues can only be opened through the subscription paths. A queue not found
			// here is not rejected; the engine's openQueue() decides.
			throw new IllegalQueueAccessException(queueName);
		}
		
		// create an OpenOptions
		OpenOptions openOptions = null;

		// For a consumer, the selector comes from the consumer's own destination rather than from
		// the destination argument.
		if(key instanceof MessageConsumerProvider){
		  // use the selector of the consumer's destination
		  openOptions = new OpenOptions(clientState.getClientId(),((MessageConsumerProvider)key).getDestination().getMessageSelector(),options);
		}
		else{
		  // The handle always opens under this client's ID, never under an originating ID.
		  openOptions = new OpenOptions(clientState.getClientId(),destination.getMessageSelector(),options);
		}
		
		QueueHandle handle = messagingEngine.openQueue(queueName, openOptions, transaction);
		
		// The key is what closeQueue() must later be given to remove this handle.
		clientState.addQueueHandle(key,handle);
	
		return handle;
	}

	//
	// open a queue for put
	//
	public QueueHandle openQueueForPut(Transaction transaction,MessageDestination destination, boolean exclusive) throws QueueNotFoundException,BrokerComponentException {

		int options;
		
		// Exclusive put opens with 4, shared put with 1; 1 is also the value subscribe() uses for
		// its put handle.
		if (exclusive)
			options = 4;
		else
			options = 1;
		
		// The key is the destination name, the same key openQueueForGet() uses for that
		// destination.
		return openQueue(transaction,destination,options,destination.getName());

	}

	//
	// open a queue for get
	//
	public QueueHandle openQueueForGet(Transaction transaction,MessageDestination destination, boolean exclusive) throws QueueNotFoundException,BrokerComponentException {
		int options;
		
		// Exclusive get opens with 8, shared get with 2; 2 is also the value addQueueHandle()
		// uses.
		if (exclusive)
			options = 8;
		else
			options = 2;
		
		return openQueue(transaction,destination,options, destination.getName());
	}

	//
	// close a queue handle
	//
	public void closeQueue(QueueHandle handle,Transaction transaction,Object key) throws BrokerComponentException {		
		// The handle is dropped from the client state before the engine close, so the key is gone
		// even if the close throws.
		clientState.removeQueueHandle(key);		
		messagingEngine.closeQueue(handle,transaction);
	}	

	
	/**
	 * Put a message on the queue of the given handle, within the given
	 * transaction.
	 *  
	 * @param handle - the handle to put this message
	 * @param message - the queuedmessage to enqueue  
	 * @param txn - the transaction the broker associated with
	 * 
	 * @exception QueueFullException if the queue is full
	 * @exception BrokerComponentException if there is a problem with the request 
	 */
	public void send(QueueHandle handle,QueuedMessage message,Transaction txn) throws QueueFullException,BrokerComponentException {
		trace.traceTwoArgs((byte) 1, this, (short) 20024, clientState.getClientId(), message.getDestination());
		// notify close logic that we made a request
		clientState.setLastActive();		
		messagingEngine.putMessage(txn, handle, message);	
	}
	
	/**
	 * Notify the messaging engine that a delivery has been completed by the client
	 * @param message message to about being delivered
	 * @param txn transaction associate with the delivery
	 * @throws BrokerComponentException
	 */
	public void deliveryComplete(Message message, Transaction txn) throws BrokerComponentException{
	  ((MessageInternal)message).decrementReferenceCount(txn);		
	}
	
	/**
	 * Returns a handle to the persistence layer
	 * 
	 * @return the persistence layer
	 */
    public Persistence getPersistence() {
	  return persistence;
    }
	
    /**
     * Returns a handle to the client state
     * 
     * @return ClientInformation
     */
    public ClientInformation getClientInformation() {
	  return clientState;
    }
    
    /**
     * Deletes an existing durable subscription.  The server removes all records of this 
     * subscription. The name specified must be the name specified when a named durable
     * subscription was created.
     * 
     * @param durableName The name passed into a previous call of createSubscription to 
     * create a named durable subscription.
     * @param txn The transaction under which the durable unsubscribe is to run
     * @throws BrokerComponentException
     */
    public void deleteNamedDurableSubscription(String durableName, Transaction txn) throws BrokerComponentException {
		// Only subscriptions of this client's own ID are searched, not those of other originating
		// IDs.
		Subscription[] subs = messagingEngine.getSubscriptionsForClient(txn, clientState.getClientId());
		Subscription matchingSub = null;
		String durableContext = generateDurableContext(durableName);
		for (int i=0; i<subs.length; i++) {
			// Subscriptions with no context are skipped; only the context built from the durable
			// name matches.
			if (subs[i].getContext()!=null && subs[i].getContext().equals(durableContext)) {
				matchingSub = subs[i];
				// Only the first match is removed.
				i = subs.length;  // to force loop to exit
			}
		}
		// An unknown durable name does nothing and raises no error.
		if (matchingSub != null) {
			// The two-argument unsubscribe deletes the durable queue along with the subscription.
			unsubscribe(matchingSub, txn);
		}
    }
    
    private String generateDurableContext(String durableName) {
        // "DURABLE." is put in front of the name, so "s1" gives "DURABLE.s1"; a null name gives
        // "DURABLE.null".
        return "DURABLE." + durableName;
    }
}
