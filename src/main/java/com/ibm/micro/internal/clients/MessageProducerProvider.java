/*
 * Carries a client's messages to one destination, either publishing them to a topic or putting
 * them on a queue that the constructor opens. Messages with a QoS of 0 go out at once. Any other
 * QoS is held in a pending list, with its message ID in a matching list, until commit sends each
 * held message. Every send, publish and create runs under a transaction chosen the same way: the
 * session's transaction when the session is transacted, otherwise a private transaction that is
 * created when first needed and, after each immediate send or publish, committed and dropped.
 * delete closes the queue, backs out the private transaction and tells the session.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.MessagePropertiesProvider;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageProducer;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Session;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;

import java.util.Hashtable;
import java.util.Vector;

/********************************************************************************
 * Class for MQTT producer
 *  
 */
public class MessageProducerProvider implements MessageProducer {

	private BrokerServiceProvider serviceProvider = null; // broker service
	private MessageDestination destination = null; // destination
	private QueueHandle handle = null; // queue handle
	private int producerId; // producer ID
	private Session mySession = null; // my session
	private IComponentLog log; // component log
	/**
	 * List of messages that are pending a commit or backout.
	 */
	private Vector pendingReceivedMessages = new Vector();
	/**
	 * List of client messages that require their respective locks on the
	 * message store be released at a commit or backout.
	 */
	private Vector receivedMessageIDsToCommit = new Vector();
	private boolean deleted = false; // deleted flag
	private boolean exclusive=false; // exclusive flag
	
	// lock for synchronized processing
	private Object transactionLock = new Object();
	
	// transactions used for sending messages from this client
	private Transaction sessionTransaction = null;
	/**
	 * Private transaction, used only when the session is not transacted; null means none is open,
	 * and each path that needs one creates it on demand.
	 */
	private Transaction receivedTransaction = null;

	/*******************************************************************************
	* Constructor
	* 
	* @param id - Producer ID
	* @param session - The owning Session object
	* @param dest -  destination
	* @param exclusive -  exclusive flag
	* @param bsp - Broker service
	* @param transaction - The owning Transaction object
	* @param inLog Component log
	* 
	*******************************************************************************/
	public MessageProducerProvider(int id, Session session,MessageDestination dest,boolean exclusive,
			BrokerServiceProvider bsp, Transaction transaction, IComponentLog inLog)
			throws QueueFullException, BrokerComponentException {
		// The session's transaction is used only while the session reports itself transacted, and
		// setTransactionObject can replace it later.
		sessionTransaction = transaction;  // pick up the transaction
		
		serviceProvider = bsp;  // pick up the broker services
		destination = dest;
		this.exclusive = exclusive;
		producerId = id;
		mySession = session;
		log = inLog;
		
		// open queue for puts (destination type 1 is a queue)
		if(dest.getDestinationType() == 1) {
			String dest_name = destination.getName();
			// Only queue destinations open a queue and get a handle; for any other type the handle
			// stays null, which delete checks before closing.
			session.getBrokerConnection().openQueueForPut(dest_name, exclusive,this);
			// The handle is looked up by this producer, so openQueueForPut has to run first.
			handle = serviceProvider.getQueueHandle(this);  // get a queue handle
		}
	}
	
	/*******************************************************************************
	* getTransaction
	*******************************************************************************/	
	private Transaction getTransaction() throws BrokerComponentException {  
		Transaction t = null;
		// if transacted clear to use the current class transaction
		if(mySession.isTransacted()) 
			t = sessionTransaction;
		else {  // else create a unique transaction
			// An open private transaction is reused rather than replaced, so calls made under it
			// share it until some path commits or backs it out.
			if(null == receivedTransaction) {
				receivedTransaction = serviceProvider.getPersistence().createTransaction();
			}
			t = receivedTransaction;				
		}
		return t;
	}

	/*******************************************************************************
	* delete
	* @param msgId - message ID
	*******************************************************************************/	
	public void delete(int msgId) throws BrokerComponentException {
		
		// close the queue unless transacted messages are still pending
		if(handle != null && (msgId == -1 || !mySession.isTransacted() || 
			pendingReceivedMessages.isEmpty())) {
			// The queue is closed when a handle exists and msgId is -1, or the session is not
			// transacted, or no held messages are pending; a transacted session with pending
			// messages and a real message ID keeps its queue open. The close runs under the
			// transaction from getTransaction, which may create a private transaction just before
			// the backout below.
			serviceProvider.closeQueue(handle,getTransaction(),this);
		}
		
		if(receivedTransaction != null) {
			try {
				// Any open private transaction is backed out, undoing work done under it since its
				// last commit.
				receivedTransaction.backout(false); // back out this transaction
			} catch (ObjectManagerException e) {
				// The object manager's exception is wrapped so callers see only
				// BrokerComponentException.
				throw new BrokerComponentException(e);
			}
		}
		
		// if we have a message ID then notify the session of the deletion
		if (msgId > -1)
			mySession.producerDeleted(msgId, producerId);
		
	}
	
	/*******************************************************************************
	* send
	* @param msgId - message ID
	* @param publication
	*******************************************************************************/	
	public void send(int msgID,Publication p) throws QueueFullException, BrokerComponentException {
		// writing to topic
		
		synchronized (transactionLock) {
			// A nonzero QoS defers the publication: it and its message ID are appended to the two
			// lists together, so index i of one list matches index i of the other.
			if(p.getQos() != 0) {
				pendingReceivedMessages.add(p);
				receivedMessageIDsToCommit.add(new Integer(msgID));					
			}
			else {
				// if transaction then can simply publish otherwise must have our own
				if(mySession.isTransacted()) {
					// Under a transacted session the publish joins the session's transaction and
					// is not committed here.
					serviceProvider.publish(p, sessionTransaction);
				}
				else {
		
					// If createPublication has already opened the private transaction, the publish
					// joins it, so the creation and the publish commit together.
					if(null == receivedTransaction) {
						receivedTransaction = serviceProvider.getPersistence()
								.createTransaction();
					}
		
					serviceProvider.publish(p, receivedTransaction);
					try {
						// Example: an untransacted session publishing two QoS 0 messages creates,
						// commits and clears a private transaction for each, so each publication
						// is committed on its own.
						receivedTransaction.commit(false);
					} catch (ObjectManagerException e) {
						throw new BrokerComponentException(e);
					}
					// Clearing the field makes the next untransacted operation create a fresh
					// transaction instead of reusing a committed one.
					receivedTransaction = null;
				}
			}
		}
	}

	/*******************************************************************************
	 * send 
	 *******************************************************************************/

	public void send(int msgID,QueuedMessage qm) throws QueueFullException, BrokerComponentException {
		// Same deferral rule as for publications: a nonzero QoS waits for commit, and QoS 0 is
		// sent at once.
		if(qm.getQos() != 0) {
			pendingReceivedMessages.add(qm);
			receivedMessageIDsToCommit.add(new Integer(msgID));					
		}
		else {
			if (mySession.isTransacted()) {
				// Queued messages go through the handle obtained in the constructor.
				serviceProvider.send(handle, qm, sessionTransaction);
			} else {
	
				if(null == receivedTransaction) {
					receivedTransaction = serviceProvider.getPersistence()
							.createTransaction();
				}
				serviceProvider.send(handle, qm, receivedTransaction);
				try {
					receivedTransaction.commit(false);
				} catch (ObjectManagerException e) {
					throw new BrokerComponentException(e);
				}
				receivedTransaction = null;
			}
		}
	}

	/*******************************************************************************
	 * getDestination 
	 *******************************************************************************/
	public String getDestination() {
		return destination.getName();
	}

	/*******************************************************************************
	 * commit 
	 *******************************************************************************/
	public void commit() throws BrokerComponentException {
		// send all messages that were received but not sent in this transaction
		if(!pendingReceivedMessages.isEmpty()) {
			// Pending messages are sent in the order they were added. Neither list is emptied
			// here; clearTransactionStateVariables replaces both.
			for (int i = 0; i < pendingReceivedMessages.size(); i++) {
				// Each element is cast by destination type: any type other than 0 is handled as a
				// queued message, and type 0 as a publication.
				if (destination.getDestinationType() != 0) {
					//Sending to queue
					QueuedMessage qm = (QueuedMessage)pendingReceivedMessages.elementAt(i);					
					if(mySession.isTransacted()) {
						// Under a transacted session the message only joins the session's
						// transaction; this method does not commit it.
						serviceProvider.send(handle,qm,sessionTransaction);
					}
					else {
		
						if(null == receivedTransaction) {
							receivedTransaction = serviceProvider.getPersistence().createTransaction();
						}
		
						serviceProvider.send(handle,qm,receivedTransaction);									
						try {
							// Untransacted messages are committed one at a time, so if the third
							// of five fails, the first two stay committed and the exception ends
							// the loop.
							receivedTransaction.commit(false);
						} catch (ObjectManagerException e) {
							// The failure is passed to the log's ffdc before it is wrapped and
							// rethrown.
							log.ffdc(e, false);
							throw new BrokerComponentException(e);
						}
						receivedTransaction = null;
					}
				}
				else {					
					// sending to a topic
					Publication p = (Publication)pendingReceivedMessages.elementAt(i);
					if(mySession.isTransacted()) {
						serviceProvider.publish(p,sessionTransaction);
					}
					else {
						// requires a new transaction
						if(null == receivedTransaction) {
							receivedTransaction = serviceProvider.getPersistence().createTransaction();
						}						
						serviceProvider.publish(p,receivedTransaction);
						try {
							receivedTransaction.commit(false);
						} catch (ObjectManagerException e) {
							log.ffdc(e, false);
							throw new BrokerComponentException(e);
						}
						receivedTransaction = null;
					}
				}
			}			
		}
	}

	/*************************************************************************************
	 * setTransactionObject 
	 *************************************************************************************/
	public void setTransactionObject(Transaction t) {
		// Later transacted sends, publishes and creates use the transaction given here.
		sessionTransaction = t;
	}

	/*******************************************************************************
	 * clearTransactionStateVariables 
	 *******************************************************************************/
	public void clearTransactionStateVariables() {
		// New vectors are assigned instead of clearing the old ones, so a vector returned earlier
		// by getReceivedMessages keeps its contents.
		pendingReceivedMessages = new Vector();
		receivedMessageIDsToCommit = new Vector();
	}

	/*******************************************************************************
	 * isRecievedMessagesEmpty 
	 *******************************************************************************/
	public boolean isRecievedMessagesEmpty() {
		// Emptiness and the count come from the message-ID list, which grows together with the
		// pending list.
		return receivedMessageIDsToCommit.isEmpty();
	}

	/*******************************************************************************
	 * getNumReceivedMessages 
	 *******************************************************************************/
	public int getNumReceivedMessages() {
		return receivedMessageIDsToCommit.size();
	}

	/*******************************************************************************
	 * getReceivedMessages 
	 *******************************************************************************/
	public Vector getReceivedMessages() {
		// Returns the live list, not a copy; callers see later additions until
		// clearTransactionStateVariables swaps it out.
		return receivedMessageIDsToCommit;
	}

	/*******************************************************************************
	 * isPendingMessagesEmpty 
	 *******************************************************************************/
	public boolean isPendingMessagesEmpty() {
		return pendingReceivedMessages.isEmpty();
	}

	/*******************************************************************************
	 * sessionDeleted 
	 *******************************************************************************/
	public void sessionDeleted(int msgID) throws BrokerComponentException {
		// A session deletion runs the same close, backout and notification as delete, using the
		// given message ID.
		delete(msgID);

	}	
	
	/*******************************************************************************
	 * createPublication 
	 *******************************************************************************/
	public Publication createPublication(String topic, int qos, boolean retained, int priority,
			MessageProperties properties, PayloadBuffer payload) throws BrokerComponentException {
		// Creation joins the same transaction that a following send would use, so an untransacted
		// create and its send commit together.
		Transaction t = obtainTransactionForCreate();
		return serviceProvider.createPublication(serviceProvider.getClientInformation().getClientId(), topic,qos, retained, priority, properties, payload, t);		
	}

	
	/*******************************************************************************
	 * obtainTransactionForCreate
	 *******************************************************************************/
	private Transaction obtainTransactionForCreate() throws BrokerComponentException {
		Transaction t = null;
		if(mySession.isTransacted()){
			t = this.sessionTransaction;
		}
		else {
			if(null == receivedTransaction) {
				receivedTransaction =
					serviceProvider.getPersistence().createTransaction();
			}
			t = receivedTransaction;
		}
		return t;
	}
	/*******************************************************************************
	 * createQueuedMessage 
	 *******************************************************************************/
	public QueuedMessage createQueuedMessage(String destination, int qos,int priority,
							MessageProperties properties, PayloadBuffer buffer) throws BrokerComponentException {	    
	    Transaction t = obtainTransactionForCreate();	    	    		
	    return serviceProvider.createQueuedMessage(serviceProvider.getClientInformation().getClientId(), 
	    		destination, qos, priority, properties, buffer,t); 	    	
	}

	/*******************************************************************************
	 * createPublication with expiry, from a client's bytes
	 *******************************************************************************/
	public ManagedMessage createPublication(String topic, int qos, boolean retained, int priority, long expiry,
			Hashtable properties, byte[] payload, int offset) throws BrokerComponentException {
		Transaction t = obtainTransactionForCreate();
		// The payload bytes from offset onward are wrapped in a PayloadBuffer, and the result is
		// cast to ManagedMessage so an expiry can be set on it.
		ManagedMessage m = (ManagedMessage)serviceProvider.createPublication(serviceProvider.getClientInformation().getClientId(),
				topic, qos, retained, priority, properties, new PayloadBuffer(payload, offset), t);
		// An expiry of -1 means none is set; any other value is stored under the same transaction
		// as the creation.
		if (expiry != -1) {
			m.setExpiry(expiry, t);
		}
		return m;
	}

	/*******************************************************************************
	 * createQueuedMessage with expiry, from a client's bytes
	 *******************************************************************************/
	public ManagedMessage createQueuedMessage(String destination, int qos, int priority, long expiry,
			Hashtable properties, byte[] payload, int offset) throws BrokerComponentException {
		Transaction t = obtainTransactionForCreate();
		ManagedMessage m = (ManagedMessage)serviceProvider.createQueuedMessage(serviceProvider.getClientInformation().getClientId(),
				destination, qos, priority, MessagePropertiesProvider.createPropertiesFromObjects(properties), new PayloadBuffer(payload, offset), t);
		if (expiry != -1) {
			m.setExpiry(expiry, t);
		}
		return m;
	}
	

}
