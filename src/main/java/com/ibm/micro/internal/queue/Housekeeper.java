package com.ibm.micro.internal.queue;

import java.util.TimerTask;

import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.ws.objectManager.Transaction;

/**
 * The queue manager's periodic task: it removes expired messages from every queue and, when
 * queue expiry is enabled, deletes the dynamic queues that are empty, not open and have not
 * been used for the queue expiry time.
 */
public class Housekeeper extends TimerTask {
	private QueueManagerComponent queueManager;

	public Housekeeper(QueueManagerComponent queueManager) {
		this.queueManager = queueManager;
	}

	public void run() {
		Transaction transaction = null;
		try {
			transaction = queueManager.getPersistence().createTransaction();
			if (transaction == null) {
				return;
			}
			Queue[] queues = queueManager.getAllQueues(transaction);
			long now = System.currentTimeMillis();
			for (int i = 0; i < queues.length; i++) {
				queues[i].expireMessages();
				if (queueManager.queueExpiryEnabled && queues[i].getLifecycle() == 1 && queues[i].getOpenCount() == 0
						&& now - queues[i].getLastTouchedTime() > queueManager.getQueueExpiryDefault()
						&& queues[i].getDepth(transaction) == 0) {
					queues[i].delete(false, transaction);
				}
			}
			transaction.commit(false);
		} catch (Exception e) {
			queueManager.ffdc(e, false);
			if (transaction != null) {
				try {
					transaction.backout(false);
				} catch (Exception e2) {
					queueManager.ffdc(e2, false);
				}
			}
		}
	}
}
