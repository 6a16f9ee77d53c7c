/*
 * Gathers the subscriptions matching one topic and keeps at most one per originating id and
 * context pair. When a second subscription arrives for a key that is already held, the more
 * specific one stays. It also records whether any subscription offered was durable.
 */
package com.ibm.micro.internal.pubsubengine;

import com.ibm.micro.spi.Subscription;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class RecipientSet {

	/**
	 * Maps each "originatingId::context" key to the single Subscription kept for it.
	 */
	private Hashtable recipientTable;
	/**
	 * This flag is set for every durable subscription offered, even one that is later replaced or
	 * not kept, and only clear resets it.
	 */
	private boolean durableMatch = false;

	public RecipientSet() {
		recipientTable = new Hashtable();
	}

	/**
	 * Hashtable.values() returns a live view backed by the table, not a copy.
	 */
	public Collection values() {
		return recipientTable.values();
	}

	public int size() {
		return recipientTable.size();
	}

	private void add(Subscription sub) {
		if (sub.isDurable()) {
			durableMatch = true;
		}
		Subscription existing = (Subscription) recipientTable.get(getClientIDContextKey(sub));
		if (existing != null) {
			// The absolute prefix decides which subscription stays. For example, "a/#" chops to
			// "a" and "a/b/+" chops to "a/b", so "a/b/+" replaces "a/#".
			if (WildcardMatcher.wildcardChop(sub.getTopic())[0].length() > WildcardMatcher.wildcardChop(existing.getTopic())[0].length()) {
				recipientTable.put(getClientIDContextKey(sub), sub); 
			}
			else if ((sub.getTopic().length() == existing.getTopic().length() && sub.getTopic().endsWith("+"))
					&& existing.getTopic().endsWith("#")) {
				// When the prefixes tie and the lengths are equal, a topic ending in '+' replaces
				// one ending in '#', as "a/+" replaces "a/#". In any other case, including the
				// same topic arriving twice, the first subscription is kept.
				recipientTable.put(getClientIDContextKey(sub), sub); 
			}
		} else {
			recipientTable.put(getClientIDContextKey(sub), sub);
		}

	}

	public void addAll(Collection collection) {
		for (Iterator collectionIt = collection.iterator(); collectionIt.hasNext();) {
			Subscription sub = (Subscription) collectionIt.next();			
			add(sub);
		}
	}

	public boolean contains(Subscription sub) {
		// This scans the values by equals, so it costs time linear in size.
		return recipientTable.containsValue(sub);
	}

	/**
	 * For example, id "c1" with context "ctx" gives "c1::ctx".
	 */
	public static String getClientIDContextKey(Subscription msg) {
		return new StringBuffer().append(msg.getOriginatingId()).append("::")
				.append(msg.getContext()).toString();
	}

	/**
	 * @return true if any subscription matched was durable, the ones a more specific subscription
	 * of the same client and context displaced included
	 */
	public boolean hasDurableMatch() {
		return durableMatch;
	}

	public void clear() {
		recipientTable.clear();
		durableMatch = false;
	}

}
