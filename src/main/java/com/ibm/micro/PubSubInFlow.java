package com.ibm.micro;

import com.ibm.micro.queue.QueueOutFlow;

/**
 * Interface for the inflows to the pub sub engine.
 *
 */
public interface PubSubInFlow {

	/**
	 * Notification that a client has connected
	 * 
	 * @param String clientID
	 * 		The client's ID
	 * @param boolean cleanStart
	 * 		True if a clean start
	 * @param QueueOutFlow clientStub
	 * 		The Client Stub for the connecting Client	 
	 * @return
	 * 		returns true if a connection is successful, false otherwise.
	 */
	public boolean connReq(String clientID, boolean cleanStart, QueueOutFlow clientStub);

	/**
	 * Notification that a client is disconnecting
	 * 
	 * @param String clientID
	 * 		The clients ID
	 */
	public void disconReq(String clientID);
 
	/**
	 * Notification from client that it has a publication to be sent
	 * 
	 * @param String clientID
	 * 		The client's ID
	 * @param String topic
	 * 		The topic to which the publication is to be sent
	 * @param byte[] payload
	 * 		The payload of the pub
	 * @param int qos
	 * 		The Quality of Service of the pub
	 * @param boolean retained
	 * 		True if the pub is to be retained
	 * @param boolean duplicate
	 * 		True if the pub is a duplicate of one already sent.
	 * @return returns 
	 * 		the peristence assigned id of the publication or -1
	 * 		for a pub with Qos 0
	 */
	public long pubIn(String clientID, String topic, byte[] payload, int qos, boolean retained, boolean duplicate);

	/**
	 * Notification from client that it has a publication to be sent that
	 * already has an id assigned to it
	 * 
	 * @param long id
	 * 		The Id of the publication assigned when the pub
	 * 		was first sent
	 * @param String clientID
	 * 		The client's ID
	 * @param String topic
	 * 		The topic to which the publication is to be sent
	 * @param byte[] payload
	 * 		The payload of the pub
	 * @param int qos
	 * 		The Quality of Service of the pub
	 * @param boolean retained
	 * 		True if the pub is to be retained
	 * @param boolean duplicate
	 * 		True if the pub is a duplicate of one already sent.
	 * @return returns
	 * 		the perisitence assigned id of the publication or -1
	 * 		for a pub with Qos 0
	 */		
	public long pubInDuplicate(long id, String clientID, String topic, byte[] payload, int qos, boolean retained, boolean duplicate);
	
	/**
	 * Notification from a client that it wants to clear retained status of
	 * a publication
	 * 
	 * @param String clientID
	 * 		The client's ID
	 * @param String topic
	 * 		The topic from which to clear a retained
	 */
	public String clearRetained(String clientID, String topic);

	/**
	 * Notification from the client that it wishes to subscribe
	 * 
	 * @param String clientID
	 * 		The client's ID
	 * @param String[] topic
	 * 		The topics to which to subscribe
	 * @param int[] qos
	 * 		The quality of service at which to subscribe
	 */
	public int[] subReq(String clientID, String[] topic, int[] qos);
	
	/**
	 * Notification from the client that it wishes to unsubscribe
	 * 
	 * @param String clientID
	 * 		The client's ID
	 * @param String[] topic
	 * 		The topics from which to unscribe
	 */
	public boolean unSubReq(String clientID, String[] topic);
	
}
