package com.ibm.micro.internal.interfaces;

import com.ibm.micro.internal.queue.QueueHandleImpl;

/**
 * An open use of a queue. The put-one handle puts a message on a queue without opening it
 * (the queue it is handed to takes it as its own).
 */
public interface QueueHandle {
	public static final QueueHandle PUT1_QUEUE_HANDLE = QueueHandleImpl.createPut1Handle();

	public boolean isOpen();

	public Queue getQueue();
}
