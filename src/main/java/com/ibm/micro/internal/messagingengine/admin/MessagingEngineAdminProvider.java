package com.ibm.micro.internal.messagingengine.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.ByteArrayAdminProperty;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.admin.shared.LongAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.pubsubengine.RecipientSet;
import com.ibm.micro.internal.pubsubengine.RetainTable;
import com.ibm.micro.internal.pubsubengine.SubscriptionTable;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.QueueManager;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Transaction;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Implementation of the interface through which MessagingEngine state is monitored. 
 * <p>
 * Subscription and Retained Publication records are scanned depending on the range of 
 * the topic specifier in the request (if no topic is specified all records will be 
 * scanned).
 * 
 */
public class MessagingEngineAdminProvider implements MessagingEngineAdmin, ComponentAdminHandler {
	/*
	 * pubSub = publish/subscribe messages
	 */
	private SubscriptionTable subscriptions;
	/**
	 * Retained publications are looked up by wildcarded topic; "#" is passed to reach every
	 * record.
	 */
	private RetainTable retained;
	/**
	 * Message counters are int and widened to long on read, so they can wrap negative after about
	 * two billion increments while the byte counters keep counting.
	 */
	private int pubSubSentCounter;
	private int pubSubReceivedCounter;
	private long pubSubBytesSent;
	private long pubSubBytesReceived;
		
	/**
	 * Used for every queue admin request; it must be set by initialise before any request arrives.
	 */
	private QueueManager queueManager;
	private int queueSentCounter;
	private int queueReceivedCounter;
	private long queueBytesReceived;
	private long queueBytesSent;
	
	/**
	 * Must be set before any request is handled, since every request branch traces through it.
	 */
	private Trace trace;

	/**
	 * Initialises the provider with the tables, queue manager and trace it works with
	 * and resets the statistics.
	 */
	public void initialise(SubscriptionTable subsTable, RetainTable retainTable, QueueManager queueManage, Trace t) {
	
		// All collaborators must be given here before handleAdminRequest or the getters run;
		// nothing checks for null.
		subscriptions = subsTable; 
		retained = retainTable;
		queueManager = queueManage;
		this.trace = t;
		 
		// Statistics restart from zero on every initialise, so counts cover only the time since
		// the last initialise.
		pubSubSentCounter = 0;
		pubSubReceivedCounter = 0;
		pubSubBytesSent = 0;
		pubSubBytesReceived = 0;

		queueSentCounter = 0;
		queueReceivedCounter = 0;
		queueBytesSent = 0;
		queueBytesReceived = 0;
		
		trace.traceNoArgs((byte) 1, this, (short) 31500);
	}

	/**
	 * @return The component identifier
	 */
	
	public byte getComponentId() {
		// Identifies this handler as component 4 when admin requests are routed to components.
		return 4;	
	}

	/**
	 * Processes an AdminRequest and produces an AdminResponse
	 * 
	 * @return The response
	 * 
	 * @see com.ibm.micro.internal.admin.shared.AdminRequest
	 * @see com.ibm.micro.internal.admin.shared.AdminResponse
	 */

	public AdminResponse handleAdminRequest(Transaction tran, AdminRequest request) {

		AdminResponse response = new AdminResponse();

		// The outer switch selects the action (0 read, 3 clear, 12 update, 2 create) and the inner
		// switch the request type; an unknown action or type fails the response with code 3.
		switch (request.getAction()) {
		case 0: // read
			switch (request.getType()) {	
			
			case 0:
				trace.traceNoArgs((byte) 8, this, (short) 31527);
				response.addProperty(new LongAdminProperty(
						"PubsRec", getMessagesReceived()));
				break;
				
			case 1:
				trace.traceNoArgs((byte) 8, this, (short) 31528);
				response.addProperty(new LongAdminProperty(
						"PubsSent", getMessagesSent()));
				break;
				
			case 21:
				trace.traceNoArgs((byte) 8, this, (short) 31509);
				response.addProperty(new LongAdminProperty(
						"PubSubPubsSent", getPubSubMessagesSent()));
				break;
				
			case 20:
				trace.traceNoArgs((byte) 8, this, (short) 31508);
				response.addProperty(new LongAdminProperty(
						"PubSubPubsRec", getPubSubMessagesReceived()));
				break;
			
			case 26:
				trace.traceNoArgs((byte) 8, this, (short) 31524);
				response.addProperty(new LongAdminProperty(
						"QueueMessagesSent", getQueueMessagesSent()));
				break;
				
			case 25:
				trace.traceNoArgs((byte) 8, this, (short) 31523);
				response.addProperty(new LongAdminProperty(
						"QueueMessagesRec", getQueueMessagesReceived()));
				break;
				
			case 5:
				trace.traceNoArgs((byte) 8, this, (short) 31526);
				response.addProperty(new LongAdminProperty(
						"BytesSent", getBytesSent()));
				break;
				
			case 4:
				trace.traceNoArgs((byte) 8, this, (short) 31525);
				response.addProperty(new LongAdminProperty(
						"BytesRec", getBytesReceived()));
				break;
				
			case 23:
				trace.traceNoArgs((byte) 8, this, (short) 31507);
				response.addProperty(new LongAdminProperty(
						"PubSubBytesSent", getPubSubBytesSent()));
				break;
				
			case 22:
				trace.traceNoArgs((byte) 8, this, (short) 31506);
				response.addProperty(new LongAdminProperty(
						"PubSubBytesRec", getPubSubBytesReceived()));
				break;
				
			case 28:
				trace.traceNoArgs((byte) 8, this, (short) 31522);
				response.addProperty(new LongAdminProperty(
						"QueueBytesSent", getQueueBytesSent()));
				break;
				
			case 27:
				trace.traceNoArgs((byte) 8, this, (short) 31529);
				response.addProperty(new LongAdminProperty(
						"QueueBytesRec", getQueueBytesReceived()));
				break;
				
			case 3:
				try {
					String topic = request.getStringProperty("Topic");
					trace.traceOneArg((byte) 8, this, (short) 31512, topic);
					Publication[] publications = null;
					// With no Topic property every retained publication is returned, through the
					// "#" wildcard.
					if (topic == null) {
						publications = getAllRetainedPublications();
					} else {
						publications = getRetainedPublications(topic);
					}

					// Each publication is added under the key "pub_" plus its array index, so keys
					// stay unique within one response.
					for (int i = 0; i < publications.length; i++) {
						Publication pub = publications[i];
						
						if (pub != null) {
							AdminProperties pubProps = new AdminProperties();
							pubProps.addProperty(new StringAdminProperty("Topic", pub.getTopic()));
							
							/* The payload holds the raw bytes of the message along with the offset at which
							 * the payload part begins, so only the bytes from that offset on are copied out.
							 */
							int length = pub.getPayload().payload.length - pub.getPayload().offset;
							// For example, a 20 byte buffer with offset 6 gives a 14 byte payload
							// copied from index 6.
							byte[] retainedPubPayload = new byte[length];
							System.arraycopy(pub.getPayload().payload, pub.getPayload().offset, retainedPubPayload, 0, length);
							pubProps.addProperty(new ByteArrayAdminProperty("Payload", retainedPubPayload));
							
							pubProps.addProperty(new IntAdminProperty("QOS", pub.getQos()));
							pubProps.addProperty(new StringAdminProperty("ClientId", pub.getOriginatingId()));
							response.addProperty(new AdminPropertiesAdminProperty("pub_" + i, pubProps));
						} else {
							System.out.println("DEBUG: pub was null"); 
						}
					}

				} catch (BrokerException e) {
					response.fail(e);
				} catch (BrokerComponentException e) {
					response.fail(e);
				}
				break;
				
			case 2:
				try {
					
					String topic = request.getStringProperty("Topic");
					String clientID = request.getStringProperty("ClientId");
					trace.traceTwoArgs((byte) 8, this, (short) 31511, clientID, topic);
					// ClientId takes precedence over Topic; with neither property given, all
					// subscriptions are listed.
					Subscription[] subscriptions = getSubscriptions(tran, topic, clientID);
					for (int i = 0; i < subscriptions.length; i++) {
						Subscription sub = subscriptions[i];
						if (sub != null) {
							AdminProperties subProps = new AdminProperties();
							subProps.addProperty(new StringAdminProperty("Topic", sub.getTopic()));
							subProps.addProperty(new StringAdminProperty("ClientId", sub.getOriginatingId()));
							subProps.addProperty(new StringAdminProperty("Context", sub.getContext()));
							subProps.addProperty(new IntAdminProperty("QOS", sub.getQos()));
							response.addProperty(new AdminPropertiesAdminProperty("sub_" + i, subProps));
						} else {
							System.out.println("DEBUG: sub was null"); 
						}
					}

				} catch (BrokerException e) {
					response.fail(e);
				}
				break;
				
			case 12:
				try {
					int lifecycle = request.getIntProperty("QueueLifecycle");
					trace.traceOneArg((byte) 8, this, (short) 31502, new Integer(lifecycle));
					Queue[] queues = queueManager.getApplicationQueues(lifecycle, tran);
					for (int i = 0; i < queues.length; i++)
					{
						AdminProperties props = new AdminProperties();
						props.addProperty(new IntAdminProperty("QueueLifecycle", queues[i].getLifecycle()));
						props.addProperty(new IntAdminProperty("MaxDepth", queues[i].getMaxDepth()));
						// Sizes are stored in bytes but reported in kilobytes and rounded down,
						// matching the times 1024 applied when a queue is created.
						props.addProperty(new IntAdminProperty("MaxMsgSize", queues[i].getMaximumMessageSize() /1024));
						props.addProperty(new LongAdminProperty("CreationDateTime", queues[i].getCreationTime()));
						props.addProperty(new LongAdminProperty("MsgExpiryDefault", queues[i].getMessageExpiryDefault()));
						response.addProperty(new AdminPropertiesAdminProperty(queues[i].getName(), props));
					}
				} catch (BrokerComponentException ex) {
					response.fail(ex);
				} catch (AdminException ex) {
					response.fail(ex);
				} 
				break;
			case 16:
				try {
					String queueName = request.getStringProperty("Name");
					trace.traceOneArg((byte) 8, this, (short) 31505, queueName);
					Queue queue = queueManager.getQueue(queueName, tran);
					long expiryTimeRemaining;
					// only queues with lifecycle 1 expire; all others report -1
					if(queue.getLifecycle() == 1)
					{
						// Remaining time is the queue expiry default minus the time since the
						// queue was last touched; for example 60000 - (now - lastTouched = 45000)
						// leaves 15000.
						expiryTimeRemaining = queueManager.getQueueExpiryDefault() - (System.currentTimeMillis() - queue.getLastTouchedTime());
						// A queue idle longer than the expiry default would give a negative value,
						// so it is reported as 0.
						if(expiryTimeRemaining < 0)
						{
							expiryTimeRemaining = 0;
						}
					}
					else
					{
						expiryTimeRemaining = -1;
					}
					response.addProperty(new LongAdminProperty("ExpiryTimeRemaining", expiryTimeRemaining));
				} catch (BrokerComponentException ex) {
					response.fail(ex);
				}
				break;
			case 14:
				try {
					String queueName = request.getStringProperty("Name");
					trace.traceOneArg((byte) 8, this, (short) 31504, queueName);
					Queue queue = queueManager.getQueue(queueName, tran);
					response.addProperty(new IntAdminProperty("CurrentDepth", queue.getDepth(tran)));
				} catch (BrokerComponentException ex) {
					response.fail(ex);
				}

				break;
			case 15:
				try {
					String queueName = request.getStringProperty("Name");
					trace.traceOneArg((byte) 8, this, (short) 31503, queueName);
					Queue queue = queueManager.getQueue(queueName, tran);
					response.addProperty(new IntAdminProperty("ConsumerCount",  queue.getOpenCount()));
				} catch (BrokerComponentException ex) {
					response.fail(ex);
				}
				break;
				
				
			case 6:
				try {
					
					String topic = request.getStringProperty("Topic");
					String clientID = request.getStringProperty("ClientId");
					trace.traceTwoArgs((byte) 8, this, (short) 31510, clientID, topic);
					Subscription[] subscriptions = getSubscriptions(tran, topic, clientID);
					// Uses the same client, topic or all precedence as the subscription listing,
					// so the count matches that list.
					response.addProperty(new IntAdminProperty("NumSubs",subscriptions.length));

				} catch (BrokerException e) {
					response.fail(e);
				}

				break;
			default:
				trace.traceOneArg((byte) 1, this, (short) 31517,  
						new Byte(request.getType()));
				response.fail(3); // not recognised

			}
			break;
		case 3: // clear
			switch (request.getType()) {

			case 2:
				try {

		
					String deleteSubTopic = request.getStringProperty("Topic");
					String deleteSubClientID = request.getStringProperty("ClientId");
					trace.traceTwoArgs((byte) 1, this, (short) 31515, deleteSubTopic, deleteSubClientID);

					// Subscriptions are found by topic first and then filtered by client, so a
					// null ClientId fails with an exception when compared against any match.
					Subscription[] gotSubscriptions = getSubscriptions(deleteSubTopic);
					for (int i = 0; i < gotSubscriptions.length; i++) {
						Subscription subscription = gotSubscriptions[i] ;
						if (subscription.getOriginatingId().equals(
								deleteSubClientID)) {
							subscriptions.remove(tran, subscription, true);
						}
					}  
					

				} catch (BrokerException e) {
					response.fail(e);
				}
				break;
			case 3:
				try {
					String topic = request.getStringProperty("Topic");
					trace.traceOneArg((byte) 1, this, (short) 31514, topic);
					// A clear request with no Topic clears every retained publication.
					if (topic == null) {
						topic = "#";
					}
					
					clearRetainedPublications(tran, topic);

				} catch (BrokerException e) {
					response.fail(e);
				}
				break;
				
			case 11:
				try {
					String queueName = request.getStringProperty("Name");
					trace.traceOneArg((byte) 1, this, (short) 31513, queueName);
					Queue queue = queueManager.getQueue(queueName, tran);
					// Force is passed on to the queue's delete; what it allows depends on the
					// queue.
					boolean force = request.getBooleanProperty("Force");
					queue.delete(force, tran);
				} catch (BrokerComponentException ex) {
					response.fail(ex);
				} catch (AdminException ex) {
					response.fail(ex);
				}
				break;
				
			default:
				trace.traceOneArg((byte) 1, this, (short) 31518, 
						new Byte(request.getType()));
				response.fail(3); // not recognised
			}
			break;
		case 12: // update
			switch (request.getType())
			{
			case 13:
				try
				{
					String queueName = request.getStringProperty("Name");
					trace.traceOneArg((byte) 1, this, (short) 31516, queueName);
					Queue queue = queueManager.getQueue(queueName, tran);
					queue.clear(tran);
				} 
				catch (BrokerComponentException ex) 
				{
					response.fail(ex);
				}
				break;
			default:
				trace.traceOneArg((byte) 1, this, (short) 31519, 
						new Byte(request.getType()));
				response.fail(3); // not recognised
			}break;
		case 2: // create
			switch (request.getType())
			{
				case 10:
					try 
					{
						String name = request.getStringProperty("Name");
						trace.traceOneArg((byte) 1, this, (short) 31501, name);

						CreateOptions options = queueManager.createCreateOptions(name);
						options.setMaxDepth(request.getIntProperty("MaxDepth"));

						// The MaxMsgSize property is in kilobytes and stored in bytes; for example
						// 4 becomes 4096.
						options.setMaxMessageSize(request.getIntProperty("MaxMsgSize")*1024);
						options.setMessageExpiryDefault(request.getLongProperty("MsgExpiryDefault"));
						// Queues created through admin requests are always application queues,
						// never system queues.
						options.setSystemQueue(false);
						queueManager.createQueue(options, tran);
					} catch (BrokerComponentException ex) 
					{
						response.fail(ex);
					} catch (AdminException ex) 
					{
						response.fail(ex);
					}
					
					break;
					// Any other create type fails as not recognised, like the other actions.
					default:
						response.fail(3); // not recognised
						
			}break;
		default:
			trace.traceOneArg((byte) 1, this, (short) 31520,
		     new Byte(request.getAction()));
			response.fail(3); // not recognised

		}
		

		// Failures are recorded in the response rather than thrown, so a response is always
		// returned.
		return response;

	}
	
	/**
	 * @return The subscriptions for the given client if one is given, otherwise those
	 * for the given topic, or all subscriptions if neither is given
	 */
	private Subscription[] getSubscriptions(Transaction tran, String topic, String clientID) throws BrokerException
	{
		// Client ID wins over topic; with neither given all subscriptions are returned.
		Subscription[] subscriptions; 
		if (clientID != null)
		{
			subscriptions = getSubscriptionsForClient(tran, clientID);
		}
		else
		{
			if (topic == null)
			{
				subscriptions = getAllSubscriptions(tran);
			}
			else
			{
				subscriptions = getSubscriptions(topic);
			}
		}
		return subscriptions;
	}
	
	 /**
     * Returns an array of current subscription records.
     * @return an array of current subscription records
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error.
     */
	 public Subscription[] getAllSubscriptions(Transaction tran) throws BrokerException
	 {
		 return subscriptions.getAllSubscription(tran);
	 }
	
	/**
     * Returns an array of subscription records that are defined against the
     * given topic wildcard.
     * @param topicWildcard The topic wildcard
     * @return an array of subscription records defined against the given topic wildcard.
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error.
     */
	
	public Subscription[] getSubscriptions(String topicWildcard) throws BrokerException
	{
		RecipientSet recips = subscriptions.get(topicWildcard);
		// The array is sized from the recipient set before iterating, so the set must not change
		// between sizing and copying.
		Subscription[] subs = new Subscription[recips.values().size()];
		
		Iterator it = recips.values().iterator();
		int i = 0;
		while(it.hasNext())
		{
			subs[i] = (Subscription) it.next();
			i++;
		}
		
		return subs;
	}
	
	/**
	 * The counter updates are synchronized so concurrent message handlers do not lose increments;
	 * the getters read without locking.
	 */
	public synchronized void incrementPubsSent()
	{
		pubSubSentCounter++;
	}
	
	public synchronized void incrementPubsReceived()
	{
		pubSubReceivedCounter++;
	}
	
	public synchronized void incrementBytesSent(int sent)
	{
		pubSubBytesSent += sent;
	}
	public synchronized void incrementBytesReceived(int received)
	{
		pubSubBytesReceived += received;
	}
	public synchronized void incrementQueueMessagesSent()
	{
		queueSentCounter++;
	}
	public synchronized void incrementQueueMessagesReceived()
	{
		queueReceivedCounter++;
	}
	public synchronized void incrementQueueBytesSent(int sent)
	{
		queueBytesSent += sent;
	}
	public synchronized void incrementQueueBytesReceived(int received)
	{
		queueBytesReceived += received;
	}
	/**
	 * @return All of the Subscriptions for the given clientID
	 * @throws BrokerException if this request cannot be actioned
	 */
	public Subscription[] getSubscriptionsForClient(Transaction tran, String clientID) throws BrokerException
	{
        return subscriptions.getForClientID(tran, clientID);
	}

	/**
	 * Tidies things up on shutdown.
	 */
	public void terminate() {
		trace.traceNoArgs((byte) 1, this, (short) 31521);

		// Requests that reach the tables after terminate fail with a NullPointerException; the
		// queue manager and trace are kept.
		subscriptions = null;
		retained = null;
	}


    /**
     * Clears the retained publication records for the given
     * topic wildcard.
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error
     */
    public void clearRetainedPublications(Transaction tran, String topicWildcard) throws BrokerException
    {
    	retained.remove(tran, topicWildcard);
    }
    
    /**
     * Returns an array of all the retained publication records
     * @return an array of all the retained publication records
     *
     *
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error
     */
    public Publication[] getAllRetainedPublications() throws BrokerException
    {
    	// "#" matches every topic, so this returns every retained publication.
    	return getRetainedPublications("#");
    }
    
    public long getBytesReceived()
    {
    	// Overall totals are the sum of the publish/subscribe and queue statistics.
    	return pubSubBytesReceived + queueBytesReceived;
    }
    
    public long getBytesSent()
    {
    	return pubSubBytesSent + queueBytesSent;
    }
    public long getMessagesReceived()
    {
    	// Two int counters are widened to long before summing, so the total does not wrap.
    	return (long) pubSubReceivedCounter + queueReceivedCounter;
    }
    public long getMessagesSent()
    {
    	return (long) pubSubSentCounter + queueSentCounter;
    }
    public long getPubSubBytesReceived()
    {
    	return this.pubSubBytesReceived;
    }
    public long getPubSubBytesSent()
    {
    	return this.pubSubBytesSent;
    }
    public long getPubSubMessagesReceived()
    {
    	return this.pubSubReceivedCounter;
    }
    public long getPubSubMessagesSent()
    {
    	return this.pubSubSentCounter;
    }
    public long getQueueBytesReceived()
    {
    	return this.queueBytesReceived;
    }
    public long getQueueBytesSent()
    {
    	return this.queueBytesSent;
    }
    public long getQueueMessagesReceived()
    {
    	return this.queueReceivedCounter;
    }
    public long getQueueMessagesSent()
    {
    	return this.queueSentCounter;
    }
     /**
     * Returns an array of the retained publication records that
     * match the given wildcarded topic
     * @param wildcardedTopic The wildcarded topic
     * @return an array of retained publication records
     *
     *
     * @throws BrokerException if this request cannot be actioned
     * for reasons of a broker error
     */
	public Publication[] getRetainedPublications(String wildcardedTopic)
			throws BrokerException {
		// A null iterator from the retain table is treated as no matches, giving an empty array
		// rather than null.
		Iterator it = retained.get(null, wildcardedTopic);
		ArrayList results = new ArrayList();
		if (it != null) {
			while (it.hasNext()) {
				Publication retainedPub = (Publication) it.next();
				results.add(retainedPub);
			}
		}

		return (Publication[]) results.toArray(new Publication[results.size()]);
	}
	    

}
