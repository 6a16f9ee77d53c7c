package com.ibm.micro.queue;

import com.ibm.micro.BrokerInFlow;
import com.ibm.micro.BrokerProperties;
import com.ibm.micro.Debug;
import com.ibm.micro.Microbroker;
import com.ibm.micro.PubSubOutFlow;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.SortedQueueSet;

/**
 * A queue implementation that manages retransmission functionality in
 * protocol flows that require acknowledgement responses.
 *
 */
public class PubSubQueue
extends Thread
implements QueueInFlow, QueueOutFlow {
	/**
	 * Must be set through setPubPoint before start; run logs a failure and exits at once if it is
	 * still null.
	 */
	private PubSubOutFlow myPubPoint = null;
	private BrokerInFlow  myBroker   = null;
	private boolean running = true;
	private boolean stopped = false;


	/**
	 * Static, so the flag and lock are shared by every PubSubQueue instance; a notify from one
	 * queue also wakes the others.
	 */
	private static boolean lockNotified=false;
	/**
	 * Guards retryQueue and lockNotified; every access to the retry queue in this class holds it.
	 */
	private static Object lock = new Object();

	private BrokerProperties brokerProperties;
	private SortedQueueSet retryQueue;


	public PubSubQueue(BrokerProperties brokerProperties, BrokerInFlow broker, ThreadGroup tg){
		super(tg, "PubSubQueue");
		// We allow for this object to be constructed with no publication point, however this
		// must be set later via a call to 'setPubPoint' before the thread is able to be
		// started.

		this.brokerProperties= brokerProperties;

		// The QueuedPublication passed here acts as the ordering comparator, so entries sort by
		// Expires, then pubID, then rand.
		retryQueue= new SortedQueueSet(brokerProperties, new QueuedPublication(brokerProperties),"PubSub Retry Queue");

		myBroker =  broker;
		// Monitor threads are daemon, this does not stop the jvm from exiting upon
		// termination of all other normal threads.
		setDaemon(true);
	} // End Constructor


	public String queueName(){
		return getName();
	}


	/**
	 * Terminate this monitor.
	 */
	public void stopSafe(){
		if(Debug.NOTICE){
			Debug.debug("Stopping PubSubQueue...");
		}

		// Setting lockNotified before notifyAll keeps run from waiting a full retry interval if it
		// has not yet reached lock.wait.
		synchronized(lock){
			running=false;
			lockNotified=true;
			lock.notifyAll();

		}
	} // End stopSafe() method


	/**
	 * Start this queue, if not already started
	 */
	public void start(){
		// Guards against IllegalThreadStateException from starting the same thread twice.
		if(!isAlive()){
			super.start();
		}
	}

	
	public void run(){

		// Check that the queue has access to the other parts of the system it needs.
		if (myBroker == null || myPubPoint == null){
			Microbroker.log.ffdc(new NullPointerException("Cannot start Queue: end points not set."));
		} else {

			// See how long we should wait between retries. (Measured in seconds).
			long defaultSleepTime= brokerProperties.getIntProperty("TimeToRetry") * 1000;
			// Retry interval comes from the TimeToRetry property in seconds; for example 20 gives
			// a 20000 ms wait.
			while(running){
				long sleepTime = defaultSleepTime;
				QueuedPublication job = null;
				Publication pub = null;

				// obtain access to retry queue, taking care to minimise lock contention
				synchronized(lock){
					
					// On an empty queue the wait stays at the full TimeToRetry interval.
					if (!retryQueue.isEmpty()){
						// Find the next retry job due for processing.
						job = (QueuedPublication) retryQueue.getFirst();
						QueuedPublication jobAtQueueHead = job;

						if (job.expired()) {
							//expiry reached, reinsert at later time
							retryQueue.removeFirst();
							// The duplicate gets a fresh expiry of now plus TimeToRetry and is
							// marked dup, so the job moves back in the sort order.
							QueuedPublication retryJob = job.duplicate(brokerProperties);
							
							// add returns false on a collision; fix draws a new rand and the
							// insert is retried until it succeeds.
							while (!retryQueue.add(retryJob, jobIndex(retryJob.clientID, retryJob.pubID))) {
								retryJob.fix();
							}
							
							pub = myBroker.getPublication(job.pubID);
							
							// The retry entry is dropped when the broker no longer holds the
							// publication, so it is not retried forever.
							if(pub == null) {
								// There is no matching publication on the broker for this
								// retry job, so remove it from the retries.
								retryQueue.remove(jobIndex(retryJob.clientID, retryJob.pubID));
							}							

							// We may now have a new queue head after the reinsertion.
							jobAtQueueHead = (QueuedPublication) retryQueue.getFirst();
						}
						

						// Check to see if we need to update our sleep interval
						if (jobAtQueueHead != null){
							// millisLeft is never below 1, so the wait is always positive.
							int sleep = jobAtQueueHead.millisLeft();
							if (sleep < sleepTime || sleepTime == -1){
								sleepTime = sleep;
							}
						}
					}
				} // Lock released


				// pubOut is called outside the lock so a slow send does not block sendPub, pubSent
				// or clientDisconnected.
				if (pub != null && isConnected(job.clientID)){
					// wait until NOT within lock
					// We are not client initialising in this case.
					myPubPoint.pubOut(pub, job.clientID, job.QoS, job.dup, job.ret, false);
				}

				if (sleepTime > 0){
					synchronized(lock){
						try{
							// Skips waiting when a notify came while the lock was released, so new
							// work is handled at once.
							if(!lockNotified) {
								lock.wait(sleepTime);
							}
						} catch (java.lang.InterruptedException e){
							// Someone has woken me up - time to go about my business
						}

						// The flag is cleared after every wait so the next pass waits again unless
						// a new notify arrives.
						lockNotified=false;
					}
				}
			}

			stopped = true;
		}

	} // End run() Method


	public void setPubPoint(PubSubOutFlow pubPoint){
		myPubPoint = pubPoint;
	}


	public void clientConnected(String clientID) {
		//do nothing for now
	}


	/**
	 * Every retry entry whose key starts with this clientID's prefix is removed.
	 */
	public void clientDisconnected(String clientID) {
		//remove queue entries for that client, as we won't see EOI messages
		synchronized(lock) {
			retryQueue.removeAll(jobPrefix(clientID));
		}
		return;
	}
	
	
	/**
	 * Pass call on, but add publications with QoS above 0 to retry queue
	 */
	public void sendPub(Publication pub, String clientID, int QoS, boolean dup, boolean ret, boolean clientInitialising){
		// Store publications on retry queue if appropriate
		if (QoS > 0){
			
			// Only QoS 1 and 2 publications are queued for retry; QoS 0 is sent once with no retry
			// entry.
			synchronized(lock) {
				QueuedPublication newItem= new QueuedPublication(brokerProperties, pub.getID(), clientID, QoS, true, ret);
				// Insert into the retry queue if this seq number doesn't already exist.
				while (!retryQueue.add(newItem, jobIndex(newItem.clientID, newItem.pubID))) {
					newItem.fix();
				}
				// Wakes run so the retry wait is recomputed, since this entry may now be the
				// earliest.
				lockNotified=true;
				lock.notifyAll();
			}
		}
		
		// only pub out if already connected
		if (isConnected(clientID)){
			myPubPoint.pubOut(pub, clientID, QoS, dup, ret, clientInitialising);
		}
	}
	
	
	/**
	 * Utility method to determine state of client
	 * 
	 * @param clientID
	 * @return boolean - true if client is connected
	 */
	public boolean isConnected(String clientID){
		return myPubPoint.isConnected(clientID);
	}


	public boolean pubSent(String clientID, long pubID) {
		// This is a retry event, let us check that any acknowledged retry
		// publications are still on the retry queue.
		synchronized(lock){
			// The key is clientID, "|id|", pubID; for example client "c1" and pub 7 give
			// "c1|id|7".
			QueuedPublication qpub = (QueuedPublication)retryQueue.get(jobIndex(clientID, pubID));
			if(qpub != null) {
				//Found OK - remove from queue and signal completion to broker
				retryQueue.remove(jobIndex(clientID, pubID));
				// The broker is told only when an entry existed, so a second acknowledgement for
				// the same pub returns false.
				return myBroker.pubSent(pubID, clientID, qpub.QoS);
			}
			else {
				return false;
			}
		}
	}


	public int retryLength() {
		return retryQueue.size();
	}


	public int retrySizeReached() {
		return retryQueue.max_size_stat;
	}


	public boolean isFull() {
		return retryQueue.isFull();
	}

	
	/**
	 * Returns a value between 0.0 (empty) and 1.0 (full).
	 * @return the retry queue congestion level, capped at 1.0
	 */
	public double congestionLevel() {
		int maxQSz = brokerProperties.getIntProperty("MQS");
		// For example, 30 entries with MQS at 60 gives 0.5; MQS at 0 gives infinity, and the cap
		// returns 1.0.
		double retryCongestion=(double)retryQueue.size()/maxQSz;
		if (retryCongestion > 1) {
			return 1.0;
		}
		else {
			return retryCongestion;
		}
	}

	
	public boolean connReq(String clientID, boolean clean, QueueOutFlow sender) {
		return myBroker.connReq(clientID, clean, sender);
	}


	public void disconReq(String clientID) {
		myBroker.disconReq(clientID);
	}


	public long pubIn(String clientID, String topic, byte[] msg, int QoS, boolean retain, boolean dup) {
		return myBroker.pubIn(clientID, topic, msg, QoS, retain, dup);
	}


	public long pubInDuplicate(long pubID, String clientID, String topic, byte[] msg, int QoS, boolean retain, boolean dup) {
		return myBroker.pubInDuplicate(pubID, clientID, topic, msg, QoS, retain, dup);
	}


	public String clearRetained(String clientID, String topic) {
		return myBroker.clearRetained(clientID, topic);
	}


	public int[] subReq(String clientID, String[] topics, int[] QoS){
		return myBroker.subReq(clientID, topics, QoS);
	}


	public boolean unSubReq(String clientID, String[] topics){
		return myBroker.unSubReq(clientID, topics);
	}


	public byte[] listQueue(){
		synchronized(lock){
			return retryQueue.dump();
		}
	}


	/**
	 * Returns a unique identifier for this queue item
	 */
	private String jobIndex(String clientID, long pubID) {
		// The "|id|" separator lets jobPrefix match every entry of one client.
		return new String(clientID+"|id|"+pubID);
	}


	private String jobPrefix(String clientID) {
		return new String(clientID+"|id|");
	}

}
