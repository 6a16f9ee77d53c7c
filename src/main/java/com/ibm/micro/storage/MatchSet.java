package com.ibm.micro.storage;

import com.ibm.micro.Debug;

/**
 * A data structure that stores a group of one or more subscriptions
 * together with an associated topic wildcard match string.
 * 
 */
public class MatchSet extends SortedVector
{
	private String wildPart = null;
	private boolean empty = false;
	
	public MatchSet(String wildPart, String client, int QoS, String topic)
	throws WildcardFormatException {
		super(new Subscription());
		// An empty wildPart is treated as the exact-empty-topic case and is not checked by
		// WildcardMatcher.
		if (wildPart.equals("")){
			empty = true;
		} else if (!WildcardMatcher.isValid(wildPart)){
			throw new WildcardFormatException(1306, new Object[] {client, topic});
		} else {
			this.wildPart = wildPart;
		}
		
		// finally add this subscription to the set.
		add(new Subscription(client, QoS, topic));
	}
	
	
	/**
	 * For an empty set wildPart stays null, so the empty flag must be checked before equals.
	 */
	public boolean is(String wildPart) {
		if (empty){
			return wildPart.equals("");
		} else {
			return this.wildPart.equals(wildPart);
		}
	}
	
	
	public String getWildPart(){
		return wildPart;
	}

	
	public boolean matches(String topic) {
		if (empty){
			return topic.equals("");
		} else {
			try {
				return WildcardMatcher.matches(wildPart, topic);
			} catch (WildcardFormatException e){
				// A malformed pattern counts as no match instead of stopping delivery.
				Debug.debug("ERROR: MatchSet: matches(): "+e,Debug.errorOut);
				return false;
			}
		}
	}

	
	/**
	 * remove and add is done to ensure correct overwrite in case of duplicate client
	 */
	public void add(Subscription sub) {
		// Now ensure clientID is removed
		remove(sub);
		super.add(sub);
	}

	
	public boolean remove(String client) {
		// Only the client field matters for this removal; the QoS and topic given are
		// placeholders.
		return super.remove(new Subscription(client, 0, null));
	}
	
	
	public Subscription[] toSubsArray(){
		Object[] myArray = super.toArray();
		Subscription[] ret = new Subscription[myArray.length];
		
		for (int c=0;c<myArray.length;c++){
			ret[c] = (Subscription)myArray[c];
		}
		
		return ret;		
	}

}
