/*
 * Keeps a fixed set of worker ids, runs a Worker for each id in use on a ThreadPool, and records
 * each worker's busy and idle times in JobRecords so that a periodic timeout can reduce the worker
 * count. Ids 0 to the thread limit minus one sit in idSet while free and move into jobRecordTable
 * while a worker holds them; workerStopped moves them back. start must run before any worker can
 * be queued, because it creates the pool that startWorker hands runnables to. stop flags every
 * worker, then waits for the pool to drain and for its threads to finish.
 */
package com.ibm.mqttdirect.core.server;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements IProtocolHandler so that it can receive handleTimeOut calls; its send, receive and
 * shutdown methods do nothing and getName returns null.
 */
class WorkMonitor implements IProtocolHandler
{
    public WorkMonitor(IComponentLog log, 
    		           int maximumNumberThreads,
    		           IWorkAllocator allocator,
    		           ThreadGroup tg,
    		           String tname)
    {
	    this.log = log;
        
	    // A non-positive limit is logged as warning 301, with the class name, the given value and
	    // the replacement value as inserts, and is then replaced by 1; for example, -4 gives one
	    // thread and one id.
	    if (maximumNumberThreads <= 0)
	    {
	    	Object[] inserts = new Object[3];
	    	inserts[0] = "WorkMonitor";
	    	inserts[1] = new Integer(maximumNumberThreads).toString();
	    	inserts[2] = "1";
	    	
	        log.warning(301L,
	        		    inserts);
	        
	    	this.maximumNumberThreads = 1; 
	    }
	    else
	    	this.maximumNumberThreads = maximumNumberThreads;
	    
	    this.tg = tg;
	    this.threadName = tname;
	    this.allocator = allocator;
        // Uses the adjusted limit, so at least one id is always created.
        idSet = new HashSet(this.maximumNumberThreads);
        jobRecordTable = new HashMap(this.maximumNumberThreads);
        
        // Fills idSet with the ids 0 to limit minus one; a limit of 3 gives the ids 0, 1 and 2.
        for (int i = 0; i < this.maximumNumberThreads; i++)
        {
            Integer id = new Integer(i);
            idSet.add(id);
        }

    }
    
    /**
     * @throws MqttDirectException
     */
    public void start() 
    	throws MqttDirectException
    {
	    pool = new ThreadPool(
	    		maximumNumberThreads,
	    		tg,
	    		threadName);
	    
	    // Only one worker is started here, which matches workerCounter's starting value of 1.
	    startWorker();
    }
    
    public void stop()
    {
    	try
    	{
		    // Workers are flagged first so that each leaves its loop after its current job;
		    // terminateAll(true) then waits for the task queue to empty and joins every pool
		    // thread.
		    stopAllWorkers();
		    pool.terminateAll(true);
		    pool = null;
    	}
    	catch (Exception ie)
    	{
    		// Any failure, including an interrupt while joining, is reported through ffdc, and in
    		// that case pool is not cleared.
    		log.ffdc(ie, true);
    	}
    }
    
    /**
     * @return boolean
     */
    public boolean isActivelyMonitoring()
    {
        // With a limit of 1 no busy or idle times are kept, because recordIdle and recordBusy
        // return at once.
        return maximumNumberThreads > 1;
    }
    
    /**
     * Totals the idle and busy time of every worker, resets their job
     * records, and then stops or starts a worker thread depending on the
     * busy ratio.  The ratio is currently fixed at zero.
     */
    public void handleTimeOut(long time, int timerID, Object completionToken)
    {   
        // mostIdleTime starts at Long.MIN_VALUE so that the first record always becomes the
        // candidate; mostIdleId stays null only when the table is empty.
        long totalIdle = 0, totalBusy = 0, mostIdleTime = Long.MIN_VALUE;
        double ratio;
        Integer mostIdleId = null;
        synchronized(jobRecordTable)
        {    	
            Set keys = jobRecordTable.keySet();
            Iterator itr = keys.iterator();
            while (itr.hasNext())
            {
                Integer id = (Integer)itr.next();
                JobRecord rec = (JobRecord)jobRecordTable.get(id);
                // The clock is read separately for idle and busy, so the two totals can end at
                // slightly different times.
                long idle = rec.getTotalIdle(System.currentTimeMillis());
                long busy = rec.getTotalBusy(System.currentTimeMillis());
                // check here for most idle
                if (idle > mostIdleTime)
                {
                    mostIdleTime = idle;
                    mostIdleId = id;
                }
                totalBusy += busy;
                totalIdle += idle;
                
                // done for this timing 
                rec.reset();
            }       	
        }
        // Because ratio is 0 here, the totals do not change the outcome: the removal branch runs
        // whenever workerCounter exceeds 1, and the addition branch, which needs a ratio above
        // 0.9, is not taken.
        ratio = 0;
        // compare ratio, remove thread or add thread
        if (ratio < MIN_BUSY_IDLE_RATIO && workerCounter > 1)
        {
            // remove the thread that has been least busy
            try
            {
            	// The counter drops before stopWorker runs, so it stays lowered even if stopWorker
            	// throws for an unknown id; stopping only sets the worker's flag, and its id
            	// returns to idSet when workerStopped is later called for it.
            	workerCounter--;
                stopWorker(mostIdleId);
            }
            catch (Exception e)
            {
                log.ffdc(e, true);
            }
        }
        // A new worker needs a free id, so no more workers than ids can exist; startWorker throws
        // 1115 when none is left.
        if (ratio > MAX_BUSY_IDLE_RATIO && idSet.size() != 0)
        {
            // add a worker thread
            try
            {
                startWorker();   
                workerCounter++;
            }
            catch (Exception e)
            {
                log.ffdc(e, true);
            }
        }        
    }

    /**
     * @param id 
     */
    public void recordIdle(Integer id) throws MqttDirectException
    { 
        // Returns with no check when only one thread is allowed; otherwise an id without a record
        // raises error 1114 with the id as its insert.
        if (!isActivelyMonitoring())
            return;
    	synchronized(jobRecordTable)
        {
        	JobRecord entry = (JobRecord)jobRecordTable.get(id);
        	if (entry == null)
        	{
        		Object[] inserts = new Object[1];
        		inserts[0] = id;
        		throw new MqttDirectException(1114L, inserts);        			
        	}
        	entry.idleAt(System.currentTimeMillis());
        }        
    }
    
    /**
     * @param id
     */
    public void recordBusy(Integer id) throws MqttDirectException
    {
        if (!isActivelyMonitoring())
            return;
        
        // Same rule as recordIdle: this is skipped for a single-thread monitor, and an unknown id
        // raises 1114.
        synchronized (jobRecordTable)
        {
        	JobRecord entry = (JobRecord) jobRecordTable.get(id);
        	if (entry == null)
        	{
        		Object[] inserts = new Object[1];
        		inserts[0] = id;
        		throw new MqttDirectException(1114L, inserts);
        	}
        	entry.busyAt(System.currentTimeMillis());
        }
    }
    
    /**
     * called in the event a worker thread stops
     * @param id
     * @throws MqttDirectException
     */
    public void workerStopped(Integer id) 
    	throws MqttDirectException
    {
    	JobRecord rec;
    	synchronized(jobRecordTable)
    	{
    		// The id goes back into idSet only when a record was removed, so a second call for the
    		// same id throws 1114 instead of freeing the id again.
    		rec = (JobRecord)jobRecordTable.remove(id);
    	}
    	if (rec == null)
    	{
    		Object[] inserts = new Object[1];
    		inserts[0] = id;
    		throw new MqttDirectException(1114L, inserts);    			
    	}
    	
        // idSet has its own lock, separate from jobRecordTable, and getFreeId uses the same lock.
        synchronized (idSet)
        {
            idSet.add(id);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.mqttdirect.core.IProtocolHandler#getName()
     */
    public String getName() {
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.mqttdirect.core.IProtocolHandler#shutdownSend(com.ibm.mqttdirect.core.IProtocolHandler, java.lang.Throwable)
     */
    public void shutdownSend(IProtocolHandler source, Throwable ex) {
    }

    /* (non-Javadoc)
     * @see com.ibm.mqttdirect.core.IProtocolHandler#handleSend(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.Packet)
     */
    public void handleSend(IProtocolHandler source, Packet packet)
            throws MqttDirectException {
    }

    /* (non-Javadoc)
     * @see com.ibm.mqttdirect.core.IProtocolHandler#shutdownReceive(com.ibm.mqttdirect.core.IProtocolHandler, java.lang.Throwable)
     */
    public void shutdownReceive(IProtocolHandler source, Throwable ex) {
    }

    /* (non-Javadoc)
     * @see com.ibm.mqttdirect.core.IProtocolHandler#handleReceive(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.Packet)
     */
    public void handleReceive(IProtocolHandler source, Packet packet)
            throws MqttDirectException {
    }

    /**
     * @throws MqttDirectException
     */
    private void startWorker()
    	throws MqttDirectException 
    {
        // Takes an id out of idSet; when all ids are in use, error 1115 is thrown with no inserts
        // and nothing is started.
        Integer id = getFreeId();
        if (id == null)
        {
        	throw new MqttDirectException(1115L, new Object[0]);
        }
        Worker worker = new Worker(log, id, allocator);
        
        
        // The record is put in before the runnable is queued, so the table size passed to
        // addRunnable counts this worker; the pool starts a thread when that size exceeds its
        // thread count, so a second worker gives size 2 against 1 thread and a second thread
        // starts.
        synchronized(jobRecordTable)
        {
            jobRecordTable.put(id, new JobRecord(worker));
            pool.addRunnable(worker, jobRecordTable.size());            
        }
    }
    
    /**
     * @param id
     * @throws MqttDirectException
     */
    private void stopWorker(Integer id)
    	throws MqttDirectException
    {
        // Only sets the worker's stop flag; the record stays in the table until workerStopped
        // removes it.
        JobRecord rec = (JobRecord)jobRecordTable.get(id);
        if (rec == null)
        {
        	Object[] inserts = new Object[1];
        	inserts[0] = id;
        	throw new MqttDirectException(1114L, inserts);         	
        }
    	rec.getWorker().stop();       
    }
    
    private void stopAllWorkers()
    {
    	// The table lock keeps the key set from changing during iteration; each worker is only
    	// flagged, not waited for.
    	synchronized(jobRecordTable)
    	{
            Set keys = jobRecordTable.keySet();
            Iterator itr = keys.iterator();
            while (itr.hasNext())
            {
            	Integer id = (Integer)itr.next();
            	JobRecord rec = (JobRecord)jobRecordTable.get(id);
            	rec.getWorker().stop();
            }
    	}
    }
    
    /**
     * @return Integer
     */
    private Integer getFreeId()
    {   
        // HashSet order is unspecified, so which free id is handed out is not fixed; null means
        // that no id is free.
        Integer res = null;
        synchronized (idSet)
        {
            Iterator itr = idSet.iterator();
            if (itr.hasNext())
            {
                res = (Integer)itr.next();
                idSet.remove(res);
            }
        }
        return res;
    }
    private HashSet idSet;
    private int workerCounter = 1;
    
    // determine which ids have been made busy, idle and for how long
    private HashMap jobRecordTable;
    private int maximumNumberThreads;
    private IWorkAllocator allocator;
    private IComponentLog log;
    private ThreadGroup tg;
    private ThreadPool pool;
    private String threadName;
    private static final double MAX_BUSY_IDLE_RATIO = 0.9;
    private static final double MIN_BUSY_IDLE_RATIO = 0.33;
} // WorkMonitor
