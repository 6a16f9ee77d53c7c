package com.ibm.micro.internal.queue;

/**
 * What a queue is created with: its name, type, lifecycle, maximum depth, number of
 * priorities, maximum message size (bytes) and the expiry given to messages that have none.
 */
public class CreateOptions {
	private String queueName;
	private int queueType = 0;
	private int queueLifecycle = 0;
	private int maxDepth;
	private int numPriorities;
	private int maxMessageSize;
	private long messageExpiryDefault;
	private boolean systemQueue = false;

	public CreateOptions(String queueName, int maxDepth, int numPriorities, int maxMessageSize, long messageExpiryDefault) {
		this.queueName = queueName;
		this.maxDepth = maxDepth;
		this.numPriorities = numPriorities;
		this.maxMessageSize = maxMessageSize;
		this.messageExpiryDefault = messageExpiryDefault;
	}

	public String getQueueName() {
		return queueName;
	}

	/** @return 0 for a priority queue */
	public int getQueueType() {
		return queueType;
	}

	/** @return 0 static, 1 dynamic, 2 temporary */
	public int getQueueLifecycle() {
		return queueLifecycle;
	}

	public void setQueueLifecycle(int queueLifecycle) {
		this.queueLifecycle = queueLifecycle;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public int getNumPriorities() {
		return numPriorities;
	}

	public void setNumPriorities(int numPriorities) {
		this.numPriorities = numPriorities;
	}

	public int getMaxMessageSize() {
		return maxMessageSize;
	}

	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	public long getMessageExpiryDefault() {
		return messageExpiryDefault;
	}

	public void setMessageExpiryDefault(long messageExpiryDefault) {
		this.messageExpiryDefault = messageExpiryDefault;
	}

	public boolean isSystemQueue() {
		return systemQueue;
	}

	public void setSystemQueue(boolean systemQueue) {
		this.systemQueue = systemQueue;
	}
}
