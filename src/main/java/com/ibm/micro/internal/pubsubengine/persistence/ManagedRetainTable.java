package com.ibm.micro.internal.pubsubengine.persistence;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.RetainTable;
import com.ibm.micro.internal.pubsubengine.WildcardMatcher;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.ws.objectManager.TreeMap;

import java.util.Iterator;
import java.util.Vector;

/**
 * A persistable implementation of the RetainTable interface
 */
public class ManagedRetainTable implements RetainTable {

	public static final String RETAIN_TABLE_NAME = "MBRetainTable";

	// The TreeMap holds the Tokens of the retained publications, ordered by
	// publication topic, so there is only one publication per topic
	private TreeMap backingTreeMap = null;
	private Trace trace;
	private ComponentLog log;

	/**
	 * Guards every read and write of backingTreeMap in put, get and remove. getSize reads the size
	 * without it.
	 */
	private Object syncObject = new Object();

	private static final long serialVersionUID = 200L;


	public static ManagedRetainTable getManagedRetainTable(Transaction transaction,  Persistence persistence, Trace trace, ComponentLog log) throws BrokerComponentException {

		ManagedRetainTable table = new ManagedRetainTable(persistence, transaction, persistence.getPersistentObjectStore(), trace, log);

		return table;
	}

	/**
	 * Private constructor. Access will be via getManagedRetainTable.
	 * @param persistence       Persistence
	 * @param transaction       Transaction
	 * @param store				objectStore
	 */
	private ManagedRetainTable(Persistence persistence, Transaction transaction, ObjectStore store, Trace trace, ComponentLog log) throws BrokerComponentException {

		try {
			this.trace = trace;
			this.log = log;

			//See if the retain table already exists, i.e. it has been recreated
			//from disk on restart.
			this.backingTreeMap = (TreeMap) persistence.getNamedObject(RETAIN_TABLE_NAME, transaction);

			//We have no retain table so create one and register it
			if (backingTreeMap == null) {

				// A new comparator receives the log directly. A comparator restored with an
				// existing table gets it through setLog below.
				ManagedRetainTableComparator comparator = new ManagedRetainTableComparator(log);

				//Create the tree itself
				backingTreeMap = new TreeMap(comparator, transaction, store);

				// Registered under RETAIN_TABLE_NAME in the caller's transaction, so
				// getNamedObject returns this same table after a restart.
				persistence.storeNamedObject(transaction, RETAIN_TABLE_NAME, backingTreeMap);
			//We have found an existing retain table, so set its log correctly
			} else {

				// The comparator comes back with the persisted tree, so the current log has to be
				// attached to it here.
				ManagedRetainTableComparator comparator = (ManagedRetainTableComparator)backingTreeMap.comparator();

				comparator.setLog(log);
			}

		} catch (ObjectManagerException ome) {
			log.error(1992);
			throw new BrokerComponentException(ome);
		}
	}

	/**
	 * Update (or add to) the retainable set
	 * 
	 * @param transaction
	 * @param publication
	 * @throws BrokerException
	 */
	public void put(Transaction transaction, Publication publication) throws BrokerException {
        try {
			// The comparator orders tokens by their publication's topic. The containsKey test
			// therefore finds any retained publication with the same topic, and removing it before
			// the put keeps one entry per topic.
			synchronized (syncObject) {
				// If we have an existing publication for this topic we need to remove it
				if (backingTreeMap.containsKey(((MessageInternal)publication).getToken(), transaction)) {
					Token oldTok = backingTreeMap.remove(((MessageInternal)publication).getToken(), transaction);
					if (oldTok != null) {
						((MessageInternal)oldTok.getManagedObject()).decrementReferenceCount(transaction);
					}
				}
                // Replace or add the publication
                backingTreeMap.put(((MessageInternal)publication).getToken(), ((MessageInternal)publication).getToken(), transaction);
                // The table holds a reference of its own, which remove gives up.
                ((MessageInternal)publication).incrementReferenceCount(transaction);
			}
        }
        catch (ObjectManagerException ome) {
            throw new BrokerException(ome);
        }
        catch (BrokerComponentException bce) {
            throw new BrokerException(bce);
        }
	}

	/**
	 * Find the messages in this retained list that match the topic string.
	 * If topic contains a wildcard then return any messages that match.
	 * @param transaction
	 * @param topic Contains the topic or wildcard to search for.
	 * @return iterator for the matching messages or null;
	 * @throws BrokerException
	 */
	public Iterator get(Transaction transaction, String topic) throws BrokerException {
		// Stays null when nothing matches, so callers get null rather than an empty iterator.
		Iterator result = null;
		try {
			Vector matchingRetainedPubs = new Vector();
			synchronized (syncObject) {
				// If it's not a wildcard then just get the pub from the backing tree
				if (!WildcardMatcher.isWildcarded(topic)) {
					// A topic without wildcards needs only one lookup. The wildcard branch below
					// loads and tests every retained publication.
					Publication matchedRetainedPublication = getRetainedPub_(transaction, topic);
					if (matchedRetainedPublication != null) {
						matchingRetainedPubs.addElement(matchedRetainedPublication);
					}
				} else {
					// We have a wildcard, so search backing tree for matching topic strings
					com.ibm.ws.objectManager.Iterator topicsIt = backingTreeMap.keyCollection().iterator();
					while (topicsIt.hasNext()) {
						// Each key is a Token, and its publication is loaded to read the topic
						// that the wildcard is matched against.
						Token pubToken = (Token)topicsIt.next();
						Publication pub = (Publication)pubToken.getManagedObject();
						String topicKey = pub.getTopic();
						if (WildcardMatcher.matches(topic, topicKey)) {
							matchingRetainedPubs.addElement(getRetainedPub_(transaction, topicKey));
						}
					}
				}
			}

			if (!matchingRetainedPubs.isEmpty()) {
				result = matchingRetainedPubs.iterator();
			}
		}
		catch (ObjectManagerException ome) {
            throw new BrokerException(ome);
        }
		return result;
	}

	/**
	 * Remove the publication with the given topic.
	 * If topic is '#' then clear the whole retained list
	 * @param transaction
	 * @param topic
	 * @throws BrokerException
	 */
	public void remove(Transaction transaction, String topic) throws BrokerException {
        try {
			synchronized (syncObject) {
				// Only the exact string "#" clears the table. Any other topic, wildcarded or not,
				// is removed as a literal key.
				if (topic.equals("#")) {
					Vector clearedPubs = new Vector();
					com.ibm.ws.objectManager.Iterator clearIt = backingTreeMap.keyCollection().iterator();
					while (clearIt.hasNext(transaction)) {
						clearedPubs.addElement(((Token)clearIt.next(transaction)).getManagedObject());
					}
					backingTreeMap.clear(transaction);
					for (int i = 0; i < clearedPubs.size(); i++) {
						((MessageInternal)clearedPubs.elementAt(i)).decrementReferenceCount(transaction);
					}
				} else {
					Publication removedPub = removeRetainedPub_(transaction, topic);
					// The reference count is decremented only after the publication has left the
					// table.
					if (removedPub != null) {
						((MessageInternal)removedPub).decrementReferenceCount(transaction);
					}
				}
			}
        }
		catch (BrokerComponentException bce) {
			throw new BrokerException(bce);
		}
        catch (ObjectManagerException ome) {
            throw new BrokerException(ome);
        }
	}

	/**
	 * Get the Publication with the given topic from backingTree
	 * @param transaction
	 * @param topic
	 * @throws ObjectManagerException
	 * @return Publication
	 */
	private Publication getRetainedPub_(Transaction transaction, String topic) throws ObjectManagerException {
		Publication matchedRetainedPublication = null;
		Token tok = backingTreeMap.get(topic, transaction);
		if (tok != null) {
			matchedRetainedPublication = (Publication)tok.getManagedObject();
		}
		return matchedRetainedPublication;
	}
	
	/**
	 * Remove the Publication with the given topic from backingTree
	 * @param transaction
	 * @param topic
	 * @throws ObjectManagerException
	 * @return Publication
	 */
	private Publication removeRetainedPub_(Transaction transaction, String topic) throws ObjectManagerException {
		Publication removedRetainedPublication = null;
		Token tok = backingTreeMap.remove(topic, transaction);
		if (tok != null) {
			removedRetainedPublication = (Publication)tok.getManagedObject();
		}
		return removedRetainedPublication;
	}	
		
	/**
	 * get the number of items in this manageable set
	 * 
	 * @return the number of items in this set
	 */
	public int getSize() {
		return (int) backingTreeMap.size();
	}
	
}
