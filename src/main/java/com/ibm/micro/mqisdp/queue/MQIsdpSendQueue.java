package com.ibm.micro.mqisdp.queue;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.Debug;
import com.ibm.micro.ThreadPool;
import com.ibm.micro.mqisdp.MQIsdpOutFlow;
import com.ibm.micro.mqisdp.MQIsdpProtocolNode;
import com.ibm.micro.mqisdp.persist.WMQTTPersistence;
import com.ibm.micro.storage.SortedQueueSet;
import com.ibm.mqtt.MqttPacket;
import com.ibm.mqtt.MqttPubrel;

/**
 * Send queue that sends packets and manages retries of queued PUBRELs
 */
public class MQIsdpSendQueue extends Thread {
	/**
	 * Retry interval and thread groups are read from these properties.
	 */
	private BrokerProperties brokerProperties;
	/**
	 * Retry jobs are kept ordered by expiry and indexed by client ID plus message ID. This object
	 * is also the monitor for all queue state and for the wait/notify in run().
	 */
	private SortedQueueSet retryQueue;

	private MQIsdpProtocolNode prot = null;
	private WMQTTPersistence Persist = null;
	private boolean running = true;
	private boolean stopped = false;
	/**
	 * Set under the retryQueue lock so a notify sent before run() starts waiting is not lost.
	 */
	private boolean retryQueueNotified = false;

	private ThreadPool threadPool = null;

	/**
	 * Create new send queue
	 */
	public MQIsdpSendQueue(BrokerProperties brokerProperties,
			MQIsdpProtocolNode prot, ThreadGroup tg) {
		super(tg, "MQIsdp SendQueue");
		this.brokerProperties = brokerProperties;
		retryQueue = new SortedQueueSet(brokerProperties, new QueuedPubrel(brokerProperties),
				"MQIsdp RetryQueue");

		setDaemon(true);
		this.prot = prot;
		
		threadPool = new ThreadPool(brokerProperties.getPeripheralThreadGroup(), "MQTTSendThreadPool");
		threadPool.start();
		
		
	}

	/**
	 * Set persistence layer pointer
	 */
	public void setPersistenceInterface(WMQTTPersistence persist) {
		Persist = persist;
	}

	/**
	 * Stop us in a nice way.
	 */
	public void stopSafe() {
		if (Debug.NOTICE)
			Debug.debug("Stopping MQIsdp SendQueue...");

		// Stop the ThreadPool if exists...
		if (threadPool != null) {
			threadPool.stop();
		}
		
		// Clearing running and notifying under the same lock wakes a waiting run() loop so it
		// exits promptly.
		synchronized (retryQueue) {
			running = false;
			retryQueueNotified = true;
			retryQueue.notifyAll();
		}
	}

	public void run() {
		// TimeToRetry is in seconds; for example, 20 gives a 20000 ms default wait.
		long defaultSleepTime = brokerProperties.getIntProperty("TimeToRetry") * 1000;

		while (running) {
			long sleepTime = defaultSleepTime;
			QueuedPubrel job = null;

			/*
			 * We'll try and get a job, if possible :)
			 * In order of age, we find the first retry job
			 */
			synchronized (retryQueue) {
				if (!retryQueue.isEmpty()) {
					job = (QueuedPubrel) retryQueue.getFirst();

					if (job != null) {
						// We have a retry job, so either we sleep or process it
						if (job.expired()) {
							// We have a retry job to do
							sleepTime = -1;
							// The expired job is removed and re-added as a fresh copy with a new
							// expiry, so each PUBREL keeps retrying until removeRel or removeRels
							// takes it out.
							retryQueue.removeFirst();
							QueuedPubrel retryJob = job.duplicate(brokerProperties);
							Persist.MQIsdpSetQueuedDup(retryJob);
							// ...and reschedule the job
							while (!retryQueue.add(retryJob,
										SortedQueueSet.index(retryJob.clientID, retryJob.msgID))) {
								retryJob.fix();
							}
						} else {
							// We will set a timeout to check for jobs later
							int sleep = job.millisLeft();
							// Waits only until the oldest job expires. The sleepTime == 0 test
							// covers a TimeToRetry of zero, which would otherwise mean no bounded
							// wait.
							if ((sleep < sleepTime) || (sleepTime == 0)) {
								sleepTime = sleep;
							}
							job = null; // don't process
						}
					}
				}
			}

			// The packet is sent outside the lock. A disconnected client keeps its rescheduled job
			// and is retried on a later pass.
			if ((job != null) && prot.isConnected(job.clientID)) {
				MQIsdpOutFlow handler = prot.getHandler(job.clientID);
				MqttPubrel packet = handler.pubOutRel(job.msgID, true);
				handler.sendPacket(packet);
			}

			// A processed job sets sleepTime to -1, so the loop goes straight back to look for
			// more expired jobs.
			if (sleepTime > 0) {
				synchronized (retryQueue) {
					if (!retryQueueNotified) {
						try {
							retryQueue.wait(sleepTime);
						} catch (InterruptedException e) {
						}
					}
					retryQueueNotified = false;
				}
			}
		}

		stopped = true;
	}

	/**
	 * Add a generic packet
	 * 
	 * @param packet [MQTT packet to send]
	 * @param handler [Handler to deal with packet]
	 */
	public void add(MqttPacket packet, MQIsdpOutFlow handler) {
		// This sends immediately; nothing is queued.
		handler.sendPacket(packet);
	}
	
	/**
	 * Add a PUBREL packet
	 * 
	 * @param packet [MQTT Pubrel packet to send]
	 * @param handler [Handler to deal with packet]
	 */
	public void addRel(MqttPubrel packet, MQIsdpOutFlow handler) {
	
		QueuedPubrel rel = new QueuedPubrel(brokerProperties, handler.getClientID(), packet.getMsgId());
		// Any retried copy of this PUBREL is sent flagged as a duplicate.
		rel.dup = true;
		synchronized (retryQueue) {
			// Check for duplicate message ID - if found, remove the dupe
			if (retryQueue.containsIndex(
					SortedQueueSet.index(rel.clientID, rel.msgID))) {
				retryQueue.remove(SortedQueueSet.index(rel.clientID, rel.msgID));
			}
			
			while (!retryQueue.add(rel,
					SortedQueueSet.index(rel.clientID, rel.msgID))) {
				rel.fix();
			}
		}

		// The retry job is queued before sending, so an early PUBCOMP can already find and remove
		// it.
		handler.sendPacket(packet);
	}

	/**
	 * Remove a QueuedPubrel
	 * 
	 * @param rel The QueuedPubrel
	 */
	public void removeRel(QueuedPubrel rel) {
		synchronized (retryQueue) {
			retryQueue.remove(SortedQueueSet.index(rel.clientID, rel.msgID));
		}
	}

	/**
	 * Throw everything onto a byte array
	 */
	public byte[] dump() {
		synchronized (retryQueue) {
			return retryQueue.dump();
		}
	
	}

	/**
	 * Remove all QueuedPubrel messages for specified client
	 * 
	 * @param id The client id
	 */
	 public void removeRels(String id) {
		synchronized (retryQueue) {
			// Removes every queued PUBREL for the client, whatever its message ID.
			retryQueue.removeAll(id);
			
		}
	}
	 
	 /**
	  * Returns a reference to the threadpool
	  * @return the thread pool
	  */
	 public ThreadPool getThreadPool() {
		 return threadPool;
	 }
}
