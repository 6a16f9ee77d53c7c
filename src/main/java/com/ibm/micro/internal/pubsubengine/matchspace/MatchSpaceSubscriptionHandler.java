package com.ibm.micro.internal.pubsubengine.matchspace;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.persistence.KeyedWrapper;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.persistence.TreeMapIterator;
import com.ibm.micro.internal.pubsubengine.RecipientSet;
import com.ibm.micro.internal.pubsubengine.SubscriptionTable;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.LinkedList;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.ws.objectManager.TreeMap;
import com.ibm.ws.sib.matchspace.BadMessageFormatMatchingException;
import com.ibm.ws.sib.matchspace.Conjunction;
import com.ibm.ws.sib.matchspace.EvalCache;
import com.ibm.ws.sib.matchspace.Identifier;
import com.ibm.ws.sib.matchspace.InvalidTopicSyntaxException;
import com.ibm.ws.sib.matchspace.MatchSpace;
import com.ibm.ws.sib.matchspace.MatchTarget;
import com.ibm.ws.sib.matchspace.Matching;
import com.ibm.ws.sib.matchspace.MatchingException;
import com.ibm.ws.sib.matchspace.QuerySyntaxException;
import com.ibm.ws.sib.matchspace.Selector;
import com.ibm.ws.sib.matchspace.tools.MatchParser;
import com.ibm.ws.sib.matchspace.tools.PositionAssigner;
import com.ibm.ws.sib.matchspace.tools.Resolver;
import com.ibm.ws.sib.matchspace.tools.TopicSyntaxChecker;
import com.ibm.ws.sib.matchspace.tools.Transformer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subscription table kept in two forms: a persisted TreeMap of client id to a wrapped LinkedList
 * of subscription tokens, and an in-memory MatchSpace rebuilt from that map by restore() at
 * construction.
 */
public class MatchSpaceSubscriptionHandler implements SubscriptionTable
{

	private static final long serialVersionUID = 200L;
	public static final String SUBSCRIPTION_TABLE_NAME = "MBSubscriptionTable";
	public static final String TEMP_SUBSCRIPTION_TABLE_NAME = "MBTempSubscriptionTable";

	/**
	 * Match space cache.
	 */
	private EvalCache cache = null;

	/**
	 * @serial map holding subscriptions (keyed by ClientId) 
	 */
	//Client id -> subscription
	private TreeMap clientSubsMap = null;
	private ComponentLog log;


	/**
	 * Indicates whether this subscription table contains temporary subscriptions.
	 */
	private boolean tempMatchSpace = false;

	/**
	 * Matching interface factory
	 */
	private Matching matching = null;

	/**
	 * Topic hierarchy
	 */
	private Identifier rootId;

	/**
	 * Match space
	 */
	private MatchSpace matchSpace = null;


	/**
	 * Resolution of identifiers to positions.
	 */
	private Resolver defaultResolver = null;
	private PositionAssigner positionAssigner = null;

	/**
	 * Fast topic syntax cheker
	 */
	private static TopicSyntaxChecker syntaxChecker = null;

	/**
	 * Mapping between subscriptions and matchspace targets.
	 */
	private Hashtable targets = null;


	/**
	 * Parser used for selector parsing (guarded by this)
	 */
	private MatchParser parser = null;
	private Persistence persistence;
	private Trace trace;

	/**
	 * Construct a MatchSpaceSubscriptionHandler.
	 */
	public MatchSpaceSubscriptionHandler(Transaction setupTransaction, Persistence persistence, Trace trace, ComponentLog log, boolean isTemporary) throws BrokerComponentException
	{
		this.persistence = persistence;
		this.trace = trace;
		this.log = log;
		this.tempMatchSpace = isTemporary;
		// Both tables share the same setup; only restore() differs, choosing the named map and the
		// store by isTemporary.
		trace.traceThreeArgs((byte) 16, this, (short) 30022, (isTemporary ? "Temporary " : ""), setupTransaction, persistence);

		// Create the match space
		try
		{
			matching = Matching.getInstance();
			rootId = matching.createIdentifier("topic");
			rootId.setType(3);
			// The checker is static, so every handler built replaces the one shared by all
			// instances.
			syntaxChecker = matching.createMQSITopicSyntaxChecker();
			defaultResolver = matching.createMinimalResolver();

			positionAssigner =
				matching.createPositionAssigner();
			// The root identifier must be resolved to a position before the match space is created
			// over it.
			defaultResolver.resolve(rootId, positionAssigner);

			matchSpace = matching.createMatchSpace(rootId, true);

			targets = new Hashtable();
			cache = matching.createEvalCache();

		}
		catch (Exception e)
		{
			// Any failure while building the matching objects aborts construction, so a handler
			// never exists without a match space.
			throw new BrokerComponentException(e);
		}

		// if restored from persisted state
		restore(setupTransaction);
	}

	/**
	 * Add a subscription into the MatchSpace.
	 */
	private void addSubscriptionToMatchspace(Subscription sub) throws BrokerComponentException
	{
		String topic = sub.getTopic();
		String selectorString = sub.getSelector();
		trace.traceThreeArgs((byte) 16, this, (short) 30024, this, topic, selectorString);
		// The first conjunction gets this target and each further conjunction gets a duplicate,
		// since a target is added once per conjunction.
		SubscriptionTarget target = new SubscriptionTarget(sub);

		try
		{
			// An invalid topic throws here, before anything is added to the match space.
			syntaxChecker.checkTopicSyntax(topic);

			Selector selectorTree = matching.createMQSITopicLikeOperator(rootId, topic);

			Transformer transformer = Matching.getTransformer();

			if ((selectorString != null) && (selectorString.trim().length() != 0))
			{
				try
				{
					// The parser is reused across calls and primed in place, so parsing and
					// resolving run under this lock.
					synchronized (this)
					{
						parser =
							matching.primeMatchParser(
								parser,
								selectorString,
								true);

						Selector parsed = parser.getSelector();

						// type 2 marks an invalid selector
						if (parsed.getType() == 2)
							throw new QuerySyntaxException(selectorString);

						// Resolution can itself yield an invalid selector, so the type is checked
						// a second time.
						parsed = transformer.resolve(parsed, defaultResolver, positionAssigner);

						if (parsed.getType() == 2)
							throw new QuerySyntaxException(selectorString);

						// combine the topic test and the selector
						selectorTree =  matching.createOperator(46, selectorTree, parsed);
					}
				}
				catch (RuntimeException e)
				{

					// Parser runtime failures are reported as a syntax error carrying the original
					// message.
					throw new QuerySyntaxException(e.getMessage());
				}
			}

			// The combined selector is turned into disjunctive normal form; each conjunction
			// becomes a separate match space entry for the same subscription.
			Conjunction[] exprs = transformer.organizeTests(transformer.DNF(selectorTree));

			if (exprs == null)
			{
				// A null result still needs one entry, added with a null conjunction.
				exprs = new Conjunction[] { null };
			}

			MatchTarget[] targs = new MatchTarget[exprs.length];

			for (int i = 0; i < targs.length; i++)
			{
				targs[i] = (i == 0) ? target : target.duplicate();

				matchSpace.addTarget(exprs[i], targs[i]);
			}
			// The key is a list of client id, topic and context, so removal must build an equal
			// list.
			Object key = java.util.Arrays.asList(new Object[] { sub.getOriginatingId(), sub.getTopic(), sub.getContext() });
			targets.put(key, new Target(exprs, targs));
		}
		catch (Exception e)
		{
			throw new BrokerComponentException(e);
		}
	}

	/**
	 * Return all subscribers matching the publication message.
	 * If no match is found, return an empty set.
	 */
	public RecipientSet get(Publication publication)
	{

		PubMatchKey pubMatchKey = new PubMatchKey(publication);
		SubscriptionSearchResults result = new SubscriptionSearchResults();

		try
		{
			// A publication with an invalid topic is logged and yields an empty recipient set
			// rather than an exception.
			syntaxChecker.checkEventTopicSyntax(publication.getTopic());
			matchSpace.search(publication.getTopic(), pubMatchKey, cache, result);
		}
		catch (InvalidTopicSyntaxException te)
		{
			log.warning(
				1913L,
				new String[] {
					publication.getOriginatingId(),
					publication.getTopic() },
				te);

		}
		catch (MatchingException me)
		{
			log.warning(
				1913L,
				new String[] {
					publication.getOriginatingId(),
					publication.getTopic() },
				me);

		}
		catch (BadMessageFormatMatchingException bme)
		{
			log.warning(
				1913L,
				new String[] {
					publication.getOriginatingId(),
					publication.getTopic() },
				bme);

		}

		return result.getRecipientSet();
	}

	/**
	 * Return all subscribers matching the topic name.
	 * If no match is found, return an empty set.
	 */
	public RecipientSet get(String topic) throws BrokerException
	{

		SubscriptionSearchResults result = new SubscriptionSearchResults();

		try
		{
			matchSpace.search(topic, null, cache, result);
		}
		catch (MatchingException me)
		{
			// Search failures are logged and whatever was collected so far is returned.
			log.warning(1914L, new String[] { topic }, me);
		}
		catch (BadMessageFormatMatchingException bme)
		{
			log.warning(1914L, new String[] { topic }, bme);
		}

		return result.getRecipientSet();
	}

	/**
	 * Return the total number of subscriptions in the subscription table
	 */
	public int getSize() throws BrokerException
	{
		int size=0;
		try
		{

			Iterator clientSubscriptionIterator = clientSubsMap.values().iterator();
			// Each value is unwrapped by the iterator to its client list, and the sizes of
			// all lists are summed.
			TreeMapIterator tmi = new TreeMapIterator(1, clientSubscriptionIterator);
			while (tmi.hasNext())
			{			
				LinkedList clientSubs = (LinkedList)tmi.next();
				size+=clientSubs.size();
			}		
		}
		catch(ObjectManagerException ome)
		{
			throw new BrokerException(ome);
		}
		return size;
	}

	/**
	 * Add the subscription info into the persisted subscriptions map.
	 * @param subscription
	 * @param replacedSubscription not used
	 * @throws BrokerException
	 */
	private void persistSub(Transaction transaction, String clientSubKey, Subscription subscription, Subscription replacedSubscription) throws BrokerException
	{
		trace.traceFourArgs((byte) 16, this, (short) 30025, this, transaction, clientSubKey, subscription.getTopic());
		try
		{
			LinkedList clientSubs = null;
			Token clientSubsTok  = clientSubsMap.get(clientSubKey, transaction);
			if(clientSubsTok == null)
			{
				// The list is always created in the persistent store, while the wrapper's store
				// follows the subscription's durability.
				clientSubs = new LinkedList(transaction, persistence.getPersistentObjectStore());

				ObjectStore store = null;
				if(subscription.isDurable())
				{
					store = persistence.getPersistentObjectStore();
				}
				else
				{
					store = persistence.getNonPersistentObjectStore();
				}
				KeyedWrapper wrapper = KeyedWrapper.createKeyedWrapper(clientSubKey, clientSubs.getToken(), transaction, store);
				// The wrapper token serves as both key and value; the comparator orders it by the
				// wrapped client key.
				clientSubsMap.put(wrapper.getToken(), wrapper.getToken(), transaction);

			}
			else
			{
				KeyedWrapper wrapper = (KeyedWrapper)clientSubsTok.getManagedObject();
				clientSubs = (LinkedList)wrapper.getWrappedToken().getManagedObject();
			}

			clientSubs.add(((MessageInternal) subscription).getToken(), transaction);
		}
		catch(ObjectManagerException ome)
		{
			throw new BrokerException(ome);
		}
	}


	/**
	 * Add a subscription into the subscription table.
	 * @param transaction the current transaction context
	 * 
	 */
	public void put(Transaction transaction, Subscription subscription) throws BrokerException
	{
		// Remove any existing subscription of this client with exactly the same
		// topic and context, then add the new one.


		remove(transaction, subscription, false, true);

		// add subscription to the subscription table
		persistSub(transaction, subscription.getOriginatingId(), subscription, null);


		try
		{
			// The table entry is written before the match space entry, so a matching failure must
			// take it back out of the table.
			addSubscriptionToMatchspace(subscription);
		}
		catch (BrokerComponentException bce)
		{
			// remove from the subscription table
			removeSubscriptionFromClientTable(transaction, subscription.getOriginatingId(), subscription, false);
			throw new BrokerException(bce);
		}
	}

	/**
	 * Remove the subscriptions of the given client from the subscription
	 * table.
	 * @param transaction the transaction context of the current call
	 * @param subscription the subscription whose client, topic and context select what to remove
	 * @param clearStructure should map structures be removed in one clean sweep
	 */
	public void remove(Transaction transaction, Subscription subscription, boolean clearStructure)
			throws BrokerException
	{
		remove(transaction, subscription, clearStructure, false);
	}

	private void remove(Transaction transaction, Subscription sub, boolean clearStructure, boolean exactMatch)
			throws BrokerException
	{
		// remove subscription from the subscription table
		Vector v = removeSubscriptionFromClientTable(transaction, sub.getOriginatingId(), sub, clearStructure, exactMatch);
		// A null result means the client had no entry in the table.
		if (v != null)
		{
			// get the subscriptions pertaining to the next clientID
			java.util.Iterator subs = v.iterator();

			while (subs.hasNext())
			{
				try
				{
					Subscription s = (Subscription) subs.next();
					QueueHandle qh = s.getQueueHandle();

					// Queues are closed within the same transaction as the removal.
					if (qh != null && qh.isOpen())
					{
						qh.getQueue().close(qh, transaction);
					}

					// Null the queue handle.
					s.setQueueHandle(null);
					s.getTopic();
					// The subscription is taken out of the match space after the table, using the
					// key formed from its client id, topic and context.
					removeSubscriptionFromMatchspace(s);

					((MessageInternal) s).decrementReferenceCount(transaction);
				}
				catch (BrokerComponentException bce)
				{
					throw new BrokerException(bce.getCause());
				}
			}
		}
	}

	/**
	 * Remove the subscription from the subscription table
	 */
	private Vector removeSubscriptionFromClientTable(Transaction transaction, String clientID, Subscription subscriptionToRemove, boolean clearStructure) throws BrokerException
	{
		// The short form always uses a non-exact match.
		return removeSubscriptionFromClientTable(transaction, clientID, subscriptionToRemove, clearStructure, false);
	}

	/**
	 * Remove the subscription from the subscription table
	 */
	private Vector removeSubscriptionFromClientTable(Transaction transaction, String clientID, Subscription subscriptionToRemove, boolean clearStructure, boolean exactMatch) throws BrokerException
	{
		try
		{
			String removeTopic = subscriptionToRemove.getTopic();
			String context = subscriptionToRemove.getContext();

			// Returning before the lookup avoids unwrapping a missing entry below.
			if (!clientSubsMap.containsKey(clientID, transaction))
			{
				// not much point continuing without anything to remove
				return null;
			}			

			trace.traceFourArgs(
				(byte) 16,
				this,
				(short) 30026,
				clientID,
				subscriptionToRemove.getTopic(),
				new Boolean(clearStructure),
				new Boolean(exactMatch));

			Vector removedClientSubscriptions = removeSubscriptionsFromBackingClientMap(
					transaction, 
					clientID,
					context,
					removeTopic,
					clearStructure,
					exactMatch);
			
			return removedClientSubscriptions;		
		}
		catch (ObjectManagerException ome)
		{
			throw new BrokerException(ome);
		}
	}

	/**
	 * <p>
	 * Remove a subscription from the MatchSpace.
	 * </p>
	 */
	private void removeSubscriptionFromMatchspace(Subscription sub) throws BrokerComponentException
	{
		try
		{
			Object key = java.util.Arrays.asList(new Object[] { sub.getOriginatingId(), sub.getTopic(), sub.getContext() });
			Target targ = (Target) targets.get(key);

			if (targ == null)
			{
				// A subscription absent from the targets map is reported as a matching failure.
				throw new MatchingException();
			}

			for (int i = 0; i < targ.targets.length; i++)
			{
				matchSpace.removeTarget(targ.expr[i], targ.targets[i]);
			}
			targets.remove(key);



		}
		catch (MatchingException me)
		{
			throw new BrokerComponentException(me);
		}
	}

	/**
	 * Remove the subscription from the Client Subscription map.
	 */
	private Vector removeSubscriptionsFromBackingClientMap(Transaction transaction,
			String clientID,
			String context,
			String removeTopic,
			boolean clearStructure,
			boolean exactMatch)
			throws ObjectManagerException
	{
		LinkedList allClientSubscriptions = null;
		Token allClientSubscriptionsTok = clientSubsMap.get(clientID, transaction);
		if (allClientSubscriptionsTok != null)
		{

			KeyedWrapper kw = (KeyedWrapper) allClientSubscriptionsTok.getManagedObject();
			allClientSubscriptions = (LinkedList) kw.getWrappedToken().getManagedObject();

		}

		Vector removedClientSubscriptions = new Vector();

		com.ibm.ws.objectManager.Iterator subsIterator = allClientSubscriptions.iterator();
		while(subsIterator.hasNext(transaction))
		{
			Token subTok = (Token) subsIterator.next(transaction);
			Subscription sub = (Subscription) subTok.getManagedObject();
			boolean topicMatch = false;

			// Topics are compared as plain strings; wildcard removal covers only "#" for all of a
			// client's subscriptions and "$TEMP/<clientID>/#" for its "$TEMP/" ones.
			if (removeTopic.equals(sub.getTopic()))
			{
				// this covers when removing a durable/non-durable subscription, or when removing subscriptions by topic
				topicMatch = true;
			}
			else if (!exactMatch)
			{
				// picking up lone subscriptions isn't good enough if we need to remove using an exact topic

				if (removeTopic.equals("#"))
				{
					// we intend to remove all subscriptions for this client
					topicMatch = true;
				}	
				else if (removeTopic.equals("$TEMP/" + clientID + "/" + "#"))
				{
					// attempt to remove all the temporary subscriptions associated with this publisher
					if (sub.getTopic().startsWith("$TEMP/"))
					{
						topicMatch = true;
					}
				}
			}

			// A null context matches any context.
			if (topicMatch && (context == null || context.equals(sub.getContext())))
			{
				// remove from persisted table
				subsIterator.remove(transaction);
				removedClientSubscriptions.addElement(sub);
			}
		}

		// The client's map entry is dropped only on request and only once its list is empty.
		if(clearStructure)
		{
			// Check whether we can tidy up further
			if(allClientSubscriptions.isEmpty(null))
			{
				//meaning that the client in and ofitself wouldn't have any subscriptions now, and it can be removed from the map
				clientSubsMap.remove(clientID, transaction);
			}
		}

		return removedClientSubscriptions;
	}

	/**
	 * Restoring the subscription table from the saved state.
	 * Add all the subscriptions from this table into the matchspace.
	 * 
	 */
	private void restore(Transaction transaction) throws BrokerComponentException
	{
		trace.traceOneArg((byte) 16, this, (short) 30023, transaction);
		try
		{
			if (tempMatchSpace)
			{
				clientSubsMap = (TreeMap) persistence.getNamedObject(TEMP_SUBSCRIPTION_TABLE_NAME, transaction);
			}
			else
			{
				clientSubsMap = (TreeMap) persistence.getNamedObject(SUBSCRIPTION_TABLE_NAME, transaction);
			}

			// On the first run there is no named map, so an empty one is created and registered
			// under the table name.
			if (clientSubsMap == null)
			{
				MatchSpaceSubscriptionHandlerComparator comparator = new MatchSpaceSubscriptionHandlerComparator(log);
				String key = SUBSCRIPTION_TABLE_NAME;
				ObjectStore store;
				if (tempMatchSpace)
				{
					store = persistence.getNonPersistentObjectStore();
					key = TEMP_SUBSCRIPTION_TABLE_NAME;
				}
				else
				{
					store = persistence.getPersistentObjectStore();
				}
				clientSubsMap = new TreeMap(comparator, transaction, store);
				persistence.storeNamedObject(transaction, key, clientSubsMap);
			}
			else
			{
				//Reset logging context on the Queue Comparator
				MatchSpaceSubscriptionHandlerComparator comparator = (MatchSpaceSubscriptionHandlerComparator)clientSubsMap.comparator();
				// The comparator is restored from the store with the map, so its log is set again
				// for this run.
				comparator.setLog(log);


				com.ibm.ws.objectManager.Iterator persistedSubsIterator = clientSubsMap.values().iterator();
				TreeMapIterator tmi = new TreeMapIterator(1, persistedSubsIterator);

				while (tmi.hasNext(transaction))
				{
					LinkedList allClientSubscriptions = (LinkedList) tmi.next();

					if(allClientSubscriptions != null)
					{
						com.ibm.ws.objectManager.Iterator subsIterator = allClientSubscriptions.iterator();
						while(subsIterator.hasNext(transaction))
						{
							Token subTok = (Token) subsIterator.next(transaction);
							Subscription sub = (Subscription) subTok.getManagedObject();
							// Tokens whose subscription object is gone are pruned from the
							// persisted list instead of being matched.
							if (sub == null)
							{
								// we need to remove the subscription from the persisted table
								subsIterator.remove(transaction);
								continue;
							}

							addSubscriptionToMatchspace(sub);
						}
					}
				}
			}

		}
		catch (ObjectManagerException ome)
		{
			throw new BrokerComponentException(ome);
		}
	}

	/**
	 * @return all subscriptions associated with this subscription handler
	 *
	 * WARNING.  OOM.
	 * 
	 * @throws BrokerException
	 */
	public Subscription[] getAllSubscription(Transaction transaction) throws BrokerException
	{
		try
		{
			ArrayList gotSubs = new ArrayList();
			
			Iterator persistedSubsKeys = clientSubsMap.keyCollection().iterator();
			while(persistedSubsKeys.hasNext())
			{
				Token keyToken = (Token)persistedSubsKeys.next();
				KeyedWrapper kw = (KeyedWrapper)keyToken.getManagedObject();
				// Each client key is handed to getForClientID, which also gathers keys with that
				// key plus "." as prefix, so one subscription can appear more than once here.
				Subscription[] subs = this.getForClientID(transaction, kw.getKey());
				for(int i=0; i<subs.length; i++)
				{
					Subscription sub = subs[i];	
					gotSubs.add(sub);
				}
			}	
			return (Subscription[])gotSubs.toArray(new Subscription[gotSubs.size()]);
		}
		catch (ObjectManagerException ome)
		{
			throw new BrokerException(ome);
		}
	}

	public Subscription[] getForClientID(Transaction transaction, String clientSubKey) throws BrokerException
	{
		try
		{
			ArrayList gotSubs = new ArrayList();

			com.ibm.ws.objectManager.Iterator persistedSubsClientKeys = clientSubsMap.keyCollection().iterator();
			TreeMapIterator tmi = new TreeMapIterator(0, persistedSubsClientKeys);
			while(tmi.hasNext(transaction))
			{
				String nextClientKey = (String)tmi.next();

				// Keys such as "c1.x" are grouped with "c1", so a client key returns its dotted
				// sub-keys too.
				if (nextClientKey == null || (!nextClientKey.equals(clientSubKey) && !nextClientKey.startsWith(clientSubKey + ".")) )
				{
					// key is null or for a different connection
					continue;
				}
				Token allClientSubscriptionsTok = (Token) clientSubsMap.get(nextClientKey);
				KeyedWrapper kw = (KeyedWrapper) allClientSubscriptionsTok.getManagedObject();

				LinkedList allClientSubscriptions = (LinkedList) kw.getWrappedToken().getManagedObject();

				com.ibm.ws.objectManager.Iterator subsIterator = allClientSubscriptions.iterator();
				while(subsIterator.hasNext())
				{
					Token subTok = (Token) subsIterator.next();
					Subscription sub = (Subscription) subTok.getManagedObject();
					if(sub == null)
					{
						// A token without an object is traced and skipped, not removed, since this
						// is a read path.
						trace.traceTwoArgs((byte) 1, this, (short) 30027, clientSubKey, String.valueOf(subTok.getSignature()));
					}
					else
					{
						gotSubs.add(sub);
					}
				}
			}
			return (Subscription[])gotSubs.toArray(new Subscription[gotSubs.size()]);

		}
		catch (ObjectManagerException ome)
		{
			throw new BrokerException(ome);
		}
	}

	/**
	 * Holds the conjunctions and targets added for one subscription, index for index, so each pair
	 * can be removed together.
	 */
	static private class Target
	{
		private Conjunction[] expr;
		private MatchTarget[] targets;

		Target(Conjunction[] expr, MatchTarget[] targets)
		{
			this.expr = expr;
			this.targets = targets;
		}
	}

}
