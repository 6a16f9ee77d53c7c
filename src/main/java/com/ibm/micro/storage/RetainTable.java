package com.ibm.micro.storage;

import com.ibm.micro.Microbroker;
import com.ibm.micro.utils.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory retained publication store used for lookup while the server is in
 * operation.
 * 
 * Topic indexed table containing Publication Pointer(s)
 * 
 * <pre>
 * ---------------
 * | 'topic'     | -> PublicationPointer
 * | ...
 * ---------------
 * </pre>
 */
public class RetainTable {
	/**
	 * Maps topic string to the one retained PublicationPointer for that topic; entries are also
	 * held in pubTable under their ID.
	 */
	private Hashtable lookup = new Hashtable();
	private PublicationTable pubTable = null;
/**
 * 
 * @param pubs publication table holding the retained publications
 */
	public RetainTable(PublicationTable pubs) {
		pubTable = pubs;
	}
/**
 * @return count of retained messages
 */
	public int size() {
		return lookup.size();
	}
/**
 * Rebuild the retained message lookup table 
 */
	public void rebuild() {
		// Not synchronized on pubTable, so this should run before other threads change the
		// publication table.
		Enumeration i = pubTable.elements();
		while (i.hasMoreElements()) {
			PublicationPointer pub = (PublicationPointer) i.nextElement();
			if (pub.retain) {
				this.add(pub.getID());
			}
		}
	}
/**
 * Add a retained message to the lookup table
 * @param pubID
 */
	
	public synchronized void add(long pubID) {
		// Assumes pubID is present in pubTable; an unknown ID gives null and a
		// NullPointerException on the next line.
		PublicationPointer pub = (PublicationPointer) pubTable.get(new Long(pubID));
		if (!pub.retain) {
			return;
		}
		PublicationPointer oldpub = (PublicationPointer) lookup.put(pub.getPub().topic, pub);

		// For each topic we only allow one retain message
		// If one exists for this topic it should be removed
		if (oldpub != null && oldpub.getID() != pubID) {
			try {
				pubTable.remove(oldpub.getID(), true);
			} catch (PublicationNotFoundException phfe) {
				return;
			}
		}

	}

	/**
	 * Remove a retained message from the table for this topic 
	 * 
	 * @param topic
	 *            topic to remove the retained message from
	 * @return topic the retain message was removed from NULL if no message was
	 *         removed
	 */
	public synchronized String remove(String topic) {

		// The lone multi-level wildcard means every retained topic; other wildcards are not
		// handled here, see removeMatching().
		if (topic.equals("#")) {
			return removeAll();
		}

		try {
			if (!lookup.containsKey(topic)) {
				return null;
			}
			PublicationPointer pub = (PublicationPointer) lookup.remove(topic);
			pubTable.remove(pub.getID(), true);
			return topic;
		} catch (PublicationNotFoundException e) {
			return null;
		}
	}
	/**
	 * Remove all topics in the retain table
	 * 
	 * @return topic list
	 */
	public synchronized String removeAll() {
		PublicationPointer pub;
		StringBuffer removed = null;

		// Failures to find an ID in pubTable are ignored so one missing publication does not stop
		// the rest from being removed.
		Enumeration i = lookup.elements();
		while (i.hasMoreElements()) {
			try {
				pub = (PublicationPointer) i.nextElement();
				pubTable.remove(pub.getID(), true);
			} catch (PublicationNotFoundException e) {
			}
		}

		// Topic names are gathered before clear(); the result is tab-indented, newline-terminated
		// lines, or null when nothing was retained.
		i = lookup.keys();
		if (i.hasMoreElements()) {
			removed = new StringBuffer(20);
		}
		while (i.hasMoreElements()) {
			removed.append('\t');
			removed.append(i.nextElement());
			removed.append('\n');
		}
		lookup.clear();
		if (removed == null) {
			return null;
		} else {
			return removed.toString();
		}
	}
	/**
	 * Remove topics for this wildcard topic string 
	 * 
	 * @param wildTopic
	 *            the topic to match against
	 * @return topic list
	 */
	public synchronized String removeMatching(String wildTopic) {
		PublicationPointer pub;
		String key;

		// Only a valid wildcard is accepted; a plain topic or malformed filter returns null
		// without removing anything.
		if (WildcardMatcher.isWildcarded(wildTopic) && WildcardMatcher.isValid(wildTopic)) {
			Vector removed = new Vector();

			Enumeration i = lookup.keys();
			while (i.hasMoreElements()) {
				key = (String) i.nextElement();
				try {
					if (WildcardMatcher.matches(wildTopic, key)) {
						pub = (PublicationPointer) lookup.get(key);

						pubTable.remove(pub.getID(), true);
						// A topic is listed only if its pubTable removal succeeded; lookup entries
						// are removed afterwards, not while enumerating keys.
						removed.addElement(key);
					}
				} catch (PublicationNotFoundException pe) {
				} catch (WildcardFormatException we) {
				}
			}
			StringBuffer rem = null;
			if (removed.size() > 0) {
				rem = new StringBuffer(20);
			}
			// rem is only non-null when removed has elements, so the appends inside this loop
			// never run on null.
			for (int c = 0; c < removed.size(); c++) {
				String element = (String) removed.elementAt(c);
				lookup.remove(element);
				rem.append('\t');
				rem.append(element);
				rem.append('\n');
			}
			if (rem == null) {
				return null;
			} else {
				return rem.toString();
			}
		} else {
			return null;
		}
	}
	
	/**
	 * lookup topic 
	 * 
	 * @param clientId
	 *            ClientID doing the retained message lookup
	 * @param topic
	 *            topic match against
	 * @param QoS
	 *            QoS paired with each matching publication
	 * @return a list of the matching publications, each paired with the QoS
	 */
	public synchronized Vector get(String clientId, String topic, int QoS) {
		Vector retainedPubs = new Vector();
		// Plain topics are an exact key lookup; wildcards are matched against every retained
		// topic, and an invalid filter is logged and yields an empty list.
		if (!WildcardMatcher.isWildcarded(topic)) {
			if (lookup.containsKey(topic)) {
				retainedPubs.addElement(new Object[] { ((PublicationPointer) lookup.get(topic)).getPub(),
						new Integer(QoS) });
			}
		} else {
			if (WildcardMatcher.isValid(topic)) {
				Enumeration i = lookup.keys();
				try {
					while (i.hasMoreElements()) {
						String next = (String) i.nextElement();
						if (WildcardMatcher.matches(topic, next)) {
							retainedPubs.addElement(new Object[] {
									((PublicationPointer) lookup.get(next)).getPub(), new Integer(QoS) });
						}
					}
				} catch (WildcardFormatException e) {
					Microbroker.log.error(1311L, new Object[] { clientId, topic }, e);
				}
			} else {
				Microbroker.log.error(1306L, new Object[] { clientId, topic });
			}
		}
		return retainedPubs;
	}
/**
 * A formatted dump of the retained topics and their publications
 * @return byte array containing output
 */
	public synchronized byte[] dump() {
		String[] cols = {
			"PubID", "Recip", "QoS", "Topic", "Data", "Ena"
		};
		int[] widths = {
			8, 5, 3, 100, 100, 3
		};
		byte[] out = StringUtils.tableTop("Retain In-Memory Lookup Table (size: " + lookup.size() + ")", cols, widths);

		String key;
		Publication pub;
		String data;

		Enumeration i = lookup.keys();
		while (i.hasMoreElements()) {
			key = (String) i.nextElement();
			pub = ((PublicationPointer) lookup.get(key)).getPub();
			data = new String(pub.msg);

			cols = new String[] {
				"" + pub.getID(), "" + pub.numRecipients(), "" + pub.QoS, pub.topic, data, (pub.enabled ? "T" : "F")
			};
			out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
		}

		out = StringUtils.concat(out, StringUtils.tableEnd(widths));
		return out;

	}
}
