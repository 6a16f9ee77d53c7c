package com.ibm.micro.internal.queue;

import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInUseException;
import com.ibm.micro.spi.QueueInvalidHandleException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueueLockedException;
import com.ibm.micro.spi.QueueOptionsException;
import com.ibm.micro.spi.QueueSizeException;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.micro.trace.core.Trace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Non-transient fields are the persisted queue definition. The transient ones (handles, counts,
 * exclusive flags, listeners, deleted flag and qSync) describe runtime state, and readObject
 * rebuilds them empty.
 */
public abstract class AbstractQueue extends ManagedObject implements Queue {

	private static final long serialVersionUID = 200L;

	protected String qName;
	protected int qType;
	protected int maxDepth;
    protected long created;
    protected long lastTouched;
    protected int qLifecycle;
    protected int maxMessageSize;
    protected long messageExpiryDefault;

	protected boolean systemQueue;
	
	protected transient QueueManagerComponent qComponent = null;
	protected transient Trace trace = null;

	protected transient Vector openQHandles = new Vector();
	protected transient boolean isOpenGetExclusive = false;
	protected transient boolean isOpenPutExclusive = false;
	protected transient long openPutCount = 0;
	protected transient long openGetCount = 0;
	protected transient Vector handlesWithListeners = new Vector();	
	protected transient boolean qDeleted = false;
    /**
     * open, close and getUsers do all their handle bookkeeping under this monitor.
     */
    protected transient Object qSync = new Object();
	
	protected AbstractQueue(CreateOptions options) {
        qName = options.getQueueName();
        qType = options.getQueueType();
        maxDepth = options.getMaxDepth();
        qLifecycle = options.getQueueLifecycle();
        maxMessageSize = options.getMaxMessageSize();
        systemQueue = options.isSystemQueue();
        messageExpiryDefault = options.getMessageExpiryDefault();
        
        lastTouched = System.currentTimeMillis();
        created = lastTouched;
	}

	/**
	 * Set the QueueManager reference
	 * <p>
	 * @param qmc The QueueManagerComponent component
	 */
	public void setQueueComponent(QueueManagerComponent qmc) {
		qComponent = qmc;
		trace = qmc.trace;
	}

	/**
	 * Create a new QueueHandle for the given Queue and store it.
	 * The QueueHandle is returned on a successful call.
	 * <p>
	 * @param options The opening options
	 * @return An object that represents the handle corresponding to queue and options
	 */
	public QueueHandle open(OpenOptions options) throws QueueInUseException, QueueLockedException, BrokerComponentException {
		synchronized (qSync) {
			qComponent.trace.traceFourArgs((byte)8, this, (short)25021, qName, options.getUser(), options.getSelector(), new Integer(options.getOptions()));

			// If this queue has been deleted just get out
			if (qDeleted) {
				// A deleted queue yields a null handle instead of an exception, so callers must
				// check for null.
				return null;
			}

			// Updated before the option checks, so even a rejected open counts as a touch.
			lastTouched = System.currentTimeMillis();
			
			QueueHandleImpl qHandle = new QueueHandleImpl(this);
			qHandle.setOpenOptions(options);

			// Checks for queue options okay
			// Can we put to it exclusively?
			if (qHandle.isOpenPut() && isOpenPutExclusive) {
				qComponent.trace.traceThreeArgs((byte)1, this, (short)25023, qName, options.getUser(), "Queue is put exclusive");
				throw new QueueLockedException(qName);
			}

			// Attempt to get exclusive but not alone?
			if (qHandle.isOpenPutExclusive() && openPutCount > 0) {
				// Opening for exclusive put requires that no put handle is open at all, including
				// ones opened by the same user.
				qComponent.trace.traceThreeArgs((byte)1, this, (short)25023, qName, options.getUser(), "Queue in use - " + openPutCount + " open puts");
				throw new QueueInUseException(qName);
			}

			// See if we can get from this queue (all gets except exclusive get are captured by this test)
			if (qHandle.isOpenGet() && isOpenGetExclusive) {
				qComponent.trace.traceThreeArgs((byte)1, this, (short)25023, qName, options.getUser(), "Queue is get exclusive");
				throw new QueueLockedException(qName);
			}

			// Attempt to open get exclusive but its not on our own?
			if (qHandle.isOpenGetExclusive() && openGetCount > 0) {
				qComponent.trace.traceThreeArgs((byte)1, this, (short)25023, qName, options.getUser(), "Queue in use - " + openGetCount + " open gets");
				throw new QueueInUseException(qName);
			}
			
			//We want to parse the selector
			if (options.getSelector() != null) {
				// Parsed before registration, so a selector that fails to parse leaves no handle
				// behind.
				qHandle.setPreProcessedSelector(qComponent.getSelectionHandler().preProcessSelector(options.getSelector()));
			}
			
			// The count increments and exclusive flags set from here on are undone by close for
			// this handle.
			openQHandles.add(qHandle);
			if (qHandle.isOpenGet()) {
				openGetCount++;
			}
			if (qHandle.isOpenPut()) {
				openPutCount++;
			}
			if (qHandle.isOpenPutExclusive()) {
				isOpenPutExclusive = true;
			}
			if (qHandle.isOpenGetExclusive()) {
				isOpenGetExclusive = true;
			}

			return qHandle;
		}
	}

	/**
	 * Close the given QueueHandle. A closed QueueHandle may not be reused.
	 * <p>
	 * @param handle the QueueHandle to close
	 * @param transaction A transaction
	 */
	public void close(QueueHandle handle, Transaction transaction) throws BrokerComponentException {
		QueueHandleImpl qHandle = (QueueHandleImpl)handle;
		synchronized (qSync) {
			// Java monitors are reentrant, so the nested close calls made for a temporary queue
			// below can take qSync again on this thread.
			qComponent.trace.traceThreeArgs((byte)8, this, (short)25022, qName, qHandle.getUser(), transaction.toString());

			// Remove any listener that the handle may currently have
			handlesWithListeners.remove(handle);

			// Remove handle from our map
			if (openQHandles.contains(qHandle)) {
				openQHandles.remove(qHandle);
			}

			// Make sure we update all our counts
			if (qHandle.isOpenGet()) {
				openGetCount--;
			}

			if (qHandle.isOpenPut()) {
				openPutCount--;
			}

			if (qHandle.isOpenPutExclusive()) {
				isOpenPutExclusive = false;
			}

			if (qHandle.isOpenGetExclusive()) {
				isOpenGetExclusive = false;
			}

			qHandle.markClosed();

			// See if the queue is temporary and this is the creator, if so lets close everybody else off
			if (qLifecycle == 2 && qHandle.isTempQCreator()) {
				// Remove all handles so no one else can create a new queue handle until we delete ourself
				Iterator qIter = openQHandles.iterator();

				// Each handle is removed through the iterator before close is called on it. The
				// nested close then finds it absent and does not modify openQHandles during this
				// iteration.
				while (qIter.hasNext()) {
					QueueHandle openHandle = (QueueHandle)qIter.next();
					qIter.remove();
					close(openHandle, transaction);
				}
				// The creator's close ends the temporary queue: every other handle is closed
				// first, then the queue is deleted with force set.
				delete(true, transaction);
			} 
		}
	}

	/**
	 * Get the name of this Queue
	 * <p>
	 * @return the Queue name
	 */
	public String getName() {
		return qName;
	}

	/**
	 * Get the type of this Queue
	 * <p>
	 * @return A value indicating the Queue type
	 */
	public int getType() {
		return qType;
	}

	/**
	 * Get the maximum allowed depth of this Queue
	 * <p>
	 * @return the maximum depth of the Queue
	 */
	public int getMaxDepth() {
		return maxDepth;
	}

	
	/**
	 * Set the maximum allowed depth of this Queue
	 * <p>
	 * @param maxDepth the new maximum depth
	 * @param txn A transaction
	 */
	public void setMaxDepth(int maxDepth, Transaction txn) throws BrokerComponentException {
        try {
            // The lock is taken before the change so the transaction owns the object. replace then
            // records the new depth under that transaction.
            txn.lock(this);

            this.maxDepth = maxDepth;
            txn.replace(this);
        }
        catch (ObjectManagerException ome) {

            throw new BrokerComponentException(ome);
        }
	}

    /**
     * Get the number of priorities that this Queue supports, for non-priority queues this
     * method returns 0
     * <p>
     * @return The number of priorities supported
     */
    public abstract int getNumPriorities();

	/**
	 * This method allows the caller to register a listener against the QueueHandle. The listener
	 * will be notified when messages are placed on the queue. They should not get any
	 * messages from this callback, it simply informs them that the queue has messages.
	 * <p>
	 * @param handle The QueueHandle to register against
	 * @param listener An object that implements the QueueListener class
	 */
	public void addListener(QueueHandle handle, QueueListener listener) throws BrokerComponentException, QueueOptionsException {
		QueueHandleImpl intHandle = (QueueHandleImpl)handle;

		// A null listener is ignored without error.
		if (listener != null) {
			// Only a get type handle can register a listener
			if (!intHandle.isOpenGet()) {
				throw new QueueOptionsException(qName);
			}

			intHandle.addListener(listener);
			// We need to store that there is a handle with a listener so we can kick it later
			if (!handlesWithListeners.contains(intHandle)) {
				handlesWithListeners.add(intHandle);
			}

			// Inform the listener once for each message already on the queue
			long qDepth = getDepth(null);
			// Each message already queued produces one call, so a depth of 3 gives three
			// messageAvailable calls. These run on the caller's thread before addListener returns.
			for ( int i = 0; i < qDepth; i++ ) {
				listener.messageAvailable(qName);
			}
		}
		
	}

	/**
	 * This method allows the caller to deregister a listener against the QueueHandle.
	 * <p>
	 * @param handle The QueueHandle to deregister the listener from
	 */
	public void removeListener(QueueHandle handle) {
		QueueHandleImpl intHandle = (QueueHandleImpl)handle;

		intHandle.removeListener();
		handlesWithListeners.remove(intHandle);
	}

	/**
	 * Put the input message on the queue using the PutOptions and QueueHandle specified.
	 * <p>
	 * @param handle QueueHandle
	 * @param options put options
	 * @param message Message to be put onto the queue
	 * @param transaction transaction
	 */
	public abstract void put(QueueHandle handle, PutOptions options, Message message, Transaction transaction) throws QueueInvalidHandleException, QueueFullException,
			QueueSizeException, QueueOptionsException, BrokerComponentException;

	/**
	 * Get the very next message from the queue using the QueueHandle and GetOptions specified
	 * <p>
	 * @param handle QueueHandle
	 * @param options GetOptions
	 * @param transaction transaction
	 */
	public abstract Message[] get(QueueHandle handle, GetOptions options, Transaction transaction) throws QueueOptionsException, BrokerComponentException;

	/**
	 * Browse the messages owned by the Queue, the GetOptions structure determines the behaviour of the browse
	 * <p>
	 * @param handle QueueHandle
	 * @param options GetOptions
	 * @param transaction transaction
	 */
    public abstract List browse(QueueHandle handle, GetOptions options, Transaction transaction) throws QueueOptionsException, BrokerComponentException;

	/**
	 * Clear the queue of all messages. If the Transaction is ever backed out then no changes will be made
	 * <p>
	 * @param transaction Transaction used to make sure messages can be recovered
	 */
	public abstract void clear(Transaction transaction) throws QueueInUseException, BrokerComponentException;

	/**
	 * Delete this queue
	 */
	public abstract void delete(boolean force, Transaction transaction) throws QueueInUseException, QueueSizeException, BrokerComponentException;
	
	/**
     * Return the depth of the queue
     * @param transaction
     * @return the number of messages available on the queue
     */
    public abstract int getDepth(Transaction transaction) throws BrokerComponentException;

    /**
     * Return the number of messages available on the queue at the given priority
     * @param priority
     * @return the number of messages available on the queue at the given priority
     */
    public abstract int getDepth(int priority, Transaction transaction) throws BrokerComponentException;

    /**
     * Get the number of current open handles against the queue
	 * <p>
	 * @return The number of handles that are open against the current queue
     */
    public int getOpenCount() {
      return openQHandles.size();
    }

    /**
	 * This method will iterate over the open queue handles
	 * and extract the name of the user associated with each handle.
	 * <p>
	 * @return Array of userid for each open queue handle.
	 */
	public String[] getUsers() {
		String[] users = null;

		synchronized (qSync) {
			int numEntries = openQHandles.size();
			// Sized and filled under the same monitor, so the array length always matches the
			// number of handles enumerated.
			users = new String[numEntries];

			Enumeration hEnum = openQHandles.elements();
			for (int i = 0; hEnum.hasMoreElements(); i++) {
				QueueHandleImpl qh = (QueueHandleImpl)hEnum.nextElement();
				users[i] = qh.getUser();
			}
		}
		return users;
	}

	public void postCommit(Transaction transaction) throws ObjectManagerException {
		super.postCommit(transaction);

		// Listeners are told about messages only after the transaction completes, and only when
		// some handle has one.
		if (handlesWithListeners.size() > 0) {
			notifyIfMessageAvailable();
		}
	}

	public void postBackout(Transaction transaction) throws ObjectManagerException {
		super.postBackout(transaction);

		// A backout may return messages to the queue, so listeners are told here as well.
		if (handlesWithListeners.size() > 0) {
			notifyIfMessageAvailable();
		}
	}
	
	protected abstract void notifyIfMessageAvailable();

	public void becomeCloneOf(ManagedObject other) {
		AbstractQueue otherQ = (AbstractQueue)other;

		this.qName = otherQ.getName();
		this.qType = otherQ.qType;
		this.maxDepth = otherQ.maxDepth;
		this.systemQueue = otherQ.isSystemQueue();
		this.qComponent = otherQ.qComponent;
		
		//If either the old or new queue object has exclusive put/get flags set, we will need to set the flags here too
		if (!this.isOpenGetExclusive) {
			this.isOpenGetExclusive = otherQ.isOpenGetExclusive;
		}
		if (!this.isOpenPutExclusive) {
			this.isOpenPutExclusive = otherQ.isOpenPutExclusive;
		}
		//If either the old or new queue object is marked deleted, mark it deleted here too
		if (!this.qDeleted) {
			this.qDeleted = otherQ.qDeleted;
		}

		// Copy the open q handles, pointing each handle at ourselves
		Enumeration qhEnum = otherQ.openQHandles.elements();
		while (qhEnum.hasMoreElements()) {
			QueueHandleImpl qh = (QueueHandleImpl)qhEnum.nextElement();
			// Every handle, whether held already or not, is re-pointed to this queue.
			qh.setQueue(this);
			// Counters rise only for handles not already held, so openPutCount and openGetCount
			// keep matching openQHandles.
			if (!openQHandles.contains(qh)) {
				// Update the counters for handles we don't hold yet
				if (qh.isOpenPut()) {
					openPutCount++;
				}
				if (qh.isOpenGet()) {
					openGetCount++;
				}
				openQHandles.add(qh);
			}
		}

		// Copy the handleswithlisteners list
		qhEnum = otherQ.handlesWithListeners.elements();
		while (qhEnum.hasMoreElements()) {
			QueueHandleImpl qh = (QueueHandleImpl)qhEnum.nextElement();
			// Merged without duplicates, so each listening handle is notified once.
			if (!handlesWithListeners.contains(qh)) {
				handlesWithListeners.add(qh);
			}
		}
	}
	
	private void readObject(ObjectInputStream objectInputStream) throws IOException,
			ClassNotFoundException {

		//If this is an old queue, these fields won't be set - default them
		//here if we are deserializing
		qType = 0;
		qLifecycle = 0;
		maxDepth = 1000;
		systemQueue = true;

		// Fields missing from an older stream keep the defaults assigned above. Fields present in
		// the stream overwrite them.
		objectInputStream.defaultReadObject();

		// Transient field initializers do not run during deserialization, so the runtime state is
		// recreated here as a queue with no open handles.
		qSync = new Object();
		openQHandles = new Vector();
		isOpenGetExclusive = false;
		isOpenPutExclusive = false;
		openPutCount = 0;
		openGetCount = 0;
		handlesWithListeners = new Vector();	
		qDeleted = false;
	}
	
	/**
	 * @see com.ibm.micro.internal.interfaces.Queue#getLastTouchedTime()
	 */
	public long getLastTouchedTime() {
		return lastTouched;
	}

	/**
	 * @see com.ibm.micro.internal.interfaces.Queue#expireMessages()
	 */
	public abstract void expireMessages();
	
    /**
     * @return the lifecycle
     */
    public int getLifecycle() {
        return qLifecycle;
    }
    
    /**
     * Gets the creation time of the queue
     * @return the creation time
     */
    public long getCreationTime() {
        return created;
    }
    
    /**
     * @return the maxMessageSize
     */
    public int getMaximumMessageSize() {
        return maxMessageSize;
    }
    
    /**
     * @return the systemQueue
     */
    public boolean isSystemQueue() {
        return systemQueue;
    }
    
    /**
     * @return the messageExpiryDefault
     */
    public long getMessageExpiryDefault() {
        return messageExpiryDefault;
    }
}
