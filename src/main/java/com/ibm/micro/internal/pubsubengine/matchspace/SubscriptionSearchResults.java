package com.ibm.micro.internal.pubsubengine.matchspace;

import java.util.Vector;

import com.ibm.micro.internal.pubsubengine.RecipientSet;
import com.ibm.ws.sib.matchspace.MatchTarget;
import com.ibm.ws.sib.matchspace.SearchResults;

/**
 * Collects the subscriptions a match space search finds into a recipient set.
 */
public class SubscriptionSearchResults implements SearchResults {
	private Vector subscriptions = new Vector();

	public void addTarget(MatchTarget target) {
		if (target instanceof SubscriptionTarget) {
			subscriptions.addElement(((SubscriptionTarget) target).getSubscription());
		}
	}

	/**
	 * @return the subscriptions found, one per client and context
	 */
	public RecipientSet getRecipientSet() {
		RecipientSet set = new RecipientSet();
		set.addAll(subscriptions);
		return set;
	}
}
