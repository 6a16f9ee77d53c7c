package com.ibm.mqttdirect.core.server;

import java.util.LinkedList;
import java.util.List;

/**
 * A pool of worker threads that execute 
 * runnables as they become available.
 */
public class ThreadPool
{
  List taskQueue;
  ThreadPoolThread poolThreads[];
  CondVar cvAvailable, cvEmpty;
  private boolean terminated = false;
  private int maxThreads;
  private int currentThreads;
  private ThreadGroup threadGroup;
  private String threadNamePrefix;
  BusyFlag cvFlag;
  
  public ThreadPool(int maxThreads, ThreadGroup tg, String name)
  {
    taskQueue = new LinkedList();
    cvFlag = new BusyFlag();
    cvAvailable = new CondVar(cvFlag);
    cvEmpty = new CondVar(cvFlag);
    poolThreads = new ThreadPoolThread[maxThreads];
    this.maxThreads = maxThreads;
    this.currentThreads = 0;
    this.threadNamePrefix = name;
    this.threadGroup = tg;
  }

  
  /**
   * Adds a runnable object to the queue of
   * threads to execute.  Each runnable gets executed
   * once on one of the pooled threads.
   * @param target A <i>Runnable</i> object.
   * @exception IllegalStateException if the Thread Pool has been shutdown.
   */
  public void addRunnable(Runnable target, int numActiveTarget)
  {
    try
    {
      cvFlag.getBusyFlag();

      if (terminated)
      {
        throw new IllegalStateException("Thread Pool has shutdown");
      }

      // We may need to start a new thread
      if((numActiveTarget > currentThreads && currentThreads < maxThreads))
      {
        // The slot index equals currentThreads, which is also the thread's id in its name; the
        // counter must be raised only after the start succeeds.
        poolThreads[currentThreads] =
          new ThreadPoolThread(this, currentThreads, threadGroup, 
            threadNamePrefix);
        poolThreads[currentThreads].start();
        currentThreads++;
      }
      
      // Queue the runnable and wake a waiting thread
      taskQueue.add(target);
      cvAvailable.cvSignal();
    }
    finally
    {
      // Released in finally so that the IllegalStateException thrown on a shut-down pool still
      // frees the flag.
      cvFlag.freeBusyFlag();
    }
  }

  
  /**
   * Orders the Thread Pool to shutdown.  New runnables may not be
   * added after the thread pool has been shutdown.
   * @param wait <T>true</T> to wait for pending runnables, <T>false</T>
   *  to stop the threads without running pending runnables.
   * @exception InterruptedException if we are interrupted while waiting
   *  for the threads to finish.
   */
  public void terminateAll(boolean wait) throws InterruptedException
  {
    try
    {
      if (wait)
        waitForAll(true);
      else
      {
        cvFlag.getBusyFlag();

        /* Signal each running thread to stop if it's not executing code */
        for (int i=0; i < currentThreads; i++)
        {
          // Terminate any active threads which have not returned from the
          // run method
          if (poolThreads[i].isAlive())
          {
            // A thread in the middle of a task is not interrupted; it sees the flag once the task
            // returns and then exits without taking another task.
            poolThreads[i].shouldRun = false;
          }
        }

        // Wakes every thread blocked on cvAvailable so that each one rechecks shouldRun and leaves
        // run.
        cvAvailable.cvBroadcast();
        terminated = true;
      }
    }
    finally
    {
      // When wait is true the flag was never taken in this method, because waitForAll takes and
      // frees it itself.
      cvFlag.freeBusyFlag();
    }
  }

  
  /**
   * Waits for all remaining runnables to be taken from the queue and,
   * if requested, stops the threads and waits for them to finish.
   * @param terminate <T>true</T> to stop the pooled threads afterwards.
   * @exception InterruptedException if we are interrupted while
   *  waiting for threads to complete.
   */
  public void waitForAll(boolean terminate) throws InterruptedException
  {
    try
    {
      cvFlag.getBusyFlag();

      // Loops because a wakeup on cvEmpty does not guarantee that the queue is still empty once
      // the flag is held again.
      while ( taskQueue.size() != 0 )
      {
        cvEmpty.cvWait();
      }

      if (terminate)
      {
        for (int i=0; i < currentThreads; i++)
        {
          poolThreads[i].shouldRun = false;
        }
        cvAvailable.cvBroadcast();
        terminated = true;
      }
    }
    finally
    {
      cvFlag.freeBusyFlag();
    }
    
    // The join happens after the flag is freed; a pooled thread needs the flag to wake up and
    // exit, so joining while holding it would deadlock.
    if (terminate)
    {
      for (int i=0; i < currentThreads; i++)
      {
        poolThreads[i].join();
      }
    }
  }
  
  public void waitForAll() throws InterruptedException
  {
    waitForAll(false);
  }

  /**
   * Only returns once every started thread has finished, which requires shouldRun to have been
   * cleared first, for example by terminateAll.
   */
  public void joinAll() throws InterruptedException
  {
    for (int i=0; i < currentThreads; i++)
    {
      poolThreads[i].join();
    }    	
  }

  /**
   * A member of the thread pool that pulls
   * runnables off of the queue and calls the
   * <i>run</i> method.
   */
  protected static class ThreadPoolThread extends Thread
  {
    private ThreadPool parent;
    volatile boolean shouldRun = true;
    
    ThreadPoolThread(ThreadPool parent, int id, ThreadGroup tg, String name)
    {
      super(tg, name+"-"+id);
      this.parent = parent;
    }
    
    public void run()
    {
      Runnable task = null;
      
      while (shouldRun)
      {
        task = null;
        
        parent.cvFlag.getBusyFlag();
        
        // Keeps waiting until a task is taken or the pool is stopping; the queue is checked again
        // after every wakeup.
        while ((task == null) && shouldRun)
        {
          if (!parent.taskQueue.isEmpty())
          {
            task = (Runnable)parent.taskQueue.remove(0);
          }

          if (task == null)
          {
            try
            {
              parent.cvAvailable.cvWait();
            }
            catch (InterruptedException ie)
            {
              // The busy flag is still held on this path, so it is freed before leaving.
              parent.cvFlag.freeBusyFlag();
              return;  //thread was interrupted
            }
          }
        }

        parent.cvFlag.freeBusyFlag();
        
        // A task taken in the same pass as a stop request is dropped without being run.
        if (!shouldRun)
          break;
        
        try
        {
          task.run();
        }
        catch (RuntimeException re)
        {
          re.printStackTrace();
        }
        
        try
        {
          parent.cvFlag.getBusyFlag();
          // Signals cvEmpty only once the queue has drained, which releases waitForAll; the signal
          // comes after the task has finished, not when it is dequeued.
          if (parent.taskQueue.size() == 0)
          {
            parent.cvEmpty.cvSignal();
          }
        }
        finally
        {
          parent.cvFlag.freeBusyFlag();
        }
      }
    }
  }
}
