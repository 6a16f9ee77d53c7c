package com.ibm.micro;

import com.ibm.micro.storage.Publication;

/**
 * Interface for the out flow of the pub sub engine.
 */
public interface PubSubOutFlow {

	/**
	 * Notification that a publication is to be sent
	 * 
	 * @param pub
	 * 		The publication to be sent
	 * @param clientID
	 * 		The client's ID to send to 
	 * @param qos
	 * 		The Quality of Service of the subscription	 
	 * @param nacked
	 * 		true if this pub has not been sent before
	 * @param duplicate
	 * 		true if this pub is a duplicate of one already sent
	 * 		false if this is the first send
	 * @param flowRegulate
	 * 		true if the thread that initiated the sending will not be
	 * 		delayed because there are already flowRegulate number of pending 
	 * 		messages outflowing to this client
	 */
	public void pubOut(Publication pub, String clientID, int qos, boolean nacked, boolean duplicate, boolean flowRegulate);


	/**
	 * Is the client connected
	 * 
	 * @param clientID
	 * 		The client's ID
	 * @returns true is connected; false otherwise	 
	 */
	public boolean isConnected(String clientID);
	
	
	/**
	 * Associate this publication point with the specified parent.
	 * 
	 * @param parent
	 * 		Create a relationship between the parent and this
	 * 		publication point.	 
	 */
	public void setPubPoint(PubSubOutFlow parent);
		
}
