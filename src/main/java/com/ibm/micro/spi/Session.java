/*
 * Declares what a client session offers to the rest of the broker. It creates, looks up and
 * deletes producers and consumers by integer id, pulls messages for a consumer, and commits or
 * rolls back by message id. Most operations take the id of the requesting message as their first
 * argument. Several methods come in pairs whose second form takes fewer arguments. Start and stop
 * of the owning connection reach the session through connectionStarted and connectionStopped.
 */
package com.ibm.micro.spi;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageConsumer;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProducer;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * A client's session: the producers and consumers it uses, and the messages it has in flight until they are committed or rolled back.
 */
public interface Session {
	public BrokerConnection getBrokerConnection();
	public MessageConsumer getConsumer(int cid);
	/**
	 * Commits with whole arrays of sent and received message ids; the next overload takes exactly
	 * one id of each.
	 */
	public void commit(int msgId, int[] sentMessageIds, int[] rcvdMessageIds) throws BrokerComponentException;
	public void commit(int msgId, int sentMessageId, int rcvdMessageId) throws BrokerComponentException;
	public void rollback(int msgId) throws BrokerComponentException;
	public boolean delete(int msgId) throws BrokerComponentException;
	public Object getLock();
	/**
	 * Takes an explicit count of messages; the overload below has no count parameter and otherwise
	 * the same arguments.
	 */
	public void getMessages(int msgId, int consumerId, boolean copy, int numOfMessages, long timeout, boolean all) throws BrokerComponentException;
	public void getMessages(int msgId, int consumerId, boolean copy, long timeout, boolean all) throws BrokerComponentException;
	/**
	 * Besides BrokerComponentException it declares QueueFullException, as connectionStarted does,
	 * so callers can tell a full queue apart from other failures.
	 */
	public MessageConsumer createConsumer(int msgId, int consumerId, MessageDestination dest, boolean exclusive) throws QueueFullException, BrokerComponentException;
	public void deleteConsumer(int msgId, int consumerId) throws BrokerComponentException;
	/**
	 * Switches one consumer, named by id, between asynchronous and synchronous delivery according
	 * to async.
	 */
	public void setAsynchronousConsumer(int MsgId, int consumerId, boolean async) throws BrokerComponentException;
	public void producerDeleted(int messageId, int producerId);
	public void consumerDeleted(int messageID, int consumerId);
	public void consumerStopped(int consumerId);
	public boolean isTransacted();
	public boolean isStarted();
	public int getSessionID();
	public void connectionStarted() throws QueueFullException, BrokerComponentException;
	public void connectionStopped() throws BrokerComponentException;
	/**
	 * Takes an async flag that the two-argument overload below lacks; isMessageAsync later answers
	 * by the same message id.
	 */
	public void newMessageToCommit(ManagedMessage message, int messageId, boolean async);
	public void newMessageToCommit(ManagedMessage message, int messageId);
	public int getNextMessageID();
	public void nonPersistentMessageSent() throws BrokerComponentException;
	public void deleteDurableSubscription(String durableSubName) throws BrokerComponentException;
	public MessageProducer createProducer(int msgId, int producerId, MessageDestination dest, boolean exclusive) throws BrokerComponentException;
	public void deleteProducer(int msgId, int producerId) throws BrokerComponentException;
	public MessageProducer getProducer(int pid);
	/**
	 * Takes a destination but no producer id, unlike createProducer, so the caller does not choose
	 * the id.
	 */
	public MessageProducer getOrCreateProducer(int msgId, MessageDestination d) throws BrokerComponentException;
	public boolean isMessageAsync(int messageID);
	/**
	 * Reads the flag that setAsyncMessageInflight writes.
	 */
	public boolean isAsyncMessageInflight();
	public void setAsyncMessageInflight(boolean asyncInflight);
	public void clearRollbackState() throws BrokerComponentException;
}

