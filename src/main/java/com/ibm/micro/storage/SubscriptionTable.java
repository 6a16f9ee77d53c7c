/*
 * Keeps an in-memory index of topic subscriptions in two hashtables keyed by the literal topic
 * prefix before the first wildcard, and mirrors changes to a PubSubPersistence store. A topic
 * starting with "#" (other than "#" alone) is stored in StringUtils.reverse form in the reverse
 * table, so its literal tail becomes a usable prefix. Lookups normalise empty levels, probe every
 * growing prefix of the publication topic in both tables, and let each MatchSet under a prefix
 * test the remaining levels. setPersistenceInterface must be called before rebuild or any
 * non-clean add or remove. Dumps, snapshots and size walk both tables, reversing reverse-table
 * topics back.
 */
package com.ibm.micro.storage;

import com.ibm.micro.Debug;
import com.ibm.micro.Microbroker;
import com.ibm.micro.StringTokenizer;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SubscriptionTable {

	private static final long serialVersionUID = 6408442800211438980L;
	private PubSubPersistence Persist = null;

	/**
	 * Maps the absolute prefix to a Vector of MatchSets, one per distinct wildcard suffix under
	 * that prefix; reverseLookup has the same layout for reversed topics.
	 */
	Hashtable absoluteLookup = new Hashtable(101);
	Hashtable reverseLookup = new Hashtable(101);

	MatchSet hashList = null;

	/**
	 * Static, so shared by every table: the highest subscription ID seen, advanced by rebuild and
	 * nextID, and passed as-is to persistence by a non-clean add.
	 */
	public static long subSeqID = 0;

	private static final String EMPTY_SEPARATOR = ".EMPTY.";

	public SubscriptionTable() {}

	public void setPersistenceInterface(PubSubPersistence persist)
	{
		Persist = persist;
	}

	public synchronized void rebuild()
	{
		Vector subs = Persist.getSub();

		if(subs != null)
		{
			// Work out what the last subID was
			Enumeration i = subs.elements();
			while(i.hasMoreElements())
			{
				Subscription sub = (Subscription)i.nextElement();

				// Raising the counter to the largest restored ID keeps later nextID values above
				// every persisted one.
				if(sub.id > subSeqID)
					subSeqID = sub.id;
			}

			addAll(subs);
		}		
	}

	public synchronized RecipientSet get(String utopic) {
		// Both tables are searched and merged, because a subscriber such as "#/x" lives only in
		// the reverse table.
		String topic = parseDelimiters(utopic);
		RecipientSet recipa = get(absoluteLookup, topic);
		RecipientSet recipb = get(reverseLookup, StringUtils.reverse(topic));
		recipa.addAll(recipb);
		return recipa;
	}

	private RecipientSet get(Hashtable lookup, String topic) {
		StringTokenizer st = new StringTokenizer(topic, '/');
		RecipientSet clientList = new RecipientSet();
		StringBuffer buffer = new StringBuffer(topic.length());
		boolean finished = false;
		boolean first = true;
		// The first pass probes the empty prefix "", where subscriptions beginning with a wildcard
		// (such as "#" or "+/x") are kept. For "a/b" the prefixes tried are "", "a", then "a/b";
		// at "a" each MatchSet is asked to match "b".
		do {
			String absLevel = buffer.toString();
			Vector listList = (Vector)lookup.get(absLevel);
			if(listList != null) {
				for(int c=0;c<listList.size();c++) {
					String remaining = stripTopicLevels(topic, absLevel);
					if(((MatchSet)listList.elementAt(c)).matches(remaining)) {
						clientList.addAll(((MatchSet)listList.elementAt(c)).toSubsArray());
					}
				}
			}

			if(st.hasMoreTokens()) {
				if(!first) {
					buffer.append('/');
					buffer.append(st.nextToken());
				} else {
					buffer.append(st.nextToken());
					first = false;
				}
			} else {
				finished = true;
			}
		} while(!finished);
		return clientList;
	}

	public boolean isEmpty() {
		return absoluteLookup.isEmpty() && reverseLookup.isEmpty();
	}

	public synchronized void add(String utopic, int QoS, String client, boolean clean) throws WildcardFormatException, PublicationRecipientException {
		String topic = parseDelimiters(utopic);

		// If the topic starts with "#" then it is only subscribing to
		// wildcards. Reverse the topic and place it in the reverse lookup
		// store. If its only "#" then default to the main lookup store.
		if (topic.startsWith("#") && !topic.equals("#")) {
			add(reverseLookup, StringUtils.reverse(topic), QoS, client, 0);
		} else {
			add(absoluteLookup, topic, QoS, client, 0);
		}

		// Clean sessions are kept only in memory; for others the in-memory insert happens first
		// and a persistence failure is traced and raised afterwards.
		if(!clean)
		{
			// Add this new subscription to persistence
			if(!Persist.putSub(new Subscription(client, QoS, utopic, subSeqID)))
			{
				// Trace Error and throw exception
				Microbroker.trace.traceThreeArgs((byte) 1, this, (short) 602, client, utopic, new Integer(QoS));
				throw new PublicationRecipientException();
			}
		}
	}

	// Add a subscription without persisting the change - used to rebuild subscription
	// table on restart.
	private void add(Subscription sub) throws WildcardFormatException 
	{		
		// If the topic starts with "#" then it is only subscribing to
		// wildcards. Reverse the topic and place it in the reverse lookup
		// store. If its only "#" then default to the main lookup store.
		String topic = parseDelimiters(sub.topic);
		if (topic.startsWith("#") && !topic.equals("#")) {
			add(reverseLookup, StringUtils.reverse(topic), sub.QoS, sub.client, sub.id);
		} else {
			add(absoluteLookup, topic, sub.QoS, sub.client, sub.id);
		}
	}

	private void add(Hashtable lookup, String topic, int QoS, String client, long id) throws WildcardFormatException {
		// Splits "a/b/+/c" into absPart "a/b" and wildPart "+/c"; a topic without wildcards gives
		// wildPart "".
		String[] parts = wildcardChop(topic);
		String absPart = parts[0];
		String wildPart = parts[1];

		// Check that the topic format is actually valid.
		if(!WildcardMatcher.isValid(topic)) {
			Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 603, 
					client, topic);
			
			throw new WildcardFormatException();
		}

		if(lookup.containsKey(absPart)) {
			Vector listList = (Vector)lookup.get(absPart);
			boolean found = false;
			for(int c=0;c<listList.size() && !found;c++) {
				MatchSet ml = (MatchSet)listList.elementAt(c);
				found = ml.is(wildPart);
				if(found) {
					Subscription sub = null;

					// An id of 0 means a fresh subscription from the public add, so the
					// constructor without an ID is used; rebuild passes the persisted ID.
					if(id == 0)
						sub = new Subscription(client, QoS, topic);
					else
						sub = new Subscription(client, QoS, topic, id);

					ml.add(sub);
				}
			}
			// No MatchSet for this wildcard suffix exists yet under the prefix, so a new one is
			// appended for it.
			if(!found) {
				listList.addElement(new MatchSet(wildPart, client, QoS, topic));
			}
		} else {
			Vector listList = new Vector();
			listList.addElement(new MatchSet(wildPart, client, QoS, topic));
			lookup.put(absPart, listList);
		}
	}

	/**
	 * A persisted topic that fails validation is logged and skipped, so one bad entry does not
	 * stop the remaining subscriptions from loading.
	 */
	private void addAll(Vector subs) 
	{
		if(subs != null) {

			Enumeration i = subs.elements();

			while(i.hasMoreElements()) 
			{
				try
				{	
					add((Subscription)i.nextElement());
				}
				catch(WildcardFormatException e)
				{
					// Log the error
					Microbroker.log.error(1416L, null, e);
				}	
			}
		}		
	}

	public synchronized void remove(String utopic, String client, boolean clean) throws PublicationRecipientException {

		// The special topic of # removes all of the client's subscriptions
		if(utopic.equals("#")) 
		{
			removeAll(absoluteLookup, client);
			removeAll(reverseLookup, client);

			if(!clean)
			{
				// Persist the removal of the subscription
				if(!Persist.removeSub(client))
				{
					// Trace Error and throw exception
					Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 600, 
								client, utopic);
					throw new PublicationRecipientException();
				}
			}
		} 
		else 
		{	
			String topic = parseDelimiters(utopic);

			// Any normalised topic starting with "#" reaches here only when it is longer than "#",
			// which matches the reverse-table rule in add.
			if (topic.startsWith("#")) {
				remove(reverseLookup, StringUtils.reverse(topic), client);
			} else {
				remove(absoluteLookup, topic, client);
			}


			if(!clean)
			{
				// Persist the removal of the subscription
				if(!Persist.removeSub(client, utopic))
				{
					// Trace Error and throw exception
					Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 601, 
								client, utopic);
					throw new PublicationRecipientException();
				}
			}
		}
	}

	/**
	 * Removes the client from the MatchSet for the same wildcard suffix, then drops an emptied
	 * MatchSet and an emptied prefix entry so lookups and size never see empty containers; an
	 * unknown prefix or suffix changes nothing.
	 */
	private void remove(Hashtable lookup, String topic, String client) {
		String[] parts = wildcardChop(topic);
		String absPart = parts[0];
		String wildPart = parts[1];

		if(lookup.containsKey(absPart)) {
			Vector listList = (Vector)lookup.get(absPart);
			boolean found = false;
			for(int c=0;c<listList.size() && !found;c++) {
				MatchSet ms = (MatchSet)listList.elementAt(c);
				if(ms.is(wildPart)) {
					ms.remove(client);
					if(ms.isEmpty()) {
						listList.removeElementAt(c);
					}
					found = true;
				}
			}
			if(listList.isEmpty()) {
				lookup.remove(absPart);
			}
		}
	}

	private void removeAll(Hashtable lookup, String client) {
		Enumeration i = lookup.keys();
		while(i.hasMoreElements()) {
			String key = (String)i.nextElement();
			Vector listList = (Vector)lookup.get(key);
			for(int d=0;d<listList.size();d++) {
				MatchSet ms = (MatchSet)listList.elementAt(d);
				if(ms.remove(client)) {
					if(ms.isEmpty()) {
						listList.removeElementAt(d);
						// Stepping back keeps the element that shifted into slot d from being
						// skipped.
						d--; // To compensate for the removed element
					}
				}
			}
			if(listList.isEmpty()) {
				lookup.remove(key);
			}
		}
	}

	/**
	 * Counts up from 1; on reaching Long.MAX_VALUE it restarts at 0 and then returns 1, so 0 is
	 * never returned, which add relies on to mean "no ID".
	 */
	public static long nextID() {
		if(subSeqID >= Long.MAX_VALUE) {
			subSeqID = 0;
			Debug.debug("CRITICAL: SubID limit reached! I have to roll round.");
		}
		subSeqID++;
		return subSeqID;
	}

	public synchronized byte[] dump() {
		String[] cols = { "ClientID", "Topic", "QOS" };
		int[] widths = { 23, 50, 3 };

		// Rows have fixed widths of 23, 50 and 3 for client, topic and QoS, framed by the table
		// top and end.
		byte[] out = StringUtils.tableTop("Subscriptions (size: " + size() + ")", cols, widths);
		out = StringUtils.concat(out, dump(absoluteLookup, widths, false));
		out = StringUtils.concat(out, dump(reverseLookup, widths, true));
		out = StringUtils.concat(out, StringUtils.tableEnd(widths));
		return out;
	}

	/**
	 * Writes each subscription as three modified-UTF-8 strings in the order topic, QoS as a
	 * decimal string, client; with no subscriptions a single " " is written instead so the result
	 * is never an empty array.
	 */
	public synchronized byte[] getSnaphot() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100);

		DataOutputStream os = new DataOutputStream(baos);

		getLookupSnapshot(os, absoluteLookup, false);
		getLookupSnapshot(os, reverseLookup, true);

		if(os.size() == 0)
		{
			os.writeUTF(" ");
			os.close();
		}

		return baos.toByteArray();
	}

	private void getLookupSnapshot(DataOutputStream os, Hashtable lookup, boolean reverse) 
	throws IOException
	{
		Subscription[] subs = null;
		Subscription sub = null;
		MatchSet ms = null;
		Vector listList = null;
		String key = null;
		String topic = null;

		Enumeration i = lookup.keys();

		while(i.hasMoreElements())
		{
			key = (String)i.nextElement();

			listList = (Vector)lookup.get(key);

			for(int d=0;d<listList.size();d++)
			{
				ms = (MatchSet)listList.elementAt(d);

				subs = ms.toSubsArray();

				for(int e=0; e<subs.length; e++)
				{
					sub = subs[e];

					topic = sub.getTopic();
					// Reverse-table topics are stored reversed, so reversing again restores the
					// subscribed form.
					if(reverse)
						topic = StringUtils.reverse(topic);


					// Log this subscription
					os.writeUTF(topic);
					os.writeUTF(String.valueOf(sub.getQoS()));
					os.writeUTF(sub.getClient());

				}
			}
		}
	}

	private byte[] dump(Hashtable lookup, int[] widths, boolean reverse) {
		byte[] out = new byte[0];
		String[] cols = null;
		Enumeration i = lookup.keys();
		while(i.hasMoreElements()) {
			String key = (String)i.nextElement();
			Vector listList = (Vector)lookup.get(key);
			for(int d=0;d<listList.size();d++) {
				MatchSet ms = (MatchSet)listList.elementAt(d);
				Subscription[] subs = ms.toSubsArray();
				for(int e=0;e<subs.length;e++) {
					Subscription sub = subs[e];
					String topic = sub.getTopic();
					if(reverse)
						topic = StringUtils.reverse(topic);
					cols = new String[]{ sub.client, topic, String.valueOf(sub.QoS) };
					out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
				}
			}
		}
		return out;
	}

	public synchronized int size() {
		int size = size(absoluteLookup);
		size += size(reverseLookup);
		return size;
	}

	/**
	 * Counts subscriptions across all MatchSets of all prefixes; only that total is returned.
	 */
	private int size(Hashtable lookup) {
		int prefixCount = 0;
		int matchSetCount = 0;
		int subCount = 0;
		Subscription[] subs = null;
		MatchSet ms = null;
		Vector listList = null;
		String key = null;

		Enumeration i = lookup.keys();
		while(i.hasMoreElements()) {
			prefixCount++;
			key = (String)i.nextElement();
			listList = (Vector)lookup.get(key);

			for(int d=0;d<listList.size();d++) {
				matchSetCount++;
				ms = (MatchSet)listList.elementAt(d);
				subs = ms.toSubsArray();
				subCount += subs.length;
			}
		}

		return subCount;
	}

	private String[] wildcardChop(String topic) {
		String destA = new String();
		String destB = new String();
		int hashIndex = topic.indexOf('#');
		int plusIndex = topic.indexOf('+');

		if(hashIndex == -1&& plusIndex == -1) {
			// Early return - no wildcards here
			return new String[] { topic, "" };
		}

		int firstIndex = hashIndex;
		// Picks whichever wildcard occurs first; for "a/+/b/#" that is the "+" at index 2.
		if(hashIndex == -1 || (plusIndex != -1 && plusIndex < hashIndex)) {
			firstIndex = plusIndex;
		}

		destB = topic.substring(firstIndex);
		// Backing up one character drops the separator before the wildcard, so "a/+/b" gives destA
		// "a" and destB "+/b"; a wildcard at index 0 gives destA "".
		if(firstIndex > 0) firstIndex--;
		destA = topic.substring(0, firstIndex);

		return new String[] { destA, destB };
	}

	/**
	 * Fills empty topic levels with EMPTY_SEPARATOR so they survive tokenising and prefix
	 * matching, e.g. "/a//b/" becomes ".EMPTY./a/.EMPTY./b/.EMPTY.". Runs such as "a///b" are
	 * handled one "//" per loop pass, ending as "a/.EMPTY./.EMPTY./b".
	 */
	private String parseDelimiters(String topic) {
		String result = topic;
		if(result.startsWith("/"))
			result = EMPTY_SEPARATOR + result;
		if(result.endsWith("/"))
			result = result + EMPTY_SEPARATOR;

		while(result.indexOf("//") != -1) {
			result = result.substring(0, result.indexOf("//")) + "/" + EMPTY_SEPARATOR + "/" + result.substring(result.indexOf("//")+2);
		}
		return result;
	}

	/**
	 * Remove the absolute topic levels from the start of a topic, along with
	 * any separator that follows them.
	 * @param topic The full topic.
	 * @param absLevel The absolute prefix to remove.
	 * @return String The remaining topic levels.
	 */
	private String stripTopicLevels(String topic, String absLevel) {
		// For topic "a/b/c" and absLevel "a" this yields "b/c"; an empty absLevel returns the
		// topic unchanged.
		String result = topic.substring(absLevel.length());
		if(result.startsWith("/")) result = result.substring(1);
		return result;
	}
}
