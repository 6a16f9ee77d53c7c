package com.ibm.micro.internal.entrypoint;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.AdminComponent;
import com.ibm.micro.internal.admin.broker.AdminProvider;
import com.ibm.micro.internal.admin.broker.BridgeAdminProvider;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.bridge.Bridge;
import com.ibm.micro.internal.bridge.BridgeProvider;
import com.ibm.micro.internal.clients.ClientManagerProvider;
import com.ibm.micro.internal.clients.SecureClientManagerProvider;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.entrypoint.admin.CoreAdminHandler;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.messagingengine.MessagingEngineProvider;
import com.ibm.micro.internal.persistence.BrokerPersistence;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.matchspace.PSEMatchspaceProvider;
import com.ibm.micro.internal.queue.QueueManagerComponent;
import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.micro.trace.types.TraceGroup;
import com.ibm.ws.objectManager.Transaction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * <p>The Microbroker class represents the entry point for the MicroBroker
 * software and as such represents a Microbroker specific instance of it as well as brokerage of the external
 * contained components. Each component is responsible also for FFDC.</p>
 * 
 */
public class Microbroker implements FFDC, Provider {
	
	/** <p>version id for this broker</p>
	 */
	public final static String version = "2.1.0.2 - cb210-L080811";
	
	/** <p>default copyright text</p>
	 */	
	public final static String copyright = "Licensed Materials - Property of IBM. (C) Copyright IBM Corp. 2004, 2007. All Rights Reserved. IBM is a registered trademark of IBM Corp.";
		
	/** <p>message catalogue name used to inistalise the component log</p> */
	private static final String MICROBROKER_MSG_CAT_NAME = "com.ibm.micro.internal.entrypoint.mbmsgs";
	
	/** <p>state flag denoting initialisation</p> */
	private final static byte INITIALISED = 0x01;
	
	/** <p>state flag denoting start</p> */
	private final static byte STARTED = 0x02;
	
	/** <p>current state</p> */
	private volatile byte state = (byte)0x00;
	
	/** <p>configuration for this microbroker</p> */
	private BrokerPreferences config = null;
	
	/** <p>log instance for this microbroker</p> */
	private ComponentLog log = null;
	
	/** <p>trace group for microbroker</p> */
	private TraceGroup traceGroup = null;
	
	/** <p>trace for microbroker</p> */
	private Trace trace = null;	
	
	/** <p>handle to persistence component</p> */
	private Persistence persistence = null;
	
	/** <p>handle to messaging engine</p> */
	private MessagingEngine messagingEngine = null;
	
	/** <p>Administration component for this MicroBroker</p> */
	private AdminProvider admin = null;
	
	/** <p>Client manager component for this MicroBroker</p> */
	private ClientManagerProvider clientManager = null;
	
	/** <p>handle on queue manager component, passed into the messaging engine</p>
	 */
	private QueueManagerComponent queueManager = null;
		
	/** <p>microbroker shutdown class, responsible for hooking jvm to microbrokerage to ensure file handles
	 * are released on abrupt termination.</p>
	 */
	private ShutdownHook shutdownHook = null;
	
	/** <p>Bridge component: pipes to other brokers; created when the broker has pipes or a pipe is created</p> */
	private Bridge bridge = null;

	/** <p>the SSL settings secure bridge connections are made from; created on first use</p> */
	private SSLSocketFactoryFactory sslSocketFactoryFactory = null;

	/** <p>number of FFDC calls which have caused the microbroker to restart</p> */
	private int numFfdcRestarts = 0;
	
	/**
	 * Read from the "Name" preference at construction; used as the preferences node name when
	 * config is missing at start.
	 */
	private String name;
	
	/**
	 * Set on each start attempt, so after a restart it reflects the latest start.
	 */
	private long startTime = 0;
	
	/** 
	 * <p>Microbroker is constructed with the appropriate configuration</p>
	 * 
	 * @param aConfig configuration parameters for this MicroBroker
	 * @throws BrokerComponentException
	 */
	public Microbroker(BrokerPreferences aConfig) throws BrokerComponentException {					
		
		config = aConfig;
		name = config.get("Name", null);
		// Admin is created here rather than in initialise, so the same admin instance is reused
		// across restarts.
		admin = new AdminProvider();
	}			
	
	/** <p>initialise the microbroker engine in the correct order</p> */	
	private void initialise() throws BrokerComponentException {
				
		try {
			// initialise log
			initialiseLog();
			// Logging must come first: every later step and the failure handling in start use the
			// log.
			log.info(1200);
			log.info(1201,new Object[] {version});
						
			// initialise trace
			initialiseTrace();
	
			// add microbroker shutdown thread; a restart keeps the hook, so the thread its stop
			// started finds the new registration
			if (shutdownHook == null) {
				shutdownHook = new ShutdownHook(this);
			}
			
			// create persistence
			persistence = createPersistence();	
			
			// now initialise
			persistence.getComponentLifecycle().initialise(config, trace, this);
			// Persistence is started during initialise, before the other components, so it is the
			// one component rolled back if initialise fails.
			persistence.getComponentLifecycle().start();
			
			// create and initialise the queue manager
			queueManager = new QueueManagerComponent();			
			
			// create and initialise the messaging engine
			messagingEngine = new MessagingEngineProvider(new PSEMatchspaceProvider(), queueManager);			
			
			// create secure or unsecure client manager depending on whether client
			// authentication is required
			if (config.getBoolean("AuthenticationEnabled", false) == true) {
				// The "AuthenticationEnabled" preference, false by default, chooses the secure
				// client manager.
				clientManager = new SecureClientManagerProvider();
			} else {
				clientManager = new ClientManagerProvider();
			}
			
			// initialise the admin component and register admin handlers from the content 
			// objects it needs to manage
			admin.getComponentLifecycle().initialise(config, trace, this);
			// Admin must be initialised before handlers are registered with it.
			admin.setMessagingEngine(messagingEngine);
			admin.setPersistence(persistence);
			
			// register the microbroker admin handler (MicroBroker start/stop etc)
			ComponentAdminHandler adminHandler = new CoreAdminHandler(this);
			admin.registerComponentAdminHandler(adminHandler.getComponentId(), adminHandler);
			
			// Each component contributes its own admin handler, keyed by its component id.
			adminHandler = messagingEngine.getAdminHandler();						
			admin.registerComponentAdminHandler(adminHandler.getComponentId(), adminHandler);
			
			adminHandler = persistence.getAdminHandler();			
			admin.registerComponentAdminHandler(adminHandler.getComponentId(), adminHandler);

			adminHandler = clientManager.getAdminHandler();			
			admin.registerComponentAdminHandler(adminHandler.getComponentId(), adminHandler);
			
			// set up references between components
			queueManager.setPersistence(persistence);
			messagingEngine.setPersistence(persistence);
			messagingEngine.setAdminComponent(admin);
			messagingEngine.setClientManager(clientManager);
			
			messagingEngine.getComponentLifecycle().initialise(config, trace, this);

			clientManager.setPersistence(persistence);
			clientManager.setMessagingEngine(messagingEngine);			
			clientManager.setAdminComponent(admin);

			clientManager.getComponentLifecycle().initialise(config, trace, this);

			// the bridge, if the broker has pipes; its admin handler creates it for the first pipe
			if (config.nodeExists("Bridge/pipe")) {
				bridge = new BridgeProvider();
				bridge.getComponentLifecycle().initialise(config, trace, this);
			}
			adminHandler = new BridgeAdminHandler();
			admin.registerComponentAdminHandler(adminHandler.getComponentId(), adminHandler);

		} catch ( BrokerComponentException be ) {
			if ( persistence != null ) {
				try {
					persistence.getComponentLifecycle().stop(true);
				} catch ( BrokerComponentException bce ) {
					// ignore as this is for rollback
				}
			}
			// Only persistence is rolled back here; other half-built components are left for stop,
			// which start calls on failure.
			throw be;
		}					
		
		// Reached only when every step succeeded, so a failed initialise leaves the INITIALISED
		// bit clear.
		state |= INITIALISED;
	}

	/** <p>create an instance of a persistence component</p>
	 * 
	 * @return instantiated persistence component
	 * @throws BrokerComponentException persistence component couldn't be created
	 */
	private Persistence createPersistence() throws BrokerComponentException {
		return new BrokerPersistence();
	}
				
	/**
	 * <p>initialise component log</p>
	 */
	private void initialiseLog() throws BrokerComponentException {
		try {
			String name = config.get("Name", null);
			ResourceBundle messageCatalog = ResourceBundle.getBundle(MICROBROKER_MSG_CAT_NAME);
			log = new ComponentLog(messageCatalog, name);
			// The broker is the log's FFDC handler, so log.ffdc calls come back to performFFDC.
			log.setFfdc(this);
		} catch (MissingResourceException e) {
			System.out.println("Microbroker log not found:"+MICROBROKER_MSG_CAT_NAME);
			e.printStackTrace();
			// The original MissingResourceException is not carried in the thrown exception; it is
			// only printed to standard error here.
			throw new BrokerComponentException();
		}
	}
	
	/**
	 * <p>initialise trace for the microbroker</p>
	 */
	private void initialiseTrace() throws BrokerComponentException {
	
		// configure the dump location
		String name = config.get("Name", null);
		String dataDir = config.get("DataDir", null);
		// With no "DataDir" preference this gives a relative path beginning "null", e.g.
		// "null/diagnostics".
		String dumpDir = dataDir + File.separator + "diagnostics";
		
		File dDir = new File(dumpDir);
		
		if (!dDir.exists()) {
			// The mkdirs result is not checked; a failure shows up later as a failure to create
			// the dump file.
			dDir.mkdirs();
		}
		
		try {
			// The absolute dump path is saved as "DumpDir" so performFFDC can find it without
			// recomputing it.
			config.put("DumpDir", dDir.getAbsolutePath());
			config.sync();
		} catch (BrokerComponentException e) {
			throw e;
		}
	
		// create trace
		traceGroup = new TraceGroup();
		// Trace level is fixed at 1 regardless of configuration.
		traceGroup.setTraceLevel((byte) 1);
		trace = traceGroup.newPerThreadTrace("Microbroker - "+name);
		
		try {
			config.sync();
		} catch (BrokerComponentException e) {
			throw e;
		}
	}
			
	
	/**
	 * @return whether the microbroker has been started
	 */
	public boolean isStarted() {
		// Tests only the STARTED bit, so the INITIALISED bit does not affect the result.
		return( (state & STARTED) == STARTED );
	}
	
	/** 
	 * <p>Start the microbroker.   If successful, the microbroker will be initialised and active.
	 * If unsuccessful, the microbroker will be stopped and the exception rethrown.</p>
	 */	
	public void start() throws BrokerComponentException {
    
		try {

			// if already started then we can return now
			if (isStarted()) {
				return;
			}
			
			// record start time of broker
			startTime = System.currentTimeMillis();

			// if we don't have config at this point create a default one
			if ( config == null ) {
				config = BrokerPreferences.getPreferences().node(name);
			}
		
			/**
			 * initialise all microbrokerage infrastructure, logging, trace, messaging engine, matchspace
			 * plugin, protocoladapter etc
			 */
			initialise();
		

			// add microbroker shutdown hook
			try {
				// Registering the hook is not fatal: if no mechanism exists, a warning is logged
				// and startup continues without it.
				shutdownHook.addShutdownHook();
			} catch ( BrokerException be ) {
				log.warning(be.getMsgId(), be.getInserts());
			}
			
			// start embedded components
			admin.getComponentLifecycle().start();
			// Admin starts first, then the messaging engine, then the client manager, so clients
			// connect only after the engine is running.
			messagingEngine.getComponentLifecycle().start();
			clientManager.getComponentLifecycle().start();
			if (bridge != null) {
				bridge.setClientManager(clientManager);
				bridge.getComponentLifecycle().start();
			}
			
			// mark microbroker as started
			state |= STARTED;
			
			// log startup if no exception
			log.info(1210);
			
			// register this component in the component registry
			Registry.getRegistry().registerComponent(this);

		} catch (BrokerComponentException bce) {
			// is it an exception that was caused by something else? if so ffdc it
			if ( bce.getCause() != null ) {
				// Only exceptions that wrap a cause are sent to FFDC, as non-fatal; plain
				// component exceptions skip the dump.
				log.ffdc(1202, new Object[] {config.get("Name", null)}, bce, false);
			}
			// if anything fails try to tidy up
			stop(false);
			throw bce;
		} catch (Exception e) {
			/* catch all for exceptions which could be thrown from the client create/start etc.*/
			log.ffdc(e, true);
			// if anything fails try to tidy up
			stop(false);
			throw new BrokerComponentException(e);
		}

	}
	
	/**
	 * <p>stop the microbroker components whatever state its in</p>
	 * 
	 * @param quiesce <code>true</code> should quiesce, <code>false</code> should stop dead
	 * @throws BrokerComponentException
	 */
	public void stop(boolean quiesce) throws BrokerComponentException {
		
		/**
		 * whilst stopping capture exceptions rather than throw them. we are doing a "destroy" pattern here
		 * 
		 */
		BrokerComponentException brokerException = null;		
				
		try {
			
			/**
			 * we need to test that the log has been initialised given that if start fails early
			 * stop will be called but log will not be available
			 */ 
			if ( log != null ) {
				log.info(1203);
			}
			
			// stop each component
			if ( admin != null ) {
				admin.getComponentLifecycle().stop(quiesce);
			}
			
			if ( bridge != null ) {
				bridge.getComponentLifecycle().stop(quiesce);
			}
			
			if ( clientManager != null ) {
				clientManager.getComponentLifecycle().stop(quiesce);
			}
			
			if ( messagingEngine != null ) {
				messagingEngine.getComponentLifecycle().stop(quiesce);
			}
									
			if ( persistence != null ) {
				persistence.getComponentLifecycle().stop(quiesce);
			}
			
			// destroy each component
			if ( admin != null ) {
				admin.getComponentLifecycle().terminate();
			}
			
			if ( bridge != null ) {
				bridge.getComponentLifecycle().terminate();
				bridge = null;
			}
			
			if ( clientManager != null ) {
				clientManager.getComponentLifecycle().terminate();
			}
			
			if ( messagingEngine != null ) {
				messagingEngine.getComponentLifecycle().terminate();
			}

			if ( persistence != null ) {
				persistence.getComponentLifecycle().terminate();
			}
						
			// finally if we were started, switch off the STARTED bit
			if ( isStarted() ) {
				// XOR clears the bit only because isStarted confirmed it is set; INITIALISED stays
				// set.
				state ^= STARTED;
			}
		
		} catch ( BrokerComponentException bce ) {
			brokerException = bce;
		}
		
		// remove microbroker shutdown hook, if we are called here then the shutdown is already
		// in progress so the failure to remove the hook should cause a warning not an error
		if ( shutdownHook != null ) {
			try {
				shutdownHook.removeShutdownHook();
			} catch ( BrokerException be ) {
				if ( log != null ) {
					log.warning(be.getMsgId(), be.getInserts());
				}
			}
		}
		
		if ( brokerException != null ) {
			if ( log != null ) {
				log.error(1205, new Object[] {config.get("Name", null)}, brokerException.getCause());	
			}
			// On this path trace disposal, log close, unregistration and config reset are skipped.
			throw brokerException;
		}
		
		// finally dispose trace and close the log
		if ( traceGroup != null ) {
			traceGroup.disposeTrace(trace);
		}
		if ( log != null ) {
			log.info(1204);
			log.close();
		}				
		
		// unregister this component in the component registry
		try {
			Registry.getRegistry().unregisterComponent(this);
		} catch (RegistryException e) {
			// Logs a warning with id 1211, the same id restart logs as info.
			log.warning(1211, new String[] {config.get("Name", null)});
		}
		
		// null out the initial config
		config = null;		
	}
	
	/**
	 * <p>performs microbroker specific FFDC processing, although the latter stages will be done by
	 * the other contributing components, so it is more of an ordering of this process</p>
	 * 
	 * @param theThread exception occurred on
	 * @param theException exception instance that occurred
	 * @param fatal whether the broker should be restarted or shut down afterwards
	 */
	public void performFFDC(Thread theThread, Throwable theException, boolean fatal) { 
		
		long dumpTime = System.currentTimeMillis();
		// Requires initialiseTrace to have stored "DumpDir"; config must not be null, which it is
		// after a full stop.
		String dumpDir = config.get("DumpDir", null);
				
		if ( theThread == null ) {
			theThread = Thread.currentThread();
		}
		
		// we have to write our own ffdc file, that reflects the dump
		StringBuffer fileName = new StringBuffer("FFDC.");
		// Names the file after the dump time in milliseconds, e.g. "FFDC.1218412800000.txt"; two
		// dumps in the same millisecond share one file.
		fileName.append(dumpTime);
		fileName.append(".txt");
		File file = new File(dumpDir, fileName.toString());
				
		FileWriter dumpFileWriter = null;
		PrintWriter dumpFilePrintWriter = null;
		
		// let it go if failed to create file
		try {
			dumpFileWriter = new FileWriter(file);
		} catch (Throwable ioe) {
			// A file that cannot be created is not fatal: the rest of the FFDC still runs with a
			// null writer, and each step must accept null.
			file = null;
			dumpFileWriter = null;
		}
					
		if ( dumpFileWriter != null ) {
			try {	
				dumpFileWriter.write(">>>>Start FFDC\n");
				dumpFileWriter.write("MicroBroker version: ");
				dumpFileWriter.write(version);
				dumpFileWriter.write("\n\n");
				dumpFileWriter.write("FFDC timestamp     :");
				dumpFileWriter.write(new Date(dumpTime).toString());
				// Writing 10 writes a newline character.
				dumpFileWriter.write(10);
				dumpFileWriter.write("FFDC thread        :");
				dumpFileWriter.write(theThread.getName());
				dumpFileWriter.write("(TID:");
				// The thread's hashCode is written as its id.
				dumpFileWriter.write(Integer.toString(theThread.hashCode()));
				dumpFileWriter.write(")\n\n");
		
				if ( theException.getMessage() != null ) {
					dumpFileWriter.write(theException.getMessage());
					dumpFileWriter.write(10);
				}												
				dumpFilePrintWriter = new PrintWriter(dumpFileWriter);
				theException.printStackTrace(dumpFilePrintWriter);				
				dumpFileWriter.write(10);
			} catch ( IOException ioe ) {
				// failed to write debug- discard ffdc file				
				try {
					dumpFileWriter.close();
				} catch ( IOException ioe1 ) {
				}
				dumpFileWriter = null;
				log.error(1000, new Object[] {ioe});
			}
		}
					
		// capture component log trace immediately after as most interesting
		captureTrace( dumpTime, dumpDir, dumpFileWriter );
		
		// attempt to initate dumps of JVM to the state at the time of failure
		VersionSupport.javaDump(dumpTime, dumpFileWriter, log);
						
		/**
		 * the remaining component ffdc calls are done independently of each other, even though strong
		 * coupling exists between the message engine and its matcher implementation, this allows an implementor
		 * to drill down further to understand failures within that component.
		 */		
		if ( clientManager != null ) {
			clientManager.componentFFDC(dumpFileWriter);
		}
		
		if ( messagingEngine != null ) {
			messagingEngine.componentFFDC(dumpFileWriter);
		}		
					
		if ( persistence != null ) {
			persistence.componentFFDC(dumpFileWriter);
		}
		
		if ( dumpFileWriter != null ) {
			
			try {
				dumpFileWriter.write("\n>>>>End FFDC");
				dumpFileWriter.close();
				if ( dumpFilePrintWriter != null ) {
					// Runs after the FileWriter is already closed; the PrintWriter wraps the same
					// stream.
					dumpFilePrintWriter.close();
				}
			} catch ( IOException ioe ) {
				try {
					dumpFileWriter.close();
				} catch ( IOException ioe1 ) {
				}
			}
						
			// update with file's path
			log.error(1001, new Object[] {file.getAbsolutePath()});
				
		} else {			
			// no file dumped
			log.error(1004, null, theException);			
		}
		
		// if fatal then restart the broker through the shutdown hook, up to the configured
		// maximum number of restarts, after which the hook is removed and the broker shut down
		if ( fatal ) {
			
			try {
				// Needs the "MaxFFDCRestarts" preference; if it is missing, parseInt throws
				// NumberFormatException, which the catch below does not handle.
				int maxRestarts = Integer.parseInt(config.get("MaxFFDCRestarts", null));
				
				// With a maximum of 2, the first two fatal FFDCs restart the broker and the third
				// shuts it down; the count never resets during this object's life.
				if (numFfdcRestarts < maxRestarts) {
					// we have been fatal less than max restarts, let us restart!
					numFfdcRestarts++;
					// This removes the hook, which runs the hook's thread: the broker stops and
					// then starts again.
					shutdownHook.restartMicrobroker();
				} else {
					// Max number of restarts have been performed and we are still failing, so
					// we will not restart again and log an error message saying so.
					
					String brokerName = config.get("Name", null);
					log.error(1207, new Object[] {brokerName, new Integer(maxRestarts)});
										
					// as this is an orderly shutdown, we can remove the hook and hope for the best
					shutdownHook.removeShutdownHook();
				}
			} catch (BrokerException e1) {
				/*
				 * ffdc is called by monitor/shutdown threads and its possible for a race condition
				 * to exist - its not worth loging an error saying that the shutdown hook couldnt be
				 * removed just because we have been called in the shutdown thread.
				 */
			}			

		}
	}
	
	
	/** 
	 * <p>captures the component specific log trace in an implicit MicroBroker format</p>
	 * 
	 * @param dumpTime time of FFDC
	 * @param traceDir dump dir for trace
	 * @param dumpFileWriter writer to append summary of FFDC capture
	 */
	public void captureTrace(long dumpTime, String traceDir, FileWriter dumpFileWriter) {
		// copy log trace to ffdc record
			try {				
				// we name the trace after the catalog name, given that its immutable 
				// over any microbroker instances				 		
				StringBuffer fileName = new StringBuffer();
				// The file name is the catalog name followed straight by the dump time, e.g.
				// "...mbmsgs1218412800000.trc".
				fileName.append(log.getCatalogName());
				fileName.append(dumpTime);
				fileName.append(".trc");				
				File traceFile = new File(traceDir, fileName.toString());				
				
				// Any exception other than IOException, such as a null trace group when trace was
				// never set up, goes to the caller.
				traceGroup.dumpTrace(traceFile.getAbsolutePath());
				
				// record within the event log
				log.error(1008, new Object[] {traceFile.getAbsolutePath()});
				
				// and FFDC
				if ( dumpFileWriter != null ) {
					dumpFileWriter.write("\nTrace recorded in file:");
					dumpFileWriter.write(traceFile.getAbsolutePath());
					dumpFileWriter.write("\n\n");
				}
			} catch (IOException ioe) {
				if ( dumpFileWriter != null ) {
					try {
						dumpFileWriter.write("\nFailed to capture trace:");
						dumpFileWriter.write(ioe.toString());
						dumpFileWriter.write("\n\n");
					} catch (IOException ioe1) {}
				}
			}
	}		
		
	/**
	 * optional method to return the AdminComponent reference for this implementor
	 * 
	 * @return a reference to the <tt>AdminComponent</tt> for this MicroBroker
	 */
	public AdminComponent getAdminComponent() {
		return admin;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.registry.Provider#getName()
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * restarts the microbroker
	 * @throws BrokerComponentException
	 */	
	public void restart() throws BrokerComponentException {
		// 1211 is also the id used for the failed-unregister warning in stop.
		log.info(1211);
		// If stop throws, start is not attempted.
		stop(true);
		start();
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.registry.Provider#getType()
	 */
	public String getType() {
		return "MicroBroker";
	}

	/**
	 * return reference to internal trace for this microbroker.
	 * @return trace group
	 */
	public TraceGroup getTraceGroup() {
		return traceGroup;
	}

	/**
	 * @return Returns the startTime.
	 */
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * @return the bridge, or null if the broker has no pipes
	 */
	public Bridge getBridge() {
		return bridge;
	}

	/**
	 * <p>creates, initialises and starts the bridge of a running broker</p>
	 */
	public synchronized void bridgeLazyStart() throws BrokerComponentException {
		bridge = new BridgeProvider();
		bridge.getComponentLifecycle().initialise(config, trace, this);
		bridge.setClientManager(clientManager);
		bridge.getComponentLifecycle().start();
	}

	/**
	 * <p>admin handler of the bridge component: creates the bridge when a broker without one is
	 * asked about pipes (to create the first one), and hands each request to the bridge's admin
	 * provider</p>
	 */
	private class BridgeAdminHandler implements ComponentAdminHandler {

		/** the admin provider of the current bridge, and that bridge */
		private ComponentAdminHandler bridgeAdmin = null;
		private Bridge bridgeAdministered = null;

		public byte getComponentId() {
			return 2;
		}

		public AdminResponse handleAdminRequest(Transaction transaction, AdminRequest request) {
			synchronized (Microbroker.this) {
				try {
					if (bridge == null) {
						bridgeLazyStart();
					}
				} catch (BrokerComponentException bce) {
					AdminResponse response = new AdminResponse();
					response.fail(bce);
					return response;
				}
				if (bridgeAdministered != bridge) {
					bridgeAdmin = new BridgeAdminProvider(bridge, trace);
					bridgeAdministered = bridge;
				}
			}
			return bridgeAdmin.handleAdminRequest(transaction, request);
		}
	}

	/**
	 * @return the SSL settings secure bridge connections are made from
	 */
	public synchronized SSLSocketFactoryFactory getSSLSocketFactoryFactory() {
		if (sslSocketFactoryFactory == null) {
			sslSocketFactoryFactory = new SSLSocketFactoryFactory();
		}
		return sslSocketFactoryFactory;
	}

	/**
	 * @return Returns the preferences.
	 */
	public BrokerPreferences getPreferences() {
		// stop clears config; the broker's node is found again as start finds it
		if (config == null) {
			return BrokerPreferences.getPreferences().node(name);
		}
		return config;
	}
}
