package com.ibm.micro;

import com.ibm.micro.queue.QueueOutFlow;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationException;
import com.ibm.micro.storage.PublicationRecipient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Thread to feed publications to Client from the 
 * Server's persistent storage.
 * 
 */
public class QueueFeeder extends Thread {
  
	private QueueOutFlow Queue = null;
	private PubSubEngine Broker = null;
	private String clientID=null;
	
	/**
	 * Create a QueueFeeder for client
	 * @param String client
	 *       The ID of the client being fed
	 * @param QueueOutFlow queue
	 *       The client Stub for which this feeder is feeding
	 * @param PubSubEngine broker
	 * 	   	 The core access to the broker services
	 * @param ThreadGroup tg
	 */

	public QueueFeeder(String client, QueueOutFlow queue, PubSubEngine broker, ThreadGroup tg) {
		super("QueueFeeder["+client+"]");
		Queue = queue;	
		Broker = broker;
		clientID = client;
	}
	
	/**
	 * Get all the pub entries for this client from persistence
	 * and sent them to the client
	 */	
	public void run() {
		// Feeds everything stored for this client, stopping early if the client disconnects.
		Vector items = Broker.getPersist().getPub(clientID);

		Microbroker.trace.traceTwoArgs((byte)1, this, (short) 700, clientID, new Integer(items.size()));
		Enumeration i = items.elements();
		while (i.hasMoreElements() && Queue.isConnected(clientID)) {
			//Decide whether to send a message or wait for a while, we want to avoid
			//flooding the client output queues, but all messages will be sent at some
			//point
			if ( Math.random() > Queue.congestionLevel() ) {
				// Entries are taken only on a send pass, so a wait pass never skips one.
				PublicationRecipient pr = (PublicationRecipient) i.nextElement();
				try {
					Publication pub = Broker.pubs.get(pr.pubID);
					// Sent without flow regulation, so this thread is not held up by the client's
					// pending-message limit.
					Broker.pubSend(pub, clientID, pr.QoS, pr.dup, false, true);
				} catch (PublicationException e) {
					//Ignore this one it's bad in the store
					Microbroker.log.ffdc(e);
				}
			} else {
				Microbroker.trace.traceOneArg((byte)1, this, (short) 701, clientID);
				
				//Temporary fail, wait a bit and retry
				try {Thread.sleep(50);} catch (InterruptedException ie) {}
			}
		}
	}
}
