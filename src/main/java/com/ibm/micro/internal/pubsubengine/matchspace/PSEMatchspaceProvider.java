/*
 * Routes publications to the queues of matching subscribers. It uses two match-space subscription
 * handlers, one for ordinary topics and one for topics under "$TEMP/", plus a retain table, and
 * initialise builds all three in one persistence transaction. The setters must supply the client
 * manager, persistence and queue manager, and optionally the admin, before initialise runs;
 * initialise fails if the first two are missing. subscribe checks the topic, replays any retained
 * publications, then stores the subscription; publishMessage sends "$SYS" topics to the admin,
 * gives "$TEMP/" topics to the first match only, and otherwise retains the message and sends it to
 * every match. Each delivery goes through deliverPublication, which looks up the client, and
 * putPublicationToSubscriberQueue, which copies the message into a persistent or non-persistent
 * store and puts the copy on the subscriber's queue, while synchronized counters track messages
 * and bytes.
 */
package com.ibm.micro.internal.pubsubengine.matchspace;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.Admin;
import com.ibm.micro.internal.clients.ClientInformation;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.ManagedSubscription;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.PubSubEngine;
import com.ibm.micro.internal.pubsubengine.RecipientSet;
import com.ibm.micro.internal.pubsubengine.RetainTable;
import com.ibm.micro.internal.pubsubengine.SubscriptionTable;
import com.ibm.micro.internal.pubsubengine.persistence.ManagedRetainTable;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.internal.queue.QueueManager;
import com.ibm.micro.internal.security.access.AccessCtrlHandle;
import com.ibm.micro.internal.security.access.Environment;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInvalidHandleException;
import com.ibm.micro.spi.QueueNotFoundException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.internal.admin.broker.AdminComponent;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.messagingengine.admin.MessagingEngineAdminProvider;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.LogFileFullException;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.ws.sib.matchspace.utils.TraceAdapter;
import com.ibm.ws.sib.matchspace.utils.TraceFactory;
import com.ibm.ws.sib.matchspace.utils.TraceTemplates;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The implementation of the micro broker pub/sub engine component using
 * the MatchSpace library.
 */

public class PSEMatchspaceProvider implements PubSubEngine, Lifecycle {

    /** MatchSpace trace component log for use by MatchSpace */
    public static ComponentLog MATCHSPACE_TRACE_COMPONENT_LOG = null;

    /** Name of the message catalogue */
    private static final String MSG_CAT_NAME = "com.ibm.micro.internal.pubsubengine.logMessages";
    
    /** Internal trace object */
    private Trace trace		= null;						
	/** Internal log object */
	private ComponentLog log	= null;

	/** The Admin object to be called for the arrival of $SYS topic messages */ 
    private Admin adminComponent;
	/** The Handler for Regular Subscription Tree */
	private MatchSpaceSubscriptionHandler matchSpaceSubsHandler;
	/** The Handler for Temporary Subscription Tree */
	private MatchSpaceSubscriptionHandler temporarySubsMatchSpaceHandler;
	/** The table of retained publications */
	private RetainTable retainTable;

 	// Pubsub statistics
 	private int pubSubSentCounter;
 	/**
 	 * Counts only publications on ordinary topics, those that are neither wildcarded nor under
 	 * "$SYS" or "$TEMP/"; temporary publications never reach this counter.
 	 */
 	private int pubSubReceivedCounter;
 	private long pubSubBytesReceived;
 	private long pubSubBytesSent;
 	
	/** Component persistence */
	private Persistence persistence = null;

	/** Manager to get handle to clients */
	private ClientManager clientManager;

	/** Manager to get to queues */
	private QueueManager queueManager;
		
	/** Flag indicating if local connection optimization is on */
	private boolean localOptimizationEnabled = false;
	
	/** Flag to track if local subscribers without local optimization have been warned */
	private boolean localOptimizationWarned = false;
  
    /**
     * Return the lifecycle management object for this component
     * @return a lifecycle instance
     */
    public Lifecycle getComponentLifecycle() {
        // The engine is its own lifecycle object, so lifecycle calls land on initialise, start,
        // stop and terminate in this class.
        return this;
    }
    
	/**
     * Set the client's manager
     * @param clientManager the client's manager
     */
    public void setClientManager(ClientManager clientManager) {
        // Must be set before initialise, which fails if it is null; deliverPublication also
        // refuses to run until this manager reports it is started.
        this.clientManager = clientManager;
    }
    
	/**
     * Set the Admin to be notified of $SYS messages.
     * @param adminComponent the admin
     */
	public void setAdmin(Admin adminComponent) {
	    // Optional; while null, "$SYS" publications are not handled and the missing admin is
	    // traced only once.
	    this.adminComponent = adminComponent;
	}
    
	/**
     * Set the component persistence
     * @param persistence the Persistence
     */
    public void setPersistence(Persistence persistence) {
        // Mandatory before initialise: it supplies the setup transaction and the persistent and
        // non-persistent object stores used for every delivered copy.
        this.persistence = persistence;
    }
	
	/**
     * Initialise the engine.
     * Validate required components are available.
     * @param brokerConfig the BrokerConfig
     * @param trace the Trace
     * @param ffdcHandler the FFDC handler
     * @throws BrokerComponentException if a mandatory component is missing
     */
	public void initialise(BrokerPreferences brokerConfig, Trace trace, FFDC ffdcHandler) throws BrokerComponentException {

	    // Stored first because every later branch, including the failure branches below, traces
	    // through this field.
	    this.trace = trace;
		trace.traceNoArgs((byte) 1, this, (short) 30000);
		
		String brokerName;
        // The broker name is mandatory because it names both logs, e.g. a name "B1" gives a
        // match-space log named "B1.MATCHSPACE" and a general log named "B1".
        if ((brokerName = brokerConfig.get("Name", null)) == null) {
            throw new BrokerComponentException(new IllegalArgumentException("Missing Broker name"));
        }

        // create a trace and log component for MatchSpace to use
        ResourceBundle eventLogCatalogue = ResourceBundle.getBundle(MSG_CAT_NAME);
        // These are static assignments, so the match-space library sees whatever trace and
        // templates the most recent initialise of any instance installed.
        TraceFactory.trace = trace; 
        TraceAdapter.traceTemplates = new TraceTemplates(eventLogCatalogue);
        // The match-space log shares the message catalogue with the general event log created
        // below.
        MATCHSPACE_TRACE_COMPONENT_LOG = new ComponentLog(TraceAdapter.traceTemplates, brokerName + ".MATCHSPACE");
        MATCHSPACE_TRACE_COMPONENT_LOG.setTrace(trace);

		if (brokerConfig == null) {
			throw new BrokerComponentException(new IllegalArgumentException("Missing BrokerConfig"));
		}

		// create an instance of general event logging
		setLog(new ComponentLog(eventLogCatalogue, brokerName), ffdcHandler);
		log.setTrace(trace);
		
		// Validate additional mandatory components
		Vector missingComponentVector = new Vector();
		if (clientManager == null) { missingComponentVector.add("ClientManager"); }
		if (persistence == null) { missingComponentVector.add("Persistence"); }
		if (missingComponentVector.size() > 0) {
			// missing some mandatory components...
			StringBuffer sb = new StringBuffer();
			Iterator i = missingComponentVector.iterator();
			while (i.hasNext()) {
				String missingComp = (String) i.next();
				sb.append(missingComp);
				// The separator goes only between names, so there is never a trailing comma.
				if (i.hasNext()) {
					sb.append(", ");
				}
			}
			log.error(1900L, new Object[]{sb.toString()});
			trace.traceOneArg((byte) 1, this, (short) 30001,sb.toString());
			// Thrown without a cause; the names of the missing components appear only in the log
			// and the trace.
			throw new BrokerComponentException();
		}
		
		// Read once at startup and defaulting to false; putPublicationToSubscriberQueue uses it to
		// decide whether local clients receive object payloads without serialization.
		localOptimizationEnabled = brokerConfig.getBoolean("LocalOptimizationEnabled", false);
		
		// Create the subscription handlers and retain table
		try {
		    // One transaction is shared by all three constructions; if any of them throws, commit
		    // is never reached and the cause is wrapped and rethrown, so initialise fails as a
		    // whole. The final boolean selects the regular (false) or temporary (true) handler.
		    Transaction transaction = persistence.createTransaction();
		    matchSpaceSubsHandler = new MatchSpaceSubscriptionHandler(transaction, persistence, this.trace, this.log, false);
		    temporarySubsMatchSpaceHandler = new MatchSpaceSubscriptionHandler(transaction, persistence, this.trace, this.log, true);
		    retainTable = ManagedRetainTable.getManagedRetainTable(transaction, persistence, this.trace, this.log);
		    
			// Commit the transaction which was used to setup the subscription handlers	    
		    transaction.commit(false);
		} catch (Exception e) {
			trace.traceOneArg((byte) 1, this, (short) 30002, e.getMessage());
		    log.ffdc(1920L, null, e, false);
		    throw new BrokerComponentException(e);
		}
		
	    // Initialise the Components statistics
	    pubSubSentCounter = 0;
	    pubSubReceivedCounter = 0;
	    pubSubBytesSent = 0;
	    pubSubBytesReceived = 0;
	}

	/**
	 * Write the engine's state to the specified stream.
	 * Not used currently.
	 * @param output the stream to write to
	 * @param indentLevel the indent level
	 * @param indent the indenting characters
	 */
	public void writeStateSnapshot(Writer output, int indentLevel, String indent) throws IOException {
	}

	/**
	 * Start the engine.
	 */
	public void start() {
		// Only traces; the engine can already be used once initialise has completed.
		trace.traceNoArgs((byte) 1, this, (short) 30003);
	}
	

    /**
     * Stop the engine.
     * @param quiesce if true, wait for work to end. If false, stop immediately. 
     */
    public void stop(boolean quiesce) {
		// The quiesce flag is not used; nothing is stopped apart from the trace.
		trace.traceNoArgs((byte) 1, this, (short) 30021);
    }

    /**
     * Terminate the engine.
     * @throws BrokerComponentException if the engine cannot be stopped
     */
    public void terminate() throws BrokerComponentException {
		// Drops the log, trace, admin and persistence references, while the handlers, retain table
		// and counters are kept.
		trace.traceNoArgs((byte) 1, this, (short) 30004);
		log = null;
		trace = null;
		adminComponent = null;
		persistence = null;
    }

	/**
	 * Subscribe a subscriber to the subscription manager.
	 * Add the registered subscriber to the subscription tree as a consumer of
	 * the specified topic.
	 * @param transaction the transaction
	 * @param subscription the subscription to add
	 * @throws BrokerComponentException if the subscriber cannot be subscribed
	 */
	public void subscribe(Transaction transaction, ManagedSubscription subscription) throws QueueFullException, BrokerComponentException {
	    // Any BrokerException raised by a handler, the retain table or a retained delivery is
	    // wrapped in a BrokerComponentException below.
	    try {
		    String topic = subscription.getTopic();

		    trace.traceTwoArgs((byte) 2, this, (short) 30005, subscription.getOriginatingId(), topic);
		    
		    // Temporary topics go only to the temporary handler and never trigger
		    // retained-publication replay.
		    if (topic.startsWith("$TEMP/")) {
		    	
		    	// A rejected temporary subscription only produces a trace and a warning; no
		    	// exception is thrown, so the caller returns normally.
		    	if ( 	isWildcarded(topic) ||
		    			!TemporaryTopicsUtils.isCorrectTemporaryFormatForSubscribe(subscription.getTopic(), subscription.getOriginatingId()) ){
		    	    trace.traceTwoArgs((byte) 1, this, (short) 30006, subscription.getOriginatingId(), topic);
		    	    log.warning(1951L, new Object[]{subscription.getOriginatingId(), topic});
		    	} else {
			    	temporarySubsMatchSpaceHandler.put(transaction, subscription);
		    	}
		    	
		    } else {
			    
			    // Retained publications are queued to the subscriber first, then the subscription
			    // is added to the tree, both within the caller's transaction.
			    if (isValidSubscription(topic)) {
			    	// if there are any retained publications drive them here
	    			processRetainedPubs(transaction, subscription);
			    	 
	    			// put the subscription into the regular subscription tree
	    			matchSpaceSubsHandler.put(transaction, subscription);
	
			    } else {
			        trace.traceTwoArgs((byte) 1, this, (short) 30007, subscription.getOriginatingId(), topic);
			        log.warning(1910L, new Object[]{subscription.getOriginatingId(), topic});
				}
		    }
	    } catch (BrokerException be) {
	        // Don't log LogFileFull as we'll already have logged it lower down
	        if (!(be.getCause() instanceof LogFileFullException)) {
	            trace.traceThreeArgs((byte) 1, this, (short) 30008, be, subscription.getOriginatingId(), subscription.getTopic());
	            log.ffdc(1930L, null, be, false);
	        }
	        throw new BrokerComponentException(be);
	    }
	}

	/**
	 * Asks the retain table for messages matching the subscription topic, which may contain
	 * wildcards, and delivers each one with the retained flag set. A null iterator means there is
	 * nothing to send. QoS is the lower of the two values, e.g. subscription QoS 1 and retained
	 * QoS 2 deliver at QoS 1. A full queue drops that one message and the loop continues; a
	 * BrokerComponentException stops the replay and goes up to subscribe's caller.
	 */
	private void processRetainedPubs(Transaction transaction, ManagedSubscription subscription)
    	throws QueueFullException,
    			BrokerException,
				BrokerComponentException {
		
	    // See if there are any retained publications to
		// send to the new subscriber
		Iterator i = retainTable.get(transaction, subscription.getTopic());
		if (i != null) {
		    while (i.hasNext()) {
		        ManagedMessage tempPub = (ManagedMessage)i.next();
	
		        try {
				    // The last argument is false, so replayed copies are never marked as matching
				    // a durable subscription.
				    deliverPublication(transaction, subscription.getOriginatingId(), tempPub, subscription, true, resolveQoS(subscription.getQos(), tempPub.getQos()), false);
				} catch (QueueFullException qfe) { 
				} catch (BrokerComponentException bce) {
				    // rethrow to be caught in the broker - unexpected error
				    trace.traceFourArgs((byte) 1, this, (short) 30009, bce, tempPub.getOriginatingId(), subscription.getOriginatingId(), subscription.getOriginatingId());
				    throw bce;
				}
	        }
		}
    }

	/**
	 * Unsubscribe a subscriber from the subscription manager.
	 * Remove the registered subscriber from the subscription tree operating
	 * against the specified topic.
	 * @param transaction the transaction
	 * @param subscription the subscription to remove
	 * @throws BrokerComponentException if the subscriber cannot be unsubscribed
	 */
	public void unsubscribe(Transaction transaction, ManagedSubscription subscription) throws BrokerComponentException {

		// Unlike subscribe, topic validity is checked before the "$TEMP/" test, so a temporary
		// topic ending in "#", such as the one removeTemporarySubscriptionsForClient builds, is
		// accepted here.
		trace.traceTwoArgs((byte) 2, this, (short) 30010, subscription.getOriginatingId(), subscription.getTopic());

		if (isValidSubscription(subscription.getTopic())) {
		    try {
			    // The prefix chooses the handler; both branches pass true as the third argument to
			    // remove.
			    if (subscription.getTopic().startsWith("$TEMP/")) {
			    	if (!TemporaryTopicsUtils.isCorrectTemporaryFormatForUnsubscribe(subscription.getTopic(), subscription.getOriginatingId())){
			    	    trace.traceTwoArgs((byte) 1, this, (short) 30011, subscription.getTopic(), subscription.getTopic());
			    	    log.warning(1952L, new Object[]{subscription.getOriginatingId(), subscription.getTopic()});
			    	} else {
					    temporarySubsMatchSpaceHandler.remove(transaction, subscription, true);
			    	}
				    
			    } else { 
				    // remove it from the regular subscription tree
				    matchSpaceSubsHandler.remove(transaction, subscription, true);
			    }
		    } catch (BrokerException be) {
		        // Don't log LogFileFull as we'll already have logged it lower down
		        if (!(be.getCause() instanceof LogFileFullException)) {
		            trace.traceThreeArgs((byte) 1, this, (short) 30012, be, subscription.getOriginatingId(), subscription.getTopic());
		            log.ffdc(1940L, null, be, false);
		        }
		        throw new BrokerComponentException(be);
		    }
		} else {
		    trace.traceTwoArgs((byte) 1, this, (short) 30013, subscription.getOriginatingId(), subscription.getTopic());
		    log.warning(1911L, new Object[]{subscription.getOriginatingId(), subscription.getTopic()});
		}
	}

	/**
	 * Publish the specified message to the publication manager.
	 * Message publications with retained set are stored by the retained publication table.
	 * The publication is delivered to consumers whose subscriptions match its topic.
	 * If a consumer does not have their client connected, the consumer is ignored
	 * if their subscription is non-durable.
	 * If the consumer is durable and the resolved QoS is above 0, the publication
	 * is stored on the broker against the consumer.
	 * @param transaction the transaction
	 * @param message the message to publish
	 * @throws BrokerComponentException if the publication cannot be published
	 */
	public void publishMessage(Transaction transaction, ManagedMessage message) throws BrokerComponentException {
	    // Passes null access handles and environment; these only ever reach the admin component
	    // for "$SYS" topics.
	    publishMessage(transaction, message, null, null);
	}
	
	/**
	 * Publish the specified message to the publication manager.
	 * 
	 * @param transaction
	 * @param message
	 * @param accessCtrlHandle
	 * @param environ
	 * @throws QueueFullException
	 * @throws BrokerComponentException
	 */
	public void publishMessage(Transaction transaction, ManagedMessage message, AccessCtrlHandle[] accessCtrlHandle, Environment environ)
		throws QueueFullException, BrokerComponentException
	{
		try {
			// Traced at level 32, the same level used for each delivery in deliverPublication.
			trace.traceTwoArgs((byte) 32, this, (short) 30014, message.getOriginatingId(), message.getDestination());

			String topic = message.getDestination();
			// check the destination topic doesn't contain wildcards
			if (isWildcarded(topic)) {
				trace.traceTwoArgs((byte) 1, this,
						(short) 30015,
						message.getOriginatingId(), message.getDestination());
				log.warning(1912L, new Object[] { message.getOriginatingId(),
						topic });
			} else if (message.getDestination().startsWith(
					"$SYS")) {
				if (adminComponent != null) {
					adminComponent.handleMessage(transaction, message,
							accessCtrlHandle, environ);
					// the message has been handled by the admin component
					message.delete(transaction);
				} else {
					// noAdminTraced keeps this trace to once per engine instance instead of once
					// per "$SYS" message.
					if (!noAdminTraced) {
						trace.traceNoArgs((byte) 1, this,
								(short) 30033);
						noAdminTraced = true;
					}
				}
			}
			// Handle temporary publication
			else if (message.getDestination().startsWith(
					"$TEMP/")) {
				// Temporary publications are neither counted as received nor retained.
				RecipientSet recipientSet = temporarySubsMatchSpaceHandler
						.get(message);
				// only the first matching temporary subscription is delivered to
				Iterator i = recipientSet.values().iterator();

				// Only the first recipient in the set's iteration order gets the message; any
				// other matches are ignored. A full queue drops it, and the sent counters move
				// only when deliverPublication returns true.
				if (i.hasNext()) {
					ManagedSubscription matchedSubscription = (ManagedSubscription)i.next();
					int resolvedQos;
					resolvedQos = resolveQoS(message.getQos(), matchedSubscription.getQos());
					boolean toRelease= false;
					try{
						toRelease= deliverPublication(transaction, matchedSubscription.getOriginatingId(), message, matchedSubscription, false/*resolvedRetained*/, resolvedQos, false);
					} catch (QueueFullException qfe) { 
						// the publication is dropped
					}
					if(toRelease){
						incrementPubsSent();
						incrementBytesSent(message.getPayload().payload.length);
					}
				}
			} else {
				// Bytes are added only when a payload array exists, so a message without one
				// counts as received with zero bytes.
				incrementPubsReceived();
				if (message.getPayload() != null && message.getPayload().payload != null)
				    incrementBytesReceived(message.getPayload().payload.length);
				// if the message is retained put it into retain table
				if (message.isRetained()) {
					// simple way of deciding whether we need to explicitly 
					// write out the payload. When the object is read we work
					// out the type of payload class in the same way, so
					// the types should match up
					if (message.getObjectPayload() != null) {
						// force the payload in
						message.getPayload();
					}
					// Stored in the retain table before matching, so the retained copy is kept
					// even when no subscriber matches.
					retainTable.put(transaction, message);
				}

				// Get matches to our publication in the regular subscription tree
				// (we've already done temporary above)
				RecipientSet recipientSet = matchSpaceSubsHandler.get(message);

				// The original message becomes durablePublication when it may need persistence
				// (QoS above 0 or retained), and nonDurablePublication otherwise. The other
				// variant is made at most once, lazily, as a non-persistent copy. For example, a
				// QoS 2 message with one durable QoS 1 subscriber and one non-durable subscriber
				// gives the original to the durable subscriber and one copy to the other.
				ManagedMessage durablePublication = null;
				ManagedMessage nonDurablePublication = null;

				// Don't make a copy if this publication is QoS 0 and not retained
				if (message.getQos() == 0 && !message.isRetained())
				{
					durablePublication = null;
					nonDurablePublication = message;
				}
				else
				{
					durablePublication = message;
					nonDurablePublication = null;
				}

				Iterator i = null;
				ManagedSubscription matchedSubscription = null;

				// Iterate over all matches to this publication in the subscriptions tree
				i = recipientSet.values().iterator();
				while (i.hasNext())
				{
					matchedSubscription = (ManagedSubscription)i.next();

					// if the subs and the msg came from the same client AND
					// the subscription is no_local then don't do anything
					boolean subOnSameClient = matchedSubscription.getOriginatingId().equals(message.getOriginatingId());
					// Skipped only when the subscription is no-local and the subscriber's client
					// id equals the publisher's.
					boolean noLocal = matchedSubscription.isNoLocal() && subOnSameClient;
					if (!noLocal)
					{
						ManagedMessage toDeliver;
						int resolvedQos = resolveQoS(message.getQos(), matchedSubscription.getQos());

						// if QoS is 0 or subscription is not durable use nonDurablePublication
						// otherwise use durablePublication
						if (resolvedQos == 0 || !matchedSubscription.isDurable()) {
							
							if (nonDurablePublication == null)
							{
								// Created once and reused for every later non-durable or QoS 0
								// match in this publish.
								nonDurablePublication= (ManagedMessage)message.copy(persistence.getNonPersistentObjectStore(), transaction);
							}
							toDeliver = nonDurablePublication;
						} else {
							toDeliver = durablePublication;
						}

						// Ordinary deliveries always clear the retained flag; only the replay in
						// processRetainedPubs sets it.
						boolean resolvedRetain = false;

						// queue the publication on the matching consuming client
						boolean releaseOk= false;
						try
						{
							// hasDurableMatch covers the whole recipient set, so a non-durable
							// subscriber's copy is still persisted at QoS above 0 if any durable
							// subscription matched.
							releaseOk= deliverPublication(transaction, matchedSubscription.getOriginatingId(), toDeliver, matchedSubscription, resolvedRetain, resolvedQos, recipientSet.hasDurableMatch());
						}
						catch (QueueFullException qfe)
						{
							// the publication is dropped for this subscriber
						}
						
						// Counted only when the copy was queued; bytes come from getPayloadLength
						// rather than the payload array.
						if(releaseOk){
							incrementPubsSent();
							incrementBytesSent(message.getPayloadLength());
						}
					}
				}
				// tidy up
				if (durablePublication != null)
				{
					// Both source messages are deleted after the loop because each queued delivery
					// made its own copy in putPublicationToSubscriberQueue.
					durablePublication.delete(transaction);
				}
				if (nonDurablePublication != null)
				{
					nonDurablePublication.delete(transaction);
				}
			}
		} catch (BrokerException be) {
			// Broker errors are traced, logged to FFDC unless the cause is a full log file, and
			// rethrown wrapped in a BrokerComponentException.
			trace.traceThreeArgs((byte) 1, this,
					(short) 30016, be,
					message.getOriginatingId(), message.getDestination());
			// Don't log LogFileFull as we'll already have logged it lower down
			if (!(be.getCause() instanceof LogFileFullException)) {
				log.ffdc(1950L, null, be, false);
			}
			throw new BrokerComponentException(be);
		} catch (BrokerComponentException bce) {
			trace.traceThreeArgs((byte) 1, this,
					(short) 30017,
					bce, message.getOriginatingId(), message.getDestination());
			// A delivery failure has already been logged in deliverPublication and is logged again
			// here before being rethrown unchanged.
			log.ffdc(1950L, null, bce, false);
			throw bce;
		}
	}

	/**
	 * Set the engine log.
	 * @param l the log instance
	 * @param ffdcHandler the FFDC handler
	 */
	public void setLog(ComponentLog l, FFDC ffdcHandler) {
	    // initialise calls this before any logging, so every later warning, error and FFDC entry
	    // goes through this log.
	    this.log = l;
	    this.log.setFfdc(ffdcHandler);
	}

	/**
	 * Return the resolved Quality of Service value from the one specified by the
	 * publisher and the one specified at subscription time.
	 * @param pubQoS the QoS value specified by the publisher
	 * @param subQoS the QoS value specified at subscription time
	 * @return the calculated resolved QoS value
	 */
	private static int resolveQoS(int pubQoS, int subQoS) {
		// Takes the lower of the two, e.g. publisher QoS 2 and subscriber QoS 1 give 1; the queued
		// copy's QoS is then forced to this value.
		return Math.min(pubQoS, subQoS);
	}

	/*
	 * Return true if the specified topic contains wildcard characters.
	 * @param dest the topic string
	 * @return true if the topic contains wildcard characters
	 */
	protected boolean isWildcarded(String dest) {
		// Checks only for presence anywhere in the string, not level placement; it rejects
		// wildcarded publication topics and temporary subscriptions.
		return dest.indexOf("#") != -1 || 
			   dest.indexOf("+") != -1;
	}
	
	/**
	 * Remove all temporary subscriptions for a client
	 * @param transaction the transaction
	 * @param clientID the client id
	 * @throws BrokerComponentException if temporary subscriptions cannot be removed
	 */
	public void removeTemporarySubscriptionsForClient(Transaction transaction, String clientID) throws BrokerComponentException {
	    
		// Builds an unsubscribe for "$TEMP/" + clientID + "/#", which passes the validity check
		// because "#" is last, and hands it to the temporary handler through unsubscribe.
		unsubscribe(transaction, ManagedSubscription.createUnsubscribe(
		        clientID, 
		        "$TEMP/" + clientID + "/" + "#",
		        null));
	}
	
	/**
	 * Returns true only when there is at most one "#", any "#" is the first or last character,
	 * every level holding "#" or "+" is exactly that character, and there is no "//". For example
	 * "a/+/#" passes, "a/b+" fails the level check, and "a//b" fails the empty-level check.
	 */
	protected boolean isValidSubscription(String dest) {
		// check the multi-level wildcard '#' is in the right place if it is a wildcard
		// char /foo# is illegal so is #/foo
		final int multi_level_index = dest.indexOf("#");
		
		// Don't allow # to appear twice
		if(	multi_level_index != dest.lastIndexOf("#")) {
		    return false;
		}
		
		// The position test, e.g. "a#b" has "#" at index 1 in a string of length 3, so it fails.
		if(	multi_level_index != -1 &&
			multi_level_index != 0 &&
			multi_level_index != dest.length() - 1	) {
		    return false;
		}
		// ok as far as we can tell. tokenise to check single wildcard '+' embellishments
		
		final StringTokenizer st = new StringTokenizer(dest, "/");
		while(st.hasMoreTokens()) {
			final String next = st.nextToken();
			if((next.indexOf("#") != -1) && !next.equals("#")) {
			    return false;
			}
			
			if((next.indexOf("+") != -1) && !next.equals("+")) {
			    return false;
			}
		}
		
		if (dest.indexOf("//") != -1) {
		    return false; // empty topic levels are not allowed
		}
		
		return true;
	}
	
	/**
	 * Return an array of subscriptions for the specified client 
	 * @param transaction the transaction
	 * @param clientID the clientID to get the subscriptions for
	 * @return the array of subscriptions managed for the specified client
	 * @throws BrokerComponentException if the subscriptions cannot be retrieved 
	 */
	public ManagedSubscription[] getSubscriptionsForClient(Transaction transaction, String clientID) throws BrokerComponentException  {
	    try {
		    // The result lists regular subscriptions first, then temporary ones; if one handler
		    // has none, the result holds only the other's.
		    Subscription[] nonTemporarySubscriptions = matchSpaceSubsHandler.getForClientID(transaction, clientID);
		    Subscription[] temporarySubscriptions = temporarySubsMatchSpaceHandler.getForClientID(transaction, clientID);

		    ManagedSubscription[] result = new ManagedSubscription[nonTemporarySubscriptions.length + temporarySubscriptions.length];
		    
	        System.arraycopy(nonTemporarySubscriptions, 0, result, 0, nonTemporarySubscriptions.length);
	        System.arraycopy(temporarySubscriptions, 0, result, nonTemporarySubscriptions.length, temporarySubscriptions.length);

	        return result;
	    } catch (com.ibm.micro.internal.diagnostics.BrokerException e) {
	        throw new BrokerComponentException(e);
	    }
	}
	
	/**
	 * Deliver a publication onto the relevant outgoing queue based on it's publication and subscription attributes.
	 * 
	 * Method actually used by the PSE to write to a client queue.
	 * 
	 * @param transaction the transaction
	 * @param originatingClientId the id of the subscribing client
	 * @param publication the publication
	 * @param matchedSubscription the subscription interface to retrieve the queue handle 
	 * @param resolvedRetain set retain if requested
	 * @param resolvedQOS set the qos 
	 * @param hasMatchingDurableSub 
	 * @return true if the publication was queued
	 * @throws QueueFullException if publication cannot be queued
	 * @throws BrokerComponentException 
	 */
	public boolean deliverPublication(Transaction transaction, String originatingClientId, ManagedMessage publication, ManagedSubscription matchedSubscription, 
				boolean resolvedRetain, int resolvedQOS, boolean hasMatchingDurableSub) throws QueueFullException, BrokerComponentException {
	    trace.traceManyArgs((byte) 32, this, (short) 30018, new Object[] {publication.getOriginatingId(), 
				    						originatingClientId, publication.getDestination(), new Boolean(resolvedRetain), new Integer(resolvedQOS), new Boolean(hasMatchingDurableSub)});
	    // Stays true unless the client is unknown without a durable QoS above 0 match, or
	    // putPublicationToSubscriberQueue reports false.
	    boolean retCode = true;

	    // Not safe to call ClientManager.getClientInformation() if the client manager is not started.
	    if (!clientManager.isStarted()) {
	        // Thrown without a cause or log entry; the callers log it.
	        throw new BrokerComponentException();
        }	    
	    try {
	    	// Get the client information from the cache
		    ClientInformation cInfo = null;
		    try {
		        // An object-manager failure is wrapped as message 1001 so the BrokerException
		        // handler below logs and converts it.
		        cInfo = clientManager.getClientInformation(transaction, originatingClientId);
		    } catch(ObjectManagerException ome) {
		    	throw new BrokerException(1001L, new Object[]{originatingClientId},ome);
		    }
		    
	    	// A durable subscription with QoS above 0 is delivered even without a known client
		    boolean durableSubAndQosZero = false;
	    	if(matchedSubscription != null) {
	    		// True only for a durable subscription at QoS above 0; a null subscription leaves
	    		// it false, so an unknown client with no subscription always gets nothing.
	    		durableSubAndQosZero  = matchedSubscription.isDurable() && resolvedQOS > 0;
	    	}
	    	
	    	// For example, an unknown client with a non-durable subscription is only traced and
	    	// the method returns false without throwing.
	    	if(cInfo == null && !durableSubAndQosZero) {
		        // Client isn't known, just log and ignore
    	        trace.traceThreeArgs((byte) 1, this, (short) 30019, publication.getDestination(), publication.getOriginatingId(), originatingClientId);
	    		retCode = false;
	    	} else {
		    	if (cInfo != null) {
		    		
		    		// We want to synchronise on the Client Information to avoid overlapping connect and publish.
		    	    synchronized (cInfo) {
		    	    	retCode = putPublicationToSubscriberQueue(matchedSubscription, publication, originatingClientId, cInfo, resolvedQOS, resolvedRetain, hasMatchingDurableSub, transaction);
		    	    }
		    	} else {
		    		// cInfo is null here only for a durable QoS above 0 delivery, so there is no
		    		// client object to lock.
		    		retCode = putPublicationToSubscriberQueue(matchedSubscription, publication, originatingClientId, cInfo, resolvedQOS, resolvedRetain, hasMatchingDurableSub, transaction);
		    	}
	    	}
	    } catch (QueueFullException qse) {
            // A full queue is traced and warned about when there is a subscription, then rethrown;
            // publishMessage and processRetainedPubs catch it and drop that one delivery.
            if (matchedSubscription != null) {
            trace.traceFourArgs((byte) 1, this, (short) 30032, matchedSubscription.getTopic(), publication.getOriginatingId(), 
	    			matchedSubscription.getOriginatingId(), matchedSubscription.getQueueName());
            log.warning(1901L, new Object[] {matchedSubscription.getTopic(), publication.getOriginatingId(),
                    matchedSubscription.getOriginatingId()});
            }
            throw(qse);
	    } catch (BrokerException be) {
            // error log
	        trace.traceOneArg((byte) 1, this, (short) 30020, be.getMessage());
	    	// Errors with a cause go to FFDC and those without go to the error log; either way a
	    	// BrokerComponentException without a cause follows.
	    	if (be.getCause()!=null) {
	    		log.ffdc(be.getMsgId(), be.getInserts(), be.getCause(), false);
	    	} else {
	    		log.error(be.getMsgId(), be.getInserts(), null);
	    	}
	    	throw new BrokerComponentException();
	    }
	    return retCode;
	}

	/**
	 * Puts a copy of the publication on the subscriber's queue, or on the client's transmission
	 * queue when there is no subscription. The copy goes to the persistent store when persistence
	 * is needed and otherwise to the non-persistent store, but only for a connected client. It
	 * returns false when the client is neither connected nor persistence needed, when the queue no
	 * longer exists, or when the handle is invalid.
	 */
	private boolean putPublicationToSubscriberQueue(ManagedSubscription matchedSubscription, ManagedMessage publication, String clientId, ClientInformation cInfo, 
			int resolvedQOS, boolean resolvedRetain, boolean hasMatchingDurableSub, Transaction transaction) throws BrokerComponentException, BrokerException {
		boolean retCode = true;
    	// simple existence/connectedness test
    	boolean clientConnected = false;
    	if (cInfo != null) {
    		clientConnected = cInfo.isConnected();
    	}
    	
    	boolean messageIsPersisted = false;
    	if (matchedSubscription != null) {
    		// For example, QoS 1 to a non-durable subscription is persisted when another durable
    		// subscription matched the same publication; QoS 0 is never persisted.
    		messageIsPersisted = (hasMatchingDurableSub || matchedSubscription.isDurable()) && resolvedQOS > 0;
    	}
    	
		// Publications for durable subscriptions need to be persisted, even though the receiving client may be local
    	
    	if (clientConnected || messageIsPersisted) {
			// pick the correct obj store to use
			boolean persisted = false;

			ObjectStore store = null;
			
			if (messageIsPersisted) {
				store = persistence.getPersistentObjectStore();
				persisted = true;
			} else {
			    store = persistence.getNonPersistentObjectStore();
			}

			if (publication.isPayloadObject()) {
		    	boolean serialize = false;
		    	// When persisted is false this branch needs a connected client, so cInfo is
		    	// non-null here.
		    	if (!persisted && cInfo.isLocalToBroker()) {

		    		// We have a local connection. Local marshalling optimization must be turned on
		    		// to avoid serializing the payload.
		    		if (!localOptimizationEnabled) {
		    			// Local optimization is turned off - copy via marshalling/unmarshalling
		    			// Warn that we're doing expensive marshalling
		    			if(!localOptimizationWarned) {
		    				// The warning fires once per engine instance, for the first local
		    				// client seen.
		    				log.warning(1010L, new Object[] {cInfo.getClientId()});
		    				localOptimizationWarned = true;
		    			}
		    			serialize = true;
		    		}
		    	} else {
		    		serialize = true;
		    	}
		    	
		    	if (serialize) {
		    		// Called to force the object payload into its payload form before the copy is
		    		// made.
		    		publication.getPayload();
		    	}
    		}
    		
    		// Each delivery gets its own copy; the caller keeps and later deletes the source
    		// message.
    		ManagedMessage queuedPub = (ManagedMessage)publication.copy(store, transaction);
    		
    		// Force the qos and retained setting into the copy that is put on the broker queue.
    		if (queuedPub.getQos() != resolvedQOS) {
    			// QoS and retained are written into the copy only when they differ from the
    			// resolved values.
    			queuedPub.setQos(resolvedQOS, transaction);
    		}
    		if (queuedPub.isRetained() != resolvedRetain) {
    			queuedPub.setRetained(resolvedRetain, transaction);
    		}
    		
	        if (hasMatchingDurableSub) {
	        	// This flag is only ever set here, never cleared.
	        	queuedPub.setDurableSubMatch(true, transaction);
	        }

	        if (matchedSubscription != null) {
		        String context = matchedSubscription.getContext();
		        if (context != null) {
		            queuedPub.setConsumerContext(context, transaction);
		        }
	        }
	        
	        // put queue message on the client queue
	        try {
	            // With no subscription, messageIsPersisted is false, so reaching this point means
	            // the client is connected and cInfo is non-null.
	            if (matchedSubscription == null) {
	                // no subscription, put on the client's transmission queue
	                cInfo.getTransmissionQueue(transaction).put(QueueHandle.PUT1_QUEUE_HANDLE, 
	                                                               null, 
	                                                               queuedPub,
	                                                               transaction);
	            } else {
	            	QueueHandle outboundQueue = matchedSubscription.getQueueHandle();	
	            	    
	            	// The queue handle is cached on the subscription and reopened on demand with
	            	// OpenOptions(clientId, null, OpenOptions.PUT) when missing or closed; queueManager must be
	            	// set for this.
	            	if (outboundQueue == null || !outboundQueue.isOpen()) {
	            		OpenOptions oOptions = new OpenOptions(clientId,null,OpenOptions.PUT);
	            		try {
	            			outboundQueue = queueManager.openQueue(matchedSubscription.getQueueName(), oOptions, transaction);
	            			matchedSubscription.setQueueHandle(outboundQueue);
	            		} catch(QueueNotFoundException qnfe) {	// Queue no longer exists
	            			// The queue is gone, so the copy is deleted within the same
	            			// transaction and false is returned.
	            			queuedPub.delete(transaction);
	            			outboundQueue = null;
	            			retCode = false;
	            		}
	            	}
	            	if (outboundQueue != null) {	       		    	
	            		outboundQueue.getQueue().put(outboundQueue, null, queuedPub, transaction);
	            	}
	            }
	        } catch(QueueInvalidHandleException qihe) {
	        	// An invalid handle deletes the copy within the transaction and reports false
	        	// instead of throwing.
	        	queuedPub.delete(transaction);
    			retCode = false;
	        }
    	} else {
    		// Neither connected nor needing persistence, so no copy is made at all.
    		retCode = false;
    	}
    	return retCode;
	}

    /**
     * @param queueManager The queueManager to set.
     */
    public void setQueueManager(QueueManager queueManager) {
        // Must be set before any delivery has to open a subscriber queue.
        this.queueManager = queueManager;
    }

    public RetainTable getRetainTable() {
        return retainTable;
    }

    public SubscriptionTable getSubscriptionTable() {
        // Exposes only the regular subscription handler; temporary subscriptions are not reachable
        // through this table.
        return matchSpaceSubsHandler;
    }

    /**
     * Return the Admin component.
     * @return adminComponent
     */
	public Admin getAdmin() {
	    return adminComponent;
	}

    /**
     * The main line's admin component is handed "$SYS" publications through the Admin interface.
     */
    public void setAdminComponent(AdminComponent adminComponent) {
        setAdmin((Admin)adminComponent);
    }

    /**
     * The admin handler is given the publish/subscribe counts as they are counted.
     */
    public void setAdminHandler(MessagingEngineAdminProvider adminHandler) {
        this.adminHandler = adminHandler;
    }

    /** The admin handler of the messaging engine answers for this engine. */
    public ComponentAdminHandler getAdminHandler() {
        return null;
    }

    public void componentFFDC(Writer writer) {
    }

    public void subscribe(Transaction transaction, Subscription subscription) throws QueueFullException, BrokerComponentException {
        subscribe(transaction, (ManagedSubscription)subscription);
    }

    public void unsubscribe(Transaction transaction, Subscription subscription) throws BrokerComponentException {
        unsubscribe(transaction, (ManagedSubscription)subscription);
    }

    public void publishMessage(Transaction transaction, Publication publication) throws BrokerComponentException {
        publishMessage(transaction, (ManagedMessage)publication);
    }

    public boolean deliverPublication(Transaction transaction, String clientId, Publication publication, Subscription subscription,
            boolean retained, int qos) throws QueueFullException, BrokerComponentException {
        return deliverPublication(transaction, clientId, (ManagedMessage)publication, (ManagedSubscription)subscription, retained, qos, false);
    }

    /** The messaging engine's admin handler, which keeps the counts admin requests report. */
    private MessagingEngineAdminProvider adminHandler = null;

    /** Flag to trace only once that $SYS messages are not sent to an admin component */
    private boolean noAdminTraced = false;
    
 	
 	/**
 	 * Synchronized on the engine so that concurrent publishes do not lose increments.
 	 */
 	private synchronized void incrementPubsSent() {
 		pubSubSentCounter++;
 		if (adminHandler != null) adminHandler.incrementPubsSent();
 	}
 	
 	private synchronized void incrementPubsReceived() {
 		pubSubReceivedCounter++;
 		if (adminHandler != null) adminHandler.incrementPubsReceived();
 	}
 	
 	private synchronized void incrementBytesSent(int sent) {
 		pubSubBytesSent += sent;
 		if (adminHandler != null) adminHandler.incrementBytesSent(sent);
 	}
 	
 	private synchronized void incrementBytesReceived(int received) {
 		// The int argument is added to a long total.
 		pubSubBytesReceived += received;
 		if (adminHandler != null) adminHandler.incrementBytesReceived(received);
 	}

 	/**
 	 * @return The number of bytes received by the Broker
 	 */
    public long getBytesReceived() {
    	return pubSubBytesReceived;
    }

 	/**
 	 * @return The number of bytes sent by the Broker
 	 */
    public long getBytesSent() {
    	return pubSubBytesSent;
    }
    
 	/**
 	 * @return The number of messages received by the Broker
 	 */
	public long getMessagesReceived() {
		// The int counter is widened to long on return.
		return pubSubReceivedCounter;
	}

 	/**
 	 * @return The number of messages sent by the Broker
 	 */
	public long getMessagesSent() {
		return pubSubSentCounter;
	}

	/**
     * Remove a retained publication
     * @param transaction the transaction
     * @param topic the publication topic
     * @throws BrokerComponentException if the publication cannot be removed
     */
    public void removeRetainedPublication(Transaction transaction, String topic) throws BrokerComponentException {
        try {
            // Any broker failure while removing is wrapped in a BrokerComponentException.
            retainTable.remove(transaction, topic);
        } catch (BrokerException e) {
            throw new BrokerComponentException(e);
        }
    }
}
