package com.ibm.micro;

import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.diagnostics.MbFFDC;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.storage.PublicationPointer;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.trace.types.TraceGroup;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * This is the main entry point for the MQTT MicroBroker.
 * 
 */
public class Microbroker implements Runnable {
	public static final String version = "1.0.2.5 - 200507271208";
	public static final String copyright = "Licensed Materials - Property of IBM. (C) Copyright IBM Corp. 2004, 2005. All Rights Reserved. "
			+ "IBM is a registered trademark of IBM Corp.";
	// Name of the broker message catalog resource bundle
	public static final String BRK_MSG_CAT_NAME = "com.ibm.micro.brkmsgs";

	// Broker Properties
	private BrokerProperties brokerProps = null;
	//OSGi Activator for access to the OSGi Services
	public static Object OSGI_ACTIVATOR = null;
	// Broker Engine
	public static PubSubEngine broker = null;
	// Microbroker Log
	public static ComponentLog log = null;
	// Global system message processor
	private static SystemMessageProcessor sysmsg = null;
	// Broker Tracing Facility
	public static TraceGroup traceGroup = null; // Broker Trace Group
	public static Trace trace = null; // Broker Trace Instance - Created from TraceGroup
	// The Memory Monitor - Prevent the Broker from Overloading the JVM
	private static MemoryMonitor memMon = null;
	// Am I up?
	private static boolean running = false;
	// MicroBroker Persistence 
	private PubSubPersistence persistence = null;
	// Are we restarting? Or do we really mean shutdown...
	private volatile boolean restart = false;
	// Thread that performs the shutdown
	private volatile Thread shutdownThread = null;
	// The name of this broker
	private String brokerName = null;


	/**
	 * Create a broker with the given name.
	 * 
	 * @param microbrokerName the name of the broker
	 */
	public Microbroker(String microbrokerName) {
		super();
		this.brokerName = microbrokerName;
	
		// This same thread is registered as the JVM shutdown hook, and shutdown may start it
		// directly.
		this.shutdownThread = new Thread(this);
	}
	
	public void startup() throws Throwable {
		 startup(null);
	}

	/**
	 * Start the broker using the given data directory; the broker name is used when it is null.
	 */
	public void startup(String dataDir) throws Throwable {
		// Microbroker Logs first - ready for startup
		initLog();
		log.info(1104L);
		// Start up the tracing ...
		traceGroup = new TraceGroup();
		traceGroup.setTraceLevel((byte) 1);
		trace = traceGroup.newPerThreadTrace("Microbroker - " + brokerName);

		String configFileName = null;
		// The configuration, directories, engine and listeners are built under the instance lock,
		// so that run's shutdown cannot interleave with startup.
		synchronized(this) {
			// Location of config
			// Data Dir is a default value
			if (dataDir == null)
				dataDir = brokerName;
			configFileName = dataDir + File.separator + "micro.cfg";
			brokerProps = new BrokerProperties(configFileName);
			brokerProps.setProperty("DataDir", dataDir);
			// trace files are kept in [data directory]/trace
			String traceDir = dataDir + File.separator + "trace";
			File tDir = new File(traceDir);
			if (!tDir.exists()) tDir.mkdirs();
			brokerProps.setProperty("TraceDir", traceDir);
			String dumpDir = dataDir + File.separator + "dump";
			File dDir = new File(dumpDir);
			if (!dDir.exists()) dDir.mkdirs();
			brokerProps.setProperty("DumpDir", dumpDir);
			
			// This must come before the engine and listeners are created, so that their threads
			// land in this broker's groups.
			brokerProps.setThreadGroup(MicroThreadGroup.getInstance(brokerName));
			
			// The hook is added before anything starts, so a JVM exit midway through startup still
			// runs the shutdown.
			VersionSupport.addShutdownHook(shutdownThread);
			
			broker = new PubSubEngine(brokerProps);

			brokerProps.initEnvironment();

			// Apply Debug parameters
			try {
				// A missing or non-numeric MaxLogSize is ignored, and the existing limit stays.
				Debug.setMaxLogSize(Integer.parseInt(brokerProps.getProperty("MaxLogSize")));
			}
			catch (NumberFormatException nfe) {
			}
			
			// Persistence
			PubSubPersistence persist = initPersistence();
			// Persistence must exist before the system message processor and the protocols,
			// because both are given it.
			sysmsg = new SystemMessageProcessor(this, brokerProps, persist, brokerProps.getCoreThreadGroup(), log);
			// Get broker ready to process events
			broker.setSysMsgProcessor(sysmsg);
			sysmsg.start();
			memMon = new MemoryMonitor(brokerProps.getCoreThreadGroup(), brokerProps);
			memMon.start();
			// Let the broker handle persistence  
			broker.setPersistenceInterface(persist);
			// Give the persistence layer to the Protocols that handle 
			// the clients' requests
			// A Persistency interface is mandatory
			for (Enumeration i = brokerProps.getProtocols().elements(); i.hasMoreElements();) {
				PubSubProtocol protocol = (PubSubProtocol) i.nextElement();
				protocol.setPersistenceInterface(persist);
			}		
			// Start the queues for the Base Protocol(s)
			for (Enumeration i = brokerProps.getProtocols().elements(); i.hasMoreElements();) {
				PubSubProtocol protocol = (PubSubProtocol) i.nextElement();
				protocol.getQueue().start();
			}
			// Start the comms adapters
			
			for (Enumeration i = brokerProps.getActiveListeners().elements(); i.hasMoreElements();) {
				((CommsListener)i.nextElement()).start();
			}
			
			// Done!
			Object[] inserts = new Object[1];
			inserts[0] = version;
			log.info(1100L, inserts);
		}
		running = true;
	}
	

	/**
	 * The hook is removed first, because a thread cannot be removed while it is running as a hook,
	 * and shutdown may start that same thread.
	 */
	public void shutdown(boolean shouldRestart) {
		restart = shouldRestart;
		VersionSupport.removeShutdownHook(shutdownThread);
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		// if we currently run on any of the broker's threads - start another thread
		if (brokerProps != null && (tg == brokerProps.getCoreThreadGroup() ||
			tg == brokerProps.getPeripheralThreadGroup())) {
			// A broker thread cannot run the shutdown itself, since shutdown joins its own groups.
			// The work is handed to shutdownThread, and the field is cleared so it is not started
			// twice.
			Thread tmpThread = shutdownThread;
			shutdownThread = null;
			if (tmpThread.getState() == Thread.State.NEW)
				tmpThread.start();
		}
		else
			run();
		// On a final stop, a shutdown already run inline is followed by starting the unused
		// thread. run then finds brokerProps null and only closes the log. A hook thread that the
		// JVM's own shutdown has started already is not started again.
		if (!shouldRestart)
			if (shutdownThread != null && shutdownThread.getState() == Thread.State.NEW)
				shutdownThread.start();
	}
	
	public void run() {
		synchronized(this) {
			// A null brokerProps means the broker was already stopped or never started, so only
			// the log is closed.
			if (brokerProps == null) {
				closeLog();
				return;
			}
			if (restart) {
				log.info(1105L);
			} else {
				log.info(1106L);
			}
			// Disconnect any clients that are currently
			// connected
			if (brokerProps.getActiveListeners() != null) {
				// Stop the Comms Adapters 
				for (Enumeration i = brokerProps.getActiveListeners().elements(); i.hasMoreElements();) {
					CommsListener c = (CommsListener)i.nextElement();
					try {
						c.stopSafe();
					} 
					catch (Exception e) {
						Object[] inserts = { c.getID() };
						log.error(1033L, inserts, e);
					}
				}
	
				// We're done with the listeners reset the table
				// ready for when we reconnect
				// consitency issues are not an issue since
				// no new listeners will be run
				brokerProps.getActiveListeners().clear();
				brokerProps.getListenerMap().clear();
			}
			
			if (sysmsg != null) {
				sysmsg.stopSafe();
			}
			
			// Stop the Protocol(s) from processing new messages 
			if (brokerProps.getProtocols() != null) {
				String prot = null;
				for (Enumeration i = brokerProps.getProtocols().keys(); i.hasMoreElements();) {
					prot = (String) i.nextElement();
					PubSubProtocol protocol = (PubSubProtocol) brokerProps.getProtocols().get(prot);
					if (protocol != null) {
						protocol.stopSafe();
						// Stop the Protocols' Queue from processing new messages
						protocol.getQueue().stopSafe();
					}
				}
			}
			// Peripheral threads are joined before persistence shuts down, so that their in-flight
			// work can still persist.
			joinThreadGroup(brokerProps.getPeripheralThreadGroup());
			
			// Done with Memory Monitoring
			if (memMon != null) {
				memMon.stopSafe();
			}
			if (persistence != null) {
				try {
				    persistence.shutdown();
					log.info(1401L);
				}
				catch (Exception e) {
					log.error(1402L, null, e);
				}
			}
				
			// Core threads are joined last, after persistence, with up to 30 seconds per thread.
			joinThreadGroup(brokerProps.getCoreThreadGroup());
	
			log.info(1107L);
			running = false;
				
			// A restart replays startup with the same data directory. A new hook thread is made if
			// the old one was handed off.
			if (restart) {
				restart = false;
				try {
					if (shutdownThread == null) {
						shutdownThread = new Thread(this);
					}
					this.startup(brokerProps.getProperty("DataDir"));
				}
				catch (Throwable e) {
					log.ffdc(e);
				}
			}
			else {
				MicroThreadGroup.removeInstance(brokerName);
				brokerProps = null;
				OSGI_ACTIVATOR = null;
				broker = null;
				sysmsg = null;
				traceGroup = null;
				trace = null;
				PublicationPointer.setPersistenceInterface(null);
				// closes the log and clears it
				closeLog();
			}
		}
	}
	
	/**
	 * The array is sized from a snapshot. Threads started after it are not joined, and slots left
	 * unfilled stay null.
	 */
	private void joinThreadGroup(ThreadGroup tg) {
		// Wait for threads to complete delivery etc.
		int numThreads = tg.activeCount();
		Thread[] threads = new Thread[numThreads];
		tg.enumerate(threads);
		for (int j=0;j<threads.length;j++) {
			try {
				if (threads[j] != null)
					threads[j].join(30000L);
			} catch(InterruptedException ie) {
				// Don't know why this happened - on your head be it
			}
		}
	}
	
    /** 
     * Initialise the Broker Persistence
     * @return the initialised persistence
     * @throws Exception if the persistence could not be created or initialised
     */
	private PubSubPersistence initPersistence() throws Exception {
		
		// initiialise the persistence class 
		persistence = null;
		Throwable theError = null;
        boolean usingOsgi = false;
		
		String loggingPersistenceName = "com.ibm.micro.persist.LoggingPersistence";
		String rdbPersistenceName = "com.ibm.micro.persist.rdb.RDBPersistence";
		String memoryPersistenceName = "com.ibm.micro.persist.MemPersistence";
		// The property holds the simple class name, and the package is prefixed here.
		String persistClass = "com.ibm.micro.persist." + brokerProps.getProperty("PersistenceInterface");
		try {
			if (persistClass.equals(loggingPersistenceName) || persistClass.equals(memoryPersistenceName)) {
				persistence = (PubSubPersistence) Class.forName(persistClass).newInstance();				
			} else if (persistClass.equals(rdbPersistenceName)) {
				// Under OSGi, the persistence service is taken from the activator first. The class
				// is loaded directly only if the lookup returns null.
				if (OSGI_ACTIVATOR != null){
                    persistence = (PubSubPersistence) getOSGiService( PubSubPersistence.class.getName());
                    usingOsgi = true;
				}	
                if( persistence == null)
                	persistence = (PubSubPersistence) Class.forName(persistClass).newInstance();
			}
			// An unrecognised class name leaves persistence null and fails here.
			if (persistence == null) 
				{
				log.error(1410L);
				throw new MbException(1410L, null);
				}
			// initialise it
			persistence.initialise(brokerProps, log, trace);
		} catch (Throwable e) {
		   theError = e;
		}
		Object[] inserts = new Object[] {"PersistenceInterface", persistClass, theError };
		// Every failure is wrapped in an MbException with id 1000, and the original cause is kept.
		if (persistence == null || theError != null) {
			log.error(1000L, inserts, theError);
			MbException mbe = new MbException(1000L, inserts);
			mbe.initCause(theError); 
			throw mbe;
			}
		
		if( usingOsgi ) {
            Object[] oIns = {PubSubPersistence.class.getName(), persistence.getClass().getName()};
            log.info(1003L, oIns);
		}
		else
			log.info(1001L,inserts);
		
		// inform the user of the implications of the level of persistence
		switch ( persistence.getLevelOfPersistence() ) { 				
			// The persistence level decides the startup messages. Level 3 logs only info, and
			// anything not 2 or 3 is reported as the weakest case.
			case 2:
				// report broker in warning mode for config
				log.warning(1412L,new Object[] { persistence.getName() });
				log.warning(1413L,new Object[] { "1,2" });
				break;
			case 3:
				// broker is fully persistent
				log.info( 1420L, new Object[]{ persistence.getName() });
				break;
			case 1:
			case 0:
			default:
				log.warning( 1411L, new Object[]{ persistence.getName() });
				log.warning(1413L,new Object[] { "1,2" });

		} 
							
		return persistence;
	}
	
	/**
	 * Create the messages log
	 */
	private void initLog() {
		// Microbroker Logging
		closeLog();
		ResourceBundle messageCatalog = ResourceBundle.getBundle(BRK_MSG_CAT_NAME);
		log = new ComponentLog(messageCatalog, brokerName);
		log.setFfdc(new MbFFDC(this));
	}
	
	/**
	 * The activator is called by reflection as getService(String), so no OSGi type is needed here.
	 * The exception the service threw is rethrown unwrapped.
	 */
	public static Object getOSGiService(String serviceName) throws Throwable {
		Class[] parms = new Class[1];
		parms[0] = serviceName.getClass();
		Method m = OSGI_ACTIVATOR.getClass().getMethod("getService", parms);
		Object[] p = new Object[1];
		p[0] = serviceName;
		try {
			return m.invoke(OSGI_ACTIVATOR, p);
		} catch (InvocationTargetException ite) {
			if (ite.getTargetException() != null)
				throw ite.getTargetException();
			else
				throw ite;
		}
	}
	/**
	 * The first call with no properties creates empty ones, so the return value is never null.
	 */
	public BrokerProperties getBrokerProperties() {
		if (brokerProps == null) {
			brokerProps = new BrokerProperties();
		}
		return brokerProps;
	}
	public String getBrokerName() {
		return brokerName;
	}
	public boolean isRunning() {
		return running;
	}
	/**
	 * Close down the messages log
	 */
	private void closeLog() {
		if (log != null) {
			log.close();
			log = null;
		}
	}
}
