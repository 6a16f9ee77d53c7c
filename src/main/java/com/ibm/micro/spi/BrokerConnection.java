package com.ibm.micro.spi;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.MessageStateImpl;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.matchspace.TemporaryTopicsUtils;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.GetOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.spi.ObjectMessage;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueExistsException;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Session;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A client's connection to the broker, through which it publishes, subscribes and uses queues.
 */
public interface BrokerConnection {
	public void setMessageDispatcher(MessageDispatcher d);
	public void setLocalToBroker(boolean local);
	public boolean isLocalToBroker();
	public boolean isConnected();
	public boolean isDurableConnection();
	public void clientConnected(String clientID, StackManager sp, String name, String version, boolean durable, boolean disconnectDuplicate) throws BrokerComponentException;
	public void clientDisconnected(String clientId) throws BrokerComponentException;
	public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, Hashtable properties, PayloadBuffer payload) throws BrokerComponentException;
	public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, MessageProperties properties, PayloadBuffer payload) throws BrokerComponentException;
	public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, Hashtable properties, Serializable payload) throws BrokerComponentException;
	public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, MessageProperties properties, Serializable payload) throws BrokerComponentException;
	public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, Hashtable properties, MessagePayload messagePayload) throws BrokerComponentException;
	public Publication createPublication(String originatingId, String topic, int QoS, boolean retained, int priority, MessageProperties properties, MessagePayload messagePayload) throws BrokerComponentException;
	public Subscription createSubscription(String originatingId, boolean durable, String topic, String selectionText, int QoS, String correlationId) throws BrokerComponentException;
	public Subscription createSubscription(String originatingId, String topic, boolean noLocal, String selectionText, int QoS, String correlationId) throws BrokerComponentException;
	public Subscription createSubscription(String originatingId, String topic, String durableName, boolean noLocal, String selectionText, int QoS) throws BrokerComponentException;
	public Subscription createTemporarySubscription(String originatingId, int QoS, String correlationId) throws BrokerComponentException;
	public Subscription createUnsubscribe(String originatingId, String topicString, String correlationID);
	public Subscription createUnsubscribe(String originatingId, String topicString, String queueName, String correlationID);
	public Subscription createUnsubscribe(String originatingId, String topicString, String queueName, String correlationID, boolean durable);
	public ObjectMessage createObjectMessage(String clientID, int qos, int priority, Object object) throws BrokerComponentException;
	public void commit(boolean cleanup) throws BrokerComponentException;
	public void backout(boolean cleanup) throws BrokerComponentException;
	public void subscribe(Subscription subscription) throws QueueFullException, BrokerComponentException;
	public void addNamedQueueListener(String queueName, QueueListener l) throws BrokerComponentException;
	public void unsubscribe(Subscription subscription) throws BrokerComponentException;
	public void publish(Publication publication) throws QueueFullException, BrokerComponentException;
	public void addSendState(String key, Message message, Object state) throws BrokerComponentException;
	public MessageState getSendState(String stateKey) throws BrokerComponentException;
	public MessageState removeSendState(String stateKey) throws BrokerComponentException;
	public List getAllSendState() throws BrokerComponentException;
	public long getSendStateSize() throws BrokerComponentException;
	public void addReceiveState(String key, Message message, Object state) throws BrokerComponentException;
	public MessageState getReceiveState(String stateKey) throws BrokerComponentException;
	public MessageState removeReceiveState(String stateKey) throws BrokerComponentException;
	public List getAllReceiveState() throws BrokerComponentException;
	public long getReceiveStateSize() throws BrokerComponentException;
	public void addDefaultQueueListener(QueueListener callback) throws BrokerComponentException;
	public void removeDefaultQueueListener();
	public void putToDefaultQueue(Message message) throws QueueFullException, BrokerComponentException;
	public Message getFromDefaultQueue() throws BrokerComponentException;
	public Message getFromNamedQueue(String queueName) throws BrokerComponentException;
	public Message getFromDefaultQueue(int priority) throws BrokerComponentException;
	public long getDefaultQueueDepth() throws BrokerComponentException;
	public void deliveryComplete(Message message) throws BrokerComponentException;
	public void sessionDeleted(int messageID, int sessionID);
	public void sessionStopped(int sessionID);
	public void start(int msgId) throws BrokerComponentException;
	public void stop(int msgId) throws BrokerComponentException;
	public boolean isStarted();
	public Session createSession(int sessionID, boolean transacted) throws QueueFullException, BrokerComponentException;
	public Session getSession(int sessionID);
	public void deleteSession(int msgID, int sessionID) throws BrokerComponentException;
	public Enumeration getAllSessions();
	public void deleteNamedDurableSubscription(String durableName) throws BrokerComponentException;
	public String createTemporaryTopic() throws BrokerComponentException;
	public String createTemporaryQueue() throws BrokerComponentException;
	public int getMaximumPriorityOnDefaultQueue() throws BrokerComponentException;
	public int getMaximumPriorityOnNamedQueue(String queue) throws BrokerComponentException;
	public void openQueueForGet(String queue, boolean exclusive) throws BrokerComponentException;
	public void openQueueForGet(String queue, boolean exclusive, Object key) throws BrokerComponentException;
	public void openQueueForPut(String queue, boolean exclusive) throws BrokerComponentException;
	public void openQueueForPut(String queue, boolean exclusive, Object key) throws BrokerComponentException;
	public void closeQueue(String queueName) throws BrokerComponentException;
	public void removeNamedQueueListener(String queueName, QueueListener l) throws BrokerComponentException;
	public QueuedMessage createQueuedMessage(String originatingId, String queueName, int qos, int priority, MessageProperties properties, PayloadBuffer payload) throws BrokerComponentException;
	public void sendQueuedMessage(QueuedMessage queuedMessage) throws BrokerComponentException;
	public void sendQueuedMessage(Object handleKey, QueuedMessage queuedMessage) throws BrokerComponentException;
	/** Forgets the sessions of the client that were rolled back when it was last disconnected. */
	public void clearRolledBackSessionIds(String clientId) throws BrokerComponentException;
	/** Connects a client that gives a clean-session flag and reconnect settings as well. */
	public void clientConnected(String clientID, StackManager sp, String name, String version, boolean cleanSession, boolean durable, boolean disconnectExisting, int reconnectToken, int reconnectInterval) throws BrokerComponentException;
	/** Sets the message the broker publishes for this client when its connection is lost. */
	public void setWill(LifecycleMessage will);
	/** @return the IDs of the client's sessions that were rolled back when it was last disconnected */
	public int[] getRolledBackSessionIds(String clientId);
	/** @return a description of the connection's open transaction, for trace */
	public String getTransactionDiagnosis();
}
