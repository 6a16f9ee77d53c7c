package com.ibm.micro.queue;

import com.ibm.micro.PubSubInFlow;

/**
 * A subinterface of PubSubInFlow.  This interface additionally allows the caller
 * to check the congestion levels on this flow, and also to advise the flow that
 * a particular publication has been successfully transmitted and can now "wind-down".
 *
 */
public interface QueueInFlow
	extends PubSubInFlow {

	/**
	 * Tell the queue that a publication has been successfully transmitted.
	 */
	boolean pubSent(String clientID, long pubID);


	/**
	 * Determine how congested this flow is.  Return a value between
	 * 0.0 (empty) and 1.0 (full).
	 */
	double congestionLevel();

}
