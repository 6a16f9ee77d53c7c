/*
 * Implements a persistent message queue that keeps one linked list per priority in an object store
 * and holds only each list's token. put clamps a message's priority into range and appends its
 * token to that list inside the caller's transaction. get, browse and the expiry scan walk the
 * lists and unlink missing or expired messages as they go, each in its own short committed
 * transaction. A transient currentHighestPriority hint lets get start its downward search below
 * the top list; put raises it and deserialization resets it. All list changes run under the qSync
 * monitor from AbstractQueue, which also supplies qName, qComponent, trace and the handle
 * collections used here.
 */
package com.ibm.micro.internal.queue;

import com.ibm.micro.internal.clients.persistence.AbstractMessage;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.ManagedProperties;
import com.ibm.micro.internal.clients.persistence.PropertiesMessageImpl;
import com.ibm.micro.internal.clients.persistence.PublicationMessageImpl;
import com.ibm.micro.internal.clients.persistence.QueuedMessageImpl;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PropertiesMessage;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInUseException;
import com.ibm.micro.spi.QueueInvalidHandleException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueueOptionsException;
import com.ibm.micro.spi.QueueSizeException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.LinkedList;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

public class PriorityQueueImpl extends AbstractQueue {

	private static final long serialVersionUID = 200L;
    
    /**
     * Number of lists a new queue gets, so valid priorities are 0 to 9 with 9 delivered first;
     * migrateMessages extends a stored queue that has fewer lists up to this count.
     */
    private static final int NUM_PRIORITIES = 10;
    
    /**
     * Index is the priority and a higher index is delivered first; each element is the token of a
     * LinkedList, so the lists are separate managed objects and only their tokens are serialized
     * with the queue.
     */
    private Token priorityQueues[] = null;
    
    /**
     * Used only to pick where listener notification starts; being transient it is null after
     * restore, and notifyIfMessageAvailable recreates it when needed.
     */
    private transient Random random;

    // transient state; currentHighestPriority is reset when the queue is restored from the store
    private transient int currentHighestPriority = -1;

    /**
     * Private, so queues are built through createQueue, which also registers the new object with
     * the store and the transaction; every list is created in the same transaction and store, and
     * only its token is kept.
     */
    private PriorityQueueImpl(CreateOptions options, Transaction transaction, ObjectStore objectStore) throws ObjectManagerException {
        super(options);        
        priorityQueues = new Token[NUM_PRIORITIES];
        for (int i=0; i<priorityQueues.length; i++) {
            LinkedList priorityQueue = new LinkedList(transaction, objectStore);	
            priorityQueues[i] = priorityQueue.getToken();
        }
        random = new Random(System.currentTimeMillis());
    }
    
    /**
     * Builds the queue with ten empty lists, allocates it in objectStore, then adds it to the
     * transaction, so the queue and its lists are created under one unit of work.
     */
    public static PriorityQueueImpl createQueue(CreateOptions options, Transaction transaction, ObjectStore objectStore) throws ObjectManagerException { 
        PriorityQueueImpl queue = new PriorityQueueImpl(options, transaction, objectStore);
        objectStore.allocate(queue);
        transaction.add(queue);
        return queue;
    }

    /**
     * Return the number of message priorities used by this queue
     */
    public int getNumPriorities() 
    {
        // Usually NUM_PRIORITIES, but a restored queue that was stored with fewer lists reports
        // that smaller count until migrateMessages extends it.
        return priorityQueues.length;
    }

    /**
     * The queue interface's form of put: every message the broker queues is a ManagedMessage.
     */
    public void put(QueueHandle qHandle, PutOptions putOpts, Message message, Transaction transaction) throws QueueOptionsException, QueueFullException, BrokerComponentException {
        put(qHandle, putOpts, (ManagedMessage) message, transaction);
    }

    /**
     * Delivers a message to this queue
     * 
     * @param qHandle the queue to deliver the message to
     * @param putOpts the options to use for this put operation
     * @param message the message to place on the queue
     * @param transaction the transaction to use for the insertion
     */     
    public void put(QueueHandle qHandle, PutOptions putOpts, ManagedMessage message, Transaction transaction) throws QueueOptionsException, QueueFullException, BrokerComponentException {
        
        // The handle must be a QueueHandleImpl; any other QueueHandle type fails here with a
        // ClassCastException before any check runs.
        QueueHandleImpl intHandle = (QueueHandleImpl) qHandle;
        trace.traceThreeArgs((byte)16,this,(short)25007,qName,message.getOriginatingId(),transaction);
        // The handle, depth and size checks and the append all happen under qSync, so no other
        // put, get or clear on this queue can change the depth between the check and the insert.
        synchronized (qSync) {

            if (!intHandle.isOpenPut()) {
                trace.traceThreeArgs((byte)1,this,(short)25024,qName,message.getOriginatingId(),"Queue not open for put");
                throw new QueueOptionsException(qName);
            }
            // A handle passes if it is a put-one handle and the queue is not yet deleted, or if it
            // was opened on this very queue; only when both fail is QueueInvalidHandleException
            // thrown.
            if (!(intHandle.isPut1Handle() && !qDeleted) && !intHandle.getQueue().equals(this)) {
                trace.traceThreeArgs((byte)1,this,(short)25024,qName,message.getOriginatingId(),"Invalid Queue handle");
                throw new QueueInvalidHandleException(qName);
            } 
            // Depth is summed over all lists using their untransacted sizes; with maxDepth 100 and
            // 100 messages already present, the put is refused.
            if (getDepth(null) >= maxDepth) {
                trace.traceThreeArgs((byte)1,this,(short)25024,qName,message.getOriginatingId(),"Queue full");
                throw new QueueFullException(qName);
            } 
    
            // A payload longer than maxMessageSize is refused; a payload exactly that size is
            // accepted.
            if (message.getPayloadLength() > maxMessageSize) {
                trace.traceThreeArgs((byte)1,this,(short)25024,qName,message.getOriginatingId(),"Message exceeds maximum allowable size");
                throw new QueueSizeException(qName);
            }
    
    
            // If the queue has a default message expiry time apply this now...
            if (messageExpiryDefault != 0L && message.getExpiry() == -1L) {
                // Only a message with expiry -1 gets the default, written through the put's
                // transaction as an absolute time: a default of 60000 applied at time T gives
                // expiry T+60000.
                message.setExpiry(System.currentTimeMillis() + messageExpiryDefault,transaction);
            }			
            
            // Out-of-range priorities are clamped before the lookup: -1 or any value at or above
            // the list count goes to the top list, other negatives go to 0; with ten lists, 15
            // maps to 9, -3 maps to 0 and 4 stays 4.
            int priority = message.getPriority();
    
            try { 
                
                //check that the message has valid priority 
                if (priority == -1 || priority >= priorityQueues.length) {
                    priority = priorityQueues.length-1;
                }
                else if (priority < 0){
                    priority = 0;
                }
                
                // greater priority values are considered to be higher
                LinkedList priorityQueue = (LinkedList)priorityQueues[priority].getManagedObject();
                // The list holds the message's token rather than the message, so the message stays
                // its own managed object and is fetched again through the token when read.
                Token msgToken=message.getToken();
                priorityQueue.add(msgToken,transaction);
                
                //update the highest priority for get() calls
                if (priority > currentHighestPriority)
                    currentHighestPriority = priority;
                
                // increment admin messaging stats if this is a 'real' message
                if (message instanceof QueuedMessage) {
                    // Only queued messages are counted toward the received statistics;
                    // publications and messages of any other type are queued but not counted.
                    qComponent.incrementQueueMessagesReceived();
                    qComponent.incrementQueueBytesReceived(message.getPayloadLength());  
                }
                    
                // Registers a callback on this queue's token with the transaction; it is requested
                // only after the append has succeeded.
                transaction.requestCallback(getToken());                
    
            } catch (ObjectManagerException ome) {
                trace.traceFourArgs((byte)1,this,(short)25013, qName, message.getOriginatingId(), Integer.toString(priority), ome.getMessage());
                
                // A transaction in state 16 logs error 1605 with just the queue name; any other
                // state logs 1600 with the queue name and clamped priority; both paths then
                // rethrow.
                if (transaction.getState() == 16) {
                    qComponent.logError(1605L,new Object[] {qName},null);
                }
                else {
                    qComponent.logError(1600L,new Object[] {qName,Integer.toString(priority)},null);
                }
                // Wrapping the ObjectManagerException means callers only ever see
                // BrokerComponentException for store failures.
                throw new BrokerComponentException(ome);
            } 			
        }
    }

    /**
     * Retrieve a message from this queue
     * 
     * @param qHandle The QueueHandle to get a message from.
     * @param getOpts The options for this get
     * @param transaction the ObjectManager transaction to use for the get
     * @return ManagedMessage[] the messages retrieved from the queue
     */
    public ManagedMessage[] get(QueueHandle qHandle, GetOptions getOpts, Transaction transaction) throws QueueOptionsException, BrokerComponentException {

        // Stays null when fewer than the requested number of matching messages are available, so
        // callers get null rather than a partly filled array.
        ManagedMessage[] messages = null;
        
        QueueHandleImpl intHandle = (QueueHandleImpl) qHandle;
        trace.traceThreeArgs((byte)16,this,(short)25008,qName,(getOpts == null?null:new Integer(getOpts.getPriority())),new Integer((getOpts == null)?1:getOpts.getMessageCount()));
        
        // With no options a single message is requested; a count of zero yields an empty array if
        // the availability check passes.
        int numMessages = 1;
        if (getOpts != null) {
            numMessages = getOpts.getMessageCount(); 
        }
 
        synchronized(qSync) {
            if (!intHandle.isOpenGet()) {
                throw new QueueOptionsException(qName);
            }
            // Unlike put, get accepts only handles opened on this exact queue; put-one handles are
            // refused here.
            if (!intHandle.getQueue().equals(this)) {
                throw new QueueInvalidHandleException(qName);
            }
            
            // The handle's preprocessed selector is used only when a selection handler exists;
            // otherwise selector stays null and every message matches.
            SelectionHandler selectionHandler = qComponent.getSelectionHandler();
            Object selector = null;
            if (selectionHandler != null) {
                selector = intHandle.getPreProcessedSelector();
            
            }
            // checkMessagesAvailable purges expired entries and counts matching ones first;
            // because the count and the removals below both run under qSync, no other get on this
            // queue can take the counted messages in between.
            if (checkMessagesAvailable(numMessages, selector, transaction)) {
            
                messages = new ManagedMessage[numMessages];
                for (int j=0; j<numMessages; j++) {
                    
                    // Priority -2, or no options, means any priority and searches downward from
                    // the hint; any other value reads only that list, with -1 meaning the top
                    // list.
                    if (getOpts == null || getOpts.getPriority() == -2) {
                        // if someone else has deleted all our messages, need to reset the counter
                        if (currentHighestPriority == -1)
                            currentHighestPriority = priorityQueues.length-1;
                        // if no priority is specified, get the highest priority message
                        int i;
                        // Scans from the hint down to list 0 and stops at the first list yielding
                        // a matching unexpired message; with hint 7, lists 7 and 6 empty and a
                        // match in 5, lists 7, 6 and 5 are read.
                        for (i=currentHighestPriority; i >= 0; i--) {
                            messages[j] = get(intHandle, i, getOpts, selector, false, transaction);
                            if (messages[j] != null) {
                                break;
                            }
                        }
                        // Without a selector, the list where the match was found becomes the new
                        // hint, so later gets skip the empty lists above it; put raises the hint
                        // again when it adds higher, and if nothing was found i ends at -1, so the
                        // next call restarts from the top.
                        if (selector == null)
                            currentHighestPriority = i;
                    } else {
                        // Reads only the requested list, so this slot stays null when that list
                        // has no match.
                        messages[j] = get(intHandle, getOpts.getPriority(), getOpts, selector, false, transaction);
                    }
                    
                    // Null slots are passed through and ignored by the counter update, so only
                    // retrieved messages are counted as sent.
                    updateAdminCounters(messages[j]);
                }
            }
        }
        
        return messages;
    }
    
    /**
     * Removes and returns the first matching, non-expired message from the list of the given priority,
     * or the first message whatever it is when clearing.
     */
    private ManagedMessage get(QueueHandleImpl handle, int priority, GetOptions getOpts, Object selector, boolean clear, Transaction transaction) throws BrokerComponentException {
        // Returned unchanged as null when the priority is out of range, the list is empty, or no
        // entry matches.
        ManagedMessage message = null;
        
        // -1 means the top list; any other out-of-range value returns null without touching the
        // store.
        if (priority == -1)
            priority = priorityQueues.length-1;
        else if (priority >= priorityQueues.length || priority < 0) {
            return null;
        }
        
        try {
            LinkedList priorityQueue = (LinkedList)priorityQueues[priority].getManagedObject();
            
            // The untransacted size lets an empty list be skipped without creating an iterator.
            if (priorityQueue.size() > 0) {
            
                Token t = null;
                // qSync is a reentrant Java monitor, so this lock is simply reacquired when the
                // public get or clear already holds it.
                synchronized(qSync) {                   
                                        
                    SelectionHandler selectionHandler = qComponent.getSelectionHandler();
                    
                    // The iterator walks from the start of the list, and the first entry that
                    // qualifies is removed through the iterator in the caller's transaction.
                    com.ibm.ws.objectManager.Iterator qIterator = priorityQueue.iterator();
                    while (qIterator.hasNext()) {
                        
                        t = (Token)qIterator.next(transaction);
                                             
                        // In clear mode the first entry is taken whatever its expiry or selector
                        // match, and is unlinked even if its managed object is missing, in which
                        // case null is returned.
                        if (clear) {
                            message=((ManagedMessage)t.getManagedObject());
                            qIterator.remove(transaction); 
                            break;
                        }
                        else {
                            message=((ManagedMessage)t.getManagedObject());
                            
                            // check if expired
                            message = testMessageExpiry(message, qIterator);
                            // testMessageExpiry has already unlinked a missing or expired entry in
                            // its own committed transaction; null here just moves on to the next
                            // entry.
                            if (message != null) {
                                // A message that fails the selector stays on the list, and message
                                // is reset to null so a fully scanned list returns null instead of
                                // its last entry.
                                if (selector == null || selectionHandler.isMatch(selector, message.getProperties())) {
                                    qIterator.remove(transaction); 
                                    break;
                                }
                                else
                                    message = null;
                            }
                        }
                    }
                }                
           
                    
            }
        } catch (NoSuchElementException nsee) {
            // no messages on this queue - ignore
        } catch (ObjectManagerException ome) {
            // Same logging pattern as put: state 16 gives error 1605, any other state gives 1601
            // with the priority, then the exception is wrapped and rethrown.
            trace.traceThreeArgs((byte)1,this,(short)25014,qName,Integer.toString(priority), ome.getMessage());
            
            if (transaction.getState() == 16) {
                qComponent.logError(1605L,new Object[] {qName},null);
            }
            else {
                qComponent.logError(1601L,new Object[] {qName,Integer.toString(priority)},null);
            }
            throw new BrokerComponentException(ome);										
        }
        
        return message;
    }
    

    /**
     * Counts only queued messages as sent and their payload's length as the byte count, as a put
     * does; the -1 starting value is always replaced by that length before the check.
     */
    private void updateAdminCounters(ManagedMessage message) throws BrokerComponentException {
        
        // increment admin messaging stats if this is a 'real' message
        if (message instanceof QueuedMessage) {
            qComponent.incrementQueueMessagesSent();
            int size = -1;
            size = message.getPayloadLength();
            
            if (size != -1)
                qComponent.incrementQueueBytesSent(size);
        }
    }
    
    /**
     * Applies the single-message update to every element, which must be a ManagedMessage; a null
     * Vector counts nothing.
     */
    private void updateAdminCounters(Vector messages) throws BrokerComponentException {
        
        if (messages != null) {
            java.util.Iterator i = messages.iterator();
            while (i.hasNext()) {
                updateAdminCounters((ManagedMessage)i.next());
            }
        }
    }
    
    /**
     * Must be called while iterator is positioned on the entry holding message; a missing or
     * expired entry is removed in a new transaction committed at once, independent of any
     * transaction the caller is using, and null is returned; otherwise the message is returned
     * unchanged.
     */
    private ManagedMessage testMessageExpiry(ManagedMessage message, Iterator iterator) throws BrokerComponentException, ObjectManagerException{
        
        // A null message means the token no longer resolves to an object, so only the list entry
        // is unlinked; there is nothing to delete.
        if (message == null) {
            // remove the missing message from the list
            Transaction transaction = qComponent.getPersistence().createTransaction();
            iterator.remove(transaction); 
            transaction.commit(false);
            return null;
        }
        else {
                        
            // Expiry values -1 and 0 never expire; any other value is an absolute time, so expiry
            // 1000 checked at time 2000 is removed from the list and the message is deleted from
            // the store.
            if (message.getExpiry() != -1L && message.getExpiry() != 0L && message.getExpiry() < System.currentTimeMillis()) {
                
                // remove the expired message from the list and the store
                Transaction transaction = qComponent.getPersistence().createTransaction();
                iterator.remove(transaction);
                message.delete(transaction);
                transaction.commit(false);
                
                return null;
            }
        }
        
        return message;
    }

    /**
     * Browse messages on the queue without removing them
     * 
     * @param qHandle The queue to browse.
     * @param browseOpts The options to use for the browse.
     * @return a List contain the browsed messages as ManagedMessage objects
     */
    public List browse(QueueHandle qHandle, GetOptions browseOpts, Transaction transaction) throws QueueOptionsException, BrokerComponentException {
        
        QueueHandleImpl intHandle = (QueueHandleImpl) qHandle;
        
        // Collects matches across all lists read; when every list is browsed the result runs from
        // the highest priority down.
        Vector messages = new Vector();
        trace.traceTwoArgs((byte)16,qName,(short)25009,qHandle,browseOpts == null?null:new Integer(browseOpts.getPriority()));
        
        synchronized (qSync) {
            
            if (!intHandle.isOpenGet()) {
                throw new QueueOptionsException(qName);
            }
            if (!intHandle.getQueue().equals(this)) {
                throw new QueueInvalidHandleException(qName);
            }
            
            // A specific priority (anything but -2) browses one list, with -1 meaning the top
            // list; null options or -2 browse every list.
            if (browseOpts != null && browseOpts.getPriority() != -2) {
                browse(intHandle, browseOpts.getPriority(), browseOpts, messages, transaction);
            }
            else {
                // Walking from the top index down puts higher-priority messages first in the
                // returned Vector.
                for (int i=priorityQueues.length-1; i >= 0; i--) {
                    browse(intHandle, i, browseOpts, messages, transaction);
                }
            }
        }
        
        // update admin counters for messages that are returned
        updateAdminCounters(messages);
        
        // The returned messages are still on the queue; only missing or expired entries met during
        // the scan were removed.
        return messages;
    }
    
    /**
     * Runs under the caller's qSync lock; it removes nothing except missing or expired entries,
     * and it filters with the handle's own preprocessed selector when the handle has one.
     */
    private void browse(QueueHandleImpl handle, int priority, GetOptions getOpts, Vector messages, Transaction transaction) throws BrokerComponentException {
        
        if (priority == -1)
            priority = priorityQueues.length-1;
        else if (priority >= priorityQueues.length || priority < 0) {
            // An out-of-range priority adds nothing and leaves the Vector unchanged.
            return;
        }
        
        try {
            LinkedList priorityQueue = (LinkedList)priorityQueues[priority].getManagedObject();
              
            if (priorityQueue.size() > 0) {
                         
                Token t = null;
                    
                Iterator qIterator = priorityQueue.iterator();
                
                ManagedMessage message = null;
                
                while (qIterator.hasNext(transaction)) {
                    
                    t = (Token)qIterator.next(transaction);
                    
                    message=((ManagedMessage)t.getManagedObject());
                    
                    // check if expired
                    message = testMessageExpiry(message, qIterator);
                    // Because testMessageExpiry removes stale entries as a side effect, browsing
                    // also purges expired messages from the list being read.
                    if (message != null) {
                        
                        // if the handle has a selector, check it before adding...
                        if (handle.getPreProcessedSelector() != null) {
	                        if (qComponent.getSelectionHandler().isMatch(handle.getPreProcessedSelector(), message.getProperties())) {
	                            messages.add(message);
	                        }
                        } else {
                            messages.add(message);
                        }
                    }
                }   
                  
                    
            }
        } catch (NoSuchElementException nsee) {
            // no messages on this queue - ignore
        } catch (ObjectManagerException ome) {
            // Logs like get: state 16 gives 1605, other states give 1601 with the priority, before
            // wrapping and rethrowing.
            trace.traceThreeArgs((byte)1,this,(short)25015,qName,Integer.toString(priority), ome.getMessage());
            
            if (transaction.getState() == 16) {
                qComponent.logError(1605L,new Object[] {qName},null);
            }
            else {
                qComponent.logError(1601L,new Object[] {qName,Integer.toString(priority)},null);
            }
            throw new BrokerComponentException(ome);										
        }
    }

    /**
     * The queue interface's form of clear; each message is removed in a transaction of its own.
     */
    public void clear(Transaction transaction) throws QueueInUseException, BrokerComponentException {
        clear();
    }

    /**
     * Clears all messages from the queue
     */
    public void clear() throws QueueInUseException, BrokerComponentException
    {
        // Reused across iterations; the inner loop ends once the private get returns null without
        // the current list getting shorter.
        ManagedMessage message = null;
        
        trace.traceOneArg((byte)16,this,(short)25010,qName);
        synchronized (qSync) {

            // check queue is not open                                             
            if (openQHandles.size() > 0) {
                // Refuses to clear while any handle on this queue is open.
                throw new QueueInUseException(qName + " queue is currently in use.");
            }
            // A throwaway handle that satisfies the private get's signature; get does not use it.
            QueueHandleImpl tmpHandle = new QueueHandleImpl(this);
            // Drains each list from the top index down, removing one message per transaction and
            // committing before the next, so a failure part way keeps the deletions already
            // committed.
            for (int i=priorityQueues.length-1; i >= 0; i--) {
                try {
                    int before;
                    do {
                        before = getDepth(i, null);
                        Transaction tx = qComponent.getPersistence().createTransaction();
                        // Clear mode ignores expiry and selector and unlinks the first entry; the
                        // returned message is then deleted in the same transaction that unlinked
                        // it.
                        message = get(tmpHandle,i,null,null,true,tx);            
                        if (message != null)
                            message.delete(tx);
                        tx.commit(false);
                    }
                    while (message != null || getDepth(i, null) < before);
                }
                catch (ObjectManagerException ex) {
                    throw new BrokerComponentException(ex);
                }
            }
        }
    }

    /**
     * Clears all non-durable subscription messages from the queue.
     */
    public void clearNonDurable() throws BrokerComponentException 
    {
        ManagedMessage message = null;
        
        // Unlike clear, this makes no open-handle check, so it can run while handles are in use.
        trace.traceOneArg((byte)16,this,(short)25030,qName);
        
        synchronized (qSync) {                                            
            for (int i=priorityQueues.length-1; i >= 0; i--) {
                
                try {
                    LinkedList priorityQueue = (LinkedList)priorityQueues[i].getManagedObject();
                    com.ibm.ws.objectManager.Iterator qIterator = priorityQueue.iterator();
                    
                    Token t = null;
                    
                    // One transaction per list; it is committed after every entry and once more
                    // after the list is finished.
                    Transaction transaction = qComponent.getPersistence().createTransaction();

                    while (qIterator.hasNext(transaction)) {
                        
                        t = (Token)qIterator.next(transaction);                     
                        message=((ManagedMessage)t.getManagedObject());
                        
                        // check if expired
                        message = testMessageExpiry(message, qIterator);
                        if (message != null) {
                            // Only messages that do not match a durable subscription are unlinked
                            // and deleted; expired ones have already been removed by
                            // testMessageExpiry.
                            if (!message.isDurableSubMatch()) {
                                qIterator.remove(transaction);
                                message.delete(transaction);
                            }
                        }
                        transaction.commit(true);
                    }
                    transaction.commit(false);
                    
                }
                catch (ObjectManagerException ex) {
                    throw new BrokerComponentException(ex);
                }
            }
        }
    }

    /**
     * Deletes this queue and its priority lists
     * 
     * @param purge Whether to purge the contents of the queue or not.
     * @param transaction the ObjectManager transaction to use for the delete
     */
    public void delete(boolean purge, Transaction transaction) throws QueueInUseException, QueueSizeException, BrokerComponentException {
        
        trace.traceTwoArgs((byte)16,this,(short)25011,qName,new Boolean(purge));
        synchronized (qSync) {
            // Open handles block deletion entirely; nothing is changed in that case.
            if (openQHandles.size() > 0) {
                throw new QueueInUseException(qName);
            }
            else {
                // Set before purging, so from here put-one handles fail the handle check in put.
                qDeleted = true;
                
                // if we're purging, clear all the contents. Otherwise check the queue is empty
                if (purge) {

                    // Clears repeatedly, sleeping 100 ms before each pass, until the untransacted
                    // depth reaches zero; clear is called while qSync is held, which is allowed
                    // because the monitor is reentrant, and interruptions are swallowed.
                    while (getDepth(null) > 0) {
                        // sleep before clearing again
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            
                        }    
                        clear();
                    }
                }
                else if (getDepth(null) > 0){
                    // Without purge a queue that still holds messages makes delete throw
                    // QueueSizeException.
                    qDeleted = false;
                    throw new QueueSizeException(qName);
                }
                
                // Each list is emptied and then deleted in the caller's transaction; a list whose
                // token no longer resolves is skipped.
                for (int i=0; i<priorityQueues.length; i++) {
                    try {
                        LinkedList priorityQueue = (LinkedList)priorityQueues[i].getManagedObject();
                        if (priorityQueue!=null) {                            
                            priorityQueue.clear(transaction);
                            transaction.delete(priorityQueue);
                        }
                    } catch (ObjectManagerException ome) {
                        
                        trace.traceTwoArgs((byte)1,this,(short)25016,qName,ome.getMessage());

                        
                        // Error 1604 carries the index of the list that failed, while deleting the
                        // queue object itself logs "all" instead.
                        qComponent.logError(1604L,new Object[] {qName,Integer.toString(i)},null);
                        
                        throw new BrokerComponentException(ome);
                    }
                }
                try {
                    // The queue object is deleted in the same transaction as its lists, so both go
                    // together when that transaction commits.
                    transaction.delete(this);
                } catch (ObjectManagerException ome) {
                    trace.traceTwoArgs((byte)1,this,(short)25017,qName,ome.getMessage());


                    qComponent.logError(1604L,new Object[] {qName,"all"},null);
                    
                    throw new BrokerComponentException(ome);
                }                            
                // tell the component that the queue has gone
                qComponent.notifyQueueDeleted(qName, transaction);
            }
        }
    }
        
    /**
     * @return the number of messages currently on the queue
     */
    public int getDepth(Transaction transaction) throws BrokerComponentException {
        // Sums every list; with a null transaction each list's untransacted size is used,
        // otherwise the size as seen by that transaction.
        int depth = 0;
        
        // loop through the priority queues
        for (int i=0; i < priorityQueues.length; i++) {
            depth += getDepth(i,transaction);
        }
        
        return depth;
    }
    
    /**
     * Return the number of messages on a priority specific list
     */
	public int getDepth(int priority, Transaction transaction) throws BrokerComponentException {
        int depth = 0;
        
        try {
            // There is no range check here, so the priority must be a valid index into
            // priorityQueues.
            LinkedList priorityQueue = (LinkedList)priorityQueues[priority].getManagedObject();
            
            // Size is returned as a long and narrowed to int with a cast.
            if (transaction != null) 
            	depth= (int)priorityQueue.size(transaction);
            else 
            	depth= (int)priorityQueue.size();
        } catch (ObjectManagerException ome) { 
            
            trace.traceThreeArgs((byte)1,this,(short)25018,qName,Integer.toString(priority),ome.getMessage());

            
            // Unlike other failures in this class, this log call also passes the exception itself.
            qComponent.logError(1603L,new Object[] {qName,Integer.toString(priority)},ome);
            throw new BrokerComponentException(ome);
        }
        
        return depth;
	}
	
    /**
     * If there are message(s) on this queue, calls the listener of every handle
     * that has one, starting from a randomly chosen handle.
     */
    protected void notifyIfMessageAvailable() {
        
        trace.traceOneArg((byte)8,this,(short)25025,qName);
        
        boolean foundMessage = false;
        
        // Stops at the first non-empty list, so each call notifies listeners at most once however
        // many lists hold messages.
        for (int i = 0; i < priorityQueues.length && !foundMessage; i++) {
            try {
                LinkedList priorityQueue = (LinkedList)priorityQueues[i].getManagedObject();
                
                if (priorityQueue.size() > 0) {
                    foundMessage = true;
                    
                    int notifiedCount = 0;		
                    
                    // loop through those handles with listeners and call listener
                    synchronized (handlesWithListeners) {
                        
                        // The Vector is read and iterated under its own monitor, so the count and
                        // both passes see the same set of handles.
                        int numListeners = handlesWithListeners.size();
                        
                        if (numListeners > 0) {
                        
                            // randomly start notifying from a random listener
                            if (random == null) {
                                random = new Random(System.currentTimeMillis());
                            }
            
                            // Start point lies in 0 to numListeners-1 and spreads first
                            // notification across consumers; with 4 handles and start 2, the first
                            // pass notifies 2 and 3 and the second notifies 0 and 1, each exactly
                            // once.
                            int startPoint = random.nextInt(numListeners);
                            
                            QueueListener listener;
                            ListIterator iterator = handlesWithListeners.listIterator(startPoint);

                            // First pass runs from the start point to the end; null handles and
                            // handles without a listener are skipped and not counted.
                            while (iterator.hasNext()) {
                                QueueHandleImpl handle = (QueueHandleImpl)iterator.next();
                                if (handle != null) {
                                    listener = handle.getListener();                            
                                    if (listener != null) {
                                        trace.traceTwoArgs((byte)64,this,(short)25027,qName,listener);
                                        
                                        // notify the consumer that a message is available
                                        listener.messageAvailable(getName());
                                        notifiedCount++;			
                                    }
                                }
                            }
                            
                            
                            // Second pass restarts at index 0 and stops before the start point,
                            // covering the handles the first pass missed.
                            iterator = handlesWithListeners.listIterator();
                            
                            for (int cursor=0; iterator.hasNext() && cursor < startPoint; cursor++) {
                                QueueHandleImpl handle = (QueueHandleImpl)iterator.next();
                                if (handle != null) {
                                    listener = handle.getListener();
                                    if (listener != null) {
                                        trace.traceTwoArgs((byte)64,this,(short)25027,qName,listener);
        
                                        // notify the consumer that a message is available
                                        listener.messageAvailable(getName());
                                        notifiedCount++;
                                    }
                                }
                            }
                        }
                    }
        
                    
                    
                    // notifiedCount is the number of listeners actually called across both passes.
                    trace.traceTwoArgs((byte)8,this,(short)25026,qName,new Integer(notifiedCount));
                }
            }
            catch (ObjectManagerException ome) {}
        }
    }
       
    /**
     * Called by the ObjectManager to merge the clone and original instances of
     * this managed object.
     *
     * @param other the other instance of this managed object.
     */
    public void becomeCloneOf(ManagedObject other) {
        // Other must be a PriorityQueueImpl; the Object Manager merges the two instances of this
        // managed object through this call.
        PriorityQueueImpl otherQ = (PriorityQueueImpl) other;
        // Both monitors are held, the other instance's first, so neither instance changes its
        // lists while the token array is taken over.
        synchronized(otherQ.qSync) {
            synchronized(qSync) {
                // take over the priority list tokens of the other instance
                priorityQueues = otherQ.priorityQueues;
                super.becomeCloneOf(other);
            }
        }
    }
    
    
    /**
     * Method used by Java serialization during restore.
     */
    private void readObject(java.io.ObjectInputStream s)
        throws IOException, ClassNotFoundException {
        
        // Read the fields and reset the transient highest priority.
        s.defaultReadObject();
        currentHighestPriority = -1;
        
    }

    /**
     * Checks the queue to see if the requested number of messages are available
     * @param numMessages the number of messages we want to retrieve
     * @param selector the selector the messages must match, or null
     * @param transaction
     * @return true if the queue has the requested number of messages
     * @throws BrokerComponentException
     */
    private boolean checkMessagesAvailable(int numMessages, Object selector, Transaction transaction) throws BrokerComponentException 
    {
        
        // expireMessages stops counting once numMessages matches are found; asking for 3 with 5
        // matching returns 3, so the result is true.
        int count = expireMessages(numMessages, selector, transaction);
        boolean result;
        
        if (count >= numMessages)
            result = true;
        else 
            result = false;
        
        return result;
    }
    
    /**
     * Passing Integer.MAX_VALUE means the count never reaches the limit and every list is scanned
     * in full.
     */
    public void expireMessages() {
        // remove all expired messages from the queue
        Transaction transaction =  null;
        try { 
            // This transaction only drives the scan; each expired entry is removed in its own
            // transaction inside testMessageExpiry.
            transaction = qComponent.getPersistence().createTransaction();
            expireMessages(Integer.MAX_VALUE, null, transaction);
            transaction.commit(false);
            transaction = null;
        } catch (BrokerComponentException bce2) {
        } catch (ObjectManagerException ex) {}
        
        // Any failure leaves transaction non-null, so it is backed out here; all exceptions are
        // swallowed and the method never reports failure.
        if (transaction != null) {
            try {
                transaction.backout(false);
            } catch (ObjectManagerException ome) {
                // ignore
            }
        }  
    }
    
    
    /**
     * Uses testMessageExpiry() to expire messages until the required number are non-expired
     * @param numMessages
     * @param selector the selector the messages must match, or null
     * @param transaction
     * @return the number of non-expired matching messages found
     * @throws BrokerComponentException
     */
    private int expireMessages(int numMessages, Object selector, Transaction transaction) throws BrokerComponentException {

        // Counts only unexpired entries that pass the selector; missing and expired ones are
        // tracked separately for the trace.
        int count = 0;          
        
        SelectionHandler selectionHandler = qComponent.getSelectionHandler();
        try {
            // Holding qSync keeps this scan from interleaving with get, put or clear on this
            // queue.
            synchronized(qSync) { 
                int expiredCount = 0;
            
                // Scans from the lowest priority upward, the reverse of get's order; only the
                // total count matters here.
                for (int i=0; i<priorityQueues.length; i++) {
                    LinkedList priorityQueue = (LinkedList)priorityQueues[i].getManagedObject();
                    
                    Token t = null;
                    
                    com.ibm.ws.objectManager.Iterator qIterator = priorityQueue.iterator();
                    
                    
                    while (qIterator.hasNext(transaction)) {
                        
                        t = (Token)qIterator.next(transaction);                     
                        ManagedMessage m=((ManagedMessage)t.getManagedObject());
                        
                        // check if expired
                        m = testMessageExpiry(m, qIterator);
                        // Missing or expired entries were already unlinked by testMessageExpiry
                        // and are counted only for the trace message.
                        if (m == null) {
                                                        
                            expiredCount++;
                            
                            continue;  
                        }
                        else if (selector == null || selectionHandler.isMatch(selector, m.getProperties())) {

                            count++;
                            
                            // Leaves the inner loop as soon as enough matches are found; the check
                            // after it leaves the outer loop too, so later lists are not scanned.
                            if (count >= numMessages) {
                               break;       
                            }
                            
                        }
                    }  
                    if (count >= numMessages) {
                        break;              
                    }
                }
                // The expired total is traced only when at least one entry was removed.
                if (expiredCount >0) {
                    trace.traceTwoArgs((byte)1,this,(short)25012,new Integer(expiredCount),qName);
                }
            }
        } catch (ObjectManagerException ex) {
            trace.traceTwoArgs((byte)1,this,(short)25029,qName,ex.getMessage());
            

            // Only state 16 logs an error here; every failure is wrapped and rethrown.
            if (transaction.getState() == 16) {
                qComponent.logError(1605L,new Object[] {qName},null);
            }            
            throw new BrokerComponentException(ex);
        }
    
        return count;
    }
    
    /**
     * If the message store doesn't have the latest version, migrate the input messages
     * to new managed objects.
     * Also, ensure that the number of priority queues is correct
     * 
     * @param transaction the transaction to use for the migration
     * @throws ObjectManagerException 
     * @throws BrokerComponentException 
     */
    public void migrateMessages(Transaction transaction) throws ObjectManagerException, BrokerComponentException {
        
        // Runs only when the persistence layer reports a release version below 300; otherwise the
        // queue is left untouched.
        if (qComponent.getPersistence().getReleaseVersion() < 300) {
	
            for (int i=0; i<priorityQueues.length; i++) {
                LinkedList priorityQueue = (LinkedList)priorityQueues[i].getManagedObject();
                Iterator priorityQueuesIterator = priorityQueue.iterator();
                
                while (priorityQueuesIterator.hasNext(transaction)) {
                    Token oldMsgToken = (Token)priorityQueuesIterator.next(transaction);
                    Object msg = oldMsgToken.getManagedObject();
                    
                    // An entry whose token no longer resolves is unlinked; a ManagedMessage entry
                    // needs no conversion and is kept as it is.
                    if (msg == null) {
                        priorityQueuesIterator.remove(transaction);
                    }
                    else if (msg instanceof AbstractMessage) {
                        
                        // convert the message
                        ManagedMessage newMsg = null;
                        // The old entry is unlinked first and the converted message is added to
                        // the same list, so the message keeps its priority.
                        priorityQueuesIterator.remove(transaction);
                        
                        if (msg instanceof QueuedMessage) {
                            QueuedMessage oldMsg = (QueuedMessage)msg;
                            // Copies the old queued message's fields and converted properties into
                            // a new message in the persistent store, then drops the old message's
                            // reference count.
                            newMsg = ManagedMessage.createQueuedMessage(
                                    oldMsg.getOriginatingId(), 
                                    oldMsg.getDestination(), 
                                    oldMsg.getQos(), 
                                    oldMsg.getPriority(), 
                                    oldMsg.getExpiry(), 
                                    convertProperties((AbstractMessage)msg), 
                                    oldMsg.getPayload().payload, 
                                    oldMsg.getPayload().offset, 
                                    transaction, 
                                    qComponent.getPersistence().getPersistentObjectStore());
                            
                            priorityQueue.add(newMsg.getToken(), transaction);
                            
                            ((QueuedMessageImpl)oldMsg).decrementReferenceCount(transaction);
                        }
                        else if (msg instanceof PropertiesMessage) {
                            PropertiesMessage oldMsg = (PropertiesMessage)msg;
                            Publication oldOriginalMsg = (Publication)oldMsg.getOriginalMessage();
                            
                            newMsg = ManagedMessage.createPublication(
                                    oldMsg.getOriginatingId(), 
                                    oldOriginalMsg.getTopic(), 
                                    oldMsg.getIntegerProperty("resolvedQoS").intValue(), 
                                    oldMsg.getBooleanProperty("resolvedRetain").booleanValue(), 
                                    oldMsg.getPriority(), 
                                    oldMsg.getExpiry(), 
                                    convertProperties((AbstractMessage)msg), 
                                    oldOriginalMsg.getPayload().payload,  
                                    oldOriginalMsg.getPayload().offset, 
                                    transaction, 
                                    qComponent.getPersistence().getPersistentObjectStore());
                            
                            // A "context" property, when present, becomes the new message's
                            // consumer context.
                            String oldContext = oldMsg.getStringProperty("context");
                            if (oldContext != null) {
                                newMsg.setConsumerContext(oldContext, transaction);
                            }
                            priorityQueue.add(newMsg.getToken(), transaction);
                            ((PropertiesMessageImpl)oldMsg).decrementReferenceCount(transaction);
                                                            
                        }
                        else if (msg instanceof Publication) {
                            Publication oldMsg = (Publication)msg;
                            
                            newMsg = ManagedMessage.createPublication(
                                    oldMsg.getOriginatingId(),
                                    oldMsg.getTopic(),
                                    oldMsg.getQos(),
                                    oldMsg.isOriginalRetained(),
                                    oldMsg.getPriority(),
                                    oldMsg.getExpiry(),
                                    convertProperties((AbstractMessage)msg),
                                    oldMsg.getPayload().payload,
                                    oldMsg.getPayload().offset,
                                    transaction,
                                    qComponent.getPersistence().getPersistentObjectStore());
                            
                            priorityQueue.add(newMsg.getToken(), transaction);
                            
                            ((PublicationMessageImpl)oldMsg).decrementReferenceCount(transaction);
                        }
                        else {
                            // Any other AbstractMessage subtype is warned about and dropped: its
                            // entry is already unlinked and its reference count is decremented.
                            qComponent.logWarning(1606L, new Object[] {qName, msg.getClass().getName()});
                            ((MessageInternal)msg).decrementReferenceCount(transaction);
                        }
                    }
                    else if (!(msg instanceof ManagedMessage)) {
                        // An entry that is neither an AbstractMessage nor a ManagedMessage is
                        // warned about and unlinked without any reference-count change.
                        qComponent.logWarning(1606L, new Object[] {qName, msg.getClass().getName()}); 
                        priorityQueuesIterator.remove(transaction);                         
                    }
                    // Each entry's changes are committed before moving on, so work done on earlier
                    // entries stays even if a later one fails.
                    transaction.commit(true);
                }
            }
            
            // A queue stored with fewer lists gets new empty lists for the missing indices; with 4
            // stored lists, indices 4 to 9 are created.
            if (priorityQueues.length != NUM_PRIORITIES) {
            	int queueCount = priorityQueues.length;
            	Token[] newPQs = new Token[NUM_PRIORITIES];
            	// arraycopy existing PQ 
            	System.arraycopy(priorityQueues,0,newPQs,0,priorityQueues.length);
            	// make new ones
                for (int i=priorityQueues.length; i<NUM_PRIORITIES; i++) {
                    LinkedList priorityQueue = new LinkedList(transaction, qComponent.getPersistence().getPersistentObjectStore());	
                    newPQs[i] = priorityQueue.getToken();
                }
                
                // store the extended set of priority queues before moving any messages
                transaction.lock(this);
            	priorityQueues = newPQs;
            	transaction.replace(this);
                transaction.commit(true);                
                
                Token t = null;
                // Entries from the old lists, from index queueCount-1 down to 1, are moved one at
                // a time to the new top list with a commit after each move; with 4 old lists,
                // lists 3, 2 and 1 are emptied into list 9.
                for (int i=queueCount-1; i >0; i--) {
                    LinkedList list =(LinkedList)priorityQueues[i].getManagedObject();
                    
                    while (list.size() > 0) {
						t = list.removeFirst(transaction);
                    	((LinkedList)priorityQueues[priorityQueues.length-1].getManagedObject()).add(t,transaction);
                    	transaction.commit(true);
                    }
                }
            }
        }
    }
    
    // converts the properties of an old-format message to the broker's form
    private Hashtable convertProperties(AbstractMessage msg) {
        
        // Null properties give a null table; otherwise the properties' canonical form is converted
        // by ManagedProperties.convertJMStoBroker.
        MessageProperties props = msg.getProperties();
        
        Hashtable convertedProps;
        
        if (props != null) {
            convertedProps = ManagedProperties.convertJMStoBroker(props.getPropertiesCanonicalForm());
        }
        else
            convertedProps = null;
        
        return convertedProps;
    }
}
