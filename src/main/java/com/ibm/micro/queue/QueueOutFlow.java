/*
 * Contract for an outbound queue that hands publications to a PubSubOutFlow; PubSubQueue needs
 * setPubPoint called before start, or its run loop exits without sending anything.
 */
package com.ibm.micro.queue;

import com.ibm.micro.PubSubOutFlow;
import com.ibm.micro.storage.Publication;

/**
 * The interface connecting an outputting queue to a publication output handler.
 *
 */
public interface QueueOutFlow {
	public void setPubPoint(PubSubOutFlow pubPoint);
	/**
	 * PubSubQueue keeps QoS above 0 for retry even when the client is not connected.
	 */
	public void sendPub(Publication pub, String clientID, int QoS, boolean dup, boolean ret, boolean clientInitialising);
	public void clientDisconnected(String clientID);
	public void clientConnected(String clientID);
	public boolean isConnected(String clientID);
	public boolean isFull();
	public double congestionLevel();
	public void start();
	public void stopSafe();
	public int retryLength();
	public int retrySizeReached();
	public String queueName();
	public byte[] listQueue();
}
