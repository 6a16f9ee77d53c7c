package com.ibm.micro.storage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A variant Hashtable that keeps one Subscription per ClientID,
 * replacing it only with a newer subscription if more than one
 * subscription for a same ClientID is found on the subscription tree.
 */
public class RecipientSet extends Hashtable {

	/**
	 * Constructs a new, empty table with the specified initial
	 * capacity and the specified load factor.
	 * @param initialCapacity the initial number of buckets.
	 * @param loadFactor a number between 0.0 and 1.0, it defines
	 *        the threashold for rehashing the table into
	 *        a bigger one.
	 */
	public RecipientSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
	
	/**
	 * Constructs a new, empty table with the specified initial
	 * capacity.
	 * @param initialCapacity the initial number of buckets.
	 */
	public RecipientSet(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * Constructs a new, empty table with a default capacity and load
	 * factor, which is <tt>0.75</tt>.
	 */
	public RecipientSet() {
		super();
	}
	
	/**
	 * Each subscription goes through add, so duplicate clients in the array keep only the newest.
	 */
	public void addAll(Subscription[] coll){
		for (int c = 0; c < coll.length; c++) {
			this.add(coll[c]);
		}
	}
	
	public void addAll(RecipientSet recip) {
		Enumeration i = recip.elements();
		while (i.hasMoreElements()) {
			Subscription sub = (Subscription) i.nextElement();
			add(sub);
		}
	}
	
	/**
	 * Keyed by client; on an existing entry the new subscription wins only if isNewerThan says so,
	 * so ties keep the first one added.
	 */
	public void add(Subscription sub) {
		Subscription Existing = (Subscription) this.get(sub.client);

		if (Existing != null) {
			if (sub.isNewerThan(Existing) == true) {
				// replace with the newer subscription
				this.put(sub.client, sub);
			}
		} else {
			this.put(sub.client, sub);
		}
	}
}
