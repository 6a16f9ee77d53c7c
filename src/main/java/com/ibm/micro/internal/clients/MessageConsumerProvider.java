/*
 * Consumes messages for one session from a broker queue and delivers them to the client through
 * the MessageDispatcher. The queue is either one opened for get or the queue behind a topic
 * subscription, which may be temporary, durable or per-session. A synchronous getMessages call
 * replies at once, waits on a saved GetState with an optional dispatcher timer, or sends an empty
 * reply. New-message and timer callbacks rerun a waiting get. In asynchronous mode one message is
 * pushed at a time, and readyForNextAsyncMessage releases the next one or completes a stop or
 * delete that was deferred while a message was in flight.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.queue.GetOptions;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageConsumer;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.Session;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.Transaction;

import java.util.List;

public class MessageConsumerProvider implements MessageConsumer, QueueListener {

	// Transaction used for session state
	private Transaction sessionTransaction = null;

	// Provider of broker services for this client
	private BrokerServiceProvider serviceProvider = null;

	// Instance of message destination (can be Topic or Queue).
	private MessageDestination destination = null;

	// Subscription object used for Topic subscriptions.
	private Subscription subscription = null;

	// ID of this consumer within its session
	private int consumerID = 0;

	// Broker connection object of the parent session
	private BrokerConnection brokerConnection = null;

	// Message dispatcher used to send replies to the client.
	private MessageDispatcher messageDispatcher = null;

	// Parent session
	private Session mySession = null;
	
	// Asynchronous mode
	private boolean async = false;

	// Pending get messages 
	private GetState pendingGetState = null;

	/**
	 * Used to report broker failures with ffdc inside callbacks that cannot throw.
	 */
	private IComponentLog log = null;
	
	/**
	 * Dispatcher timer for a waiting get; 0 means no timer, so every path that removes the timer
	 * resets it to 0.
	 */
	private int timerID = 0;
	
	/**
	 * For a queue destination this is set in the constructor; for a topic it is set in
	 * connectionStarted from the subscription's queue name, and it is null until then.
	 */
	private QueueHandle getQueueHandle = null;
	
	// True when consuming from a temporary topic
	private boolean isTemporaryTopic = false;

	/**
	 * Set when an asynchronous message has been sent and is not yet released by
	 * readyForNextAsyncMessage; while it is set, a stop or delete is deferred.
	 */
	private boolean asyncMessageInFlight = false;
	
	private boolean exclusive;
	
	/**
	 * Whether brokerConnection.subscribe has been called, so connectionStarted subscribes once and
	 * internalDelete unsubscribes only a live subscription.
	 */
	private boolean subscribed = false;
	
	// Consumer state
	private static final int STATE_STOPPED = 0;
	private static final int STATE_STARTED = 1;
	/**
	 * The two pending states arise only while an asynchronous message is in flight;
	 * readyForNextAsyncMessage then moves the consumer to STATE_DELETED or STATE_STOPPED and
	 * notifies the session.
	 */
	private static final int STATE_DELETE_PENDING = 2;
	private static final int STATE_STOP_PENDING = 3;
	private static final int STATE_DELETED = 4;
	private int state = STATE_STOPPED;
	
	/**
	 * msgID of a deferred delete, passed to consumerDeleted once the in-flight message is
	 * released.
	 */
	private int pendingDeleteId = 0;
	
	public MessageConsumerProvider(int consumerID, Session session, MessageDestination dest, BrokerServiceProvider serviceProvider, MessageDispatcher messageDispatcher, Transaction tran, IComponentLog log) throws QueueFullException, BrokerComponentException {
		this(consumerID, session, dest, false, serviceProvider, messageDispatcher, tran, log);
	}
	
	public MessageConsumerProvider(int consumerID, Session session, MessageDestination dest, boolean exclusive, BrokerServiceProvider serviceProvider, MessageDispatcher messageDispatcher, Transaction tran, IComponentLog log) throws QueueFullException, BrokerComponentException {
		
		sessionTransaction = tran;
		this.serviceProvider = serviceProvider;
		destination = dest;
		this.consumerID = consumerID;
		this.mySession = session;
		this.messageDispatcher = messageDispatcher;
		this.log = log;
		brokerConnection = mySession.getBrokerConnection();
		this.exclusive = exclusive;
		
		// Destination type 0 is a topic, 1 is a queue
		if (destination.getName() == null && destination.getDestinationType() == 0) {
			isTemporaryTopic = true;
			subscription = brokerConnection.createTemporarySubscription(serviceProvider.getClientInformation().getClientId(), 2, "SESSION." + mySession.getSessionID() + ".CONSUMER." + consumerID);
			destination.setName(subscription.getTopic());
		} else if (destination.getDestinationType() == 1) {
			String destinationName = dest.getName();
			session.getBrokerConnection().openQueueForGet(destinationName, exclusive, this);
			getQueueHandle = serviceProvider.getQueueHandle(this);
		}
		
		// A consumer created on a session that has already started starts now; otherwise it waits
		// for connectionStarted.
		if (session.isStarted()) {
			connectionStarted();
		}
		
	}

	 
	/**
	 * @param dest
	 * @return the subscription for the destination
	 */
	private Subscription createSubscriptionObject(MessageDestination dest) throws BrokerComponentException {
		Subscription subscription = null;
		// The temporary subscription is reused while it has no queue handle; otherwise a new
		// subscription is built on the destination's name like any other topic.
		if (isTemporaryTopic && this.subscription.getQueueHandle() == null) {
			subscription = this.subscription;
		} else {
			String selectorString = dest.getMessageSelector();
			if (selectorString != null) {
				// A blank selector counts as none, so "  " produces the same subscription as null.
				if (selectorString.trim().equals("")) {
					selectorString = null;
				}
			}
			if (dest.isDurable()) {
				subscription = brokerConnection.createSubscription(serviceProvider.getClientInformation().getClientId(), dest.getName(), dest.getDurableSubscription(), dest.isNoLocal(), selectorString, 2);
			} else {
				// A non-durable subscription is named after session and consumer, for example
				// "SESSION.3.CONSUMER.5" for consumer 5 of session 3.
				subscription = brokerConnection.createSubscription(serviceProvider.getClientInformation().getClientId(), dest.getName(), dest.isNoLocal(), selectorString, 2, "SESSION." + mySession.getSessionID() + ".CONSUMER." + consumerID);
			}
		}
		return subscription;
	}

	
	/**
	 * With copy the messages are browsed and stay on the queue, so up to numOfMessages browsed
	 * entries are sent, and none browsed sends nothing and returns false as a failed get does;
	 * otherwise they are removed and, if QoS is not 0, held for commit.
	 */
	private boolean sendMessagesToClient(int msgID, Queue msgQ, int numOfMessages, boolean copy) throws BrokerComponentException {
		Message[] messages = new Message[numOfMessages];
		int[] messageIDs = new int[numOfMessages];
		List messageList = null;
		if (copy) {
			messageList = msgQ.browse(getQueueHandle, null, sessionTransaction);
			if (messageList.isEmpty()) {
				return false;
			}
			// Browse returns the whole list, so the arrays shrink to fit: asking for 5 when 3 are
			// browsed sends 3, while 8 browsed still sends only 5.
			if (messageList.size() < numOfMessages) {
				numOfMessages = messageList.size();
				messages = new Message[numOfMessages];
				messageIDs = new int[numOfMessages];
			}
		} else {
			GetOptions opts = new GetOptions();
			opts.setMessageCount(numOfMessages);
			// The loop below reads numOfMessages entries from the array that get returns.
			messages = msgQ.get(getQueueHandle, opts, sessionTransaction);
			if (messages == null) {
				return false;
			}
			
		}
		for (int i=0; i<numOfMessages; i++) {
			// Each message gets a new session message ID; a removed message with non-zero QoS is
			// registered for commit under that ID before the reply goes out.
			messageIDs[i] = mySession.getNextMessageID();
			if (copy) {
				messages[i] = (Message)messageList.get(i);
			} else {
				if (messages[i].getQos() != 0) {
					mySession.newMessageToCommit((ManagedMessage)messages[i], messageIDs[i]);
				}  
			}
		}
		// The waiting get, if any, is answered by this reply.
		pendingGetState = null;
		messageDispatcher.sendReply(mySession.getSessionID(), msgID, messages, messageIDs);
		// Removed QoS 0 messages are not held for commit, so their delivery is completed right
		// after the reply.
		if (!copy) {
			for (int i=0; i<numOfMessages; i++) {
				if (messages[i].getQos() == 0) {
					serviceProvider.deliveryComplete(messages[i], sessionTransaction);
					mySession.nonPersistentMessageSent();
				}
			}
		}
		return true;
	}
	
	public void getMessages(int msgID, boolean copy, int numOfMessages, long timeout, boolean all) throws BrokerComponentException {

		// A deleted consumer ignores requests and sends no reply.
		if (state == STATE_DELETED) {
			return;
		}
		
		boolean sentAck = false;
		long depth = 0; 
		
		Queue msgQ = null;

		// Depth is read only when started; a stopped consumer sees depth 0 and a null queue, so it
		// can only wait or send an empty reply.
		if (state == STATE_STARTED) {
			msgQ = getQueueHandle.getQueue();
			if (msgQ != null) {
				depth = msgQ.getDepth(sessionTransaction);
			}
		}	
			
		// Only count messages that are available to us
		// If there are no messages and a timeout is set, then we wait until the message arrives
		
		// If we are to send back all available messages then do that (this could be none)
		// If not all then only process if the number of available messages >= number expected
		
		boolean sendSucceeded = false;
		
		// With all set and a fixed count, the get succeeds only once depth reaches the count:
		// asking for 5 at depth 3 waits if there is a timeout, or replies empty if there is none.
		if (all) {
			// A count of -1 means everything at the current depth; for example, depth 4 sends 4.
			if (numOfMessages == -1) {
				if (depth > 0) {
					sendSucceeded = sendMessagesToClient(msgID, msgQ, (int)depth, copy);
					if (sendSucceeded) {
						if (timerID != 0) {
							messageDispatcher.removeTimer(timerID);
							timerID = 0;
						}
						sentAck = true;
					}
				}
				if (depth <= 0 || !sendSucceeded) {
					// Timeout 0 means don't wait, -1 means wait with no timer until a message
					// arrives, and a positive value also starts a timer. A running timer and its
					// GetState are left as they are.
					if (timeout != 0) {
						if (timerID == 0) {
							pendingGetState = new GetState(msgID, copy, numOfMessages, timeout, all);
							if (timeout != -1) {
								timerID = messageDispatcher.addTimer(this, timeout);
							} 
						}
						sentAck = true;
					} 
				}
			} else {
				if (depth >= numOfMessages) {
					sendSucceeded = sendMessagesToClient(msgID, msgQ, numOfMessages, copy);
					if (sendSucceeded) {
						if (timerID != 0) {
							messageDispatcher.removeTimer(timerID);
							timerID = 0;
						}
						sentAck = true;
					}
				}
				if (depth < numOfMessages || !sendSucceeded) {
					if (timeout != 0) {
						if (timerID == 0) {
							pendingGetState = new GetState(msgID, copy, numOfMessages, timeout, all);
							if (timeout != -1) {
								timerID = messageDispatcher.addTimer(this, timeout);
							}
						}
						sentAck = true;
					} else {
						if (timerID != 0) {
							messageDispatcher.removeTimer(timerID);
							timerID = 0;
						}
					}
				}
			}
		} else {
			// Without all, a count of -1 asks for one message.
			if (numOfMessages == -1) {
				// The depth counts messages the selector skips, so a get can still find none
				if (depth > 0 && sendMessagesToClient(msgID, msgQ, 1, copy)) {
					if (timerID != 0) {
						messageDispatcher.removeTimer(timerID);
						timerID = 0;
					}
					sentAck = true;
				} else if (timeout != 0) {
					pendingGetState = new GetState(msgID, copy, numOfMessages, timeout, all);
					if (timeout != -1) {
						timerID = messageDispatcher.addTimer(this, timeout);
					}
					sentAck = true;	
				}
			} else {
				// A count above the depth is capped, so asking for 5 at depth 2 sends 2.
				int messagesToGet = numOfMessages;
				if (depth < messagesToGet) {
					messagesToGet = (int)depth;
				}
				if (depth > 0 && sendMessagesToClient(msgID, msgQ, messagesToGet, copy)) {
					if (timerID != 0) {
						messageDispatcher.removeTimer(timerID);
						timerID = 0;
					}
					sentAck = true;
				} else if (timeout != 0) {
					pendingGetState = new GetState(msgID, copy, numOfMessages, timeout, all);
					if (timeout != -1) {
						timerID = messageDispatcher.addTimer(this, timeout);
					}
					sentAck = true;
				} 
			}
		} 
		
		if (!sentAck) {
			pendingGetState = null;
			// a timer left from an earlier wait has fired or is no longer wanted
			if (timerID != 0) {
				messageDispatcher.removeTimer(timerID);
				timerID = 0;
			}
			// Nothing sent and not waiting: reply without messages
			messageDispatcher.sendReply(mySession.getSessionID(), msgID);
		}

	}
	
	/**
	 * Same as the full form with a count of -1.
	 */
	public void getMessages(int msgID, boolean copy, long timeout, boolean all) throws BrokerComponentException {
		getMessages(msgID, copy, -1, timeout, all);
	}
	
	public void delete(int msgID) throws BrokerComponentException {
		internalDelete(msgID,  false);
	}
	/**
	 * The queue listener is removed first, so no callbacks arrive during teardown.
	 */
	private void internalDelete(int msgID, boolean unsubscribeSession)  throws BrokerComponentException {
		if (getQueueHandle != null) {
			if (getQueueHandle.getQueue() != null) {
				getQueueHandle.getQueue().removeListener(getQueueHandle);
			}
		}
		// Non-durable subscriptions are always removed; durable ones only when
		// unsubscribeSession is set
		if (subscription != null && subscribed) {//Check if has been subscribed 
			if (unsubscribeSession && subscription.isDurable() || !subscription.isDurable()) {
				brokerConnection.unsubscribe(subscription);
				subscribed = false;
			}
		}
		// The unsubscribe above has already closed a temporary subscription's handle
		if (getQueueHandle != null && getQueueHandle.getQueue()!=null && getQueueHandle.isOpen())
			serviceProvider.closeQueue(getQueueHandle, sessionTransaction, this);
		// While an asynchronous message is outstanding, consumerDeleted is deferred to
		// readyForNextAsyncMessage along with the saved msgID.
		if (async && asyncMessageInFlight) {
			state = STATE_DELETE_PENDING;
			pendingDeleteId = msgID;
		} else {
			state = STATE_DELETED;
			mySession.consumerDeleted(msgID, consumerID);
		}
	}
	
	/**
	 * Same path as delete, so a durable subscription survives the session's deletion.
	 */
	public void sessionDeleted(int msgID) throws BrokerComponentException {
		internalDelete(msgID, false);
	}

	
	/**
	 * Turning async on immediately tries to push a message if the queue holds any.
	 */
	public void setAsynchronous(boolean async) {
		this.async = async;
		if (async) {
			readyForNextAsyncMessage();
		}
		
	}

	public void connectionStarted() throws QueueFullException, BrokerComponentException {
		
		// Only a stopped consumer starts; the started, pending and deleted states ignore the call.
		if (state == STATE_STOPPED) {
			// Destination type 0 is a topic
			if (destination.getDestinationType() == 0) {
				// The subscription and queue handle are kept across a stop and start, so a restart
				// reuses them and only adds the listener again.
				if (subscription == null) {
					subscription = createSubscriptionObject(destination);
				}
				if (!subscribed) {//Check not already subscribed? should never occur?
					brokerConnection.subscribe(subscription);
					subscribed = true;
				}

				if (getQueueHandle == null) {
					getQueueHandle = serviceProvider.getQueueHandle(subscription.getQueueName());
				}
			}

			getQueueHandle.getQueue().addListener(getQueueHandle, this);
			state = STATE_STARTED;
			if (async) {
				readyForNextAsyncMessage();
			} else {
				Queue msgQ = getQueueHandle.getQueue();
				// In synchronous mode, messages already queued are announced through
				// messageAvailable so that a waiting get can be answered.
				long numMessages = msgQ.getDepth(sessionTransaction);
				if (numMessages > 0) {
					messageAvailable(msgQ.getName());
				}				
			}
		}
	}
	
	public void connectionStopped() throws BrokerComponentException {
		if (state == STATE_STARTED) {
			// The listener is removed at once; the session hears of the stop now, or after the
			// in-flight message is released.
			getQueueHandle.getQueue().removeListener(getQueueHandle);
			// If we have a message in flight then delay sending the consumer stopped message
			if (asyncMessageInFlight) {
				state = STATE_STOP_PENDING;
			} else {
				state = STATE_STOPPED;
				mySession.consumerStopped(consumerID);
			}
		}
	}
	
	/**
	 * Timer callback that reruns the waiting get with timeout 0, so it either sends what is now
	 * available or sends an empty reply, clearing pendingGetState and timerID.
	 */
	public void dispatchTimedOut() {
		try {
			getMessages(pendingGetState.getMsgID(), pendingGetState.isCopy(), pendingGetState.getNumOfMessages(), 0, pendingGetState.isAll());
		} catch (BrokerComponentException bce) {
			log.ffdc(bce, false);			
		}
	}

	
	
	public void messageAvailable(String queueName) {
		// This only asks the dispatcher to call this consumer back; no message is read here.
		messageDispatcher.callbackMessageConsumer(this);
	}
	
	public void newMessageAvailable() {
		if (state == STATE_STARTED) {	
			if (!async && pendingGetState != null) {
				try {
					Queue msgQ = getQueueHandle.getQueue();
					int numMessages = msgQ.getDepth(sessionTransaction);
					if (pendingGetState.isAll()) {
						// With all set, a count of -1 retries at any depth, while a fixed count
						// retries only once depth reaches it. The original timeout is kept, so a
						// get that is still short goes on waiting.
						if (pendingGetState.getNumOfMessages() == -1) {
							getMessages(pendingGetState.getMsgID(), pendingGetState.isCopy(), pendingGetState.getNumOfMessages(), pendingGetState.getTimeout(), pendingGetState.isAll());
						} else if (numMessages > pendingGetState.getNumOfMessages()) {
							getMessages(pendingGetState.getMsgID(), pendingGetState.isCopy(), pendingGetState.getNumOfMessages(), pendingGetState.getTimeout(), pendingGetState.isAll());
						} else if (numMessages == pendingGetState.getNumOfMessages()) {
							getMessages(pendingGetState.getMsgID(), pendingGetState.isCopy(), pendingGetState.getNumOfMessages(), pendingGetState.getTimeout(), pendingGetState.isAll());
						}
					} else {
						// Without all, the get is rerun with timeout 0, so any timer is removed
						// first; with timeout -1 no timer was started.
						if (pendingGetState.getTimeout() != -1) {
							messageDispatcher.removeTimer(timerID);
						}
						getMessages(pendingGetState.getMsgID(), pendingGetState.isCopy(), pendingGetState.getNumOfMessages(), 0, pendingGetState.isAll());
					}
					
				} catch (BrokerComponentException e) {
					log.ffdc(e, false);
				}
			} else if (async && !this.asyncMessageInFlight && !mySession.isAsyncMessageInflight()) {
				try {
					Queue msgQ = getQueueHandle.getQueue();
					Message[] messages = msgQ.get(getQueueHandle, null, sessionTransaction);
					
					Message m = null;
					
					// Only a single returned message is delivered.
					if (messages != null && messages.length == 1){
						m = messages[0];
					}
	
					if (m != null) {
						int id = mySession.getNextMessageID();
						if (m.getQos() != 0) {
							mySession.newMessageToCommit((ManagedMessage)m, id, true);
						}
						// The flags are set before sending and are cleared through
						// readyForNextAsyncMessage, which allows the next push.
						asyncMessageInFlight  = true;
						mySession.setAsyncMessageInflight(true);
						messageDispatcher.sendReply(m, id, mySession.getSessionID(), consumerID);
						if (m.getQos() == 0) {
							serviceProvider.deliveryComplete(m, sessionTransaction);
							mySession.nonPersistentMessageSent();
						}
					}
				} catch (BrokerComponentException e) {
					log.ffdc(e, false);
				}
			}
		}
	}
	
	public void readyForNextAsyncMessage() {
		asyncMessageInFlight = false;
		if (async) {
			// A pending stop or delete is completed here instead of fetching the next message.
			if (state != STATE_DELETE_PENDING && state != STATE_STOP_PENDING) {
				try {
					if (getQueueHandle != null) {
						Queue msgQ = getQueueHandle.getQueue();
						int numMessages = msgQ.getDepth(sessionTransaction);
						if (numMessages > 0) {
							newMessageAvailable();
						}			
					} 
				} catch (BrokerComponentException e) {
					log.ffdc(e, false);
				}
			} else {
				if (state == STATE_DELETE_PENDING) {
					mySession.consumerDeleted(pendingDeleteId, consumerID);
					state = STATE_DELETED;
				} else if (state == STATE_STOP_PENDING) {
					state = STATE_STOPPED;
					mySession.consumerStopped(consumerID);
				}
			}
		}
	}

	public boolean isAsynchronous() {
		return async;
	}
	
	public int getConsumerID() {
		return consumerID;
	}

	public Session getSession() {
		return mySession;
	}

	/**
	 * Holds a waiting get's arguments so that newMessageAvailable and dispatchTimedOut can rerun
	 * it unchanged.
	 */
	private class GetState {
		
		private int msgID = 0;
		private boolean copy = false;
		private int numOfMessages = 0;
		private long timeout = 0;
		private boolean all = false;
		
		public GetState (int msgID, boolean copy, int numOfMessages, long timeout, boolean all) {
			this.msgID = msgID;
			this.copy = copy;
			this.numOfMessages = numOfMessages;
			this.timeout = timeout;
			this.all = all;
		}
		
		public boolean isAll() {
			return all;
		}
		
		public boolean isCopy() {
			return copy;
		}
		
		public int getMsgID() {
			return msgID;
		}
		
		public int getNumOfMessages() {
			return numOfMessages;
		}
		
		public long getTimeout() {
			return timeout;
		}
		
	}

	public MessageDestination getDestination() {
		return destination;
	}

	/**
	 * @param tran
	 */
	public void setTransactionObject(Transaction tran) {
		// Every later queue read, browse, depth check and delivery completion uses this
		// transaction.
		sessionTransaction = tran;
	}
}
