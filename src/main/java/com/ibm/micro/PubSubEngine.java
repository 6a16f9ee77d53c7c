/*
 * Routes publish/subscribe traffic between connected clients. It tracks connections and a bounded
 * history of them, keeps publications, subscriptions and retained messages in three tables, and
 * passes deliveries to each client's outbound queue. A publication enters through pubIn or
 * pubInDuplicate, and addRecipientSet gives it a recipient entry for each matching subscription.
 * The single-argument pubSend then sends it to each client at the lower of the two QoS values; QoS
 * 2 input waits for pubEnable, and reliable recipients stay until pubSent removes them.
 * setPersistenceInterface and setSysMsgProcessor must run before any traffic, because most paths
 * use persist or sysMsg without a null check.
 */
package com.ibm.micro;

import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.queue.QueueOutFlow;
import com.ibm.micro.storage.Client;
import com.ibm.micro.storage.ClientRecord;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.PublicationException;
import com.ibm.micro.storage.PublicationNotFoundException;
import com.ibm.micro.storage.PublicationRecipient;
import com.ibm.micro.storage.PublicationRecipientException;
import com.ibm.micro.storage.PublicationTable;
import com.ibm.micro.storage.RecipientSet;
import com.ibm.micro.storage.RetainTable;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.storage.SubscriptionTable;
import com.ibm.micro.storage.WildcardFormatException;
import com.ibm.micro.storage.WildcardMatcher;
import com.ibm.micro.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Pub/sub engine
public class PubSubEngine implements BrokerInFlow, BrokerOutFlow {

    // Persistence
    PubSubPersistence persist = null;

    // System messages
    SystemMessageProcessor sysMsg = null;

    // Subscriptions etc
    SubscriptionTable subs = new SubscriptionTable();
    /**
     * Holds each stored publication together with the clients still due to receive it; the retain
     * table, subscription handling and all send paths read and change it.
     */
    PublicationTable pubs = new PublicationTable();
    RetainTable retain = new RetainTable(pubs); // Needs link to pubs table

    // Connections etc
    private Hashtable clients = new Hashtable();

    /**
     * Maps client ID to ClientRecord for connected clients and for disconnected ones still
     * remembered; connReq always puts a fresh record, so every connected ID has one here.
     */
    Hashtable clientHistory = new Hashtable();
    /**
     * Records of clean clients that have disconnected, oldest first; getMaxTempClients caps its
     * size, and evicting an entry also drops that client from clientHistory.
     */
    Vector cleanDisconnectedClientHistory = new Vector();

    /**
     * Serialises connect, disconnect and died handling so the clients table and the connection
     * counters change together; Java monitors are reentrant, so kickClient can take this lock
     * again while its caller holds it.
     */
    Object connLock = new Object();

    // Stats
    private static long[] pubsIn = new long[5];
    /**
     * pubsIn counts arrivals by QoS at indices 0 to 2 and enabled QoS 2 publications at 4. pubsOut
     * counts sends by delivered QoS at 0 to 2, and pubSent adds acknowledged QoS 1 at 3 and QoS 2
     * at 4. Both arrays are static, so every engine instance shares them.
     */
    private static long[] pubsOut = new long[5];
    /**
     * Static and public; stats lowers it to pubsOut[2] whenever it is larger.
     */
    public static long relsOut = 0L;

    /**
     * Index 0 counts connection requests, 1 disconnect requests, and 2 clients that died or were
     * displaced by a reconnect under the same ID.
     */
    private static int[] connects = new int[3];

    /**
     * Set when the class is loaded, so uptime counts from then rather than from when an engine is
     * built.
     */
    private static long started = System.currentTimeMillis();

    private BrokerProperties brokerProperties;

    /**
     * Resets the shared static counters, so building a second engine zeroes the stats seen through
     * the first.
     */
    public PubSubEngine(BrokerProperties brokerProperties) {
        this.brokerProperties = brokerProperties;

        // Initialise the stats
        for (int c = 0; c < 5; c++) {
            pubsIn[c] = 0;
            pubsOut[c] = 0;
        }

        for (int c = 0; c < 3; c++) {
            connects[c] = 0;
        }
    }

    public PubSubPersistence getPersist() {
        return persist;
    }

    public SubscriptionTable getSubsTable() {
        return subs;
    }

    public PublicationTable getPubsTable() {
        return pubs;
    }

    public RetainTable getRetainTable() {
        return retain;
    }

    public Hashtable getClientHistTable() {
        return clientHistory;
    }

    /** Set the interface to the persistence storage of publications and
     * subscriptions, and rebuild the tables from it.
     * @param persist A persistence implementation
     */
    public void setPersistenceInterface(PubSubPersistence persist) {
        this.persist = persist;
        // Both tables get the same persistence object before rebuild reads from it.
        pubs.setPersistenceInterface(persist);
        subs.setPersistenceInterface(persist);

        // Rebuild the tables
        rebuild();
    }

    /** Set the interface that will process system messages.
     * @param SysMsg The system message processor
     */
    public void setSysMsgProcessor(SystemMessageProcessor SysMsg) {
        sysMsg = SysMsg;
    }

    /** Is the client clean?
     * @param clientID The ID of the client to query
     * @return True if the client is clean, false otherwise (or if the
     * client is not connected). */
    public boolean clean(String clientID) {
        Client client = (Client) clients.get(clientID);
        if (client != null) {
            return client.isClean();
        } else {
            return false;
        }
    }

    // Enable a held publication and deliver it
    public boolean pubEnable(long pubID, boolean dup) {
        // QoS 2 only:
        if (pubID >= 0) {
            // A negative ID skips everything and still reports success. The publication is enabled
            // before it is fetched, so its recipients, retain entry and delivery all act on the
            // released copy. An unknown ID is ignored and is still counted as enabled.
            Publication pub = null;
            try {
                pubs.enable(pubID);
                pub = pubs.get(pubID);
                addRecipientSet(pub);
                if (pub.retain) {
                    retain.add(pubID);
                }
                pubSend(pub);
            } catch (PublicationNotFoundException pnfe) {
            } catch (PublicationException pe) {
                // Any other storage failure is logged with the client, topic and QoS when the
                // publication was already fetched, or with placeholders when the failure came
                // before that; nothing is counted and the call returns false.
                Object[] inserts;
                if (pub == null) {
                    inserts = new Object[3];
                    inserts[0] = "unknown";
                    inserts[1] = "unknown";
                    inserts[2] = "unknown";
                } else {
                    inserts = new Object[3];
                    inserts[0] = pub.getClientID();
                    inserts[1] = pub.topic;
                    inserts[2] = new Integer(pub.QoS);
                }
                Microbroker.log.ffdc(1308L, inserts, pe);
                return false;
            }
            // Counts released QoS 2 publications; stats treats arrivals at index 2 minus this
            // count as in-doubt, e.g. 5 arrived and 3 enabled gives 2.
            pubsIn[4]++;
        }

        return true;
    }

    // Indicates that a client has died and should be disconnected
    public void clientDied(String clientID) {
        // Counted as unclean and marked disconnected in the history even when the ID is already
        // gone; only a client still registered is removed and kicked, which for a clean client
        // also clears its subscriptions.
        boolean gotClient = false;
        Client client = null;
        synchronized(connLock) {
            connects[2]++;
            recordClientDiscon(clientID);
            sysMsg.closeChannel(clientID);

            // Has it gone already?
            gotClient = clients.containsKey(clientID);
            if (gotClient) {
                client = (Client) clients.remove(clientID);
            }
            if (gotClient) {
                kickClient(client);
            }
        }
    }

    /**
     * Returns null instead of throwing when the table reports any error, an unknown ID included.
     */
    public Publication getPublication(long pubID) {
        Publication pub = null;
        try {
            pub = pubs.get(pubID);
        } catch (PublicationException pe) {
        }
        return pub;
    }

    /**
     * Called when a delivery to one client completes. QoS 1 or 2 counts an acknowledgement, while
     * -1 and -2 take one back off the QoS 1 or QoS 2 send count. The result is whatever the table
     * reports for removing that client from the publication's recipients.
     */
    public boolean pubSent(long pubID, String clientID, int QoS) {
        recordClientActivity(clientID);
        if (QoS == 1) {
            pubsOut[3]++;
        } else if (QoS == 2) {
            pubsOut[4]++;
        } else if (QoS == -1) {
            pubsOut[1]--;
        } else if (QoS == -2) {
            pubsOut[2]--;
        }
        return pubs.removeRecipient(pubID, clientID);
    }

    public int getClientCount() {
        return clients.size();
    }

    /**
     * Registers a client, replaces any live session with the same ID, gives it a fresh history
     * record and always returns true.
     */
    public boolean connReq(String clientID, boolean clean, QueueOutFlow sender) {
        synchronized(connLock) {
            // Count the connection
            connects[0]++;

            // Make a note of the connected client
            Client newClient = new Client(clientID, clean, sender);
            // put returns any client already connected under the same ID, so a reconnect replaces
            // the old session; the old one is kicked before its history record is replaced.
            Client kicked = (Client) clients.put(clientID, newClient);

            // Disconnect old clients
            if (kicked != null) {
                connects[2]++;
                kickClient(kicked);
            }

            if (clientHistory.containsKey(clientID)) {
                // If the replaced client was clean, kickClient has just put its record on the
                // temporary list; this takes it off again, since the ID is connected once more.
                cleanDisconnectedClientHistory.removeElement(clientHistory.get(clientID));
            }

            synchronized (clientHistory) {
                // Replacing the record restarts the connect time and activity tracking for this
                // session.
                clientHistory.put(clientID, new ClientRecord(clientID));
            }
        }

        // Notify the connection queue manager that it's OK to proceed
        // with connection processing
        sender.clientConnected(clientID);

        // Clean clients start afresh, others get the queue feeder
        if (clean) {
            // The queue manager has already been told, outside connLock. A clean session then
            // drops any subscriptions and pending deliveries left under this ID.
            cleanup(clientID);
        } else {
            // A durable session instead gets a QueueFeeder thread in the peripheral thread group,
            // built with this engine and the client's sender.
            QueueFeeder qf = new QueueFeeder(clientID, sender, this, brokerProperties.getPeripheralThreadGroup());
            qf.start();
        }

        // Done last, when the fresh history record exists to take the timestamp.
        recordClientActivity(clientID);

        return true;
    }

    public void disconReq(String clientID) {
        // The clean-disconnect count and the history mark are applied even for an ID that is no
        // longer registered; that case only writes a trace entry.
        boolean gotClient = false;
        Client discon = null;

        synchronized(connLock) {
            // Has it gone already?
            gotClient = clients.containsKey(clientID);

            // Count the clean disconnection
            connects[1]++;
            recordClientDiscon(clientID);

            sysMsg.closeChannel(clientID);

            if (gotClient) {
                discon = (Client) clients.remove(clientID);
            }

            if (discon != null) {
                // The sender is told first. Only clean clients lose subscriptions and pending
                // deliveries and move to the bounded temporary history; durable clients keep both.
                discon.sender.clientDisconnected(discon.clientID);
                if (discon.isClean()) {
                    cleanup(discon.clientID);
                    ClientRecord disconnectedClient = (ClientRecord) clientHistory.get(clientID);
                    rememberCleanDisconnectedClient(disconnectedClient);
                }
            } else {
                Microbroker.trace.traceOneArg((byte) 1, this, (short) 308, clientID);
            }
        }
    }

    public long pubIn(String clientID, String topic, byte[] msg, int QoS, boolean retain, boolean dup) {
        // Passes an ID of 0, which pubInDuplicate applies only to QoS 2 publications.
        return pubInDuplicate(0L, clientID, topic, msg, QoS, retain, dup);
    }

    public long pubInDuplicate(long pubId, String clientID, String topic, byte[] msg, int QoS, boolean retain, boolean dup) {
        // Record the client activity
        recordClientActivity(clientID);
        
        // Check that the client is using the appropriate persistence
        validatePersistenceForPub(clientID, QoS);

        // QoS 0 and 1 publications are stored and delivered at once. A QoS 2 publication is only
        // stored, under the caller's ID, and waits for pubEnable. Returns the stored ID, or -1
        // when storing or recipient setup fails, in which case nothing is counted.
        Publication newPub = new Publication(clientID, topic, msg, QoS, retain);

        switch (QoS) {
            case 1:
                // Only QoS 1 carries the caller's duplicate flag.
                newPub.dup = dup;
                break;
            case 2:
                newPub.setID(pubId); // use the supplied pubId rather than create our own
                break;
        }

        try {
            pubs.put(newPub);
            Microbroker.trace.traceTwoArgs((byte) 2, this, (short) 305, newPub.getIDAsLong(), topic);

            if (QoS < 2) {
                // Recipients are added before the retain entry and the send, so pubSend sees the
                // full recipient list.
                addRecipientSet(newPub);

                // Store it as retained if it is
                if (newPub.retain) {
                    this.retain.add(newPub.getID());
                }

                // Send it
                pubSend(newPub);
            }
        } catch (PublicationException pe) {
            Microbroker.log.error(1308L, new Object[] { clientID, topic, new Integer(QoS)}, pe);
            return -1;
        }

        // Indexed directly by QoS, so a QoS 2 arrival lands at index 2 here and is counted again
        // at index 4 when enabled.
        pubsIn[QoS]++;

        return newPub.getID();
    }

    // Mark a publication as a duplicate for a recipient
    public void setPubDup(long pubID, String clientID) {
        try {
            pubs.setRecipientDup(pubID, clientID);
        } catch (PublicationNotFoundException pnfe) {}
    }

    /**
     * A lone # clears every retained topic, any other wildcard filter clears each matching topic,
     * and a plain topic clears just that one; the string returned is whatever the retain table
     * reports.
     */
    public String clearRetained(String clientID, String topic) {
        if (topic.equals("#")) {
            return retain.removeAll();
        } else if (WildcardMatcher.isWildcarded(topic)) {
            return retain.removeMatching(topic);
        } else {
            return retain.remove(topic);
        }
    }

    // If any topic fails, the whole subscription request is backed out
    public int[] subReq(String clientID, String[] topics, int[] QoS) {
        recordClientActivity(clientID);
        // Collects every retained match across all topics so they can be undone on failure or sent
        // once all topics succeed. Returns the requested QoS array unchanged on success, or null
        // after backing out on a recipient or wildcard failure.
        Vector retainPubs = new Vector();
        MbException mbe = null;
        try {
            for (int c = 0; c < topics.length; c ++) {
                if (sysMsg.isSystemTopic(topics[c])) {
                    sysMsg.processSubscribe(clientID, topics[c], QoS[c]);
                } else {
                    // Check that the client is using the appropriate persistence
                    validatePersistenceForSub(clientID);
                    
                    // Adding the subscription and reading its retained matches run under the
                    // retain table's monitor as one step.
                    synchronized (retain) {
                        subs.add(topics[c], QoS[c], clientID, clean(clientID));
                        // Get the matching pubs from the retain table
                        Enumeration items = retain.get(clientID, topics[c], QoS[c]).elements();

                        while (items.hasMoreElements()) {
                            // Get the next retained message
                            Object[] item = (Object[]) items.nextElement();
                            // Each match is a pair of the publication and the QoS granted by this
                            // subscription.
                            Publication pub = (Publication) item[0];
                            int subQoS = ((Integer) item[1]).intValue();

                            retainPubs.addElement(item);

                            // Reliable retained messages need a recipient entry
                            if ((pub.QoS > 0) && (subQoS > 0)) {
                                try {
                                    pubs.addRecipient(pub, clientID, subQoS);
                                } catch (PublicationException pe) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (PublicationRecipientException pe) {
            mbe = pe;
        } catch (WildcardFormatException pe) {
            mbe = pe;
        }

        if (mbe != null) {
            // Back out the subscriptions
            Microbroker.trace.traceOneArg((byte) 1, this, (short) 309, clientID);
            // Removes every topic of the request for this client, including ones never added, and
            // ignores failures from those removals.
            for (int c = 0; c < topics.length; c ++) {
                try {
                    subs.remove(topics[c], clientID, clean(clientID));
                } catch (PublicationRecipientException pe) {}
            }

            // And any previously added recipients...
            Enumeration i = retainPubs.elements();
            // Drops this client's recipient entry from every retained item gathered so far,
            // whether or not one was added.
            while (i.hasMoreElements()) {
                Object[] item = (Object[]) i.nextElement();
                Publication pub = (Publication) item[0];
                pubs.removeRecipient(pub.getID(), clientID);
            }

            return null;
        } else {
            // Send the retained messages to the new subscriber
            Enumeration i = retainPubs.elements();

            Microbroker.trace.traceNoArgs((byte) 1, this, (short) 310);

            // Retained messages go out only after all topics succeed, marked as retained and not
            // duplicate.
            while (i.hasMoreElements()) {
                // Get the next retained message
                Object[] item = (Object[]) i.nextElement();
                Publication pub = (Publication) item[0];
                int subQoS = ((Integer) item[1]).intValue();
                pubSend(pub, clientID, subQoS, false, true);
            }

            return QoS;
        }
    }

    /**
     * Keeps going after a failed topic and returns false if any removal failed.
     */
    public boolean unSubReq(String clientID, String[] topics) {
        recordClientActivity(clientID);
        boolean success = true;
        for (int c = 0; c < topics.length; c ++) {
            try {
                if (sysMsg.isSystemTopic(topics[c])) {
                    sysMsg.processUnsubscribe(clientID, topics[c]);
                } else {
                    subs.remove(topics[c], clientID, clean(clientID));
                }
            } catch (PublicationRecipientException pe) {
                success = false;
            }
        }
        return success;
    }

    // Send a publication to a single client
    protected void pubSend(Publication newPub, String clientID, int subQoS, boolean dup, boolean ret) {
        // Same send with initialisingClient false.
        pubSend(newPub, clientID, subQoS, dup, ret, false);
    }

    protected void pubSend(Publication newPub, String clientID, int subQoS, boolean dup, boolean ret, boolean initialisingClient) {
        try {
            // Deliver at the lower of the publication and subscription QoS
            int qosPub = newPub.QoS;
            // Delivered QoS is the lower of the two, e.g. a QoS 2 publication to a QoS 1
            // subscriber goes out at 1.
            if (subQoS < qosPub) {
                qosPub = subQoS;
            }

            Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 303, newPub.getIDAsLong(), clientID);

            Client recip = (Client) clients.get(clientID);
            // A client that is not connected gets nothing and is not counted; any exception from
            // the send is logged and not passed on.
            if (recip != null) {
                pubsOut[qosPub]++;
                recip.sender.sendPub(newPub, clientID, qosPub, dup, ret, initialisingClient);
            }
        } catch (Exception e) {
            Microbroker.log.ffdc(e);
        }
    }

    private void addRecipientSet(Publication newPub) throws PublicationRecipientException {
        PublicationRecipientException pe = null;

        // System-topic publications get no recipients.
        if (sysMsg.isSystemTopic(newPub.topic)) {
            return;
        }

        RecipientSet receivers = subs.get(newPub.topic);

        Microbroker.trace.traceOneArg((byte) 1, this, (short) 300, newPub.getIDAsLong());

        if (receivers.size() > 0) {
            Enumeration i = receivers.elements();
            Subscription next;

            // Build the message delivery rules
            while (i.hasMoreElements()) {
                next = (Subscription) i.nextElement();

                try {
                    pubs.addRecipient(newPub, next.client, next.getQoS());
                } catch (PublicationRecipientException e) {
                    // problem adding the recipient
                    if (pe == null) pe = e;
                    // Stops at the first recipient that cannot be added and keeps only that first
                    // exception.
                    break;
                }
            }

            if (pe != null) {
                // Back out the recipients
                Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 301, newPub.getIDAsLong(), new Integer(receivers.size()));

                // Get an enumeration of all recipients
                Enumeration rcvrs = receivers.elements();

                // Remove all recipients
                while (rcvrs.hasMoreElements()) {
                    // Removes the entry for every subscriber in the set, including those the loop
                    // never reached, before rethrowing.
                    next = (Subscription) rcvrs.nextElement();
                    pubs.removeRecipient(newPub.getID(), next.client);
                }

                throw pe;
            }
        }
    }

    private void pubSend(Publication newPub) {
        PublicationException pe = null;

        // A system-topic publication is handed to the system message processor and then deleted,
        // since it has no subscribers to wait for.
        if (sysMsg.isSystemTopic(newPub.topic)) {
            Microbroker.trace.traceOneArg((byte) 1, this, (short) 302, newPub.getIDAsLong());

            recordClientActivity(newPub.getClientID());
            sysMsg.processPublish(newPub.getClientID(), newPub);

            // Remove it...
            try {
                pubs.remove(newPub.getID(), true);
            } catch (PublicationNotFoundException pnfe) {
                // Guess it's gone already... Not interested
            }
        } else {

            if (newPub.numRecipients() > 0) {
                // Get an enumeration of all recipients
                Vector qos0Subscribers = new Vector();
                Enumeration rcvrs = newPub.getRecipients();
                
                // Send the publication
                while (rcvrs.hasMoreElements()) {
                    PublicationRecipient next =
                        (PublicationRecipient) rcvrs.nextElement();
                    // Each recipient gets its own copy at its recorded QoS, never marked duplicate
                    // or retained.
                    pubSend(newPub, next.clientID, next.QoS, false, false);
                    
                    // If the send was QoS 0 then remember this subscriber for
                    // removal after we've sent to all subscribers.
                    if(next.QoS == 0) qos0Subscribers.addElement(next.clientID);
                }
                
                // For each QoS 0 subscriber remove them from the send list
                if (qos0Subscribers.size() > 0) {
                    // QoS 0 recipients are removed only after the loop so the recipient
                    // enumeration is not changed while it is walked; reliable recipients stay
                    // until pubSent removes them.
                    Enumeration subs_enum = qos0Subscribers.elements();
                    while (subs_enum.hasMoreElements()) {
                        pubs.removeRecipient(newPub.getID(), (String) subs_enum.nextElement());
                    }
                }
            } else {
                Microbroker.trace.traceOneArg((byte) 1, this, (short) 304, newPub.getIDAsLong());

                // With no recipients, a reliable publication that is not retained is deleted at
                // once; QoS 0 and retained publications are kept, and a retained one still serves
                // later subscribers.
                if ((newPub.QoS > 0) && !newPub.retain) {
                    try {
                        pubs.remove(newPub.getID(), false);
                    } catch (PublicationNotFoundException pnfe) {
                        // Guess it's gone already... Not interested
                    }
                }
            }
        }
    }

    // Remove the subscriptions and pending deliveries of a clean client
    private void cleanup(String clientID) {
        // Remove all their subscriptions
        try {
            // Subscribing topic # with this client ID removes every subscription the client holds.
            subs.remove("#", clientID, false);
        } catch (PublicationRecipientException pe) {
        }

        // Remove them as a recipient from anything in the pubs table...
        Vector publist = persist.removePubRecipient(clientID);

        // persist must already be set; the Long IDs it returns are publications this client was a
        // recipient of, and each is then removed from the in-memory table as well.
        Enumeration i = publist.elements();

        while (i.hasMoreElements()) {
            Long pubID = (Long) i.nextElement();
            pubs.removeRecipient(pubID.longValue(), clientID);
        }
    }

    /**
     * A clean client loses its subscriptions and pending deliveries and joins the bounded
     * temporary history before its sender is told of the disconnect.
     */
    private void kickClient(Client client) {
        synchronized (connLock) {
            if (client.isClean()) {
                cleanup(client.clientID);
                ClientRecord disconnectedClient = (ClientRecord) clientHistory.get(client.clientID);
                rememberCleanDisconnectedClient(disconnectedClient);
            }
            client.sender.clientDisconnected(client.clientID);
        }
    }

    private void recordClientActivity(String clientID) {
        // Any failure, such as no record for the ID, is swallowed, so activity from unknown
        // clients is not recorded.
        synchronized (clientHistory) {
            try {
                ((ClientRecord) clientHistory.get(clientID)).setActivity();
            } catch (Exception e) {
            }
        }
    }

    private void rememberCleanDisconnectedClient(ClientRecord disconnectedClient) {
        // Moves the record to the tail so repeated disconnects keep one entry, then evicts from
        // the head, the oldest, until the list fits; e.g. with the default limit of 10 an eleventh
        // record drops the first, and that client's history record goes too.
        if (cleanDisconnectedClientHistory.contains(disconnectedClient)) {
            cleanDisconnectedClientHistory.removeElement(disconnectedClient);
        }
        cleanDisconnectedClientHistory.addElement(disconnectedClient);

        while (cleanDisconnectedClientHistory.size() > getMaxTempClients()) {
            ClientRecord removeThis = (ClientRecord) cleanDisconnectedClientHistory.elementAt(0);
            cleanDisconnectedClientHistory.removeElement(removeThis);
            clientHistory.remove(removeThis.clientID);
        }
    }

    private int getMaxTempClients() {
        // Read on every call, so a change to MaxTempClientHistory applies at the next disconnect;
        // a value that is not a number is traced and 10 is used.
        int maxTempClients = 10;

        try {
            maxTempClients = Integer.parseInt(brokerProperties.getProperties().getProperty("MaxTempClientHistory", String.valueOf(maxTempClients)));
        } catch (NumberFormatException nfe) {
            Microbroker.trace.traceOneArg((byte) 1, this, (short) 311, brokerProperties.getProperties().getProperty("MaxTempClientHistory", String.valueOf(maxTempClients)));
        }

        return maxTempClients;
    }

    private void recordClientDiscon(String clientID) {
        synchronized (clientHistory) {
            // Clients without a record are ignored.
            ClientRecord cr = (ClientRecord) clientHistory.get(clientID);
            if (cr != null) {
                cr.setDiscon();
            }
        }
    }

    // Rebuild the table from persisted values
    private void rebuild() {
        // Publications are restored first; the retain table was built over the pubs table and is
        // rebuilt last.
        pubs.rebuild();
        subs.rebuild();
        retain.rebuild();
    }

    // Stats...
    public String stats() {

        // Keep the acknowledged counts within the sent counts
        if (pubsOut[3] > pubsOut[1]) pubsOut[3] = pubsOut[1];

        // The QoS 2 release count is held to the QoS 2 send count in the same way.
        if (relsOut > pubsOut[2]) relsOut = pubsOut[2];

        String out = "BROKER STATS:";

        out += "\n" + "\n\tUptime: " + formatTime(System.currentTimeMillis() - started);

        // Memory
        long memTotal = getMemoryTotal() / 1024;
        // Memory figures are divided down to kilobytes before the bars and lines are built.
        long memFree = getMemoryFree() / 1024;
        long memUsed = getMemoryUsed() / 1024;

        // Percent used comes from integer division, e.g. 512 kb used of 2048 kb gives 25, so the
        // used bar spans 0 to 25 and the free bar 25 to 100, both built with 50 as first argument.
        String usedBar = StringUtils.bar(50, 0.0, (memUsed * 100) / memTotal);
        String freeBar = StringUtils.bar(50, (memUsed * 100) / memTotal, 100.0);

        out += "\n" + "\n\tAvailable VM Memory: " + memTotal + " kb";
        out += "\n" + "\t\tUsed:\t" + memUsed + " kb\t" + usedBar;
        out += "\n" + "\t\tFree:\t" + memFree + " kb\t" + freeBar;
        out += "\n" + "\t\tMax used:\t" + getMemoryMaxUsed() / 1024 + " kb";

        // Publications etc
        out += "\n" + "\n\tTotal pubs received: " + (pubsIn[0] + pubsIn[1] + pubsIn[4]);
        // The total counts QoS 2 only once enabled, and in-doubt below is QoS 2 arrivals minus
        // those enabled.
        out += "\n" + "\t\tQoS 0 received: " + pubsIn[0];
        out += "\n" + "\t\tQoS 1 received: " + pubsIn[1];
        out += "\n" + "\t\tQoS 2 received: " + pubsIn[4];
        out += "\n" + "\t\tQoS 2 in-doubt: " + (pubsIn[2] - pubsIn[4]);
        out += "\n" + "\n\tTotal pubs sent (or queued): " + (pubsOut[0] + pubsOut[3] + pubsOut[4]);
        out += "\n" + "\t\tQoS 0 sent: " + pubsOut[0];
        out += "\n" + "\t\tQoS 1 sent: " + pubsOut[3];
        out += "\n" + "\t\tQoS 2 sent: " + pubsOut[4];
        // Unacknowledged counts are sends minus acknowledgements from pubSent, e.g. 7 QoS 1 sends
        // with 5 acknowledged gives 2.
        out += "\n" + "\n\tTotal reliable sends in-doubt: " + ((pubsOut[1] - pubsOut[3]) + (pubsOut[2] - pubsOut[4]));
        out += "\n" + "\t\tQoS 1 unacknowledged: " + (pubsOut[1] - pubsOut[3]);
        out += "\n" + "\t\tQoS 2 unacknowledged: " + (pubsOut[2] - pubsOut[4]);
        out += "\n" + "\n\tSize of tables:";
        out += "\n" + "\t\tSize of Publication table: " + pubs.size() + " publications";
        out += "\n" + "\t\tSize of Subscription table: " + subs.size() + " subscriptions";
        out += "\n" + "\t\tSize of Retain table: " + retain.size() + " retained topics";

        // One queue section per configured protocol.
        Enumeration i = brokerProperties.getProtocols().elements();
        QueueOutFlow myPubPoint;
        while (i.hasMoreElements()) {
            myPubPoint = ((PubSubProtocol) i.nextElement()).getQueue();

            out += "\n" + "\n\tQueue Status for " + myPubPoint.queueName() + ":";
            out += "\n" + "\t\tLength of retry queue: " + myPubPoint.retryLength() + " items (max reached: " + myPubPoint.retrySizeReached() + ")";
        }

        // Connections etc
        out += "\n" + "\n\tConnections:";
        out += "\n" + "\t\tClients currently connected: " + clients.size();
        out += "\n" + "\t\tNumber of connections received: " + connects[0];
        out += "\n" + "\t\tNumber of disconnections (clean): " + connects[1];
        out += "\n" + "\t\tNumber of disconnections (unclean): " + connects[2];

        return out + "\n\n";
    }

    /**
     * Splits milliseconds into days and a zero-padded h:m:s clock, e.g. 90061000 gives 1 day,
     * 01:01:01; days are not padded and take the plural for 0. Any exception is traced and null is
     * returned.
     */
    private static String formatTime(long time) {
        try {
            StringBuffer formattedTime = new StringBuffer();
            long days = time / (24 * 60 * 60 * 1000); // num of milliseconds in a day

            // When days is 0 the value is already under a day, so skipping the modulo changes
            // nothing; the same holds for hours and minutes.
            if (days > 0) {
                time = time % (24 * 60 * 60 * 1000);
            }

            long hours = time / (60 * 60 * 1000); // num of milliseconds in an hour

            if (hours > 0) {
                time = time % (60 * 60 * 1000);
            }

            long minutes = time / (60 * 1000); // num of milliseconds in a minute

            if (minutes > 0) {
                time = time % (60 * 1000);
            }

            long seconds = time / 1000; // num of milliseconds in a second

            formattedTime.append(days).append(days == 1 ? " day, " : " days, ");
            formattedTime.append(hours < 10 ? "0" : "").append(hours).append(":");
            formattedTime.append(minutes < 10 ? "0" : "").append(minutes).append(":");
            formattedTime.append(seconds < 10 ? "0" : "").append(seconds);

            return formattedTime.toString();
        } catch (Exception e) {
            Microbroker.trace.traceOneArg((byte) 1, null, (short) 312, new Long(time));
            return null;
        }
    }

    protected long getUptime() {
        return System.currentTimeMillis() - started;
    }

    protected long getMemoryTotal() {
        return Runtime.getRuntime().totalMemory();
    }

    protected long getMemoryFree() {
        // Returns figures MemoryMonitor keeps in static fields rather than querying the runtime.
        return MemoryMonitor.current_free_stat;
    }

    protected long getMemoryUsed() {
        return MemoryMonitor.current_usage_stat;
    }

    protected long getMemoryMaxUsed() {
        return MemoryMonitor.max_usage_stat;
    }

    protected int getClientsConnected() {
        return clients.size();
    }

    protected int getConnectionsRecieved() {
        return connects[0];
    }

    protected int getCleanDisconnections() {
        return connects[1];
    }

    protected int getUncleanDisconnections() {
        return connects[2];
    }

    protected int getNumberOfPublications() {
        return pubs.size();
    }

    protected int getNumberOfSubscriptions() {
        return subs.size();
    }

    protected int getNumberOfRetained() {
        return retain.size();
    }

    protected int getCurrentRetryQueueLength(String protocol) {
        // Looks the protocol up by name; an unknown name yields null from the table, and the
        // chained call then throws.
        return ((PubSubProtocol) brokerProperties.getProtocols().get(protocol)).getQueue().retryLength();
    }

    protected int getMaxRetryQueueLength(String protocol) {
        return ((PubSubProtocol) brokerProperties.getProtocols().get(protocol)).getQueue().retrySizeReached();
    }

    protected long getPubsReceived() {
        // Same total as stats: QoS 2 counted only once enabled.
        return (pubsIn[0] + pubsIn[1] + pubsIn[4]);
    }

    protected long getQOS0PubsReceived() {
        return pubsIn[0];
    }

    protected long getQOS1PubsReceived() {
        return pubsIn[1];
    }

    protected long getQOS2PubsReceived() {
        return pubsIn[4];
    }

    protected long getPubsSent() {
        return (pubsOut[0] + pubsOut[3] + pubsOut[4]);
    }

    protected long getQOS0PubsSent() {
        return pubsOut[0];
    }

    protected long getQOS1PubsSent() {
        // Index 3 counts QoS 1 deliveries acknowledged through pubSent, not sends started.
        return pubsOut[3];
    }

    protected long getQOS2PubsSent() {
        return pubsOut[4];
    }

    public byte[] getConnectedClientsSnapshot() throws IOException {
        // Writes five UTF strings per connected client: ID, true, the connect and disconnect
        // timestamps from its record, and time since last activity. A single space is written when
        // nobody is connected, so callers never get an empty array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream os = new DataOutputStream(baos);
        boolean isConnected = true;

        // Get current connections
        if(!clients.isEmpty()) {
            ClientRecord clientRecord = null;
            String inactivityString = null;
            synchronized (clientHistory) {
                Enumeration clientEnum = clients.keys();
                while (clientEnum.hasMoreElements()){
                    // Get the client, it's ts and it's last activity
                    String clientID = (String) clientEnum.nextElement();
                    // connReq always puts a record for a connected ID, so this lookup finds one.
                    clientRecord = (ClientRecord) clientHistory.get(clientID);
                    long inactiveTime = clientRecord.getTimeSinceLastActivity();

                    // Format the inactivity string
                    inactivityString = null;
                    // The activity value is multiplied by 1000 before formatTime, so it is taken
                    // as seconds; zero is shown as now.
                    if (inactiveTime != 0L) {
                        inactivityString = formatTime(inactiveTime * 1000);
                    } else {
                        inactivityString = "now";
                    }

                    // Write the output stream
                    os.writeUTF(clientID);
                    os.writeUTF(String.valueOf(isConnected));
                    os.writeUTF(clientRecord.ts_Con );
                    os.writeUTF(clientRecord.ts_Discon);
                    os.writeUTF(inactivityString);
                }
            }
        } else {
            // Write a placeholder so the stream is never empty
            os.writeUTF(" ");
        }
        
        os.close();
        return baos.toByteArray();
    }
    
    /**
     * Durable here means remembered in the history but neither connected nor on the clean
     * temporary list; the same five fields are written with false as the connected flag.
     */
    public byte[] getDisconnectedDurableClientsSnapshot() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        boolean isConnected = false;

        // get disconnected durable clients
        if(!clientHistory.isEmpty()) {
            ClientRecord clientRecord = null;
            synchronized (clientHistory) {
                Enumeration clientEnum = clientHistory.elements();
                while (clientEnum.hasMoreElements()) {
                    // get the client record
                    clientRecord = (ClientRecord)clientEnum.nextElement();

                    // only return disconnected, durable clients
                    if (!clients.containsKey(clientRecord.clientID) && !cleanDisconnectedClientHistory.contains(clientRecord)) {
                        // calculate their inactivity
                        String inactivityString = formatTime(clientRecord.getTimeSinceLastActivity() * 1000);

                        // write the stream
                        os.writeUTF(clientRecord.clientID);
                        os.writeUTF(String.valueOf(isConnected));
                        os.writeUTF(clientRecord.ts_Con);
                        os.writeUTF(clientRecord.ts_Discon);
                        os.writeUTF(inactivityString);
                    }
                }
            }
        } 

        // Tests bytes written rather than history size, because a history holding only connected
        // or temporary clients writes no records.
        if (baos.size() == 0) {
            // Write a placeholder so the stream is never empty
            os.writeUTF(" ");
        }

        os.close();
        return baos.toByteArray();
    }
    public byte[] getDisconnectedTemporaryClientsSnapshot() throws IOException
    {
        boolean isConnected = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream os = new DataOutputStream(baos);

        // Lists the clean disconnected clients oldest first with the same five fields; zero
        // inactivity is formatted rather than shown as now.
        if (!cleanDisconnectedClientHistory.isEmpty()) {
            ClientRecord clientRecord = null;
            String inactivityString = null;
            synchronized (clientHistory) {
                Enumeration clientEnum = cleanDisconnectedClientHistory.elements();
                while (clientEnum.hasMoreElements()) {
                    clientRecord = (ClientRecord)clientEnum.nextElement();
                    inactivityString = formatTime(clientRecord.getTimeSinceLastActivity() * 1000);
                    os.writeUTF(clientRecord.clientID);
                    os.writeUTF(String.valueOf(isConnected));
                    os.writeUTF(clientRecord.ts_Con );
                    os.writeUTF(clientRecord.ts_Discon);
                    os.writeUTF(inactivityString);
                }
            }
        } else {
            // Write a placeholder so the stream is never empty
            os.writeUTF(" ");
        }
        
        os.close();
        return baos.toByteArray();
    }

    /**
     * Builds three text tables in one byte array under the history lock: connected clients,
     * disconnected durable clients picked by the same test as the snapshot, and the temporary list
     * with the current limit in its title.
     */
    public byte[] dumpClientHistory() {
        String[] cols = {"ClientID","Connected", "State", "Last Activity"};
        int[] widths = {23,20,20,20};

        byte[] out = StringUtils.tableTop("Connected clients", cols, widths);

        synchronized(clientHistory) {
            Enumeration i = clients.keys();

            while (i.hasMoreElements()) {
                String clientID = (String)i.nextElement();
                ClientRecord next = (ClientRecord)clientHistory.get(clientID);
                long inactiveTime = next.getTimeSinceLastActivity();
                String inactivityString = "now";

                if (inactiveTime != 0L) {
                    inactivityString = formatTime(inactiveTime * 1000L);
                }
            
                // The second and third columns carry the record's connect and disconnect
                // timestamps.
                cols = new String[] {next.clientID, next.ts_Con,
                        next.ts_Discon, inactivityString};

                out = StringUtils.concat(out,
                                         StringUtils.tableRow(cols, widths));
                }

            out = StringUtils.concat(out, StringUtils.tableEnd(widths));

            out = StringUtils.concat(out, StringUtils.nl);

            cols = new String[] {"ClientID","Connected", "Disconnected", "Last Activity"};
            out = StringUtils.concat(out, StringUtils.tableTop("Disconnected durable clients", cols, widths));

            i = clientHistory.elements();
            while (i.hasMoreElements()) {
                // get the client record
                ClientRecord next = (ClientRecord)i.nextElement();

                // only return disconnected, durable clients
                if (!clients.containsKey(next.clientID) && !cleanDisconnectedClientHistory.contains(next)) {
                    cols = new String[] {next.clientID, next.ts_Con,
                                         next.ts_Discon, formatTime(next.getTimeSinceLastActivity() * 1000)};

                    out = StringUtils.concat(out,
                                             StringUtils.tableRow(cols, widths));
                }
            }
            out = StringUtils.concat(out, StringUtils.tableEnd(widths));

            out = StringUtils.concat(out, StringUtils.nl);

            cols = new String[] {"ClientID", "Connected", "Disconnected", "Last Activity"};
            out = StringUtils.concat(out, StringUtils.tableTop("Disconnected temporary clients (MaxTempClientHistory: " + getMaxTempClients() + ")" , cols, widths));

            i = cleanDisconnectedClientHistory.elements();
            while (i.hasMoreElements()) {
                // get the client record
                ClientRecord next = (ClientRecord)i.nextElement();
                cols = new String[] {next.clientID, next.ts_Con, next.ts_Discon, formatTime(next.getTimeSinceLastActivity() * 1000)};
                out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));
            }

            out = StringUtils.concat(out,
                    StringUtils.tableEnd(widths));
        }

        return out;
    }
    
    /**
     * Log a warning, once per client, when a non clean client publishes at QoS > 1
     * and the persistence level is not 3.
     * 
     * @param clientID The client ID of the publishing client
     * @param pubQoS The Qos used for the publication
     */
    private void validatePersistenceForPub(String clientID, int pubQoS)
    {
        Client client = (Client)clients.get(clientID);
        
        // Unknown clients are not checked
        if(client == null) return;
        
        // Only QoS 2 from durable clients is checked, once per client; the warned flag is set even
        // when level 3 logs nothing, so the level is not read again for that client.
        if(pubQoS > 1 && !client.isClean() && !client.pubHasBeenWarned())
        {
            switch(persist.getLevelOfPersistence())
            {
                case 3:
                    break;
                default:
                    Microbroker.log.warning(1415L, new Object[]{clientID,new Integer(pubQoS)});
            }
            client.setPubWarned(true);
        }
    }
    
    /**
     * Log a warning, once per client, when a non clean client subscribes
     * and the persistence level is not 3.
     * 
     * @param clientID The clientID that the subscription is being made for
     */
    private void validatePersistenceForSub(String clientID)
    {
        Client client = (Client)clients.get(clientID);
        
        // Unknown clients are not checked
        if(client == null) return;
        
        // The same once-per-client rule applies to any subscription by a durable client, at any
        // QoS.
        if(!client.isClean() && !client.subHasBeenWarned())
        {
            switch(persist.getLevelOfPersistence())
            {
                case 3:
                    break;
                default:
                    Microbroker.log.warning(1414L, new Object[]{clientID});
            }
            client.setSubWarned(true);
        }
    }
}
