package com.ibm.micro.internal.pubsubengine.matchspace;

import com.ibm.micro.spi.Subscription;
import com.ibm.ws.sib.matchspace.MatchTarget;

public class SubscriptionTarget extends MatchTarget {
	
	/** 
	 * This is the xxxTYPE INT used to identify "Subscription" objects in the
	 * matchSpace
	 * @see com.ibm.ws.sib.matchspace.MatchSpace
	 */
	protected static int SUBSCRIPTION = 0;
	
	/** This is the Subscription object */
	private Subscription subscription;
	
	
	/** 
	 * Constructor
	 * @param aSub The Subscription we're wrapping
	 */
	protected SubscriptionTarget(Subscription aSub){
		// Each instance takes the value SUBSCRIPTION holds at construction. The field is not
		// final, so changing it affects only targets created afterwards.
		super(SUBSCRIPTION);
		subscription = aSub;
	}
	
	
	/**
	 * Get the wrapped subscription
	 * 
	 * @return the wrapped Subscription
	 */
	protected Subscription getSubscription(){
		
		return subscription;
	}	
}
