package com.ibm.micro.mqisdp;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.Debug;
import com.ibm.micro.Microbroker;
import com.ibm.micro.storage.SortedQueueSet;
import com.ibm.micro.utils.StringUtils;

/**
 * A thread that regularly checks for the keepalive expiry of clients.
 * All events that may affect the check will notify the internal lock on
 * which the monitor waits. It will sleep for the minimum amount of time.
 */
public class KeepaliveMonitor
    extends Thread
{
    /**
     * Is the monitor actually running?
     */
    private boolean      running      = false;

    /**
     * Has the monitor fully stopped?
     */
    private boolean      stopped      = false;
    
    /**
     * Has the lock been notified?
     */
    private boolean      lockNotified = false;

    /**
     * Has a stop been requested?
     */
    private boolean      stopRequested = false;

    /**
     * Online entry taken off the queue for checking, null once removed
     */
    private OnlineClientKA heldOnline = null;

    /**
     * Offline entry taken off the queue for checking, null once removed
     */
    private OfflineClient  heldOffline = null;

    /**
     * Internal synchronisation lock
     */
    private Object       lock         = new Object();

    /**
     * Online clients sorted by keepalive time left
     */
    private SortedQueueSet	onlineKeepalive = null;

    /**
     * Offline clients sorted by keepalive time left
     */
    private SortedQueueSet  offlineKeepalive = null;

    /**
     * The local copy of the broker.
     */
    private MQIsdpProtocolNode Broker = null;

    public KeepaliveMonitor(BrokerProperties brokerProperties, MQIsdpProtocolNode broker, ThreadGroup tg)
    {
        // Runs as a daemon thread in the given group, so it never keeps the JVM alive on its own.
        super(tg, "MQTT KeepaliveMonitor");

        this.Broker = broker;
        setDaemon(true);
        // Both queues are sorted by time left, so the head is always the client closest to expiry
        // and only the head needs checking each pass.
        onlineKeepalive = new SortedQueueSet(brokerProperties, new OnlineClientKA(), "ONKA Queue");
        offlineKeepalive = new SortedQueueSet(brokerProperties, new OfflineClient(), "OFKA Queue");
    }

    /**
     * Stops the monitor loop and wakes it if it is waiting.
     */
    public void stopSafe()
    {
    	if(Debug.NOTICE) Debug.debug("Stopping MQIsdp KeepaliveMonitor...");
        synchronized(this.lock)
        {
            // Clearing running and setting lockNotified under the lock means the loop either skips
            // its wait or is woken from it, so it exits within one pass.
            this.running = false;
            this.stopRequested = true;
            this.lockNotified = true;
            this.lock.notify();
        }
    }

    /**
     * Checks online and offline clients for keepalive expiry until stopped
     */
    public void run()
    {
        // Thread setup
        synchronized(lock)
        {
            if (!stopRequested) running = true;
        }

        // Get the first thing off the queue
        while (running)
        {
        	// Set the default timeout to a huge value, if it remains huge the thread will
        	// wait until something else obliges it to run (i.e. is added to a queue)
        	long sleepTime = 100000;
        	// At most one online and one offline client are examined per pass; after an expiry,
        	// sleepTime 0 makes the loop run again at once to drain the others.
        	OnlineClientKA oc = null;
        	// Check if its time to assess an online client
        	synchronized(lock)
        	{
                if (!onlineKeepalive.isEmpty())
                    oc = (OnlineClientKA) onlineKeepalive.removeFirst();
                heldOnline = oc;
        	}
            
            if (oc != null) {
            	// The expiry is recalculated from the client's latest activity before testing,
            	// because activity since it was queued may have pushed expiry back.
            	oc.updateExpiry();
            	if (oc.expired()) {
            		// This is time critical, don't hold up loop for long...
            		sleepTime = 0;
            		// Only a client still connected is logged and killed; an expired entry whose
            		// client has gone is simply dropped, not re-queued.
            		if (oc.myClient != null && oc.myClient.isConnected()) {
            			Microbroker.log.warning(1304, new Object[] { oc.clientID, new Integer(oc.kaSeconds()) });
                        Broker.killClient(oc.clientID);
            		}
            	} else {
            		// Add back onto queue, and update sleep time if necessary
            		synchronized(lock)
            		{
            			if (heldOnline == oc) while (!onlineKeepalive.add(oc, oc.clientID)) oc.fix();
            			heldOnline = null;
            			// The head is read after re-adding, because it may be a different client
            			// that expires sooner than the one just handled.
            			if (!onlineKeepalive.isEmpty()) {
            			int sleep = ((OnlineClientKA) onlineKeepalive.getFirst()).millisLeft();
            			if (sleep < sleepTime) sleepTime = sleep;
            			}
            		}
            	}
            }

        	OfflineClient ofc = null;
        	// Check if its time to assess an offline client
        	synchronized(lock)
        	{
                if (!offlineKeepalive.isEmpty())
                    ofc = (OfflineClient) offlineKeepalive.removeFirst();
                heldOffline = ofc;
        	}

        	if (ofc != null) {
            	if (ofc.expired()) {
            		// This is time critical, don't hold up loop for long...
            		sleepTime = 0;
         			// An expired offline entry is removed only if the client has not reconnected
         			// in the meantime; otherwise it is queued again with the same keepalive.
         			if (!Broker.isConnected(ofc.clientID)) {
        				// Client has expired
        				Microbroker.log.warning(1305, new Object[] { ofc.clientID, new Integer(ofc.kaSeconds()) });
            			Broker.killOfflineClient(ofc.clientID);
        			} else {
        				// Client reconnected while we were waiting, so add it back for later checking
        				synchronized(lock) { if (heldOffline == ofc) addOffline(ofc.clientID, ofc.kaSeconds()); }
        			}
            	} else {
            		// Add back onto queue, and update sleep time if necessary
            		synchronized(lock)
            		{
            			if (heldOffline == ofc) while (!offlineKeepalive.add(ofc, ofc.clientID)) ofc.fix();
            			heldOffline = null;
            			if (!offlineKeepalive.isEmpty()) {
            			int sleep = ((OfflineClient) offlineKeepalive.getFirst()).millisLeft();
            			if (sleep < sleepTime) sleepTime = sleep;
            			}
            		}
            	}
            }
        	
        	// Sleep until the next check if necessary
        	if (sleepTime > 0){
        		synchronized(lock)
                {
        			// Sleep if wasn't notified, unless we're stopping
                    if (!lockNotified) try { lock.wait(sleepTime, 1); } catch (InterruptedException ie) {}
        			// Cleared after every wait, whether it was woken or timed out, so each
        			// notification only shortens one sleep.
        			lockNotified = false;
                }
        	}
        }

        // Set only after the loop has exited, so the caller can tell that the final pass is
        // complete.
        stopped = true;
    }

    /**
     * Add a new online client to keepalive checking
     * @param oc The online client object
     * @param keepalive The keepalive interval
     */
    public void addOnline(OnlineClient oc, int keepalive)
    {
        // Add the ONKA
        synchronized(lock)
        {
        	// add returns false when the sort key collides; fix alters the entry until add
        	// succeeds, so there is no duplicate.
        	OnlineClientKA ocKA = new OnlineClientKA(oc, keepalive);
            while (!onlineKeepalive.add(ocKA, ocKA.clientID)) ocKA.fix();
    	    // Wakes the monitor so it can recompute its sleep, since the new client may expire
    	    // sooner than the current head.
    	    lockNotified = true;
    	    lock.notify();
        }
    }

    /**
     * Add a new offline client to keepalive checking
     * @param clientID The clientID
     * @param keepalive The keepalive interval
     */
    public void addOffline(String clientID, int keepalive)
    {
        // Add the OFKA
        synchronized(lock)
        {
        	OfflineClient oc = new OfflineClient(clientID, keepalive);
        	while (!offlineKeepalive.add(oc, oc.clientID)) oc.fix();
    	    lockNotified = true;
    	    lock.notify();
        }
    }
    
    /**
     * Remove a client from online keepalive checking (on disconnect or similar)
     * @param clientID The client ID
     */
    public boolean removeOnline(String clientID)
    {
    	// A null ID is taken to mean there is nothing to remove, and it counts as success.
    	if (clientID == null) return true;
    	synchronized(lock)
    	{
    		// Absent IDs give true here but false in removeOffline. Callers must not treat the two
    		// results the same way.
    		if (heldOnline != null && clientID.equals(heldOnline.clientID)) heldOnline = null;
    		if (onlineKeepalive.containsIndex(clientID)) return onlineKeepalive.remove(clientID) != null;
    		return true;
    	}
    }
    
    /**
     * Remove a client from offline keepalive checking (on online, or full delete)
     * @param clientID The client ID
     */
    public boolean removeOffline(String clientID)
    {
    	synchronized(lock)
    	{
    		boolean held = heldOffline != null && clientID != null && clientID.equals(heldOffline.clientID);
    		if (held) heldOffline = null;
    		if (offlineKeepalive.containsIndex(clientID)) return offlineKeepalive.remove(clientID) != null;
    		return held;
    	}
    }
    
	/**
	 * Dumps the online and offline keepalive queues
	 */
	public byte[] dump()
	{
        // Reads the queues without taking the lock.
        return StringUtils.concat(onlineKeepalive.dump(), offlineKeepalive.dump());
	}
}
