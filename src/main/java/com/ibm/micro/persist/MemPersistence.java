/*
 * Keeps broker publications, MQTT wills, per-client message-ID mappings and queued PUBREL records
 * in memory, using Hashtables and a SortedQueueSet. Publications sit in pubs under their Long ID.
 * Inbound mappings link a client's message ID to a publication ID. Outbound mappings use an OutMap
 * so lookups work in both directions. initialise must run before any queued-PUBREL method, because
 * queuedR is created there and not in the constructor. Many methods synchronize on the table they
 * touch, and lookups report absence with -1 or null.
 */
package com.ibm.micro.persist;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.mqisdp.persist.WMQTTPersistence;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationPointer;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.SortedQueueSet;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.utils.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory database implementation of the PubSubPersistence interface and the
 * wmqtt persistence interface.
 */
public class MemPersistence implements PubSubPersistence, WMQTTPersistence {

	/**
	 * Publications keyed by a Long built from Publication.getID(). The publication, recipient,
	 * dump and disabled-dump methods all read this table.
	 */
	protected Hashtable pubs; /* <Long:Publication> */
	/**
	 * Will messages keyed by client ID, so a client holds at most one will and a later
	 * MQIsdpPutWill replaces the earlier one.
	 */
	protected Hashtable wills; /* <String:Publication> */

	/**
	 * Outer key is the client ID; the inner Hashtable maps an Integer message ID to a Long
	 * publication ID. removeInMapping drops a client's inner table once it empties.
	 */
	protected Hashtable mqttPubInMap; /* <string: <Integer: Long>> */

	/**
	 * Each client's OutMap exposes getByMsgId and getByPubId views, so a lookup can start from
	 * either the message ID or the publication ID.
	 */
	protected Hashtable mqttPubOutMap; /* <string: OutMap */

	/**
	 * Queued PUBREL items indexed by SortedQueueSet.index(clientID, msgID). The field stays null
	 * until initialise runs.
	 */
	protected SortedQueueSet queuedR;

	/**
	 * These transient fields are skipped by Java serialization and are only set by initialise.
	 */
	protected transient BrokerProperties brokerProperties;
	protected transient ComponentLog log;
	protected transient Trace trace;

  /**
   * Constructor
   */
	public MemPersistence() {
		super();
		pubs = new Hashtable();
		wills = new Hashtable();

		mqttPubInMap = new Hashtable();
		mqttPubOutMap = new Hashtable();
	}

  /**
   * Initialise the persistence.
   */
	public void initialise(final BrokerProperties theBrokerProperties,
			final ComponentLog theLog, final Trace theTrace) throws Exception {
		this.brokerProperties = theBrokerProperties;
		this.log = theLog;
		this.trace = theTrace;

		// The queue set is built from the broker properties, a QueuedPubrel prototype made from
		// the same properties, and a descriptive name.
		queuedR = new SortedQueueSet(this.brokerProperties, new QueuedPubrel(
				this.brokerProperties), "In-Memory Queued RELs");
	}

	/**
   * Refresh Pub table. Nothing to do for the in-memory store.
	 */
	public void refresh() throws Exception {
		return;
	}

  /**
   * Disconnect from the data store.
   */
	public void shutdown() throws Exception {
		return;
	}

  /**
   * Return the level of persistence provided by this implementation.
   */
	public byte getLevelOfPersistence() {
		return 1;
	}

	public String getName() {
		return "Memory";
	}

  /**
   * Execute a statement directly on the data store. Not supported here.
   *
   * @param query The statement to execute
   * @return always null
   */
	public byte[] execute(final String query) {
		return null;
	}

	// ---------------------------------------------------------------------
	// NOT IMPLEMENTED
	// ---------------------------------------------------------------------
	public boolean putSub(final Subscription sub) {
		// The subscription methods report success without storing or deleting anything.
		return true;
	}

	/**
	 * Returns null, not an empty Vector, so a caller iterating the result must check for null
	 * first.
	 */
	public Vector getSub() {
		// server-side subscription storage not implemented
		return null;
	}

	public boolean removeSub(final String clientID, final String topic) {
		return true;
	}

	public boolean removeSub(final String clientID) {
		return true;
	}

	// ---------------------------------------------------------------------

	/**
   * Stores the publication keyed by its ID.
	 */
	public boolean putPub(final Publication pub) {
		synchronized (pubs) {
			// A second publication with the same ID replaces the first, and the method still
			// returns true.
			pubs.put(new Long(pub.getID()), pub);
		}
		return true;
	}

	/**
	 * Sets the enabled flag under the pubs lock. It returns false and changes nothing when no
	 * publication has this ID.
	 */
	public boolean enablePub(final long pubID) {
		boolean ret;
		synchronized (pubs) {
			final Publication pub = (Publication) pubs.get(new Long(pubID));
			if (pub != null)
				pub.enabled = true;

			ret = pub != null;
		}

		return ret;
	}

	/**
	 * The publication must already be stored. A client that is already a recipient is not added
	 * again, so a repeat call with another QoS keeps the first QoS.
	 */
	public boolean addPubRecipient(final long pubID, final String clientID,
			final int QoS) {
		final Publication p = (Publication) pubs.get(new Long(pubID));
		if (!p.isRecipient(clientID))
			p.addRecipient(clientID, QoS);
		return true;
	}

	/**
	 * Returns true whether or not the client was a recipient of this publication.
	 */
	public boolean removePubRecipient(final long pubID, final String clientID) {
		final Publication p = (Publication) pubs.get(new Long(pubID));
		p.removeRecipient(clientID);
		return true;
	}

	/**
	 * Scans every stored publication and removes the client from each one. Only publications where
	 * removeRecipient returned non-null, meaning the client was actually a recipient, are
	 * collected. Example: a client on pubs 5 and 9 out of three stored yields a Vector holding 5
	 * and 9, in Hashtable enumeration order.
	 */
	public Vector removePubRecipient(final String clientID) {
		final Vector ret = new Vector();

		synchronized (pubs) {
			for (Enumeration i = pubs.elements(); i.hasMoreElements();) {
				final Publication pub = (Publication) i.nextElement();
				if (pub.removeRecipient(clientID) != null) {
					ret.addElement(new Long(pub.getID()));
				}
			}
		}
		return ret;
	}

	/**
	 * The result comes straight from Publication.setRecipientDup, and the publication must already
	 * be stored.
	 */
	public boolean setPubDup(final long pubID, final String clientID) {
		final boolean ret;

		synchronized (pubs) {
			final Publication pub = (Publication) pubs.get(new Long(pubID));
			ret = pub.setRecipientDup(clientID);
		}

		return ret;
	}

	/**
	 * Collects this client's recipient entries rather than the publications themselves. A client
	 * with no pending publications gets an empty Vector.
	 */
	public Vector getPub(final String clientID) {
		final Vector ret = new Vector();

		synchronized (pubs) {
			for (Enumeration i = pubs.elements(); i.hasMoreElements();) {
				final Publication pub = (Publication) i.nextElement();
				if (pub.isRecipient(clientID)) {
					final PublicationRecipient pr = pub
							.getRecipientEntry(clientID);
					if (pr != null) {
						ret.addElement(pr);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Returns null when no publication has this ID.
	 */
	public Publication getPub(final long pubID) {

		synchronized (pubs) {
			return (Publication) pubs.get(new Long(pubID));
		}
	}

	/**
	 * Wraps every stored publication in a PublicationPointer, whatever its enabled or retain
	 * state.
	 */
	public Vector getPub() {
		final Vector d = new Vector();

		synchronized (pubs) {
			for (Enumeration i = pubs.elements(); i.hasMoreElements();) {
				final Publication pub = (Publication) i.nextElement();
				final PublicationPointer p = new PublicationPointer(pub);
				d.addElement(p);
			}
		}

		return d;
	}

	/**
	 * Returns true only when an entry with this ID existed and was removed.
	 */
	public boolean removePub(final long pubID) {

		synchronized (pubs) {
			final Object o = pubs.remove(new Long(pubID));
			return o != null;
		}
	}

	/**
	 * Clears only the retain flag and leaves the publication in pubs; removePub is what deletes
	 * the entry.
	 */
	public boolean removePubRetain(final long pubID) {

		synchronized (pubs) {
			final Publication o = (Publication) pubs.get(new Long(pubID));
			if (o != null) {
				o.retain = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the client's inner table on its first mapping. Reusing a message ID for the same
	 * client overwrites the earlier publication ID.
	 */
	public boolean addInMapping(final String clientID, final int msgID,
			final long pubID) {

		synchronized (mqttPubInMap) {
			if (mqttPubInMap.containsKey(clientID)) {
				final Hashtable entry = (Hashtable) mqttPubInMap.get(clientID);
				entry.put(new Integer(msgID), new Long(pubID));
			} else {
				final Hashtable newEntry = new Hashtable();
				newEntry.put(new Integer(msgID), new Long(pubID));
				mqttPubInMap.put(clientID, newEntry);
			}
		}
		return true;
	}

	/**
	 * Returns -1 when either the client or the message ID is unknown. Example: a client whose only
	 * mapping is 3→42 gets 42 back, and its outer entry disappears because the inner table is now
	 * empty.
	 */
	public long removeInMapping(final String clientID, final int msgID) {

		long pubId = -1;
		synchronized (mqttPubInMap) {
			if (mqttPubInMap.containsKey(clientID)) {
				final Hashtable entry = (Hashtable) mqttPubInMap.get(clientID);
				final Long value = (Long) entry.remove(new Integer(msgID));
				if (entry.isEmpty()) {
					mqttPubInMap.remove(clientID);
				}
				if (value != null) {
					pubId = value.longValue();
				}
			}
		}

		return pubId;
	}

	/**
	 * Performs the same lookup as removeInMapping but leaves both tables unchanged.
	 */
	public long getInMapping(final String clientID, final int msgID) {

		long pubId = -1;
		synchronized (mqttPubInMap) {
			if (mqttPubInMap.containsKey(clientID)) {
				final Hashtable entry = (Hashtable) mqttPubInMap.get(clientID);
				final Long value = (Long) entry.get(new Integer(msgID));
				if (value != null) {
					pubId = value.longValue();
				}
			}
		}
		return pubId;
	}

	public boolean removeInMappings(final String clientID) {

		synchronized (mqttPubInMap) {
			// Drops every inbound mapping for the client in one step.
			mqttPubInMap.remove(clientID);
		}
		return true;
	}

	public boolean addOutMapping(final String clientID, final int msgID,
			final long pubID) {

		synchronized (mqttPubOutMap) {
			if (mqttPubOutMap.containsKey(clientID)) {
				final OutMap entry = (OutMap) mqttPubOutMap.get(clientID);
				// OutMap.add takes the publication ID first and the message ID second, the reverse
				// of this method's parameter order.
				entry.add(new Long(pubID), new Integer(msgID));
			} else {
				final OutMap newEntry = new OutMap();
				newEntry.add(new Long(pubID), new Integer(msgID));
				mqttPubOutMap.put(clientID, newEntry);
			}
		}
		return true;
	}

	/**
	 * Removes by message ID through OutMap.remove. The client's entry is dropped once its
	 * message-ID view is empty, and -1 is returned when nothing matched.
	 */
	public long removeOutMapping(final String clientID, final int msgID) {

		long pubId = -1;
		synchronized (mqttPubOutMap) {
			if (mqttPubOutMap.containsKey(clientID)) {
				final OutMap entry = (OutMap) mqttPubOutMap.get(clientID);
				final Long value = entry.remove(new Integer(msgID));
				if (entry.getByMsgId().isEmpty()) {
					mqttPubOutMap.remove(clientID);
				}
				if (value != null) {
					pubId = value.longValue();
				}
			}
		}
		return pubId;
	}

	/**
	 * Reverse lookup through getByPubId, from publication ID to message ID, returning -1 when no
	 * mapping exists.
	 */
	public int getOutMappingMsgId(final String clientID, final long pubID) {

		int msgID = -1;
		synchronized (mqttPubOutMap) {
			if (mqttPubOutMap.containsKey(clientID)) {
				final OutMap entry = (OutMap) mqttPubOutMap.get(clientID);
				final Integer value = (Integer) entry.getByPubId().get(
						new Long(pubID));
				if (value != null) {
					msgID = value.intValue();
				}
			}
		}
		return msgID;
	}

	/**
	 * Forward lookup through getByMsgId, which leaves the mapping in place.
	 */
	public long getOutMappingPubId(final String clientID, final int msgID) {

		long pubID = -1;
		synchronized (mqttPubOutMap) {
			if (mqttPubOutMap.containsKey(clientID)) {
				final OutMap entry = (OutMap) mqttPubOutMap.get(clientID);
				final Long value = (Long) entry.getByMsgId().get(
						new Integer(msgID));
				if (value != null) {
					pubID = value.longValue();
				}
			}
		}
		return pubID;
	}

	/**
	 * Returns null, not an empty Vector, when the client has no OutMap or its publication-ID view
	 * is empty. Otherwise it returns the Integer keys of the message-ID view.
	 */
	public Vector getOutMappingMsgIds(final String clientID) {

		Vector msgIds = null;
		synchronized (mqttPubOutMap) {
			if (mqttPubOutMap.containsKey(clientID)) {
				final OutMap entry = (OutMap) mqttPubOutMap.get(clientID);
				if (entry.getByPubId().size() > 0) {
					msgIds = new Vector();
					for (Enumeration msg_enum = entry.getByMsgId().keys(); msg_enum
							.hasMoreElements();) {
						msgIds.add(msg_enum.nextElement());
					}
				}
			}
		}
		return msgIds;
	}

	public boolean removeOutMappings(final String clientID) {

		synchronized (mqttPubOutMap) {
			mqttPubOutMap.remove(clientID);
		}
		return true;
	}

	// ---------------------------------------------------------------------
	// IMPLEMENTATION OF WMQTT PERSISTENCE
	// ---------------------------------------------------------------------

	public boolean MQIsdpPutWill(final String clientID, final String willTopic,
			final byte[] willMsg, final int willQoS, final boolean willRet) {
		synchronized (wills) {
			// The will becomes a Publication whose origin is the client, replacing any will
			// already stored for it.
			wills.put(clientID, new Publication(clientID, willTopic, willMsg,
					willQoS, willRet));
		}
		return true;
	}

	public Publication MQIsdpRemoveWill(final String clientID) {
		// Returns the removed will, or null when the client had none.
		return (Publication) wills.remove(clientID);
	}

	public boolean MQIsdpPutQueued(final QueuedPubrel item) {
		synchronized (queuedR) {
			// The index combines client ID and message ID, so the set holds one entry per pair.
			// The result comes from SortedQueueSet.add.
			return queuedR.add(item, SortedQueueSet.index(item.clientID,
					item.msgID));
		}
	}

	public Vector MQIsdpGetQueued(final String clientID) {

		synchronized (queuedR) {
			return queuedR.getAll(clientID);
		}
	}

	/**
	 * Only the item's clientID and msgID matter, because they rebuild the index. The argument need
	 * not be the stored object, and true means an entry was removed.
	 */
	public boolean MQIsdpRemoveQueued(final QueuedPubrel item) {

		synchronized (queuedR) {
			return queuedR.remove(SortedQueueSet.index(item.clientID,
					item.msgID)) != null;
		}
	}

	public void MQIsdpRemoveQueued(final String clientID) {

		synchronized (queuedR) {
			// Removes every queued item for the client through SortedQueueSet.removeAll.
			queuedR.removeAll(clientID);
		}
	}

	/**
	 * Marks the stored item as dup, not the argument passed in, and does nothing when no item has
	 * that index.
	 */
	public void MQIsdpSetQueuedDup(final QueuedPubrel item) {

		synchronized (queuedR) {
			final QueuedPubrel qi = (QueuedPubrel) queuedR.get(SortedQueueSet
					.index(item.clientID, item.msgID));
			if (qi != null) {
				qi.dup = true;
			}
		}
	}

	/**
	 * Builds text tables as bytes for publications, recipients, inbound lookups, the queue set's
	 * own dump and wills. It holds the pubs, mqttPubInMap, wills and queuedR locks in that nested
	 * order. Outbound mappings are not included.
	 */
	public byte[] dump() {
		synchronized (pubs) {
			synchronized (mqttPubInMap) {
				synchronized (wills) {
					synchronized (queuedR) {
						String[] cols = { "PubID", "ClientID", "Topic", "Msg",
								"QoS", "Ret", "Ena" };
						// Widths pair with the column names by position, so both arrays must have
						// the same length.
						int[] widths = { 8, 20, 25, 25, 3, 3, 3 };
						byte[] out = StringUtils.tableTop("Mem-Persisted Pubs",
								cols, widths);
						String[] vals;
						for (Enumeration i = pubs.elements(); i
								.hasMoreElements();) {
							final Publication p = (Publication) i.nextElement();
							// new String(p.msg) decodes the payload with the platform default
							// charset.
							vals = new String[] { "" + p.getID(),
									p.getClientID(), p.topic,
									new String(p.msg), "" + p.QoS,
									p.retain ? "T" : "F",
									p.enabled ? "T" : "F" };
							out = StringUtils.concat(out, StringUtils
									.tableRow(vals, widths));
						}
						out = StringUtils.concat(out, StringUtils
								.tableEnd(widths));

						cols = new String[] { "PubID", "Recipient", "Dup",
								"QoS" };

						widths = new int[] { 8, 20, 3, 3 };
						out = StringUtils.concat(out, StringUtils.tableTop(
								"Mem-Persisted Pub Recipients", cols, widths));

						// The second pass over pubs emits one row per recipient per publication.
						for (Enumeration i = pubs.elements(); i
								.hasMoreElements();) {
							final Publication p = (Publication) i.nextElement();
							for (Enumeration r = p.getRecipients(); r
									.hasMoreElements();) {
								final PublicationRecipient pr = (PublicationRecipient) r
										.nextElement();
								vals = new String[] { "" + p.getID(),
										pr.clientID, pr.dup ? "T" : "F",
										"" + pr.QoS };
								out = StringUtils.concat(out, StringUtils
										.tableRow(vals, widths));
							}
						}
						out = StringUtils.concat(out, StringUtils
								.tableEnd(widths));

						// inbound msg id to pub id lookups
						cols = new String[] { "ClientID", "MsgID", "PubID" };
						widths = new int[] { 20, 8, 8 };
						out = StringUtils.concat(out, StringUtils.tableTop(
								"Mem-Persisted Lookups", cols, widths));
						for (Enumeration i = mqttPubInMap.keys(); i
								.hasMoreElements();) {
							final String cid = (String) i.nextElement();
							final Hashtable cl = (Hashtable) mqttPubInMap
									.get(cid);
							for (Enumeration j = cl.keys(); j.hasMoreElements();) {
								final Integer mid = (Integer) j.nextElement();
								final Long pid = (Long) cl.get(mid);
								vals = new String[] { cid, "" + mid, "" + pid };
								out = StringUtils.concat(out, StringUtils
										.tableRow(vals, widths));
							}
						}
						out = StringUtils.concat(out, StringUtils
								.tableEnd(widths));

						// The queue set formats its own section, which is appended between lookups
						// and wills.
						out = StringUtils.concat(out, queuedR.dump());

						cols = new String[] { "ClientID", "Topic", "Msg",
								"QoS", "Ret" };
						widths = new int[] { 20, 25, 25, 3, 3 };
						out = StringUtils.concat(out, StringUtils.tableTop(
								"Mem-Persisted Wills", cols, widths));
						for (Enumeration i = wills.elements(); i
								.hasMoreElements();) {
							final Publication p = (Publication) i.nextElement();
							vals = new String[] { p.getClientID(), p.topic,
									new String(p.msg), "" + p.QoS,
									p.retain ? "T" : "F" };
							out = StringUtils.concat(out, StringUtils
									.tableRow(vals, widths));
						}
						out = StringUtils.concat(out, StringUtils
								.tableEnd(widths));

						return out;
					}
				}
			}
		}
	}

	/**
	 * Lists only publications whose enabled flag is false, in the same table format as dump.
	 */
	public byte[] dumpDisabledPubs() {

		String[] cols = { "PubID", "Origin", "Topic", "Msg", "QoS" };
		int[] widths = { 8, 20, 25, 30, 5 };
		byte[] out = StringUtils.tableTop("Disabled Publications", cols, widths);
		String[] vals;
		for (Enumeration i = pubs.elements(); i.hasMoreElements();) {
			final Publication pub = (Publication) i.nextElement();

			if (!pub.enabled) {
				vals = new String[] { "" + pub.getID(), pub.getClientID(),
						pub.topic, new String(pub.msg), "" + pub.QoS };
				out = StringUtils.concat(out, StringUtils.tableRow(vals, widths));
			}
		}
		out = StringUtils.concat(out, StringUtils.tableEnd(widths));
		return out;
	}

	/**
	 * Empties wills, queued PUBRELs and both mapping tables, each under its own lock. pubs is left
	 * untouched, so stored publications and their recipients remain.
	 */
	public void clearWmqttPersistence() {

		synchronized (wills) {
			wills.clear();
		}

		synchronized (queuedR) {
			// The queue set is drained by calling removeFirst until isEmpty reports true.
			while (!queuedR.isEmpty()) {
				queuedR.removeFirst();
			}
		}

		synchronized (mqttPubInMap) {
			mqttPubInMap.clear();
		}

		synchronized (mqttPubOutMap) {
			mqttPubOutMap.clear();
		}
	}
}
