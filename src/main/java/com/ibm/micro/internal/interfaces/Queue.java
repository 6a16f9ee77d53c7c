/*
 * Describes a queue by its limits and timestamps and moves messages through the QueueHandle that
 * open returns. Put, get and browse take the handle, options and the caller's transaction, and
 * listeners are tied to a handle too.
 */
package com.ibm.micro.internal.interfaces;

import java.util.List;

import com.ibm.micro.internal.queue.GetOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.internal.queue.PutOptions;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInUseException;
import com.ibm.micro.spi.QueueInvalidHandleException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueueLockedException;
import com.ibm.micro.spi.QueueOptionsException;
import com.ibm.micro.spi.QueueSizeException;
import com.ibm.ws.objectManager.Transaction;

/**
 * A queue of messages kept by the queue manager. Messages are put and got through a handle
 * the queue gives out when it is opened.
 */
public interface Queue {
	/**
	 * The handle returned is what close, put, get, browse and the listener methods expect.
	 */
	public QueueHandle open(OpenOptions options) throws QueueInUseException, QueueLockedException, BrokerComponentException;

	/**
	 * MessagingEngineProvider.closeQueue calls this on the queue the handle itself names.
	 */
	public void close(QueueHandle handle, Transaction transaction) throws BrokerComponentException;

	public String getName();

	/** @return the queue type, 0 for a priority queue */
	public int getType();

	/** @return 0 static, 1 dynamic, 2 temporary */
	public int getLifecycle();

	public int getMaxDepth();

	/**
	 * Of the limits, only the maximum depth has a setter, and the change takes the caller's
	 * transaction.
	 */
	public void setMaxDepth(int maxDepth, Transaction transaction) throws BrokerComponentException;

	public int getNumPriorities();

	public int getMaximumMessageSize();

	public long getMessageExpiryDefault();

	public boolean isSystemQueue();

	public long getCreationTime();

	public long getLastTouchedTime();

	public int getOpenCount();

	public String[] getUsers();

	public void addListener(QueueHandle handle, QueueListener listener) throws BrokerComponentException, QueueOptionsException;

	public void removeListener(QueueHandle handle);

	/**
	 * MessagingEngineProvider.putMessage calls this only for an open handle and passes null
	 * options.
	 */
	public void put(QueueHandle handle, PutOptions options, Message message, Transaction transaction) throws QueueInvalidHandleException, QueueFullException,
			QueueSizeException, QueueOptionsException, BrokerComponentException;

	public Message[] get(QueueHandle handle, GetOptions options, Transaction transaction) throws QueueOptionsException, BrokerComponentException;

	public List browse(QueueHandle handle, GetOptions options, Transaction transaction) throws QueueOptionsException, BrokerComponentException;

	public void clear(Transaction transaction) throws QueueInUseException, BrokerComponentException;

	public void delete(boolean force, Transaction transaction) throws QueueInUseException, QueueSizeException, BrokerComponentException;

	public int getDepth(Transaction transaction) throws BrokerComponentException;

	/**
	 * The depth of a single priority, where getDepth(transaction) covers the whole queue.
	 */
	public int getDepth(int priority, Transaction transaction) throws BrokerComponentException;

	/**
	 * Takes no handle or transaction, so it can run apart from any open use of the queue.
	 */
	public void expireMessages();
}
