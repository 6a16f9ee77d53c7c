/*
 * Runs one worker loop on a pool thread: it keeps asking the allocator for a job under its id,
 * performs the job and reports it complete until stop sets its flag, and then tells the allocator
 * that its id has stopped.
 */
package com.ibm.mqttdirect.core.server;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.MqttDirectException;

class Worker
	implements Runnable
{
	private IComponentLog log;
	Worker(IComponentLog log, Integer id, IWorkAllocator allocator)
	{
		this.log = log;
		this.id = id;
        this.allocator = allocator;
	}
    
    /**
     * Request jobs from the allocator and perform them until stopped,
     * then tell the allocator that this worker has stopped.
     */
    public void run()
    {
        try
        {
	        while (!stopped)
	        {
	            BaseEvent job = allocator.getJob(id);
	            // A null job does not end the loop; the stop flag is checked again before the next
	            // request.
	            if(job == null)
	            	continue;
	            try
	            {
	                job.perform();
	                allocator.jobComplete(job);
	            }
	            catch (Throwable throwable)
	            {
	                // The job is reported complete even when it fails, and only this worker's
	                // first failure is logged, since doingFFDC is never cleared.
	                allocator.jobComplete(job);
	                if (!doingFFDC)
	                {
	                    doingFFDC = true;
	                    log.ffdc(throwable, true);
	                }
	            }
	        }
            allocator.workerStopped(id);
        }
        catch(MqttDirectException je)
        {
        	// An MqttDirectException from the allocator ends the loop and is logged, and in that
        	// case workerStopped is skipped.
        	log.ffdc(je, true);
        }
    }
    
    public void stop()
    {
    	stopped = true;
    }
    
    private volatile boolean stopped = false;
    private volatile boolean doingFFDC = false;
    private Integer id;
    private IWorkAllocator allocator;
}
