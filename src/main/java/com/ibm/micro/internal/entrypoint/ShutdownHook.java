package com.ibm.micro.internal.entrypoint;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.BrokerComponentException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>shutdown hook to manage gracefull shutdown of JVM in event of CTRL-C and OS shutdowns.
 * Support for JRE 1.3.0 and above.</p>
 */
public class ShutdownHook implements Runnable {

	/** <p>reference to microbroker on which this shutdown hook will make stop calls</p> */
	private Microbroker microbroker = null;
	
	/** <p>JVM managed thread that will be started</p> */
	private Thread shutdownThread = null;
	
	/** <p>whether thread has been run, driven by run method itself</p> */
	private boolean shutdownThreadRun = false;
	
	/** <p>restart broker on return from stop</p> */
	private boolean restartBroker = false;
	
	/**
	 * <p>construct shutdown hook</p>
	 * 
	 * @param broker MicroBroker for which shutdown thread will call-back on through stop()
	 */
	public ShutdownHook(Microbroker broker) {		
		// The hook only holds the broker; it is registered with the JVM later, by addShutdownHook.
		microbroker = broker;
	}
	
	/**
	 * <p>implements Runnable for method which will be run as a shutdown hook by JVM</p>
	 */
	public synchronized void run() {
		// A thread started by a stop's removal that runs only after a later start has registered
		// a new thread leaves that restarted broker running.
		if (shutdownThread != null && shutdownThread != Thread.currentThread()) {
			return;
		}
		// Set before stopping, so removeShutdownHook does not start a thread that has already run.
		shutdownThreadRun = true;
		try {			
			if (microbroker.isStarted()) {
				// Stops without quiescing, because the JVM may be exiting.
				microbroker.stop(false);
			}
			
			if (restartBroker == true) {
				// Restart is used only for a fatal FFDC; when the JVM shuts down normally,
				// restartBroker is false.
				microbroker.start();
			}
		} catch ( BrokerComponentException bce ) {
			// swallow exceptions unless restarting
			if (restartBroker == true) {
				if (bce.getCause() != null) {
					// Errors are printed only when restarting, because that start attempt is the
					// one worth reporting.
					bce.getCause().printStackTrace();
				} else {
					bce.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <p>add shutdown hook as runnable thread. this will be called when JVM terminates both gracefully
	 * and also on catching JVM SIGNAL</p>
	 * 
	 * @throws BrokerException failed to perform addShutdownHook with JVM
	 */
	public synchronized void addShutdownHook() throws BrokerException {
		// A new thread is made for each registration, since a Thread can be started only once; the
		// flags are reset for the new cycle.
		shutdownThread = new Thread(this, "MicroBroker ShutdownHook");
		shutdownThreadRun = false;
        restartBroker = false;
		try {			
			/**
			 * reflection is used so that this still loads on VMs where the method doesn't exist
			 */
			// equivalent of Runtime.getRuntime().addShutdownHook(shutdownThread);
			Runtime r = Runtime.getRuntime();
    		// The standard Runtime hook is tried first.
    		Method m = r.getClass().getMethod("addShutdownHook", new Class[] {Thread.class});
    		m.invoke(r, new Object[] {shutdownThread});		
		} catch (Exception e1) {		
			/**
			 * <b>IBM VM only!</b>
			 */
			try {
				// equivalent of com.ibm.oti.vm.VM.addShutdownHook(shutdownThread);
				Class otiVM = Class.forName("com.ibm.oti.vm.VM");
				// Used only when the standard registration fails for any reason.
				Method m = otiVM.getMethod("addShutdownHook", new Class[] {Thread.class});
				m.invoke(null, new Object[] {shutdownThread});		
			} catch (Exception e2) {				
				/**
				 * neither mechanism is available, so shutdown hooks are not supported
				 */
				throw new BrokerException(1101, null);
			}
		}		
	}
	
	/**
	 * <p>remove shutdown hook from JVMs list to execute on JVM termination</p>
	 * 
	 * @throws BrokerException failed to perform remoteShutdownHook with JVM, is already running, or is
	 * already run.
	 */
	public synchronized void removeShutdownHook() throws BrokerException {		
		
		BrokerException removeException = null;
		boolean shutdownInProgress = false;
		
		if ( shutdownThread != null ) {
			
			try {							
				
				/**
				 * reflection is used so that this still loads on VMs where the method doesn't exist
				 */
				try {
					// equivalent of Runtime.getRuntime().removeShutdownHook(shutdownThread);
					Runtime r = Runtime.getRuntime();
					// Any failure other than a missing method goes to the outer catches; only a
					// missing method falls back to the IBM VM class.
					Method m = r.getClass().getMethod("removeShutdownHook", new Class[] {Thread.class});
					m.invoke(r, new Object[] {shutdownThread});
				} catch (NoSuchMethodException nsme) {
					/**
					 * <b>IBM VM only!</b>
					 */
					Class otiVM = Class.forName("com.ibm.oti.vm.VM");
					Method m = otiVM.getMethod("removeShutdownHook", new Class[] {Thread.class});
					m.invoke(null, new Object[] {shutdownThread});		
				}
			
			} catch ( InvocationTargetException ite ) {	
				// IllegalStateException from the target means shutdown is already in progress,
				// which is not reported as a failure.
				if ( !(ite.getTargetException() instanceof IllegalStateException) ) {
					removeException = new BrokerException(1100, null);
				} else {
					shutdownInProgress = true;
				}
				
			} catch (Exception e2) {
				removeException = new BrokerException(1100, null);
			}
			
			/**
			 * unless the JVM is already shutting down and runs the hook itself, we now start it in order to release
			 * any microbroker resources
			 */
			
			if ( !shutdownThreadRun && !shutdownInProgress ) {
				// The hook thread is started here unless the JVM's shutdown owns it, so removing the
				// hook stops the broker, and restarts it when restartBroker is set.
				shutdownThread.start();
			}
			
			// Clearing the thread makes a second call do nothing and forces addShutdownHook to
			// make a fresh thread.
			shutdownThread = null;
		}
		
		if ( removeException != null ) {
			// report the failure to remove the hook
			throw removeException;
		}
		
	}
	
    /**
     * <p> Sets the fields in this class to mark that the broker should be
     * restarted once it next shuts down.
     * 
     * Note this method MUST be thread safe once it has been called, as the broker may go from running to
     * stopping immediately, and then must not restart at any time.</p>
     */
	public synchronized void restartMicrobroker() {
		// The flag must be set before removeShutdownHook starts the thread, so the thread sees it;
		// holding the lock keeps run from starting until it is set.
		restartBroker = true;		
		try {
			removeShutdownHook();
		} catch (BrokerException e) {
			//ignore in this case, shutdown already in progress or complete.
		}	
	}
}
