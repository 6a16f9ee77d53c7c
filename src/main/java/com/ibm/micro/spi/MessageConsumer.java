/*
 * Declares a consumer that reads from a session's destination. Gets are identified by the client's
 * request msgID and carry a copy flag, a timeout and an all flag, and optionally a message count.
 * setAsynchronous switches the consumer between gets and asynchronous delivery. A
 * MessageDispatcher timer calls dispatchTimedOut when a waiting get's timeout ends.
 */
package com.ibm.micro.spi;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.queue.GetOptions;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.Session;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.Transaction;
import java.util.List;

/**
 * A consumer of messages from a queue or topic, within a session.
 */
public interface MessageConsumer {
	/**
	 * The two overloads differ only in that this one names how many messages to get.
	 */
	public void getMessages(int msgID, boolean copy, int numOfMessages, long timeout, boolean all) throws BrokerComponentException;
	public void getMessages(int msgID, boolean copy, long timeout, boolean all) throws BrokerComponentException;
	public void delete(int msgID) throws BrokerComponentException;
	public void sessionDeleted(int msgID) throws BrokerComponentException;
	public void setAsynchronous(boolean async);
	public void connectionStarted() throws QueueFullException, BrokerComponentException;
	public void connectionStopped() throws BrokerComponentException;
	public void dispatchTimedOut();
	/**
	 * messageAvailable receives the queue name, while newMessageAvailable takes no argument.
	 */
	public void messageAvailable(String queueName);
	public void newMessageAvailable();
	public void readyForNextAsyncMessage();
	public boolean isAsynchronous();
	public int getConsumerID();
	public Session getSession();
	public MessageDestination getDestination();
	public void setTransactionObject(Transaction tran);
}

