package com.ibm.micro.internal.queue;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.admin.MessagingEngineAdminProvider;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.QueueExistsException;
import com.ibm.micro.spi.QueueNotFoundException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Iterator;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;
import com.ibm.ws.objectManager.TreeMap;

import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a persistent map of queue Tokens, keyed through QueueNameComparator, so a lookup by queue
 * name finds the Token of that queue. Multi-step reads and writes of the map hold treeMapLock;
 * getQueue does not.
 */
public class QueueManagerComponent implements QueueManager, Lifecycle {

    public static final String QUEUE_COMPONENT_NAME = "MBQueueComponent";
    private static final String QUEUE_MSG_CAT_NAME = "com.ibm.micro.internal.queue.queuecat";

    /* Lock to serialise access to the backingTreeMap. */
    private Object treeMapLock = new Object();

    /* Object Manager TreeMap. */
    private TreeMap backingTreeMap = null;

    /* Connection to component-independent persistence manager. */
    protected Persistence persistence = null;

    /* Event log. */
    private ComponentLog log = null;

    /* Trace. */
    protected Trace trace = null;

    MessagingEngineAdminProvider adminHandler;

    /* Broker queue configuration */
    protected long messageExpiryDefault;
    protected boolean queueExpiryEnabled;
    protected long queueExpiryDefault;
    protected int maxDepthDefault;
    protected boolean dynamicQueuesEnabled;
    protected int maxMessageSizeDefault;

    private SelectionHandler selectionHandler = null;

    /* Timer used to schedule runs of the background Housekeeper */
    private Timer timer;

    private TimerTask housekeeper;

    public void setPersistence(Persistence persistence) {
        this.persistence = persistence;
    }

    /**
     * Collects messaging engine component information from Queue subcomponent.
     */
    public void componentFFDC(Writer stream) {
        // Holds the map lock so the queue listing stays consistent with concurrent creates and
        // deletes. Write errors are printed and not rethrown, so FFDC collection never fails its
        // caller.
        synchronized (treeMapLock) {
            try {
                stream.write("\nQueue subcomponent:\n");
                stream.write("  Queues and open handles:\n");
                if (backingTreeMap != null) {
                    Iterator qIter = backingTreeMap.values().iterator();
                    while (qIter.hasNext()) {
                        Token qToken = (Token) qIter.next();
                        if (qToken == null) {
                            continue;
                        }

                        AbstractQueue q = (AbstractQueue) qToken.getManagedObject();
                        if (q == null) {
                            continue;
                        }

                        stream.write("    ");
                        stream.write(q.getName());

                        // Lifecycle values are 0 static, 1 dynamic and 2 temporary, the same
                        // values createQueue and openQueue use.
                        switch (q.getLifecycle()) {
                        case 0:
                            stream.write(" (Static)");
                            break;
                        case 1:
                            stream.write(" (Dynamic)");
                            break;
                        case 2:
                            stream.write(" (Temporary)");
                            break;
                        default:
                            break;
                        }

                        stream.write("\n      depth:");
                        stream.write(new Long(q.getDepth(null)).toString());

                        stream.write("\n      users:");
                        String[] users = q.getUsers();
                        for (int i = 0; i < users.length; i++) {
                            stream.write(users[i]);
                            if (i != users.length - 1) {
                                stream.write(", ");
                            }
                        }
                        stream.write("\n\n");
                    }
                }
                stream.write('\n');
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* Component methods */

    /**
     * Returns the admin handler of this component.
     */
    public ComponentAdminHandler getAdminHandler() {
        return adminHandler;
    }

    /**
     * Returns the lifecycle of this component.
     */
    public Lifecycle getComponentLifecycle() {
        return this;
    }

    /**
     * Helper method to remove 'dangling' Tokens to non-existent Objects from backingTreeMap at
     * startup.
     */
    private void pruneBackingTreeMap(Transaction transaction) throws ObjectManagerException {
        // ObjectManager provides the most flexible iterator. N.B. This uses a
        // transaction
        // so may time out for a large set of Tokens.
        Iterator iterator = backingTreeMap.keyCollection().iterator();

        while (iterator.hasNext(transaction)) {
            Token qToken = (Token) iterator.next();

            // A Token whose managed object no longer resolves gives null here, so only those
            // dangling entries are removed and live queues stay in place.
            if (backingTreeMap.get(qToken, transaction) == null) {
                backingTreeMap.remove(qToken, transaction);
            }
        }
    }

    /**
     * Runs during initialise on warm start. It first collects, in one read transaction, the system
     * queues lacking the "$SYS." prefix and the priority queues not at 10 priorities. It then
     * commits each rename and each resize in its own transaction.
     */
    private void migrateBackingTreeMap() throws BrokerComponentException, ObjectManagerException {
        Transaction transaction = persistence.createTransaction();
        Iterator qIt = backingTreeMap.values().iterator();

        ArrayList toBeRenamed = new ArrayList();
        ArrayList toBeResized = new ArrayList();

        while (qIt.hasNext(transaction)) {
            Token qToken = (Token) qIt.next(transaction);

            if (qToken != null) {
                AbstractQueue queue = (AbstractQueue) qToken.getManagedObject();

                if (queue.isSystemQueue()
                    && !((queue.getName().startsWith("$SYS.")))) {
                    toBeRenamed.add(queue);
                }

                if ((queue instanceof PriorityQueueImpl)
                    && (((PriorityQueueImpl) queue).getNumPriorities() != 10)) {
                    toBeResized.add(queue);
                }
            }
        }

        // The scan transaction is committed before any change, so the collected lists are not
        // altered while the map is being iterated.
        transaction.commit(false);

        // Rename the system queues
        java.util.Iterator qNames = toBeRenamed.iterator();
        while (qNames.hasNext()) {
            AbstractQueue queue = (AbstractQueue) qNames.next();

            transaction = persistence.createTransaction();

            trace.traceTwoArgs((byte) 1,
                               this,
                               (short) 25028,
                               queue.qName,
                               new StringBuffer().append("$SYS.").append(queue.qName).toString());

            // The map orders entries by queue name, so the entry is removed under the old name and
            // put back after the rename. Renaming in place would leave it in the wrong sorted
            // position.
            backingTreeMap.remove((Object) queue.getToken(), transaction);

            // The queue is locked before its name changes so the replace that follows records the
            // new state within this transaction.
            transaction.lock(queue);

            queue.qName = new StringBuffer().append("$SYS.").append(queue.qName).toString();

            transaction.replace(queue);

            backingTreeMap.put(queue.getToken(), queue.getToken(), transaction);

            transaction.commit(false);
        }

        // Migrate the Priority Queues
        qNames = toBeResized.iterator();
        while (qNames.hasNext()) {
            PriorityQueueImpl queue = (PriorityQueueImpl) qNames.next();

            transaction = persistence.createTransaction();

            // Each queue is resized in its own transaction, so a failure part way leaves earlier
            // queues already migrated.
            queue.migrateMessages(transaction);

            transaction.commit(false);
        }
    }

    /* Lifecycle methods */

    /**
     * Lifecycle method that initalises the queue component.
     * 
     * @param config - broker configuration.
     * @param brokerTrace - trace.
     * @param ffdcHandler - FFDC handler for the event log.
     */
    public void initialise(BrokerPreferences config, Trace brokerTrace,
            FFDC ffdcHandler) throws BrokerComponentException {
        trace = brokerTrace;
        trace.traceNoArgs((byte) 1,
                          this,
                          (short) 25000);
        /*
         * Create a new property to pass to ComponentLog which includes the Object the MessageCatalog
         * should be used for.
         */

        ResourceBundle messageCatalog = ResourceBundle
                                                      .getBundle(QUEUE_MSG_CAT_NAME);

        // The event log takes the broker's "Name" preference, or null when it is not set.
        log = new ComponentLog(messageCatalog, config.get("Name", null));

        // And again set the FFDC handler to that item
        log.setFfdc(ffdcHandler);

        /* Create the transaction for the startup work on the backingTreeMap. */
        Transaction transaction = persistence.createTransaction();

        try {
            ObjectStore store = persistence.getPersistentObjectStore();

            /* Get the backingTreeMap from named store. */
            backingTreeMap = (TreeMap) persistence.getNamedObject(
                                                                  QUEUE_COMPONENT_NAME, transaction);

            /* If we did not find one. */
            if (backingTreeMap == null) {
                /* Must be first startup - create a new backingTreeMap. */
                backingTreeMap = new TreeMap(
                                             new QueueNameComparator(log), transaction, store);

                persistence.storeNamedObject(
                                             transaction, QUEUE_COMPONENT_NAME, backingTreeMap);
            } else {
                /*
                 * If we are reusing a comparator (either on warm start or on transaction rollback) we need
                 * to reinstate its reference to the log.
                 */
                ((QueueNameComparator) backingTreeMap.comparator()).setLog(log);

                // Tokens persist for remote references which should it seems vanish, leading
                // to dangling tokens
                pruneBackingTreeMap(transaction);

                // Migrate the BackingTreeMap to fix system queue names and priority levels
                migrateBackingTreeMap();
            }

            // This commit covers creating or pruning the map. migrateBackingTreeMap uses its own
            // transactions.
            transaction.commit(false);
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }

        BrokerPreferences queuePrefs = config.node("Queuing");
        // We don't expect this to be null

        queueExpiryEnabled = queuePrefs.getBoolean("ExpiryEnabled", true);
        // The defaults are in milliseconds: 2419200000 ms is 28 days of queue expiry and
        // 15552000000 ms is 180 days of message expiry.
        queueExpiryDefault = queuePrefs.getLong("ExpiryDefault",
                                                       2419200000L);
        messageExpiryDefault = config.getLong("MsgExpiryDefault",
                                                         15552000000L);
        maxDepthDefault = queuePrefs.getInt("MaxDepthDefault",
                                                   1000);
        dynamicQueuesEnabled = queuePrefs.getBoolean("DynamicQueuesEnabled", true);

        // Configured in kilobytes
        maxMessageSizeDefault = config.getInt("MaxMsgSize",
                                                     50)
                                * 1024;

        // A Timer cannot be rescheduled after cancel, so the component can be started again only
        // after initialise runs again.
        timer = new Timer();
        housekeeper = new Housekeeper(this);
    }

    /**
     * Lifecycle method that starts the queue component.
     */
    public void start() throws BrokerComponentException {
        trace.traceNoArgs((byte) 1,
                          this,
                          (short) 25001);

        /** Default to using JMS selectors */
        try {
            selectionHandler = new MSSelectionHandler();
        }

        catch (Exception e) {
            throw new BrokerComponentException(e);
        }

        // First run and period of the housekeeper: 12 hours
        timer.schedule(housekeeper, 43200000L, 43200000L);
    }

    /**
     * Lifecycle method that stops the queue component.
     */
    public void stop(boolean quiesce) {
        trace.traceNoArgs((byte) 1,
                          this,
                          (short) 25002);

        // Cancels the housekeeper timer. In-flight queue operations are not touched whatever
        // quiesce is.
        timer.cancel();
    }

    /**
     * Lifecycle method that terminates the queue component.
     */
    public void terminate() {
        trace.traceNoArgs((byte) 1,
                          this,
                          (short) 25003);
        // Terminate only stops the timer. The map and the persistence objects are kept.
        stop(false);
    }

    /* QueueManager methods */

    /**
     * Returns the existing queue with the specified name or null if not found.
     * 
     * @param name the name of the queue to find.
     * @param txn transaction to encapsulate the find operation or null.
     * @return the queue matching the queue name or null if not found.
     */
    public Queue getQueue(String name, Transaction txn) throws BrokerComponentException {
        try {
            AbstractQueue queue = null;

            /*
             * Get the Token that matches the queue name from the treeMap - JMS queue names may be considered
             * the same only if equal.
             */
            Token qToken = (Token) backingTreeMap.get(name, txn);

            /* If we got a Token back */
            if (qToken != null) {
                /* Obtain the match queue. */
                queue = ((AbstractQueue) qToken.getManagedObject());

                if (queue != null) {
                    /* Set queueComponent reference so can create*Handles off queue. */
                    queue.setQueueComponent(this);
                } else {
                    // A Token that no longer resolves to a queue is dropped from the map within
                    // txn, and the caller sees no queue.
                    backingTreeMap.remove(name, txn);
                }
            }

            return queue;
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }

    /**
     * Returns all the non-system queues with the specified lifecycle.
     * 
     * @param lifecycle The lifecycle of the queues to be returned.
     * @param txn transaction to encapsulate the lookup or null.
     * @return Array of queues.
     */
    public Queue[] getApplicationQueues(int lifecycle, Transaction txn)
                    throws BrokerComponentException {

        synchronized (treeMapLock) {
            List queues = new LinkedList();

            // When the map is empty, no iterator or transaction work is done and an empty array is
            // returned.
            int size = (int) backingTreeMap.size();
            if (size != 0) {
                try {
                    Iterator qIt = backingTreeMap.values().iterator();

                    while (qIt.hasNext(txn)) {
                        Token qToken = (Token) qIt.next(txn);

                        if (qToken != null) {
                            AbstractQueue queue = (AbstractQueue) qToken.getManagedObject();

                            if (queue != null && !queue.isSystemQueue() && queue.getLifecycle() == lifecycle) {
                                queue.setQueueComponent(this);
                                queues.add(queue);
                            }
                        }
                    }
                } catch (ObjectManagerException ome) {
                    throw new BrokerComponentException(ome);
                }
            }

            Queue[] result = new Queue[queues.size()];
            return (Queue[]) queues.toArray(result);
        }
    }

    /**
     * @return an array of queues in the queue map. Queue[] may contain null elements.
     */
    public Queue[] getAllQueues(Transaction txn) throws BrokerComponentException {
        Queue[] queues = null;

        synchronized (treeMapLock) {
            int size = (int) backingTreeMap.size();
            queues = new Queue[size];

            if (size != 0) {
                try {
                    Iterator qIt = backingTreeMap.values().iterator();

                    int i = 0;
                    // The array is sized from a snapshot of the map size. Null Tokens are skipped
                    // and leave trailing null slots, while unresolved queues store null at their
                    // index.
                    while (qIt.hasNext(txn) && i < queues.length) {
                        Token qToken = (Token) qIt.next(txn);

                        if (qToken != null) {
                            AbstractQueue queue = (AbstractQueue) qToken.getManagedObject();
                            if (queue != null) {
                                queue.setQueueComponent(this);
                            }
                            queues[i] = queue;
                            i++;
                        }

                    }
                } catch (ObjectManagerException ome) {
                    throw new BrokerComponentException(ome);
                }
            }
        }
        return queues;
    }

    /**
     * Creates a queue matching the description in the createOptions. The queue can be of a different
     * type to that which is needed by the application but must support the required properties such
     * as maxMessages, maxMessageSize, maxPriorities, messageExpiry and persistence.
     * 
     * @param options a description of the queue to be created.
     * @param txn transaction to encapsulate the put operation or null.
     * @return the queue that was created using the queue description.
     */
    public Queue createQueue(CreateOptions options, Transaction txn)
                    throws BrokerComponentException, QueueExistsException {
        try {
            synchronized (treeMapLock) {
            /*
             * Check we do not already have a queue with the specified name, nor another
             * transaction one it has not yet committed.
             */
            if (getQueue(options.getQueueName(), txn) != null || backingTreeMap.get(options.getQueueName()) != null) {
                throw new QueueExistsException(options.getQueueName());
            }

            trace.traceOneArg((byte) 1,
                              this,
                              (short) 25004,
                              options.getQueueName());

            ObjectStore store = persistence.getPersistentObjectStore();

            /* Lifecycle temporary must be non-persistent. */
            if (options.getQueueLifecycle() == 2) {
                store = persistence.getNonPersistentObjectStore();
            }

            AbstractQueue queue = null;

            /* Construct a queue according to the queue specification. */
            switch (options.getQueueType()) {
                // Only type 0 is built. Any other type returns null without touching the map.
                case 0:
                    queue = PriorityQueueImpl.createQueue(options, txn, store);
                    break;
                default:
                    // No such queue type.
            }

            /* Save the queue in the Object Manager. */
            if (queue != null) {
                synchronized (treeMapLock) {
                    backingTreeMap.put(queue.getToken(), queue.getToken(), txn);
                    // replaces previous if there was one.
                }

                /* Set queueComponent reference so can create*Handles off queue. */
                queue.setQueueComponent(this);
            }
            return queue;
            }
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }

    public QueueHandle openQueue(String qName, OpenOptions openOptions,
                                 Transaction txn) throws QueueNotFoundException,
                    BrokerComponentException {
        QueueHandle qHandle = null;

        trace.traceOneArg((byte) 16,
                          this,
                          (short) 25005,
                          qName);

        /* Look up the queue. */
        Queue q = getQueue(qName, txn);
        /* If queue not found create one */
        if ((q == null) && dynamicQueuesEnabled) {
            CreateOptions createOptions = createCreateOptions(qName);
            /* Set non-default values on createOptions.*/
            createOptions
                            .setQueueLifecycle(1);
            createOptions.setSystemQueue(false);
            q = createQueue(createOptions, txn);
        }
        if (q != null) {
            /* Open the located queue. */
            qHandle = ((AbstractQueue) q).open(openOptions);
        }

        /* Handle case where we cannot find/create a queue for the queue name. */
        if (qHandle == null) {
            throw new QueueNotFoundException(qName);
        }

        return qHandle;
    }

    public QueueHandle openTempQueue(String qName, OpenOptions openOptions,
                                     CreateOptions createOptions, Transaction txn)
                    throws BrokerComponentException {
        QueueHandle qHandle = null;

        trace.traceOneArg((byte) 16,
                          this,
                          (short) 25006,
                          qName);

        // Only the call that actually created the temporary queue marks its handle as the creator.
        // A later open of the same name does not.
        boolean creator = false;
        /* Look up the queue. */
        Queue q = getQueue(qName, txn);

        /* Create queue if not found. */
        if (q == null) {
            // The caller's createOptions is modified to force the temporary lifecycle.
            createOptions.setQueueLifecycle(2);

            q = createQueue(createOptions, txn);
            creator = true;
        }

        /* Open the located queue. */
        qHandle = ((AbstractQueue) q).open(openOptions);

        if (creator) {
            ((QueueHandleImpl) qHandle).setTempQCreator();
        }

        return qHandle;
    }

    public void notifyQueueDeleted(String name, Transaction txn)
                    throws BrokerComponentException {
        try {
            synchronized (treeMapLock) {
                backingTreeMap.remove(name, txn);
            }
        } catch (ObjectManagerException ome) {
            throw new BrokerComponentException(ome);
        }
    }

    /**
     * Create a new CreateOptions with all default values use setters to change values.
     */
    public CreateOptions createCreateOptions(String queueName) {
        // New queues default to 10 priorities, matching the level migrateBackingTreeMap resizes
        // older priority queues to.
        return new CreateOptions(queueName, maxDepthDefault,
                        10, maxMessageSizeDefault,
                        messageExpiryDefault);
    }

    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    /* Utility methods */

    protected void logError(long msgKey, Object[] inserts, Throwable t) {
        log.error(msgKey, inserts, t);

    }

    protected void logWarning(long msgKey, Object[] inserts) {
        log.warning(msgKey, inserts);
    }

    protected void logInfo(long msgKey, Object[] inserts) {
        log.info(msgKey, inserts);
    }

    protected void ffdc(Throwable t, boolean fatal) {
        log.ffdc(t, fatal);
    }

    public void setAdminHandler(MessagingEngineAdminProvider admin) {
        adminHandler = admin;
    }

    protected Persistence getPersistence() {
        return persistence;
    }

    /* Queue counters, kept by the messaging engine's admin handler */

    protected void incrementQueueMessagesReceived() {
        if (adminHandler != null) adminHandler.incrementQueueMessagesReceived();
    }

    protected void incrementQueueMessagesSent() {
        if (adminHandler != null) adminHandler.incrementQueueMessagesSent();
    }

    protected void incrementQueueBytesReceived(int received) {
        if (adminHandler != null) adminHandler.incrementQueueBytesReceived(received);
    }

    protected void incrementQueueBytesSent(int sent) {
        if (adminHandler != null) adminHandler.incrementQueueBytesSent(sent);
    }

    public long getQueueExpiryDefault() {
        return queueExpiryDefault;
    }

}
