package com.ibm.micro.internal.queue;

/**
 * How messages are got from a queue: from which priority (-2 any, highest first; -1 the top
 * priority list only; 0 to 9 that priority) and how many.
 */
public class GetOptions {
	private int priority = -2;
	private int messageCount = 1;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
}
