package com.ibm.micro;

import com.ibm.micro.diagnostics.MbException;

import java.util.Vector;

/**
 * A thread pool that runs queued tasks on a bounded set of
 * worker threads.
 */

public class ThreadPool {

  private Vector tasks;
  private int maxTasks;

  private volatile boolean running ;
  private int poolSize ;

  private  ThreadGroup threadGroup;
  private  String poolName;

  private volatile Vector workerThreads;

  private static int threadNameCounter = 0;


	/**
	 * Create a new Thread Pool
	 *
	 * @param ThreadGroup tg
	 * @param String thread name	
	 */

  public ThreadPool(ThreadGroup tg, String name) {
    super();
    tasks = new Vector();
    // -1 means no limit on queued tasks.
    maxTasks = -1;
    running = false;
    poolSize = 10;

    workerThreads = new Vector();

    threadGroup = tg;
    poolName = name;
    
	// A system property can override the default of 10 threads; values that are not positive or
	// not numbers are ignored.
	String tempPoolSize = System.getProperty("MICROBROKER.THREADPOOLSIZE");
	if (tempPoolSize != null) {
		try {
			int intPoolSize = Integer.parseInt(tempPoolSize);
			if (intPoolSize > 0){
				poolSize = intPoolSize;
			}
		} catch (Exception e) {}
	}
	  
  }

	/**
	 * Get the pool's thread name
	 */

public String getPoolName() {
	return poolName;
}
	/**
	 * Set the pool's max threads
	 *
	 * @param int size  Max number of threads
	 */

  public void setPoolSize(int size) {
    poolSize = size;
  }


	/**
	 * Get the pool's max threads
	 */

  public int getPoolSize() {
    return poolSize;
  }


	/**
	 * Start/Restart the pool by creating a new worker thread
	 */

  public void start() {

	synchronized ( workerThreads ) {
      running = true;
      // Only one worker is started here; addTask grows the pool as tasks back up.
      WorkerThread thread = new WorkerThread(this, threadGroup, poolName + threadNameCounter++);
      workerThreads.addElement(thread);
      thread.start();
    }
  }

	/**
	 * Stop a pool by stopping all the worker threads
	 */

  public void stop() {
	// Workers are closed one after another, each taking up to 30 seconds to finish.
	synchronized ( workerThreads ) {
      running = false;
      while (workerThreads.size() > 0) {
        WorkerThread thread = (WorkerThread)workerThreads.remove(0);
		thread.close();
      }
    }
  }

	/**
	 * Find out how many tasks are waiting to be allocated a pool thread
	 */

  public int getTaskSize() {
    return tasks.size();
  }

	/**
	 * Set the maximum number of tasks that can be waiting for pool threads
	 *
	 * @param int max    
	 * 		 The number of tasks that can be waiting for pool threads
	 */

  public void setMaxTasks(int max) {
    maxTasks = max;
  }

	/**
	 * Get the maximum number of tasks that can be waiting for pool threads
	 */

  public int getMaxTasks() {
    return maxTasks;
  }


	/**
	 * Add a new task to the pool. A new worker thread is only started
	 * when there are none, or when tasks are backing up and the pool
	 * has not yet reached its maximum size.
	 *
	 * @param Runnable task
	 *        Something to run() this can be a Thread 
	 */
			

  public void addTask( Runnable task ) throws MbException
	{
	  
    	//Perform some resilience checks
    
    if ( !running ){
      throw new MbException(1118L, null );
    }    
    
    // This check runs outside the lock, so under concurrent adds the queue can briefly go past
    // maxTasks.
    if ( (maxTasks > 0) && (maxTasks <= tasks.size()) )	{
      	throw new MbException(1117L, new Object[]{new Integer( poolSize )});
    }

	synchronized (tasks) {
	  tasks.addElement(task);
	  tasks.notify();
	}
	
	
	synchronized ( workerThreads ) {
	
		//Do we need to start a thread?
		if ( !running ) return;
		
		// A new worker is added only when none exist or more than one task waits, up to poolSize.
		if (workerThreads.size() == 0 || (tasks.size() > 1  && workerThreads.size() < poolSize)){
	
		  WorkerThread thread = new WorkerThread(this, threadGroup, poolName + threadNameCounter++);
		  workerThreads.addElement( thread );
		  thread.start();
		}
	}
  
  }

  public Runnable getTask() {
    Runnable task = null;
    synchronized (tasks) {
    
      if (tasks.size() > 0)	{
        task = (Runnable)tasks.elementAt(0);
        tasks.removeElementAt(0);
      }
    }
    return task;
  }

 
	/* *
	 * The threads that sit around pulling the tasks outa the
	 * Vector and running them. 
	 */
	private static class WorkerThread extends Thread {

		private final ThreadPool owner;
		private Runnable task;
		private boolean closing;

		/**
		 * Initiate a worker thread.
		 *
		 * @param pool - reference to the pools object   
		 */
		WorkerThread(ThreadPool pool, ThreadGroup threadGroup, String name) {
			super(threadGroup, name);			
			this.owner = pool;
			task = null;
			closing = false;
		}
		/**
		 * Shutdown this Thread;
		 */
		public void close() {
			// Closing is set under the task lock so a worker cannot check it and then start
			// waiting after it changes.
			synchronized(owner.tasks){
			  closing = true;
			}
			interrupt();
						
			try {
				join( 30000 );
			} catch ( InterruptedException e ){
				e.printStackTrace();
			}	
			task = null;
		}
		
	  /**
		 * Keep executing tasks from the owner pool
	     */
		public void run() {
		    int counter = 0;
			
			// A worker stops when closed, when the pool stops, or after a long idle period.
			while ( ! closing && owner.running ) {
				task = owner.getTask();
				//Do it or wait for it 
				if ( task != null ) {
					counter = 0;
					try {
						task.run();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}				
				else {
					try {
					    synchronized( owner.tasks ) {
							if (owner.getTaskSize() <= 0 && ! closing ) {
							   // Waits at most 5 seconds at a time, so the running and closing
							   // flags are rechecked.
							   owner.tasks.wait(5000);
							   counter ++;	
							}						
					    }
					} catch (InterruptedException e) { }

				}
				
				//Are we in a wake->die cycle?
				if (counter >= 10 ) {
					synchronized ( owner.workerThreads ) {
					   if (owner.getTaskSize() > 0) {
					      counter = 0;
					   } else {
					      owner.workerThreads.removeElement( this );
					      closing = true;
					   }
					}
				}
				task = null;
			}
		}	
	}
}
