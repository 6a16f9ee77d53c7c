/*
 * Tracks the client's protocol state: it allocates message ids, queues outgoing publications and
 * control flows, persists QoS 1 and 2 messages so they survive a restart, and matches incoming
 * acks, nacks, publications and confirms against that state. Callers enqueue through send(); a
 * sending thread pulls from get(), which blocks on queueLock, hands out control flows before
 * publications, caps publications on the wire at MAX_INFLIGHT and produces the ping command when
 * idle. notifySent() and notifyReceived() then move each message on and release its in-flight slot
 * and id. When a connect is acknowledged, restoreState() rebuilds the queues from persistence or
 * clearState() empties it, and quiesce() stops new work, waits for in-flight publications and
 * fails whatever is still queued.
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttClientPersistence;
import com.ibm.micro.client.MqttConnectOptions;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttPersistable;
import com.ibm.micro.client.MqttPersistenceException;
import com.ibm.micro.client.MqttTopic;
import com.ibm.micro.client.internal.wire.MqttAck;
import com.ibm.micro.client.internal.wire.MqttConfirm;
import com.ibm.micro.client.internal.wire.MqttConnect;
import com.ibm.micro.client.internal.wire.MqttNack;
import com.ibm.micro.client.internal.wire.MqttPersistableWireMessage;
import com.ibm.micro.client.internal.wire.MqttRegister;
import com.ibm.micro.client.internal.wire.MqttSend;
import com.ibm.micro.client.internal.wire.MqttStart;
import com.ibm.micro.client.internal.wire.MqttStop;
import com.ibm.micro.client.internal.wire.MqttUnregister;
import com.ibm.micro.client.internal.wire.MqttWireMessage;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state of the MQTT client.
 * <br>Client State has the following structure
 * <ul>
 * <li>Ping Command - one</li>
 * <li>In flight messages</li>
 * <li>Queued messages<li>
 * </ul>
 */
public class ClientState 
{
    /**
     * The three key prefixes never overlap ("sc-" does not start with "s-"), so restoreState can
     * classify every persisted key with startsWith; a key is the prefix plus the message id, e.g.
     * "s-42".
     */
    private static final String PERSISTENCE_SENT_PREFIX = "s-";
    private static final String PERSISTENCE_CONFIRMED_PREFIX = "sc-";
	private static final String PERSISTENCE_RECEIVED_PREFIX = "r-";

	private int nextMsgId = 0;										// The last message id handed out
	/**
	 * Used as a set: each in-use id maps to itself, and getNextMessageId skips any id present
	 * here.
	 */
	private Hashtable inUseMsgIds;									// A hash table of the msgids that are in use
	/**
	 * Holds MqttSend publications only; get() serves these after pendingFlows is empty and only
	 * while actualInFlight is below MAX_INFLIGHT.
	 */
	private Vector pendingMessages;									// Publications yet to flow
	/**
	 * Also holds MqttConnect, so get() can send a connect before the connected flag is set.
	 */
	private Vector pendingFlows;									// Non-publication flows yet to be sent
	private CommsTokenStore tokenStore;								// Tokens associated with inflight messages
	/**
	 * Milliseconds; the constructor converts from seconds and it serves both as the idle interval
	 * before a ping and as the timeout of every wait in get().
	 */
	private long keepAlive;

	private MqttClientPersistence persistence;	                    // Persistence store for ACK'able messages
	  
	/**
	 * Counts publications handed out by get() that have not yet been acknowledged, nacked or, for
	 * QoS 0, sent; read and changed under queueLock except for the reads in quiesce.
	 */
	private int actualInFlight = 0;
	private static final int MAX_INFLIGHT = 10;
 
	private static final int MIN_MSG_ID = 1;						// The lowest messsage id value
	private static final int MAX_MSG_ID = 65535;					// The highest message id value	

	/**
	 * Guards pendingMessages, pendingFlows, quiescing and actualInFlight, and is the monitor the
	 * sending thread waits on in get().
	 */
	private Object queueLock = new Object();						// Used to synchronise the queue 
	
	/**
	 * Waited on only by quiesce and notified only by decrementInFlight when the last in-flight
	 * publication completes during quiesce.
	 */
	private Object quiesceLock = new Object();						// Used to notify objects waiting for the quiesce when messages finish
	
	private boolean quiescing = false;								// Used whilst quiescing the client

	/**
	 * Updated only when something is received, so a ping becomes due after keepAlive milliseconds
	 * without inbound traffic, however much is sent.
	 */
	private long lastActivity = 0;									// Time of the last activity
	
	private boolean connected = false;
		
	private CommsCallback callback = null;
	
	/**
	 * Outgoing QoS 2 publications keyed by Integer message id; an entry here makes an incoming ack
	 * of type 5 be answered with a confirm instead of completing the delivery.
	 */
	private Hashtable outboundQoS2 = null;
	
	/**
	 * Incoming QoS 2 publications keyed by Integer message id, held until the matching confirm
	 * arrives and deliveryComplete drops them.
	 */
	private Hashtable inboundQoS2 = null;
	
	/**
	 * Replaced whenever an MqttStart or MqttStop passes through send(), so the last one sent is
	 * the one reused for pings.
	 */
	private MqttWireMessage pingCommand;
	
	/**
	 * Set when a ping is handed out and cleared by an ack of type 9 or 10; a second ping falling
	 * due while it is still set makes checkForActivity throw.
	 */
	private boolean pingOutstanding = false;
	/**
	 * Captured from the connect options in send() and acted on only when the connect ack (type 1)
	 * arrives in notifyReceived.
	 */
	private boolean purgeOnConnect = false;

	protected ClientState(MqttClientPersistence persistence, CommsTokenStore tokenStore, CommsCallback callback, boolean microProfile, long keepAliveSecs) 
    throws MqttException {
		// create the queues and state tables
		inUseMsgIds = new Hashtable();
		// Initial capacity only; the in-flight cap is enforced in get(), not by this vector's
		// size.
		pendingMessages  = new Vector(MAX_INFLIGHT);
		pendingFlows = new Vector();
		outboundQoS2 = new Hashtable();
		inboundQoS2 = new Hashtable();
		
		// The profile flag selects which message starts out as the ping command; send() may
		// replace it later.
		if(microProfile)
          pingCommand = new MqttStart();
        else
            pingCommand = new MqttStop();

		this.persistence = persistence;	      
		this.callback = callback;
		this.tokenStore = tokenStore;
		// Example: keepAliveSecs 60 gives 60000 ms; 0 gives 0, which makes the waits in get()
		// block until notified.
		this.keepAlive = keepAliveSecs*1000;
	}
	
	/**
	 * Example: a message with id 7 gives "s-7"; restoreState and notifyReceived rebuild the same
	 * key from the id alone to find or remove the entry.
	 */
	protected String getSendPersistenceKey(MqttWireMessage message)
	{
		// persistence header + message id
		return new StringBuffer(PERSISTENCE_SENT_PREFIX).append(message.getMessageId()).toString();
	}
	
	protected String getSendConfirmPersistenceKey(MqttWireMessage message)
	{
		// persistence header + message id
		return new StringBuffer(PERSISTENCE_CONFIRMED_PREFIX).append(message.getMessageId()).toString();
	}
	
	private String getReceivedPersistenceKey(MqttWireMessage message)
	{
		// persistence header + message id
		return new StringBuffer(PERSISTENCE_RECEIVED_PREFIX).append(message.getMessageId()).toString();
	}
	
	/**
	 * Clears the persistence used by this client. 
	 * This will only include all state information, as well as any 
	 * unsent messages.
	 */
	protected void clearState() throws MqttException {	
	  // Removes every persisted entry, whichever prefix it has; the in-memory queues and tables
	  // are left untouched.
	  persistence.clear();
	}
    
    /**
     * Used by restoreState to restore a message 
     * persisted to persistent storage.
     * A truncated entry is removed from persistence and null is returned.
     */
    private MqttWireMessage restoreMessage(String key, MqttPersistable persistable) throws MqttException {
        // Null is returned both for a truncated entry and when createWireMessage yields nothing,
        // so callers skip a null result.
        MqttWireMessage message = null;
        try {            
            message = MqttWireMessage.createWireMessage(persistable);
        } catch(MqttException ex) {
            // Only a failure whose cause is EOFException counts as a truncated record and is
            // discarded; every other failure reaches the caller.
            if (ex.getCause() instanceof EOFException) {
                if (key != null) {
                    persistence.remove(key);
                }
            } else {
                throw ex;
            }
        }
        return message;
    }
    
    
    /**
     * Store a message to one of the lists ordered by id
     */
    private void insertInOrder(Vector list, MqttPersistableWireMessage newMsg) {
        // Keeps the list ascending by id, inserting before the first element with a higher id;
        // with equal ids the new message goes after the existing ones. Example: inserting 5 into
        // [2,4,9] gives [2,4,5,9].
        final int newMsgId = newMsg.getMessageId();
        for(int i=0; i < list.size(); i++) {
            MqttPersistableWireMessage otherMsg = (MqttPersistableWireMessage)list.get(i);
            final int otherMsgId = otherMsg.getMessageId();
            if (otherMsgId > newMsgId) {
                list.insertElementAt(newMsg,i);
                return;
            }
        }
        // Not found an msg with a higher id than us
        // so go on the end of the Vector
        list.add(newMsg);        
    }
    
    /**
     * Returns true if a message with the given id is already in the list.
     */
    private boolean isQueued(Vector list, int msgId) {
        synchronized (queueLock) {
            for (int i = 0; i < list.size(); i++) {
                if (((MqttWireMessage)list.get(i)).getMessageId() == msgId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-order the messages in the inflight queues.
     * The new starting point is the message after the largest gap between ids,
     * so that a wrapped sequence such as .....7,8,9,1,2,3,4,5...... keeps its order.
     */
    private Vector reOrder(Vector list) {
        // Expects the list to be ascending, as insertInOrder leaves it, and returns a new Vector
        // rather than changing the argument.
        Vector newList = new Vector();
        if (list.size() == 0) {
            return newList;
        }
        
        // First find the start point with the biggest gap
        int previousMsgId = MIN_MSG_ID - 1;   // We want zero to be a gap
        // The gap before the first element is measured from zero, so an id of 1 there counts as a
        // gap of 1.
        int largestGap = 0;
        int largestGapMsgIdPosInList = 0;
        for(int i=0; i < list.size(); i++) {
            final int currentMsgId = ((MqttWireMessage)list.get(i)).getMessageId();
            
            // A strict greater-than keeps the earliest position when two gaps are equal.
            if (currentMsgId - previousMsgId > largestGap) {
                largestGap = currentMsgId - previousMsgId;
                largestGapMsgIdPosInList = i;
            }
            
            previousMsgId =  currentMsgId;
        }
        // There might be a final gap not covered by the loop
        final int lowestMsgId = ((MqttWireMessage)list.get(0)).getMessageId();
        final int highestMsgId = previousMsgId;
        // The wrap-around gap from the highest id back to the lowest is checked last and wins only
        // if strictly larger. Example: [1,2,3,65534,65535] has a largest inner gap of 65531 before
        // 65534 and a wrap gap of 65535-65535+1=1, so the start stays at 65534 and the result is
        // [65534,65535,1,2,3]. With [1,2,3,7,8,9] the wrap gap 65527 beats the inner gap of 4, so
        // the order stays as it is.
        if (MAX_MSG_ID - highestMsgId + lowestMsgId > largestGap) {
            largestGapMsgIdPosInList = 0;
        }
        
        // Now, create a new list of the messages 
        // First copy from the start point to end and then from 0 ..to the gap
        int i = largestGapMsgIdPosInList;
        // Copy from the chosen start to the end, then from the beginning up to the start, so each
        // element appears exactly once.
        while(i < list.size()) {           
            newList.add(list.get(i));
            i++;
        }
        i = 0;
        while(i < largestGapMsgIdPosInList) {           
            newList.add(list.get(i));
            i++;
        }    
        return newList;
    }

    /**
     * Restores the state information from persistence. 
     */
    protected void restoreState() throws MqttException {
        Enumeration messageKeys = persistence.keys();
        // Starting from the current counter, so the id counter only moves forward when a restored
        // send carries a higher id.
        int highestMsgId = nextMsgId;
        // Orphaned confirm keys are collected and removed after the loop, so persistence is not
        // changed while its keys are being enumerated.
        Vector orphanedConfirms = new Vector();
        while (messageKeys.hasMoreElements()) {
            String key = (String)messageKeys.nextElement();
            MqttPersistable persistable = persistence.get(key);
            MqttWireMessage message = restoreMessage(key,persistable);
            if (message != null) {
                if (key.startsWith(PERSISTENCE_RECEIVED_PREFIX)) {
                    inboundQoS2.put(new Integer(message.getMessageId()), message);
                } else if (key.startsWith(PERSISTENCE_SENT_PREFIX) && !isQueued(pendingMessages, message.getMessageId())) {
                    // A send still waiting in pendingMessages is already queued and tracked.
                    MqttSend sendMessage = (MqttSend)message;
                    highestMsgId = Math.max(sendMessage.getMessageId(), highestMsgId);
                    if (persistence.containsKey(getSendConfirmPersistenceKey(sendMessage))) {
                        MqttPersistable persistedConfirm = persistence.get(getSendConfirmPersistenceKey(sendMessage)); 
                        // A truncated confirm is removed when the loop reaches its own key.
                        MqttConfirm confirmMessage = (MqttConfirm)restoreMessage(null,persistedConfirm);
                        if (confirmMessage != null) {
                            insertInOrder(pendingFlows,confirmMessage);
                            outboundQoS2.put(new Integer(confirmMessage.getMessageId()), sendMessage);    
                        }
                    } else {
                        insertInOrder(pendingMessages,sendMessage);
                        if (sendMessage.getMessage().getQos() == 2) {                            
                            outboundQoS2.put(new Integer(sendMessage.getMessageId()), sendMessage);                                
                        }                        
                    }
                    // Each restored send gets a token back and its id is marked in use, so
                    // getNextMessageId will not reuse it while it is outstanding.
                    tokenStore.restoreToken(sendMessage);
                    inUseMsgIds.put(new Integer(sendMessage.getMessageId()),new Integer(sendMessage.getMessageId()));
                } else if (key.startsWith(PERSISTENCE_CONFIRMED_PREFIX)) {
                    MqttConfirm confirmMessage = (MqttConfirm)message;
                    // A confirm counts as orphaned only when no matching send key exists; confirms
                    // with a send were already queued from the send branch.
                    if (!persistence.containsKey(getSendPersistenceKey(confirmMessage))) {
                        orphanedConfirms.add(key);
                    }
                }
            }  
        }
        
        // Queues are reordered only after all keys are read, since persistence returns keys in no
        // particular order and insertInOrder sorts purely by id.
        synchronized (queueLock) {
            pendingFlows = reOrder(pendingFlows);
            pendingMessages = reOrder(pendingMessages);
        }
      
        messageKeys = orphanedConfirms.elements();
        while (messageKeys.hasMoreElements()) {
            String key = (String)messageKeys.nextElement();
            persistence.remove(key);  
        }        
        // Example: restored sends with ids 3 and 11 set the counter to 11, so the next new id
        // tried is 12.
        nextMsgId = highestMsgId;
        // The restored queues can then be served by get(), which holds back everything but a
        // leading connect until this flag is set.
        connected();
        synchronized (queueLock) {
            queueLock.notifyAll();
        }            
	}
	
    /**
     * Schedule a message to be sent 
     */
    public MqttDeliveryTokenImpl send(MqttWireMessage message) throws MqttException {
		// Stays null for acks and nacks, which get no token.
		MqttDeliveryTokenImpl token = null;        
		// If we are a message that can be retried.  If so assign a new message id, add to persistence and onto
		// pending message vector.
	    if (message.isMessageIdRequired() && message.getMessageId() == 0) {
			// Zero means no id yet, so a message that already has an id, such as a restored one,
			// keeps it.
			message.setMessageId(getNextMessageId());
		}
        
	    if (message instanceof MqttSend) {	
	      	// The message is a new send publications so add to persistence
	      	// before queue.
            
            synchronized (queueLock) {
                // Checked under queueLock so that, once quiesce has set the flag, no new
                // publication can join the queue before it is cleaned up.
                if (quiescing) {
                    // In quiescing mode. Don't allow anything new
                    throw ExceptionHelper.createMqttException(32102);
                }
                // Fully synchronize on the queueLock. The notify takes place
                // after the message is added to the queue.
                if (message instanceof MqttSend) {
                    MqttMessage innerMessage = ((MqttSend)message).getMessage();
                    // QoS 0 is neither persisted nor tracked in outboundQoS2, so it is lost if the
                    // client stops before it is sent; QoS 1 and 2 are written to persistence
                    // before being queued, so a message in the queue always has its stored copy.
                    switch (innerMessage.getQos()) {
                    case 1:
                        // QoS 1 - Store the QoS 1 publish persistence in persistence layer
                        persistence.put(getSendPersistenceKey(message), (MqttSend)message);
                        break;
                    case 2:
                        // QoS 2 - note as outbound and store the publish in persistence
                        outboundQoS2.put(new Integer( message.getMessageId() ), message);
                        persistence.put(getSendPersistenceKey(message), (MqttSend)message);
                        break;      
                    }
                
                }
                // The token is saved under the same lock as the enqueue, so the sending thread
                // cannot take the message before its token exists.
                pendingMessages.addElement(message);
                token = tokenStore.saveToken(message);
                queueLock.notifyAll();
            }
	    } else {
            // Only new register and unregister requests are refused while quiescing; acks,
            // confirms and other flows may still be queued so outstanding exchanges can finish.
            if (quiescing && (message instanceof MqttRegister || message instanceof MqttUnregister)) {
                // In quiescing mode. Don't allow new registration requests
                throw ExceptionHelper.createMqttException(32102);
            } 
            
            if ((message instanceof MqttStart)  || (message instanceof MqttStop)) {
	      		pingCommand = message;
	      	} else if (message instanceof MqttConfirm) {
                // Store confirm in persistence so element can be restored after failure
                persistence.put(getSendConfirmPersistenceKey(message),(MqttConfirm)message);
            } else if (message instanceof MqttAck) {
                // An ACK type that we don't need a response for
                MqttAck ack = (MqttAck)message;
                
                // An outgoing ack of type 6 ends an inbound QoS 2 exchange, so the stored received
                // publication under "r-" is dropped before the ack is queued.
                if (ack.getAckType() == MqttAck.ACK_CONFIRM) {
                    // we must have ack'd a PUBREL 
                    // remove the associated QoS 2 PUB message from persistence
                    persistence.remove(getReceivedPersistenceKey(message)); 
                }
            }
	      	    
            synchronized (queueLock) {
                pendingFlows.addElement(message);  
                
                if (message instanceof MqttConnect) {
                    // remember the purge option, so it can be actioned once the CONNACK is received
                    MqttConnect connect = (MqttConnect)message;
                    MqttConnectOptions opts = connect.getOptions(); 
                    if (opts != null) {
                        // Options are optional on a connect; without them the previous purge
                        // setting stays in force.
                        purgeOnConnect = opts.isPurge();
                    }
                }
                
                // This will be an ack if a receive has caused an ack to be scheduled or 
                // possibly a PUBLISH ack.
                if (!(message instanceof MqttAck || message instanceof MqttNack)) {
                    // This is the normal case.  Acks and nacks get no token.
                    token = tokenStore.saveToken(message);
                }
                // Wakes the sending thread blocked in get() so the new flow goes out without
                // waiting for the keep-alive timeout.
                queueLock.notifyAll();
            }
	    }

		return token;
	}
  
	/**
	 *  Undo the send of an MqttWireMessage. This is called when the message cannot be 'delivered'
	 *  The __send action is expected to have taken place and so the persistence need to be undone.
	 *  Normal deliveryFailed processing is not expected to occur and the waiters do not get notified
	 *  of failures.
	 */
  	protected void undo(MqttSend message) throws MqttPersistenceException {
	  	// Reverses the queue, persistence and token steps of send() under queueLock so the sending
	  	// thread cannot pick the message up part-way; the id stays in inUseMsgIds and any
	  	// outboundQoS2 entry stays too.
	  	synchronized(queueLock) {
	  		pendingMessages.removeElement(message);
	  		persistence.remove(getSendPersistenceKey(message));
	  		tokenStore.removeToken(message);
	  	}
	}
 
	/**
	 * Check if a ping MqttWireMessage needs to be sent, if so return it
	 */ 
	private MqttWireMessage checkForActivity() throws MqttException {

		MqttWireMessage result = null;
		
		// Example: keepAlive 60000 and the last receipt 61000 ms ago make a ping due; at 59000 ms
		// the result stays null and get() waits again.
		if (keepAlive > 0 && System.currentTimeMillis() - lastActivity >= (keepAlive)) {
			
			if (pingOutstanding) {
				// No messages received since last ping
				throw ExceptionHelper.createMqttException(32000);
			}
	    	// Hand out the ping MqttWireMessage; it is not persisted
      		pingOutstanding = true;
      		// The same ping message object is returned each time; a token is saved for it so the
      		// ack handling in notifyReceived finds a token to remove.
      		result = pingCommand;
	      	tokenStore.saveToken(result);
	    }
	    return result;
	}

	/**
	 *  Get the next message to be sent.
	 */
	protected MqttWireMessage get() throws MqttException {

	    MqttWireMessage result = null;
	    
	    // The whole selection runs under queueLock, so only one thread takes each message and the
	    // in-flight count stays consistent with the queues.
	    synchronized (queueLock) {
	    	// Loops until something is found, except when not connected, where it breaks out and
	    	// returns null to the caller.
	    	while (result == null) {
	    		// If we don't have any queued messages
	    		// wait to be notified something arrives.
	    		if (pendingMessages.isEmpty() && pendingFlows.isEmpty()) {
	    		    
		    		// The timed wait means an idle connection still wakes every keepAlive
		    		// milliseconds to check whether a ping is due; an interrupt just leads to
		    		// another pass.
		    		try {
		    		    // Wait for "ping interval" seconds for a command to be sent.
		    		    // Wait of 0 will wait until actual messages are received
		    			queueLock.wait(((keepAlive)));
		    		}
		    		catch (InterruptedException e) {
		    		}    		    			    	
	    		}
	    		
	    		// Before connection only a connect at the head of pendingFlows may go out;
	    		// anything else queued waits until connected() is called.
	    		if( (!pendingFlows.isEmpty() && pendingFlows.elementAt(0) instanceof MqttConnect) 
	    		     || connected) {
	    		    // Quick connect check before more complex logic is executed
	    		    
		    		// Return all flows before publications   		    	
		    		if (pendingMessages.isEmpty() && pendingFlows.isEmpty()) {
		            	// We have woken up but still can not find a message. 
		                // Quite probably we are waking up to quiesce or to ping the server.
		                result = checkForActivity();
		            } else if (!pendingFlows.isEmpty()) {
		            	// Do a flow first
		            	result = (MqttWireMessage) pendingFlows.elementAt(0);
		            	// Flows leave in insertion order and are not counted against the in-flight
		            	// limit.
		            	pendingFlows.removeElementAt(0);
		            } else if (!pendingMessages.isEmpty()){
			    		// we we have some normal flows
		            	if (actualInFlight == MAX_INFLIGHT) {
		            		// At the cap the thread waits for decrementInFlight or a timeout; if
		            		// nothing completed it takes no publication this pass and loops.
		            		try {
		            			// already MAX_INFLIGHT publications on the wire, wait or spin until one of them
		            			// completes
			            		queueLock.wait(keepAlive);
			            	} catch (InterruptedException e) {
			            	}
		            	} 
		            	if (actualInFlight < MAX_INFLIGHT) {
		            		// Publications leave in queue order; a non-null one takes an in-flight
		            		// slot that is given back by decrementInFlight on ack, nack or QoS 0
		            		// send.
		            		result = (MqttWireMessage) pendingMessages.elementAt(0);
				    		pendingMessages.removeElementAt(0);
 				    		if (result == null) {
				    			// A null queue entry leads to the ping check instead of being
				    			// returned.
				    			result = checkForActivity();
				    		}
				    		else {
            			   		actualInFlight++;
				    		}	
		            	}  
		    		}
		    	} else {
		    		result = null;
		    		break; // Connect has not happened, break out without doing checks
		    	}
	    	}
	    	return result;
    	}
	}
	
  	public void setKeepAliveInterval(long interval) {
  		// Stored as given, with no conversion, unlike the constructor which turns seconds into
  		// milliseconds.
  		keepAlive = interval; 	
  	}
  
  	/**
  	 * Called by the send thread to let the client state know that a specific message has
  	 * now actually been sent over the network.
  	 */
	protected void notifySent(MqttWireMessage message) {

	    // Every message that passes through the sending path is expected to have a token here;
	    // acks and nacks are queued without one in send().
	    MqttDeliveryTokenImpl token = tokenStore.getToken(message);
	    
	    // Notify the delivery token that we are on the wire, this
	    // allows the receipt of responses to be handled in the same thread
	    // as the receipt of acks.
    	token.notifySent();
        
        if (message instanceof MqttSend) {
			MqttSend send = (MqttSend)message;
			// QoS 0 gets no response from the server, so its delivery is completed and its
			// in-flight slot released as soon as it is on the wire.
			if (send.getMessage().getQos() == 0) {
	            // once a qos 0 msg has flowed treat as complete.
	            token.notifyReceived(null);	
                decrementInFlight();
	        }
	     }
	}
    
    /**
     * Called when a message is either acknowledged or has failed. Note: both paths release the inflight.
     */
    protected void decrementInFlight() {
        // Holding queueLock keeps the count consistent with get(), which reads it under the same
        // lock.
        synchronized (queueLock) {
            actualInFlight--;
            // While quiescing, the last completion wakes the thread waiting in quiesce instead of
            // the sending thread.
            if (quiescing && actualInFlight == 0) {
                synchronized (quiesceLock) {
                    quiesceLock.notifyAll();
                }
            } else {
                queueLock.notifyAll();
            }
        }
    }

    /**
     * Called by the receive thread when it has received a message from the
     * network.  This message needs to be passed onto the appropriate tokens,
     * or simply stored ready for processing.
     */
    protected void notifyReceived(MqttWireMessage message) throws MqttException {
        // Update the time we last received a message
        lastActivity = System.currentTimeMillis();
        // Acks are matched to their token by message id; an ack of type 5 for a publication still
        // in outboundQoS2 is answered with a confirm and keeps its id, token and in-flight slot
        // until the later ack arrives.
        if (message instanceof MqttAck) {
            MqttAck ack = (MqttAck)message;
            MqttDeliveryTokenImpl token = tokenStore.getToken(message);
            // A confirm created and sent here goes through send(), so it is stored under the "sc-"
            // key and can be restored if the connection fails before the exchange ends.
            if (ack.getAckType() == MqttAck.ACK_SEND && outboundQoS2.containsKey(new Integer( message.getMessageId() ) ))   {
                // Acknowledgement of an outstanding QoS 2 publish: answer with a confirm
                MqttConfirm conf = new MqttConfirm(ack);
                this.send(conf);
            } else {
                // Type 5 without an outboundQoS2 entry ends the delivery, so only the "s-" entry
                // is stored; type 6 ends the QoS 2 exchange and removes both the send and confirm
                // entries.
                if (ack.getAckType() == MqttAck.ACK_SEND) {
                    // remove the original msg from the peristence store
                    persistence.remove(getSendPersistenceKey(message));
                } else if (ack.getAckType() == MqttAck.ACK_CONFIRM) {
                    // we must have ack'd a PUBREL 
                    // remove the associated QoS 2 msg from peristence
                    outboundQoS2.remove(new Integer(ack.getMessageId() ) );
                    persistence.remove(getSendPersistenceKey(message));
                    persistence.remove(getSendConfirmPersistenceKey(message));
                }
                
                // the message id can be reused
                releaseMessageId(message.getMessageId());
                
                // Only acks of type 5 and 6 complete a publication, so only they free an in-flight
                // slot; other ack types leave the count unchanged.
                if (ack.getAckType() == MqttAck.ACK_SEND || ack.getAckType() == MqttAck.ACK_CONFIRM) {
                    decrementInFlight();
                } 
                
                if ((ack.getAckType() == MqttAck.ACK_START) || (ack.getAckType() == MqttAck.ACK_STOP) ) {
                    // Ping response received, reset the flag
                    pingOutstanding = false;
                    
                } else if (ack.getAckType() == MqttAck.ACK_CONNECT) {
                    // connect acknowledged
                    if (purgeOnConnect) {
                        // With purge set, stored state is wiped and the client is marked connected
                        // without restoring anything; otherwise restoreState rebuilds the queues
                        // and marks it connected itself.
                        clearState();
                        connected();
                    } else {
                        restoreState();
                    }
                }
                
                // Waiters on the token are woken before deliveryComplete is reported, and the
                // token is removed only after both.
                tokenStore.responseReceived((MqttAck)message);
                if (ack.getAckType() == MqttAck.ACK_SEND 
                        || ack.getAckType() == MqttAck.ACK_CONFIRM) {
                    callback.deliveryComplete(token);
                }
                
                tokenStore.removeToken(message);
                
                if (ack.getAckType() == MqttAck.ACK_CONNECT) {
                    // sleep to allow any startup messages to be sent to server
                    try {
                        // The 100 ms pause runs on the receiving thread, so no further inbound
                        // message is handled until it ends.
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    } 
                }
            }
        } else if (message instanceof MqttNack) {
            // handle NACK'd PUBLISH or PUBREL
            MqttNack nack = (MqttNack)message;
            // Nacks release the id and wake the waiters whatever their type; only types 5 and 6
            // fail a publication and free its stored copies and in-flight slot.
            MqttDeliveryToken token = tokenStore.getToken(message);
            tokenStore.responseReceived((MqttNack)message);
            releaseMessageId(message.getMessageId());
            
            if ((nack.getNackType() == MqttAck.ACK_SEND) || (nack.getNackType() == MqttAck.ACK_CONFIRM)) {
                // The exception is built from the reason code the nack carries, so the application
                // sees the server's reason for the failure.
                MqttException exception = ExceptionHelper.createMqttException(nack.getReasonCode());
                callback.deliveryFailed(token, exception); 
                persistence.remove(getSendPersistenceKey(message));
                if (nack.getNackType() == MqttAck.ACK_CONFIRM) {
                    persistence.remove(getSendConfirmPersistenceKey(message));                    
                } 
                decrementInFlight();
            }   
            
            token = tokenStore.removeToken(message);            
        } else if (!quiescing) {
            // While quiescing, incoming publications and confirms are ignored; acks and nacks
            // above are still handled so in-flight work can finish.
            if (message instanceof MqttSend) {
                MqttSend send = (MqttSend)message;
                switch (send.getMessage().getQos()) {
                    // QoS 0 and 1 are passed to the callback at once, with no state kept here.
                    case 0:
                    case 1:                    
                        if (callback != null) {
                            callback.messageArrived(send);
                        }
                        break;
                    case 2:
                        // Resolve any destination id
                        if (send.getDestinationId() != -1) {
                            MqttDestination destination = 
                                callback.getDestination((short)send.getDestinationId());
                            if (destination instanceof MqttTopic) {
                                // Type 0 marks a topic and 1 any other destination kind.
                                send.setDestinationType((byte)0);
                            } else {
                                send.setDestinationType((byte)1);
                            }
                            send.setDestinationName(destination.getName());
                        }
                        
                        // QoS = 2
                        // Save PUBLISH message in persitence store so in the event of connection failure the
                        // PUBLISH message is not lost.
                        persistence.put(getReceivedPersistenceKey(message),(MqttSend)message);
                        
                        // Put incoming publish ID into the reserved state
                        inboundQoS2.put(new Integer(send.getMessageId() ),send);
                        
                        // acknowledge receipt of PUBLISH
                        send(new MqttAck(send));
                        break;
                }
            } else if (message instanceof MqttConfirm) {
                // QoS = 2
                // received MqttConfirm, the stored publish can now be delivered
                
                MqttSend sendMsg = (MqttSend)inboundQoS2.get(new Integer( message.getMessageId() ));
                // The publication is delivered to the callback only when the confirm arrives,
                // never on first receipt, so it reaches the application once even if the server
                // resends it.
                if ((sendMsg != null) && (callback != null)) {
                    callback.messageArrived(sendMsg);
                }
                    
                // If the publish is unknown, acknowledge the confirm straight away
                if (sendMsg == null) {
                    // An ack of type 6 is built by hand for a confirm that matches no stored
                    // publication, so the server can still end the exchange.
                    MqttAck ack = new MqttAck((byte) 6);
                    ack.setMessageId(message.getMessageId());
                    this.send(ack); 
                }
            }
        }
    }
  
    public void connected() {
        this.connected = true;
    }
    
    public void disconnecting(MqttException reason) {
        // Only the pending tokens are ended; the connected flag and the queues are left as they
        // are.
        tokenStore.noMoreResponses(reason);
    }
    
    public void disconnected(MqttException reason, boolean purge) {
        // Cleared before waking the sending thread, so get() sees it and returns null unless a
        // connect is queued.
        this.connected = false;
        tokenStore.noMoreResponses(reason);
        synchronized (queueLock) {
            actualInFlight = 0;
            queueLock.notifyAll();
        }
        try {
            // Persistence is closed in every case, after an optional purge; failures there are
            // dropped so disconnect always finishes.
            if (purge) {
                clearState();
            }
            persistence.close();
        } catch (MqttException e) {
            // Ignore as we are tidying up
        }
    }

	/**
	 * Returns a message's ID to the available ID pool
	 */
	private synchronized void releaseMessageId(int msgId) 
	{

		// Synchronized on this instance, as is getNextMessageId, so ids are allocated and released
		// under the same monitor.
		inUseMsgIds.remove(new Integer(msgId));
	}
    
    /**
	 * Get the next available message ID
	 */
	private synchronized int getNextMessageId() throws MqttException 
	{
	    // Ids cycle from 1 to 65535 and skip any in use. Example: with the counter at 65535 and id
	    // 1 in use, the next candidate wraps to 1, is skipped, and 2 is returned.
	    int startingMessageId = nextMsgId;
	    
	    int loopCount = 0;

	    do 
	    {
	        nextMsgId++;
	        
	        if (nextMsgId > MAX_MSG_ID) 
	        {
	            nextMsgId = MIN_MSG_ID;
	        }

	        // Coming back to the starting value a second time means the search has gone all the
	        // way round, so it ends with an exception instead of looping forever.
	        if (nextMsgId == startingMessageId) 
	        {
	            loopCount++;
	            
	            if (loopCount == 2) 
	            {
	            	// no message ids available
	            	throw ExceptionHelper.createMqttException(32001);
	            }
	        }                  
	    } while (inUseMsgIds.containsKey(new Integer(nextMsgId)));        
	    Integer id = new Integer(nextMsgId);
	    // The id is marked in use before it is returned; releaseMessageId frees it when the
	    // exchange ends.
	    inUseMsgIds.put(id, id);
       
	    return nextMsgId;
	}
    
    /**
     * Fails every message left in the queue with the same exception: its outboundQoS2 entry and
     * token are removed and waiters are woken with the error, but persisted copies and in-use ids
     * are left as they are.
     */
    private void cleanUpQueue(Vector queue) {
        // Enumerate a copy, as elements are removed from the queue in the loop
        Enumeration e = ((Vector)queue.clone()).elements();
        // One exception object is shared by every token notified in this pass.
        MqttException ex = ExceptionHelper.createMqttException(32102);
        while (e.hasMoreElements()) {
            MqttWireMessage message = (MqttWireMessage)e.nextElement();
            MqttDeliveryTokenImpl token = tokenStore.getToken(message);
            Integer messageId = new Integer(message.getMessageId());
            
            if (outboundQoS2.containsKey(messageId) ) {
                outboundQoS2.remove(messageId);
            }
            if (token != null) {
                token.notifyException(ex);
                tokenStore.removeToken(message);
            }
            queue.removeElement(message);
        }
    }
	/**
	 * Stops accepting new messages and waits for inflight message to complete within the 
	 * timeout specified.
	 */
    public void quiesce (long timeout) {
		// A timeout of zero or less skips the whole procedure: the quiescing flag is not set and
		// the queues are not cleaned.
		if (timeout > 0) { // ie no point doing the wait if value is 0
		    boolean wait = false;
			synchronized (queueLock) {
		    	quiescing = true;
		    }
            // The callback is quiesced after the flag is set, so no new publications are accepted
            // from that point on.
            callback.quiesce();
            
            // Read first outside queueLock; if nothing is in flight at that moment there is no wait
            // and the queues are cleaned straight away.
            wait = (actualInFlight > 0);
            
            synchronized (queueLock) {
                // Notify any blocking threads that the that quiescing is true and 
                // the state maybe changing 
                queueLock.notifyAll();
            }
            
            if (wait) {
                // Wait for messages in the in-flight vector to complete before closing
                synchronized (quiesceLock) {
    		        try {
    		            // Ends early when decrementInFlight sees the count reach zero, otherwise
    		            // after timeout milliseconds; either way the cleanup below follows.
    		            if (actualInFlight > 0) {
    		                quiesceLock.wait(timeout);
    		            }
    		        } catch (InterruptedException ex) {
    		            // Swallow as we are shutting down. 
    		        }			
                }
            }
            
            // If, by now there are still items in the queue, they cannot be delivered
            synchronized (queueLock) {
                // Anything still queued after the wait is failed, flows as well as publications.
                cleanUpQueue(pendingMessages);
                cleanUpQueue(pendingFlows);
            }
		}
    }

    /**
     * Called after the application has taken an inbound QoS 2 publication; removing both the "r-"
     * entry and the inboundQoS2 entry means a later restore will not bring it back.
     */
    protected void deliveryComplete(MqttSend message) throws MqttPersistenceException {
        // Called when the client application has confirmed delivery of the message.
        persistence.remove(getReceivedPersistenceKey(message));  
        inboundQoS2.remove(new Integer(message.getMessageId()));
    }
}
