/*
 * Implements a broker-side session that owns a set of consumers and producers, keyed by integer
 * id, and gives them all one shared persistence transaction. Sends made in the current transaction
 * are recorded so that commit can check the client's lists of sent and received message ids
 * against what the broker holds before committing. After each commit or rollback a fresh
 * transaction is created and passed to every member, unless deletion is pending, and then
 * asynchronous consumers are woken. The state field tracks the session's lifecycle. Stopping and
 * deleting are two-phase: members are notified, and the session finishes only when they call back
 * through consumerStopped, producerDeleted or consumerDeleted. transactionLock serialises commit,
 * rollback, getMessages and the recording of sends.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageConsumer;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProducer;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.Session;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * A Session provider for the internal broker
 * 
 */
public class SessionProvider implements Session {

	private BrokerServiceProvider serviceProvider = null;

	private boolean transacted = false;

	/**
	 * The one transaction shared by every consumer and producer. It is null between commit or
	 * backout and the next createTransactions call.
	 */
	private Transaction sessionTransaction = null;

	/**
	 * Consumers keyed by an Integer consumer id; entries are removed only when the consumer
	 * reports back through consumerDeleted.
	 */
	private Hashtable consumers = null;

	/**
	 * Producers keyed by an Integer producer id; entries are removed only through producerDeleted.
	 */
	private Hashtable producers = null;

	private int sessionID = 0;

	private MessageDispatcher messageDispatcher = null;

	/**
	 * Producers deleted from a transacted session while they still had pending messages. Commit
	 * commits them and rollback discards them; either way each is then deleted with -1 and the
	 * list is emptied. Their received ids still count in the commit checks.
	 */
	private ArrayList pendingProducers = null;

	/**
	 * Messages and ids recorded by newMessageToCommit in the current transaction, with the async
	 * pair holding the subset sent asynchronously. All four are replaced together on commit,
	 * rollback or auto-commit.
	 */
	private Vector sentMessagesToCommit = new Vector();
	private Vector asyncMessagesToCommit = new Vector();
	private Vector sentMessageIdsToCommit = new Vector();
	private Vector asyncMessageIdsToCommit = new Vector();

	protected IComponentLog log = null;
	private Trace trace;

	private BrokerConnection brokerConnection = null;

	private String clientID;

	/**
	 * Range of ids handed out by getNextMessageID, which wraps from MAX_MSG_ID back to MIN_MSG_ID.
	 */
	private static final int MIN_MSG_ID = 1;
	private static final int MAX_MSG_ID = 65535;

	/**
	 * getNextMessageID increments before it returns, so the first id handed out is 2, not
	 * MIN_MSG_ID.
	 */
	private int messageIDCount = MIN_MSG_ID;

	// Possible session states
	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTED = 1;
	private static final int STATE_DELETE_PENDING = 2;
	private static final int STATE_DELETED = 3;
	private static final int STATE_STOP_PENDING = 4;
	
	/**
	 * The session starts stopped; it becomes STATE_STARTED only through connectionStarted.
	 */
	private int state = STATE_STOPPED;

	/**
	 * The msgId given to delete, kept so it can be reported to the connection when the last
	 * producer or consumer confirms deletion.
	 */
	private int pendingDeleteID = 0;

	// Initially no persistent messages are waiting to be committed in this session
	private boolean allNonPersistentSends = true;

	/**
	 * Number of consumers that still have to call consumerStopped before a pending stop completes.
	 */
	private int consumerStopCount = 0;

	/**
	 * Guards the transaction and the recorded-send vectors. getLock exposes it so callers can hold
	 * it across their own work.
	 */
	private Object transactionLock = new Object();
	
	/**
	 * Cleared after every commit and rollback, just before async consumers are woken.
	 */
	private Boolean asyncMessageInflight = new Boolean(false);
	
	/**
	 * Lets clearRollbackState reach the connection only on its first call.
	 */
	private boolean cleanSession = true;

	/**
	 * Only stores the collaborators and creates empty maps; no transaction exists until
	 * createTransactions first runs.
	 */
	public SessionProvider(int sessionId, BrokerServiceProvider p, boolean txed, MessageDispatcher d,
			BrokerConnection c, String clientID, IComponentLog inLog, Trace trace) 
	{
		serviceProvider = p;
		transacted = txed;
		sessionID = sessionId;
		consumers = new Hashtable();
		producers = new Hashtable();
		pendingProducers = new ArrayList();
		messageDispatcher = d;
		brokerConnection = c;

		this.clientID = clientID;

		log = inLog;
		this.trace = trace;
	}

	public BrokerConnection getBrokerConnection() {
		return brokerConnection;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public MessageConsumer getConsumer(int cid) {
		return (MessageConsumer) consumers.get(new Integer(cid));
	}

	/**
	 * 
	 * @throws com.ibm.micro.spi.BrokerComponentException
	 */
	private void createTransactions() throws BrokerComponentException {
		// check if a reference to a transaction exists
		if (sessionTransaction == null) {
			// A transaction is created only when none exists, so repeated calls reuse it.
			// Consumers and producers are still re-pointed each time, so members added after a
			// commit pick up the new transaction.
			sessionTransaction = serviceProvider.getPersistence()
					.createTransaction();
		}
		refreshConsumerTransactions();
		refreshProducerTransactions();
	}

	/**
	 * Commit the current Session transaction
	 */
	public void commit(int msgId, int[] sentMessageIds, int[] rcvdMessageIds) throws BrokerComponentException
	{
		trace.traceTwoArgs((byte) 1, this, (short) 20018, clientID, new Integer(sessionID));
		// Null id arrays count as empty, so such a commit passes only when the producers hold no
		// received messages.
		if (sentMessageIds == null) sentMessageIds = new int[0];
		if (rcvdMessageIds == null) rcvdMessageIds = new int[0];
		synchronized(transactionLock)
		{
			createTransactions();
			boolean mismatch = false;
			// The broker must hold at least as many sent ids as the client lists and exactly as
			// many received ids, and then every listed id must be present. Example: broker sent
			// {5,6,7} and the client lists {5,7}, so commit proceeds; a list of {5,8} fails on 8.
			// Broker received 2 and client lists 3, so it fails.
			if ((sentMessageIdsToCommit.size() < sentMessageIds.length) ||
				(getReceivedMessagesLength() != rcvdMessageIds.length))
			{
				mismatch = true;
			} else
			{
				mismatch = !intArrayMatchesVector(sentMessageIds, sentMessageIdsToCommit);
				if (!mismatch)
				{
					mismatch = !intArrayMatchesVector(rcvdMessageIds, getAllReceivedMessageIDs());
				}
			}
			if (mismatch)
			{
				// On mismatch both views are logged and the call fails before any producer or
				// transaction is committed, so the recorded state is kept for a later commit or
				// rollback.
				Vector gotRecs = convertIntsToVector(rcvdMessageIds);
				Vector gotSends = convertIntsToVector(sentMessageIds);
				log.error(1901, new Object[] { serviceProvider.getClientInformation().getClientId(),
						new Integer(sessionID), sentMessagesToCommit, getAllReceivedMessageIDs(), gotSends, gotRecs });
				throw new BrokerComponentException();
			}

			// Commit all producer operations
			Collection prodCollection = producers.values();
			Iterator prodIter = prodCollection.iterator();
			while (prodIter.hasNext()) {
				MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
				producer.commit();
			}

			// Pending producers are committed, then finally deleted and dropped.
			prodIter = pendingProducers.iterator();
			while (prodIter.hasNext()) 
			{
				MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
				producer.commit();
				producer.delete(-1);
			}
			pendingProducers.clear();

			// With commit true, each recorded sent message is passed to deliveryComplete with the
			// still-open sessionTransaction, so those updates land in the commit that follows.
			resetTransactionStateVariables(true);
			
			/* Commit the session transaction */
			try 
			{
				if (sessionTransaction != null) {
					trace.traceManyArgs((byte) 64, this, (short) 20032, new Object[] { sessionTransaction.toString(), clientID });
					// On ObjectManagerException the reference is not cleared and the async flag
					// and wake-up below are skipped.
					sessionTransaction.commit(false);
					sessionTransaction = null;
				}
			} catch (ObjectManagerException e) 
			{
				log.ffdc(e, false);
				throw new BrokerComponentException(e);
			}
			
			// No new transaction is made once deletion is pending, so a deleting session ends
			// without one.
			if (state != STATE_DELETE_PENDING)
			{
				createTransactions();
			}		
			setAsyncMessageInflight(false);
			wakeUpAsyncConsumers();
		}
	}

	/**
	 * Boxes the client's ids only so they can be logged alongside the broker's vectors.
	 */
	private Vector convertIntsToVector(int[] ints)
	{
		Vector v = new Vector();
		for (int i=0; i<ints.length; i++)
		{
			v.add(new Integer(ints[i]));
		}
		return v;
	}

	/**
	 * Calls readyForNextAsyncMessage exactly once on each asynchronous consumer, removing them
	 * from a snapshot in random order. Example: with three async consumers it makes three calls,
	 * each choosing from those still left.
	 */
	private void wakeUpAsyncConsumers() 
	{
		Vector asyncConsumers = new Vector();
		Enumeration consumerKeys = consumers.keys();
		while (consumerKeys.hasMoreElements())
		{
			MessageConsumer c = (MessageConsumer)consumers.get(consumerKeys.nextElement());
			if (c.isAsynchronous())
			{
				asyncConsumers.add(c);
			}
		}
		while (!asyncConsumers.isEmpty())
		{
			Random random = new Random(System.currentTimeMillis());
			int targetIndex = random.nextInt(asyncConsumers.size());
			MessageConsumer c = (MessageConsumer)asyncConsumers.remove(targetIndex);
			c.readyForNextAsyncMessage();
		}
	}

	/**
	 * The commit flag decides only whether deliveryComplete is reported; a rollback discards the
	 * recorded messages silently.
	 */
	private void resetTransactionStateVariables(boolean commit) throws BrokerComponentException
	{
		allNonPersistentSends = true;
		resetProducerTransactionStateVariables();
		if (commit)
		{
			Iterator iterator = sentMessagesToCommit.iterator();
			while(iterator.hasNext())
			{
				ManagedMessage message = (ManagedMessage)iterator.next();
				serviceProvider.deliveryComplete(message, sessionTransaction);
			}
		}
		// New vectors replace the old ones rather than clearing them, so the iteration above is
		// not disturbed.
		sentMessagesToCommit = new Vector();
		sentMessageIdsToCommit = new Vector();
		asyncMessagesToCommit = new Vector();
		asyncMessageIdsToCommit = new Vector();
	}

	/**
	 * A subset test only: order and duplicates are ignored, so {3,3} matches a vector holding {3},
	 * and an empty array always matches.
	 */
	private boolean intArrayMatchesVector(int[] intArray, Vector v) 
	{
		Vector newintsVector = new Vector();
		for (int i=0; i<intArray.length; i++)
		{
			newintsVector.addElement(new Integer(intArray[i]));
		}
		if (!v.containsAll(newintsVector)) return false;
		return true;
	}

	/**
	 * Wraps both ids as one-element lists, so exactly one received message must be recorded across
	 * the producers.
	 */
	public void commit(int msgId, int sentMessageId, int rcvdMessageId) throws BrokerComponentException 
	{
		commit(msgId, new int[] { sentMessageId }, new int[] { rcvdMessageId });
	}

	/**
	 * Roll the current Session transaction back
	 */
	public void rollback(int msgId) throws BrokerComponentException {
		trace.traceTwoArgs((byte) 1, this, (short) 20019, clientID, new Integer(sessionID));
		synchronized(transactionLock)
		{
			try 
			{
				// Pending producers are deleted without being committed.
				Iterator prodIter = pendingProducers.iterator();
				while (prodIter.hasNext()) 
				{
					MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
					producer.delete(-1);
				}
				pendingProducers.clear();
				// Recorded state is discarded without deliveryComplete before the transaction is
				// backed out.
				resetTransactionStateVariables(false);
				if (sessionTransaction != null) 
				{
					sessionTransaction.backout(false);
					sessionTransaction = null;
				}
			} catch (ObjectManagerException e) 
			{
				throw new BrokerComponentException(e);
			}

			// As in commit, a replacement transaction is created only while deletion is not
			// pending.
			if (state != STATE_DELETE_PENDING)
			{
				createTransactions();
			}

			setAsyncMessageInflight(false);
			wakeUpAsyncConsumers();
		}

	}

	/**
	 * Points every consumer at the current sessionTransaction, which createTransactions has just
	 * ensured.
	 */
	private void refreshConsumerTransactions() {
		// get all the MessageConsumerProvider instances and reset the
		// transaction
		Enumeration cKeys = consumers.keys();
		MessageConsumerProvider mcp;

		while (cKeys.hasMoreElements()) 
		{
			mcp = (MessageConsumerProvider) consumers.get(cKeys.nextElement());
			mcp.setTransactionObject(sessionTransaction);
		}
	}

	/**
	 * Delete this SessionProvider
	 */
	public boolean delete(int msgId) throws BrokerComponentException {

		// Makes sure a transaction exists before any member is notified.
		createTransactions();
		Enumeration pKeys = producers.keys();
		Enumeration cKeys = consumers.keys();

		// Uncommitted work is measured before any rollback below, so the result reflects the state
		// at the time delete was called.
		boolean result = hasUncommittedWork();
		// An msgId of -1 means a teardown: consumers are told to stop and the open work is rolled
		// back first.
		if (msgId == -1) {
			connectionStopped();
			rollback(msgId);
		}
		state = STATE_DELETE_PENDING; // Go into delete pending state
		pendingDeleteID = msgId;

		// Inform the producers that we are deleting the session.
		// Producers will then call SessionDeleted() once they have
		// prepared for the deletion.
		if (pKeys.hasMoreElements()) {
			// If any producers exist, only producers are notified; consumers are notified only
			// when there are no producers. Each member later calls producerDeleted or
			// consumerDeleted, and that call completes the deletion.
			while (pKeys.hasMoreElements()) {
				Object pKey = pKeys.nextElement();
				MessageProducer p = (MessageProducer) producers.get(pKey);
				p.sessionDeleted(msgId);
			}
		} else if (cKeys.hasMoreElements()) {
			while (cKeys.hasMoreElements()) {
				Object cKey = cKeys.nextElement();
				MessageConsumer c = (MessageConsumer) consumers.get(cKey);
				c.sessionDeleted(msgId);
			}
		} else {
			// With no members the deletion completes at once and the connection is told.
			rollback(msgId);
			state = STATE_DELETED;
			brokerConnection.sessionDeleted(msgId, sessionID);
		}
		return result;
	}

	/**
	 * Lets callers serialise their own work with commit, rollback and getMessages.
	 */
	public Object getLock() {
		return transactionLock;
	}

	/**
	 * The consumer is looked up outside the lock; an unknown id is logged as 1902 and fails before
	 * the lock is taken.
	 */
	public void getMessages(int msgId, int consumerId, boolean copy, int numOfMessages, long timeout, boolean all)
			throws BrokerComponentException 
	{
		MessageConsumer con = (MessageConsumer) consumers.get(new Integer(consumerId));
		if (con == null) {
			log.error(1902, new Object[] { serviceProvider.getClientInformation().getClientId(),
					new Integer(consumerId), new Integer(sessionID) });
			throw new BrokerComponentException();
		}
		synchronized(transactionLock)
		{
			con.getMessages(msgId, copy, numOfMessages, timeout, all);
		}
	}

	/**
	 * Same as the counted form, without a message count.
	 */
	public void getMessages(int msgId, int consumerId, boolean copy, long timeout, boolean all)
			throws BrokerComponentException 
	{
		MessageConsumer con = (MessageConsumer) consumers.get(new Integer(consumerId));
		if (con == null) {
			log.error(1902, new Object[] { serviceProvider.getClientInformation().getClientId(),
					new Integer(consumerId), new Integer(sessionID) });
			throw new BrokerComponentException();
		}
		synchronized(transactionLock)
		{
			con.getMessages(msgId, copy, timeout, all);
		}
	}

	/**
	 * 
	 * @throws com.ibm.micro.spi.QueueFullException
	 * @throws com.ibm.micro.spi.BrokerComponentException
	 */
	public MessageConsumer createConsumer(int msgId, int consumerId, MessageDestination dest,
			boolean exclusive) throws QueueFullException, BrokerComponentException 
	{
		trace.traceManyArgs((byte) 1, this, (short) 20020, new Object[] { clientID, new Integer(sessionID), new Integer(consumerId), dest.getName(), new Boolean(exclusive) });
		// A duplicate consumer id is rejected with 1911 and the existing consumer is left in
		// place.
		if (consumers.get(new Integer(consumerId)) != null) {
			throw new BrokerComponentException(new BrokerException(1911,
							new Object[] { serviceProvider.getClientInformation().getClientId(),
									new Integer(consumerId) }));
		}

		// The transaction must exist before the consumer is built, because its constructor
		// receives the current reference.
		createTransactions();

		MessageConsumer c = new MessageConsumerProvider(consumerId, this, dest,
				exclusive, serviceProvider, messageDispatcher,
				sessionTransaction, log);

		consumers.put(new Integer(consumerId), c);
		return c;
	}

	/**
	 * 
	 * @throws com.ibm.micro.spi.BrokerComponentException
	 */
	public void deleteConsumer(int msgId, int consumerId) throws BrokerComponentException 
	{
		// An unknown id is ignored. A known consumer stays in the map until it calls
		// consumerDeleted.
		trace.traceThreeArgs((byte) 1, this, (short) 20021, clientID, new Integer(sessionID), new Integer(consumerId));
		createTransactions();
		MessageConsumer c = getConsumer(consumerId);
		if (c != null) {
			c.delete(msgId);
		}
	}

	/**
	 * 
	 * @throws com.ibm.micro.spi.BrokerComponentException
	 */
	public void setAsynchronousConsumer(int MsgId, int consumerId,
			boolean async) throws BrokerComponentException {
		// An unknown consumer is logged as 1902 and the call fails.
		MessageConsumer c = getConsumer(consumerId);
		if (c != null) {
			c.setAsynchronous(async);
		} else {
			log.error(1902, new Object[] { serviceProvider.getClientInformation().getClientId(), 
			new Integer(consumerId), new Integer(sessionID) });
			throw new BrokerComponentException();
		}
	}

	/**
	 * Called when a Producer has cleared up all associations with the Producer
	 * 
	 * @param producerId
	 */
	public void producerDeleted(int messageId, int producerId) {
		// While deletion is pending, the last producer to report rolls back the session, logging
		// any failure rather than throwing, and the connection is told using pendingDeleteID.
		// Otherwise the producer's own messageId is answered.
		producers.remove(new Integer(producerId));

		if (state == STATE_DELETE_PENDING) {
			if (producers.size() == 0) {
				try {
					rollback(messageId);
				} catch (BrokerComponentException e) {
					log.ffdc(1912, new Object[] {
							serviceProvider.getClientInformation().getClientId(), new Integer(sessionID) }, e, false);
				}

				state = STATE_DELETED;
				brokerConnection.sessionDeleted(pendingDeleteID, sessionID);
			}
		} else {
			messageDispatcher.sendReply(messageId);
		}
	}

	/**
	 * Called when a Consumer has cleared up all associations with the Consumer
	 * 
	 * @param consumerId
	 */
	public void consumerDeleted(int messageID, int consumerId) {
		// Mirrors producerDeleted for consumers, finishing the deletion when the consumer map
		// becomes empty.
		consumers.remove(new Integer(consumerId));

		if (state == STATE_DELETE_PENDING) {
			if (consumers.size() == 0) {
				try {
					rollback(messageID);
				} catch (BrokerComponentException e) {
					log.ffdc(1912, new Object[] {
							serviceProvider.getClientInformation().getClientId(), new Integer(sessionID) }, e, false);
				}

				state = STATE_DELETED;
				brokerConnection.sessionDeleted(pendingDeleteID, sessionID);
			}
		} else {
			messageDispatcher.sendReply(messageID);
		}
	}

	/**
	 * Called when a Consumer has stopped
	 * 
	 * @param consumerId
	 */
	public void consumerStopped(int consumerId) {
		// Counts down only during a pending stop; the last consumer to report moves the session to
		// stopped and tells the connection.
		if (state == STATE_STOP_PENDING) {
			consumerStopCount--;
			if (consumerStopCount == 0) {
				state = STATE_STOPPED;
				brokerConnection.sessionStopped(sessionID);
			}
		}
	}

	public boolean isTransacted() {
		return transacted;
	}

	public boolean isStarted() {
		return state == STATE_STARTED;
	}

	public int getSessionID() {
		return sessionID;
	}

	public void connectionStarted() throws QueueFullException,
			BrokerComponentException {

		// Every consumer is started before the session reports itself started.
		Enumeration e = consumers.keys();
		MessageConsumer c;

		while (e.hasMoreElements()) {
			c = (MessageConsumer) consumers.get(e.nextElement());
			c.connectionStarted();
		}

		state = STATE_STARTED;
	}

	public void connectionStopped() throws BrokerComponentException {

		// The pending state is set before consumers are told, so their consumerStopped callbacks
		// are counted; with no consumers the stop completes at once.
		state = STATE_STOP_PENDING;

		if (consumers.size() == 0) {
			brokerConnection.sessionStopped(sessionID);
			state = STATE_STOPPED;
		} else {

			// The count is set before any consumer is notified, so every callback has a matching
			// decrement.
			consumerStopCount = consumers.size();

			Enumeration e = consumers.keys();
			MessageConsumer c;

			while (e.hasMoreElements()) {
				c = (MessageConsumer) consumers.get(e.nextElement());
				c.connectionStopped();
			}
		}

	}

	/**
	 * Records a message sent within the current transaction
	 * 
	 * @param message
	 */
	public void newMessageToCommit(ManagedMessage message, int messageId, boolean async) {

		// Marks the transaction as holding persistent work, which blocks the auto-commit in
		// nonPersistentMessageSent. The ids feed the commit check, isMessageAsync and
		// getNextMessageID.
		synchronized(transactionLock)
		{
			allNonPersistentSends = false;
			sentMessagesToCommit.add(message);
			sentMessageIdsToCommit.add(new Integer(messageId));
			if (async)
			{
				asyncMessagesToCommit.add(message);
				asyncMessageIdsToCommit.add(new Integer(messageId));
			}
		}
	}

	public void newMessageToCommit(ManagedMessage message, int messageId) {
		newMessageToCommit(message, messageId, false);
	}

	/**
	 * Skips ids still awaiting commit. Example: with the counter at 65535 the next value 65536
	 * wraps to 1, and if 1 is pending it moves on to 2.
	 */
	public int getNextMessageID() {
		do {
			messageIDCount++;
			if (messageIDCount > MAX_MSG_ID) {
				messageIDCount = MIN_MSG_ID;
			}
		} while (sentMessageIdsToCommit.contains(new Integer(messageIDCount)));
		return messageIDCount;
	}

	/**
	 * 
	 * @throws com.ibm.micro.spi.BrokerComponentException
	 */
	public void nonPersistentMessageSent() throws BrokerComponentException {

		// If non transacted then commit the transaction automatically
		if (!transacted && allNonPersistentSends) {
			// Auto-commits only for a non-transacted session that has recorded no persistent send
			// since the last reset. The recorded state is dropped and a new transaction made; a
			// commit failure is logged as 1907, not thrown.
			try {
				synchronized(transactionLock)
				{
					allNonPersistentSends = true;
					sentMessagesToCommit = new Vector();
					sentMessageIdsToCommit = new Vector();
					asyncMessagesToCommit = new Vector();
					asyncMessageIdsToCommit = new Vector();
					if (sessionTransaction != null) {
						trace.traceManyArgs((byte) 64, this, (short) 20033, new Object[] { sessionTransaction.toString(), clientID });
						sessionTransaction.commit(false);
						sessionTransaction = null;
						createTransactions();
					}
				}
			} catch (ObjectManagerException e) {
				log.ffdc(1907, new Object[] {
						serviceProvider.getClientInformation().getClientId(),
						new Integer(sessionID) }, e, false);
			}
		}
	}

	/**
	 * Throws IllegalStateException when any consumer here has a durable destination with that
	 * subscription name; otherwise the connection deletes the subscription.
	 */
	public void deleteDurableSubscription(String durableSubName)
			throws BrokerComponentException {
		// Notify the connection that the durable subscription has been deleted
		// only if this session holds no active consumer whose durable
		// subscription name is the same as that being deleted
		Enumeration e = consumers.keys();
		MessageConsumer c;
		while (e.hasMoreElements()) {
			c = (MessageConsumer) consumers.get(e.nextElement());
			if (c.getDestination().isDurable()) {
				if (c.getDestination().getDurableSubscription().equals(
						durableSubName)) {
					// Found an active MessageConsumerProvider
					// for the durable sub, so don't notify the connection
					throw new IllegalStateException();
				}
			}

		}
		brokerConnection.deleteNamedDurableSubscription(durableSubName);
	}

	public MessageProducer createProducer(int msgId, int producerId, MessageDestination dest,
			boolean exclusive) throws BrokerComponentException 
	{
		trace.traceFourArgs((byte) 1, this, (short) 20022, clientID, new Integer(sessionID), new Integer(producerId), dest.getName());
		// A duplicate producer id is rejected with 1913.
		if (producers.get(new Integer(producerId)) != null) {
			throw new BrokerComponentException(new BrokerException(1913,
							new Object[] {serviceProvider.getClientInformation().getClientId(),
									new Integer(producerId) }));
		}

		// The transaction must exist before the producer is built, because its constructor
		// receives the current reference.
		createTransactions();

		MessageProducer p = new MessageProducerProvider(producerId, this,
				dest, exclusive, serviceProvider, sessionTransaction, log);

		producers.put(new Integer(producerId), p);
		return p;
	}

	public void deleteProducer(int msgId, int producerId)
			throws BrokerComponentException 
	{
		// In a transacted session a producer with pending messages is kept in pendingProducers, so
		// the next commit still commits its work, and it is deleted now either way.
		trace.traceThreeArgs((byte) 1, this, (short) 20023, clientID, new Integer(sessionID), new Integer(producerId));
		createTransactions();
		MessageProducer p = getProducer(producerId);
		if (p != null) {

			if (!p.isPendingMessagesEmpty() && isTransacted()) {
				pendingProducers.add(p);
			}
			p.delete(msgId);
		}
	}

	/**
	 * 
	 * @param pid
	 * @return
	 */
	public MessageProducer getProducer(int pid) {
		return (MessageProducer) producers.get(new Integer(pid));
	}

	/**
	 * Returns the first producer whose getDestination() equals the destination name. Otherwise it
	 * creates a producer, passing msgId as the producer id.
	 */
	public MessageProducer getOrCreateProducer(int msgId,
			MessageDestination d) throws BrokerComponentException {
		MessageProducer producer = null;
		String destination = d.getName();

		Enumeration prodEnum = producers.keys();
		while (prodEnum.hasMoreElements()) {
			Integer producerID = (Integer) prodEnum.nextElement();
			producer = (MessageProducerProvider) producers.get(producerID);
			if (producer.getDestination().equals(destination)) {
				return producer;
			}
		}

		producer = createProducer(0, msgId, d, false);
		return producer;
	}

	/**
	 * Points every live producer at the current sessionTransaction; pending producers are not
	 * updated.
	 */
	private void refreshProducerTransactions() {

		Enumeration pKeys = producers.keys();

		while (pKeys.hasMoreElements()) {
			MessageProducerProvider mpp = (MessageProducerProvider) producers.get(pKeys.nextElement());
			mpp.setTransactionObject(sessionTransaction);
		}

	}

	/**
	 * Method to reset the transaction state variables on each producer in the
	 * session
	 */
	private void resetProducerTransactionStateVariables() {

		// Clears per-transaction state on live producers only.
		Enumeration pKeys = producers.keys();

		while (pKeys.hasMoreElements()) {
			MessageProducerProvider mpp = (MessageProducerProvider) producers.get(pKeys.nextElement());
			mpp.clearTransactionStateVariables();
		}
	}

	/**
	 * 
	 * @return
	 */
	private boolean receivedMessagesEmpty() {
		boolean retVal = true;

		Collection prodCollection = producers.values();
		Iterator prodIter = prodCollection.iterator();
		while (prodIter.hasNext()) {
			MessageProducerProvider producer = (MessageProducerProvider) prodIter
					.next();
			if (!producer.isRecievedMessagesEmpty()) {
				retVal = false;
				return retVal;
			}
		}

		return retVal;
	}

	/**
	 * Sums received counts over live and pending producers, the same set that
	 * getAllReceivedMessageIDs collects, so commit's length check and subset check agree.
	 */
	private int getReceivedMessagesLength() {
		int totalLength = 0;
		Collection prodCollection = producers.values();
		Iterator prodIter = prodCollection.iterator();
		while (prodIter.hasNext()) 
		{
			MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
			totalLength = totalLength + producer.getNumReceivedMessages();
		}

		prodIter = pendingProducers.iterator();
		while (prodIter.hasNext()) 
		{
			MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
			totalLength = totalLength + producer.getNumReceivedMessages();
		}
		return totalLength;
	}

	/**
	 * Concatenates the ids in producer order and keeps any duplicates.
	 */
	private Vector getAllReceivedMessageIDs() {
		Vector allMessageIds = new Vector();
		Collection prodCollection = producers.values();
		Iterator prodIter = prodCollection.iterator();
		while (prodIter.hasNext()) {
			MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
			Vector recievedMessages = producer.getReceivedMessages();
			int length = recievedMessages.size();
			for (int i=0; i<length; i++)
			{
				allMessageIds.add(recievedMessages.get(i));
			}
		}

		prodIter = pendingProducers.iterator();
		while (prodIter.hasNext()) 
		{
			MessageProducerProvider producer = (MessageProducerProvider) prodIter.next();
			Vector recievedMessages = producer.getReceivedMessages();
			int length = recievedMessages.size();
			for (int i=0; i<length; i++)
			{
				allMessageIds.add(recievedMessages.get(i));
			}
		}

		return allMessageIds;
	}

	public boolean isMessageAsync(int messageID) {
		// Message ids of uncommitted messages are unique, so if the id is in the asyncMessageIdsToCommit
		// list then the message was sent asynchronously
		return asyncMessageIdsToCommit.contains(new Integer(messageID));
	}

	/**
	 * Reads the flag that commit and rollback clear.
	 */
	public boolean isAsyncMessageInflight() {
		// We use the asyncMessageInFlight as a synchronization object as well
		// since it's a good close proxy to associate the data with. 
		synchronized(asyncMessageInflight) 
		{
			return asyncMessageInflight.booleanValue();
		}

	}

	public void setAsyncMessageInflight(boolean asyncInflight) {

		synchronized(asyncMessageInflight)
		{
			asyncMessageInflight = new Boolean(asyncInflight);
		}

	}

	/**
	 * Only the first call per session clears the connection's rolled-back session ids for this
	 * client.
	 */
	public void clearRollbackState() throws BrokerComponentException 
	{
		if (cleanSession)
		{
			brokerConnection.clearRolledBackSessionIds(serviceProvider.getClientInformation().getClientId());
			cleanSession = false;
		}
	}

	private boolean hasUncommittedWork() 
	{
		// An asynchronous send is stored in both sent and async vectors, so it counts twice here;
		// only whether the total is above zero matters.
		return (asyncMessagesToCommit.size() + sentMessagesToCommit.size() + getReceivedMessagesLength()) > 0;
	}
	
}
