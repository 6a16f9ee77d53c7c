/*
 * Builds, runs and tears down a single broker from its named preferences node. start claims a
 * JVM-wide singleton, records the start time and calls initialise, which wires trace, logger,
 * scheduler, persistence, security, client manager, messaging engine, comms, an optional bridge
 * and admin in a fixed order; start then starts those components. stop stops the components, then
 * terminates most of them, clears the STARTED bit in the shared state byte and releases the
 * singleton. performFFDC writes a zip with trace and an XML state snapshot, and on fatal errors
 * can restart the broker through the shutdown hook. delete, allowed only while not started,
 * removes the data directory and the preferences nodes.
 */
package com.ibm.micro.internal.entrypoint;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.Admin;
import com.ibm.micro.internal.admin.broker.AdminProvider;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.bridge.Bridge;
import com.ibm.micro.internal.bridge.BridgeProvider;
import com.ibm.micro.internal.clients.ClientManagerProvider;
import com.ibm.micro.internal.clients.Comms;
import com.ibm.micro.internal.clients.CommsProvider;
import com.ibm.micro.internal.clients.SecureClientManagerProvider;
import com.ibm.micro.internal.config.BrokerDefaults;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.messagingengine.MessagingEngineProvider;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.persistence.PersistenceProvider;
import com.ibm.micro.internal.pubsubengine.matchspace.PSEMatchspaceProvider;
import com.ibm.micro.internal.queue.QueueManagerComponent;
import com.ibm.micro.internal.scheduler.Scheduler;
import com.ibm.micro.internal.scheduler.SchedulerProvider;
import com.ibm.micro.internal.security.ClassesUtils;
import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.micro.internal.security.access.AccessControllerFactory;
import com.ibm.micro.internal.security.authentication.utils.DefaultPasswordManagement;
import com.ibm.micro.internal.security.authentication.utils.PasswordManagementException;
import com.ibm.micro.internal.security.microACL.MicroACLAccessController;
import com.ibm.micro.internal.spi.BrokerPreferences;
import com.ibm.micro.internal.spi.MicroBroker;
import com.ibm.micro.internal.trace.TraceImpl;
import com.ibm.micro.logging.Logger;
import com.ibm.micro.logging.j2se.ComponentLogger;
import com.ibm.micro.logging.j2se.LoggerFactory;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.micro.spi.AccessController;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.trace.core.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Passes itself as the third argument to every component's initialise, and registers itself with
 * the Registry as the last step of a successful start; stop undoes that registration first.
 */
public class MicroBrokerImpl implements MicroBroker, FFDC, Provider {

  private static final String CLASS_NAME = "com.ibm.micro.internal.entrypoint.MicroBrokerImpl";
  /**
   * Reported in the startup log, in the state snapshot's version attribute and through getVersion.
   */
  public static final String version = "3.0.3.1 - ub303-L130211";
  /**
   * Parsed as integers by getReleaseVersion and getServiceVersion; initialise overwrites both when
   * either starts with '#', and during migration both are written into persistence.
   */
  private static String releaseVersion = "303";
  private static String serviceVersion = "1";
  public static final String copyright = "Licensed Materials - "+
                                         "Property of Example Corp. "+
                                         "(C) Copyright Example Corp. 2004, 2010. "+
                                         "All Rights Reserved. "+
                                         "US Government Users Restricted Rights - "+
                                         "Use, duplication or disclosure restricted by GSA ASP Schedule "+
                                         "Contract with Example Corp..";
  
  /**
   * Loaded by initialiseLogger as a ResourceBundle; if it cannot be found, start fails before any
   * component exists.
   */
  private static final String MICROBROKER_MSG_CAT_NAME = "com.ibm.micro.internal.entrypoint.mbmsgs";
  
  /**
   * Relative name, so getResourceAsStream in createDefaultACLFile resolves it against this class's
   * package.
   */
  private static final String DEFAULT_ACL_REPOSITORY_CLASSPATH_FILENAME_BASE = "micro-acl.xml";
  private static final String DEFAULT_ACL_REPOSITORY_CLASSPATH_FILENAME = "micro-acl.xml";
  
  /**
   * One per JVM: start refuses to run while another instance holds it, and only the end of stop
   * clears it.
   */
  private static MicroBroker singleton = null;
  
  private static final byte INITIALISED = 1;
  private static final byte STARTED = 2;  
  /**
   * Bit set built from INITIALISED and STARTED, so a value of 3 means both. initialise sets the
   * INITIALISED bit, and in this class nothing clears it; only stop clears STARTED.
   */
  private volatile byte state = 0;
  
  /**
   * Once delete succeeds, this blocks both start and handleAdminRequest.
   */
  private boolean deleted = false;
  
  private BrokerPreferences config = null;
  private Logger logger = null;
  private Trace trace = null;
  private Persistence persistence = null;
  private MessagingEngine messagingEngine = null;
  private AdminProvider admin = null;
  private ClientManagerProvider clientManager = null;
  private QueueManagerComponent queueManager = null;
  private Comms comms = null;
  private Scheduler scheduler = null;
  private ShutdownHook shutdownHook = null;
  /**
   * Counts fatal FFDC restarts over the life of this object; it is only ever incremented and is
   * compared with maxRestarts in performFFDC.
   */
  private int numFfdcRestarts = 0;
  private String name;
  private long startTime = 0;
  private Bridge bridge = null;
  private int maxRestarts = 0;
  private SSLSocketFactoryFactory sslSocketFactoryFactory = null; 
  private AccessController accessController = null;
  
  private boolean isDevice = false;
  private boolean isAuthentication = false;
  private boolean isAuthorization = false;
  private boolean isSecurityOn = false;
  /**
   * Set during security setup so that start's catch block can log a severe message instead of an
   * FFDC dump for ACL file parse failures.
   */
  private boolean isMicroACLParseError = false;
  /**
   * Set by migrateAdminUser when the password file update fails, again to choose start's severe
   * log path.
   */
  private boolean isMigrationAdminUserError = false;
  private boolean starting = false;
  /**
   * Guards stop against re-entry; a successful stop resets it at the end.
   */
  private boolean stopping = false;
  
  /**
   * Only reads Name and MaxFFDCRestarts here; everything else is built in initialise. A
   * non-numeric MaxFFDCRestarts makes Integer.parseInt throw NumberFormatException.
   */
  public MicroBrokerImpl(BrokerPreferences aConfig) throws BrokerComponentException {
    this.config = aConfig;
    this.name = config.get("Name", null);
    this.maxRestarts = Integer.parseInt(config.get("MaxFFDCRestarts", "3"));
  }
  
  /**
   * Builds and wires every component but starts only the scheduler's dependency chain up to
   * persistence. The remaining components are started by start, in its own order.
   */
  private void initialise() throws BrokerComponentException {
    final String METHOD_NAME = "initialise";
    try {
      String dataDir = config.get("DataDir", null);
      
      File dDir = new File(dataDir);
      if (!dDir.exists()) {
        dDir.mkdirs();
      }
      
      // Trace must exist before the logger, because initialiseLogger attaches it to the component
      // logger.
      initialiseTrace();
      initialiseLogger();
      
      logger.info(CLASS_NAME, METHOD_NAME, "1200");
      logger.info(CLASS_NAME, METHOD_NAME, "1201", new Object[] { MicroBrokerImpl.version });
    
      // If for any reason the version numbers have not been replaced by macrodefines during build - report and set compatibility value.
      if (releaseVersion.startsWith("#") || serviceVersion.startsWith("#")) {
        logger.warning(CLASS_NAME, METHOD_NAME, "1212");
        // Set compatibility version to a really high number to compatible with anything.
        releaseVersion = "300";
        serviceVersion = Integer.toString(Integer.MAX_VALUE);
      }

      // The scheduler comes first because both client manager classes take it in their
      // constructors. The shutdown hook is only created here; start is what adds it.
      scheduler = new SchedulerProvider(logger);
      scheduler.initialise(config,logger, this);
      shutdownHook = new ShutdownHook(this);
    
      // Persistence is the only component started inside initialise. That is why the catch block
      // below stops persistence and nothing else.
      persistence = createPersistence();
      persistence.getComponentLifecycle().initialise(config,logger, this);
      persistence.getComponentLifecycle().start();
      if (persistence.needsMigration()) {
        logger.info(CLASS_NAME, METHOD_NAME, "1213");
      }
      
      // setup security
      setupSecurity();

      // The secure client manager is used only when setupSecurity found both authentication and
      // authorization available.
      if (isSecurityOn) {
        clientManager = new SecureClientManagerProvider(scheduler,isAuthentication,isAuthorization,accessController);
      } else {
        logger.warning(CLASS_NAME, METHOD_NAME, "1330");
        clientManager = new ClientManagerProvider(scheduler);
      }

      queueManager = new QueueManagerComponent();
      messagingEngine = new MessagingEngineProvider(new PSEMatchspaceProvider(),queueManager);

      // The bridge is created only when a Bridge/pipe preferences node exists; otherwise
      // bridgeLazyStart can add one later.
      if (config.nodeExists("Bridge/pipe")) {
        bridge = new BridgeProvider();
      }

      // Each component receives its collaborators through setters before its own initialise runs.
      queueManager.setPersistence(persistence);
      messagingEngine.setPersistence(persistence);
      messagingEngine.setClientManager(clientManager);
      messagingEngine.getComponentLifecycle().initialise(config,logger, this);
      clientManager.setPersistence(persistence);
      clientManager.setMessagingEngine(messagingEngine);
      clientManager.getComponentLifecycle().initialise(config,logger, this);

      // The SSL socket factory is built after comms is constructed but before comms initialises,
      // so getSSLSocketFactoryFactory already returns the configured factory during that call.
      comms = new CommsProvider(clientManager);
      initialiseSSLSocketFactoryFactory();
      comms.getComponentLifecycle().initialise(config,logger, this);

      if (bridge != null) {
        bridge.getComponentLifecycle().initialise(config,logger, this);
      }
      
      // setBroker follows admin's initialise, and the messaging engine receives admin only once
      // admin is fully set up.
      admin = new AdminProvider();
      admin.getComponentLifecycle().initialise(config,logger, this);
      admin.setBroker(this);
      messagingEngine.setAdmin(admin);  
      
      // Version numbers are written into the database only after every component has initialised
      // without error.
      if(persistence.needsMigration()){
        // set the release and service version in the database
        persistence.setReleaseVersion(MicroBrokerImpl.getReleaseVersion());
        persistence.setServiceVersion(MicroBrokerImpl.getServiceVersion());

        logger.info(CLASS_NAME, METHOD_NAME, "1214");
      }
    
    } catch (BrokerComponentException be) {
      // attempt to stop the broker
      if (persistence != null) {
        // Persistence was already started above, so it is stopped with quiesce true before the
        // failure propagates. INITIALISED is not set in that case, because the rethrow skips the
        // final line.
        try {
          persistence.getComponentLifecycle().stop(true);
        } catch (BrokerComponentException stopbe) {
          // ignore
        }
      }
      throw be;
    }
    state |= INITIALISED;
  }
  
  private Persistence createPersistence() throws BrokerComponentException {
    return new PersistenceProvider();
  }
  
  /**
   * The logger does not exist yet when the bundle is missing, so the failure is printed to
   * standard error before being wrapped.
   */
  private void initialiseLogger()  throws BrokerComponentException {
    ResourceBundle messageCatalog;
    try {
      messageCatalog = ResourceBundle.getBundle(MICROBROKER_MSG_CAT_NAME);
    } catch (MissingResourceException mre) {
      System.err.println("Log messages catalogue bundle could not be found for: "+MICROBROKER_MSG_CAT_NAME);
      throw new BrokerComponentException(mre);
    }
    
    // Falls back to "MicroBroker" when no Name preference is set, unlike the constructor, which
    // allows a null name.
    LoggerFactory.setMicroBrokerName(config.get("Name", "MicroBroker")); 
      
    ComponentLogger componentLogger = LoggerFactory.getLogger(messageCatalog, "entrypoint", this);
    componentLogger.setTrace(trace);
    logger = componentLogger;
  }
  
  /**
   * Resolves the dump directory, creates it and stores its absolute path as DumpDir, where
   * performFFDC later reads it. For example, DataDir "/data/b1" gives "/data/b1/diagnostics". When
   * the rcp.data system property is set, the directory becomes <rcp.data>/logs instead.
   */
  private void initialiseTrace() throws BrokerComponentException{
    // Ensure the DumpDir has been set.
    String dataDir = config.get("DataDir", null);
    String dumpDir = dataDir + File.separator + "diagnostics";
    
    // if MicroBroker is running as an RCP app then change the debug output directory
    if (System.getProperty("rcp.data")!= null) {
      dumpDir = System.getProperty("rcp.data") + File.separator + "logs";
    }
    
    File dDir = new File(dumpDir);
    if (!dDir.exists()) { dDir.mkdirs(); }
    
    try{
      config.put("DumpDir", dDir.getAbsolutePath());
      config.sync();
    } catch (BrokerComponentException bce) {
      throw bce;
    }
      
    // set default trace buffer size and trace level for this component
    int defaultTraceSize = config.getInt("TraceBufferSize", 500);
    byte defaultTraceLevel = (byte)config.getInt("StartupTraceLevel", 1); // Low trace is the default startup trace level
    
    trace = new TraceImpl(defaultTraceSize);
    trace.setTraceLevel(defaultTraceLevel);
    
    try{
      config.sync();
    } catch (BrokerComponentException bce) {
      throw bce;
    }
  }
  
  /**
   * The factory object always exists. It is configured only when an SSLsettings node is present,
   * by copying each of that node's keys and values into a Properties object.
   */
  private void initialiseSSLSocketFactoryFactory() throws BrokerComponentException {
    
    sslSocketFactoryFactory = new SSLSocketFactoryFactory(logger);
    
    if (config.nodeExists("SSLsettings")) {
      BrokerPreferences sslBrokerNode = config.node("SSLsettings");
      String[] keys = sslBrokerNode.keys();
      
      Properties properties = new Properties();
      for (int j=0; j<keys.length; j++) {
        properties.put(keys[j], sslBrokerNode.get(keys[j], null));
      }
      
      sslSocketFactoryFactory.initialize(properties, null);
    }
  }
  
  public boolean isInitialised() {
    // wrap in an if statement for readability
    if ((state & INITIALISED) == INITIALISED) {
      return true;
    } 
    return false;
  }
  
  public boolean isStarted() {
    // Tests only the STARTED bit: 3 returns true, 1 returns false.
    if ((state & STARTED) == STARTED) {
      return true;
    }
    return false;
  }
  
  public boolean isDeleted() {
    return deleted;
  }
  
  /**
   * Refreshes the broker preferences and records the start time in them.
   */
  private void refreshBrokerPreferences() throws BrokerComponentException {
    // stop sets config to null, so on a later start or delete the node is looked up again by name.
    if (config == null) { // Dont bother if we already have a reference to the broker preferences
      config = getPreferences();
    }
    
    // Now re-read/write any attributes back
    config.putLong("TimeStarted", startTime);
    config.flush();
    config.sync();
  }
  
  public void start() throws BrokerComponentException{
    final String METHOD_NAME = "start";
    
    // Calling start again on the running instance does nothing; a different instance is rejected
    // while one holds the singleton.
    if (singleton == this) {
      // Already running so nothing to do
      return;
    }
    
    if (singleton != null) {
      throw new BrokerComponentException(new IllegalStateException("Only allowed to run one MicroBroker per JVM"));
    }
    if (deleted) {
      throw new BrokerComponentException(new IllegalStateException("MicroBroker named " + name + " has been deleted"));
    }
    
    try {
      starting = true;
      // The singleton is claimed before initialise, so a concurrent start of another instance
      // fails even while this one is still being built.
      singleton = this;
      
      startTime = System.currentTimeMillis();     
      isMicroACLParseError = false;
      refreshBrokerPreferences();      
      
      initialise();
      
      try {
        // Failing to register the shutdown hook is logged as a warning and does not abort the
        // start.
        shutdownHook.addShutdownHook();
      } catch (BrokerException e) {
        logger.warning(CLASS_NAME, METHOD_NAME, e.getMsgId(), e.getInserts());
      }
      // Start order is scheduler, admin, messaging engine, client manager, then comms, so the
      // inbound connection layer comes up last. The bridge follows, after receiving the client
      // manager.
      scheduler.start();
      admin.getComponentLifecycle().start();
      messagingEngine.getComponentLifecycle().start();  
      clientManager.getComponentLifecycle().start();  
      comms.getComponentLifecycle().start();  

      if (bridge != null) {
        bridge.setClientManager(clientManager);
        bridge.getComponentLifecycle().start();
      }
      
      // STARTED is set only after every component has started, and registration with the Registry
      // happens after that.
      state |= STARTED;
      starting = false;
      
      logger.info(CLASS_NAME, METHOD_NAME, "1210");

      Registry.getRegistry().registerComponent(this);
      
    } catch (BrokerComponentException bce) {
      // ACL parse errors and admin migration errors get a severe message naming the broker. Other
      // failures are sent to ffdc only when they carry a cause. Every case then runs stop(false)
      // to tear down whatever was built, and rethrows.
      if (isMicroACLParseError) {
        logger.severe(CLASS_NAME, METHOD_NAME, "1202",new Object[] {config.get("Name", null)});
        isMicroACLParseError = false;
      } else if (isMigrationAdminUserError) {
        logger.severe(CLASS_NAME, METHOD_NAME, "1202",new Object[] {config.get("Name", null)});
        isMigrationAdminUserError = false;
      } else if (bce.getCause() != null) {
        logger.ffdc(CLASS_NAME, METHOD_NAME, "1202", new Object[] {config.get("Name", null)}, bce, false);
      }
      this.stop(false);
      throw bce;
    } catch (Exception exception) {
      // Any other exception is sent to ffdc, the broker is stopped without quiesce, and the
      // exception is wrapped.
      logger.ffdc(CLASS_NAME, METHOD_NAME, exception, true);
      this.stop(false);
      throw new BrokerComponentException(exception);
    }
  }
  
  /**
   * The quiesce flag is passed to each component's stop. Components are stopped in the order
   * scheduler, admin, bridge, comms, client manager, messaging engine, persistence, and then all
   * except the scheduler and bridge are terminated. Null checks let this run after a partial
   * initialise.
   */
  public void stop(boolean quiesce) throws BrokerComponentException{
    final String METHOD_NAME = "quiesce";
    
    // If already stopping then avoid another thread invoking stop
    if (stopping) {
      return;
    }
    
    stopping = true;
    
    BrokerComponentException brokerException = null;  
    
    if (logger != null) {
      logger.info(CLASS_NAME, METHOD_NAME, "1203");
    }
    
    try {
      // The first thing stop does is remove the broker from the Registry; a failure there only
      // logs a warning.
      Registry.getRegistry().unregisterComponent(this);
    } catch (RegistryException e) {
      logger.warning(CLASS_NAME, METHOD_NAME, "1211", new String[] {config.get("Name", null)});
    }

    // The first component exception skips every remaining stop and terminate call in this block
    // and is kept so it can be rethrown later.
    try {
         
      if (scheduler != null) {
        scheduler.getComponentLifecycle().stop(quiesce);
      }
  
      if (admin != null) {
        admin.getComponentLifecycle().stop(quiesce);
      }
  
      if (bridge != null) {
        bridge.getComponentLifecycle().stop(quiesce);
      }
      if (comms != null) {
        comms.getComponentLifecycle().stop(quiesce);
      }
      if (clientManager != null) {
        clientManager.getComponentLifecycle().stop(quiesce);
      }
      if (messagingEngine != null) {
        messagingEngine.getComponentLifecycle().stop(quiesce);
      }
      if (persistence != null) {
        persistence.getComponentLifecycle().stop(quiesce);
      }
      
      if (admin != null) {
        admin.getComponentLifecycle().terminate();
      }
      if (comms != null) {
        comms.getComponentLifecycle().terminate();
      }
      if (clientManager != null) {
        clientManager.getComponentLifecycle().terminate();
      }
      if (messagingEngine != null) {
        messagingEngine.getComponentLifecycle().terminate();
      }
      if (persistence != null) {
        persistence.getComponentLifecycle().terminate();
      }
    } catch (BrokerComponentException bce) {
      brokerException = bce;
    }
          
    // clear the STARTED flag only if all components stopped without an exception
    if (brokerException == null && isStarted()) {
      // XOR flips the bit, so it is applied only when isStarted is true; for example, state 3
      // becomes 1.
      state^=STARTED;
    }
    
    // The shutdown hook is removed whether or not the components stopped cleanly.
    if (shutdownHook != null) {
      try{
        shutdownHook.removeShutdownHook();
      } catch (BrokerException be) {
        if (logger != null) {
          logger.warning(CLASS_NAME, METHOD_NAME, be.getMsgId(), be.getInserts());
        }
      }
    }
    
    if (brokerException != null) {
      if (logger != null) {
        logger.severe(CLASS_NAME, METHOD_NAME, "1205", new Object[] {config.get("Name", null)}, brokerException.getCause());
      }
      throw brokerException; 
    } else {
      if (logger != null) {
        logger.info(CLASS_NAME, METHOD_NAME, "1204");      
      }
    }
    
    // Dropping config means the next start or delete re-reads the preferences node by name through
    // refreshBrokerPreferences.
    trace = null;
    config = null;
      
    stopping = false;
    // Clearing the singleton last is what allows this or another instance to start again.
    singleton = null;
  }
  
  
  /**
   * Writes DumpDir/FFDC.MB.<name>.<millis>.zip holding a .trc entry and an .xml entry; for name
   * "b1" at time 1000 the archive is FFDC.MB.b1.1000.zip. Errors inside each entry are swallowed,
   * so the archive still closes. When fatal is true, the broker is restarted through the shutdown
   * hook until maxRestarts is reached. With maxRestarts 3, the first three fatal calls restart it,
   * and the fourth logs and removes the hook instead.
   */
  public void performFFDC(Thread theThread, Throwable theException, boolean fatal) {
    final String METHOD_NAME = "performFFDC";
    
    long dumpTime = System.currentTimeMillis();
    String dumpDir = config.get("DumpDir", null);
    
    // this shouldn't ever be null but just in case...
    if (theThread == null) {
      theThread = Thread.currentThread();
    }
    
    // Hint the garbage collector to run before the snapshot is written to the archive.
    System.gc();
    
    // The 22 passed to StringBuffer is only its initial capacity; the name and timestamp make the
    // real length longer.
    File zipFile = new File(dumpDir, new StringBuffer(22).append("FFDC.MB.").append(name).append(".").append(dumpTime).append(".zip").toString());
    IOException ioException = null;
    FileOutputStream fileOut = null;
    ZipOutputStream zipOut = null;
    try {
      fileOut = new FileOutputStream(zipFile);
      zipOut = new ZipOutputStream(fileOut);
      
      // Dump the Trace into the archive
      ZipEntry traceEntry = new ZipEntry(new StringBuffer(22).append("FFDC.MB.").append(name).append(".").append(dumpTime).append(".trc").toString());
      zipOut.putNextEntry(traceEntry);
      // The trace is cast to TraceImpl for writeTrace; any failure is ignored so the XML entry is
      // still written.
      try {
        ((TraceImpl)trace).writeTrace(zipOut);
      } catch (Exception e) {
        // ignored for FFDC
      }
      zipOut.closeEntry();
          
      // Dump the FFDC into the archive
      ZipEntry ffdcEntry = new ZipEntry(new StringBuffer(22).append("FFDC.MB.").append(name).append(".").append(dumpTime).append(".xml").toString());
      zipOut.putNextEntry(ffdcEntry);
      try {
        // The writer is flushed but not closed, because closing it would close zipOut before the
        // entry and archive are finished.
        Writer xmlOut = new OutputStreamWriter(zipOut);
        writeFFDCXML(xmlOut, theThread, theException, dumpTime);
        xmlOut.flush();
      } catch (Exception e) {
       // ignored for FFDC
      }
      zipOut.closeEntry();
      
      // Close the archive file.
      zipOut.close();
    } catch (IOException ex) {
      ioException = ex;
    } finally {
      if (zipOut != null) {
        try {
          zipOut.close();
        } catch (IOException e) {
          // ignored for FFDC
        }
      }
      if (fileOut != null) {
        try {
          fileOut.close();
        } catch (IOException e) {
          // ignored for FFDC
        }
      }
    }
    
    if (ioException != null) {
      // When the archive could not be written, the logged throwable is the original failure, not
      // the I/O error; otherwise the log gives the archive's absolute path.
      logger.severe(CLASS_NAME, METHOD_NAME, "1000", null, theException);
    } else {
      logger.severe(CLASS_NAME, METHOD_NAME, "1001", new Object[] {zipFile.getAbsolutePath()});
    }

    if(fatal){
      try {
        if (numFfdcRestarts < maxRestarts) {
          numFfdcRestarts++;
          System.gc();
          
          // restart the microbroker
          shutdownHook.restartMicrobroker();
        } else {
          // max restarts exceeded, log msg and do not restart microbroker
          logger.severe(CLASS_NAME, METHOD_NAME, "1207", new Object[] {name, new Integer(maxRestarts)});
          // remove the shutdown hook
          shutdownHook.removeShutdownHook();
        }
      } catch (BrokerException be) {
        // ignored
      }
    }
  }
  
  /**
   * Writes an XML header, then an ffdc element holding the timestamp, thread name, thread hash
   * code, exception message and stack trace. It follows these with the broker state snapshot, the
   * preferences snapshot and a Java dump, all one indent level deeper. A RuntimeException is
   * recorded as an error item so the closing tag is still written. A null writer produces no
   * output.
   */
  private void writeFFDCXML(Writer out, Thread theThread, Throwable theException, long dumpTime) throws IOException {
    
    if(out!=null) {
      final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
      
      final String XML_TAG_NAME_FFDC = "ffdc";
      final String XML_TAG_NAME_EXCEPTION_MESSAGE = "exception-message";
      final String XML_TAG_NAME_EXCEPTION = "exception";
      final String XML_INDENT_STRING = "\t";
      
      int indentLevel = 0;
      out.write(XML_HEADER);
      out.write('\n');
      out.write("<!-- The format of this XML is subject to change -->\n");
      XMLWriter ffdcXML = new XMLWriter(out, indentLevel, XML_INDENT_STRING, XML_TAG_NAME_FFDC);
      ffdcXML.tagStart();
      try{

        ffdcXML.dateItem("timestamp", dumpTime);
        ffdcXML.item("thread-name", theThread.getName());
        // The thread's hashCode is what is recorded as its id.
        ffdcXML.item("thread-id", Integer.toString(theThread.hashCode()));
        
        // A null message is written as an XML comment rather than as an empty element.
        if(theException.getMessage()!=null){
          ffdcXML.item(XML_TAG_NAME_EXCEPTION_MESSAGE, theException.getMessage());
        } else {
          ffdcXML.comment("No Exception Message");
        }
        
        StringWriter stringWriter = new StringWriter();
        // The stack trace is captured into a string so it can be written as a single item.
        theException.printStackTrace(new PrintWriter(stringWriter));
        ffdcXML.item(XML_TAG_NAME_EXCEPTION, stringWriter.toString());
        
        // Write out snapshot of the state
        writeStateSnapshot(out, 1+indentLevel, XML_INDENT_STRING);
        // Write out snapshot properties files
        try {
          // A preferences snapshot failure is recorded inside the ffdc element instead of ending
          // the dump.
          config.writeStateSnapshot(out, 1+indentLevel, XML_INDENT_STRING);
        } catch (BrokerComponentException e) {
          ffdcXML.error(e);
        }
        // Write out the Java memory dump
        VersionSupport.javaDump(dumpTime, out, 1+indentLevel, XML_INDENT_STRING, logger);
      } catch (RuntimeException re) {
        ffdcXML.error(re);
      }
      ffdcXML.tagEnd();
    }
    return;
  }
  
  /**
   * Emits a state-snapshot element containing a micro-broker element with name and version
   * attributes. The started flag appears only when initialised, and start time, up-time and
   * component snapshots (at indent +2) only when started.
   */
  public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException {
    
    final String XML_TAG_NAME_STATE_SNAPSHOT = "state-snapshot";
    final String XML_TAG_NAME_MICROBROKER = "micro-broker";
    
    XMLWriter stateSnapshotXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_STATE_SNAPSHOT);
    stateSnapshotXML.tagStart();
    XMLWriter microBrokerXML = new XMLWriter(stream, 1+indentLevel, indentString, XML_TAG_NAME_MICROBROKER);
    microBrokerXML.tagStart(new StringBuffer().append("name=\"").append(getName()).append("\" version=\"").append(MicroBrokerImpl.version).append("\"").toString());
    try {
      microBrokerXML.item("initialized", String.valueOf(isInitialised()));
      if (isInitialised()) {
        microBrokerXML.item("started", String.valueOf(isStarted()));
        if(isStarted()){                  
          microBrokerXML.dateItem("start-time", getStartTime());
          // Up-time is the current time minus startTime; for example, 5000 ms after a start at
          // 1000 it is 4000.
          microBrokerXML.timeItem("up-time", (System.currentTimeMillis() - getStartTime()));
          
          if (bridge != null) {
            bridge.writeStateSnapshot(stream, 2+indentLevel, indentString);
          }
          if (clientManager != null) {
            clientManager.writeStateSnapshot(stream, 2+indentLevel, indentString);
          }
          if (messagingEngine != null) {
            messagingEngine.writeStateSnapshot(stream, 2+indentLevel, indentString);          
          }
          if (persistence != null) {
            persistence.writeStateSnapshot(stream, 2+indentLevel, indentString);
          }
        }
      }
    } catch (RuntimeException re) {
      microBrokerXML.error(re);
    }
    microBrokerXML.tagEnd();
    stateSnapshotXML.tagEnd();
  }


  public Admin getAdmin() {
    return admin;
  }


  public String getName() {
    return name;
  }


  /**
   * A running broker is stopped with quiesce true before start runs again; if it is not started,
   * only start runs.
   */
  public void restart() throws BrokerComponentException {
    final String METHOD_NAME = "restart";
    
    if (logger != null) {
      logger.info(CLASS_NAME, METHOD_NAME, "1211");
    }
    
    if (isStarted()) {
      stop(true);
    }
    start();
  }


  public String getType() {
    return "MicroBroker";
  }

  public Trace getTrace() {
    return trace;
  }
  
  public long getStartTime() {
    return startTime;
  }
  
  /**
   * Looks up the child of the root preferences named by this broker's name.
   */
  public BrokerPreferences getPreferences() {
      return BrokerPreferences.getPreferences().node(name);    
  }  
  
  public MessagingEngine getMessagingEngine() { 
    return messagingEngine;
  }
  
  public ClientManagerProvider getClientManager() { 
    return clientManager;
  }

  public Comms getComms() {
    return comms;
  }
  
  public Persistence getPersistence() {
    return persistence;
  }
  
  public String getVersion() {
    return version;
  }
  /**
   * Integer.parseInt of the static string; initialise keeps it numeric by replacing placeholder
   * values that start with '#'.
   */
  public static int getReleaseVersion(){
    return Integer.parseInt(releaseVersion);    
  }
  public static int getServiceVersion(){
    return Integer.parseInt(serviceVersion);    
  }

  public Bridge getBridge() {
    return bridge;
  }
  
  /**
   * Assigns a new BridgeProvider to bridge, initialises it with the current preferences and
   * logger, and gives it the client manager before starting it, matching start. It needs config
   * and clientManager to be set, as they are while the broker is running.
   */
  public void bridgeLazyStart() throws BrokerComponentException {
    bridge = new BridgeProvider();
    bridge.getComponentLifecycle().initialise(config, logger, this);
    bridge.setClientManager(clientManager);
    bridge.getComponentLifecycle().start();
  }

  /**
   * Refused while STARTED is set. The method refreshes the preferences, deletes the MBLog file (an
   * undeletable file gives an IllegalStateException without a message) and then the whole data
   * directory. It then removes each child node, clears and removes the broker's own node, and
   * finally marks the broker deleted.
   */
  public void delete() throws BrokerComponentException,IllegalStateException {
    if ((this.state & STARTED ) == STARTED) {
      throw new IllegalStateException("Broker cannot be deleted while started");
    }
    
    refreshBrokerPreferences();
    
    String dataDir = config.get("DataDir", null);
    boolean success = false;
    
    if(dataDir!=null) {
      File brokerDataDir = new File(dataDir);
      if(brokerDataDir.exists()){
        
        File logFile = new File(brokerDataDir.getAbsolutePath() + File.separator + "MBLog");
        if (logFile.exists()) {
          success = logFile.delete();
          if (!success) {
            throw new IllegalStateException();
          }
        }
        deleteDataDir(brokerDataDir);
      }
    }
    
    // now we have to walk the tree and remove the nodes
    String[] names = config.childrenNames();
    // Each child node is flushed after removal, before the broker's own node is cleared and
    // removed.
    for (int i=0; i<names.length; i++) {
      config.node(names[i]).removeNode();
      config.flush();
    }
    
    config.clear();
    config.flush();
    config.sync();
    config.removeNode();
    
    deleted = true;
  }
  
  /**
   * Recurses depth-first so each subdirectory is emptied before it is deleted; the results of the
   * delete calls are not checked.
   */
  private void deleteDataDir(File dataDir) {
    String[] files = dataDir.list();
    for (int i = 0; i < files.length; i++) {

      File theFile = new File(dataDir.getAbsolutePath() + File.separator + files[i]);
      if (theFile.isDirectory()) {
        deleteDataDir(theFile);
      }
      if (theFile.exists()) {
        theFile.delete();
      }
    }
    // The directory is now empty so delete it
    dataDir.delete();  
  }


  /**
   * Forwards the request to admin, which exists only after initialise; before that, or after
   * delete, it throws.
   */
  public AdminResponse handleAdminRequest(AdminRequest request)
      throws BrokerComponentException {
    if (deleted) {
      throw new BrokerComponentException(new IllegalStateException("Broker has been deleted"));
    }
    if (admin != null) {
      return admin.handleAdminRequest(request);
    } else {
      throw new BrokerComponentException();
    }
  }

  /**
   * Treats a JVM whose String class lacks split(String) as a device, and never enables security on
   * one. Otherwise, when SecurityEnabled (default true) is set, security is turned on only if both
   * authorization and authentication are supported. setupAuthentication always runs, because it
   * also migrates the admin password. The outcome is written back to SecurityEnabled, so a broker
   * that could not enable security stores false and skips the check on later starts.
   */
  private void setupSecurity() throws BrokerComponentException {
    final String METHOD_NAME = "setupSecurity";
    
    // 1st check - determine whether this is a device
    try {
      String.class.getMethod("split", new Class[] {String.class});
    } catch (NoSuchMethodException e) {
      // device
      isDevice = true;
    }
    
    if (!isDevice && config.getBoolean("SecurityEnabled", true)) {
      setupAuthorization();
      isAuthentication = ClassesUtils.isSupportedOnJVM(BrokerDefaults.AUTHENTICATION_REQUIRED_CLASSES);
      logger.fine(CLASS_NAME, METHOD_NAME, "21000",new Object[] {isAuthentication ? "supported" : "not supported"});
      isSecurityOn = isAuthentication && isAuthorization;
      if (isSecurityOn) {
        try {
          isMicroACLParseError = false;
          // The access controller is initialised before the logger is handed to it, which is why
          // setLogger comes after initialise.
          accessController.initialise();
          // Can only configure MicroACLAccessController with logger, once the logger has been instantiated and initialised
          if (accessController instanceof MicroACLAccessController) {
            ((MicroACLAccessController)accessController).setLogger(logger);
          }
        } catch (Exception e) {
          // The controller's isXMLParseError decides between the parse message 1300 and the
          // general message 1301, and also sets the flag that start checks.
          if (accessController instanceof MicroACLAccessController) {
            MicroACLAccessController microACLAccessController = (MicroACLAccessController)accessController;
            isMicroACLParseError = microACLAccessController.isXMLParseError();
          }
          if (isMicroACLParseError) {
            logger.severe(CLASS_NAME, METHOD_NAME, "1300",new String[] {e.getMessage()});
          } else {
            logger.severe(CLASS_NAME, METHOD_NAME, "1301",new String[] {e.getMessage()});              
          }
          throw new BrokerComponentException(e);
        }
      } else {
        // Clearing all three ensures the plain client manager is chosen and getAccessController
        // returns null.
        isAuthentication = false;
        isAuthorization = false;
        accessController = null;
      }
    }
    setupAuthentication();
    
    config.putBoolean("SecurityEnabled", isSecurityOn);
    config.flush();
    config.sync();
    logger.fine(CLASS_NAME, METHOD_NAME, "21004",new Object[] {isSecurityOn ? "enabled" : "not enabled"});
  }
  
  public SSLSocketFactoryFactory getSSLSocketFactoryFactory() {
    return sslSocketFactoryFactory;
  }

  /**
   * Obtains the controller from the factory, turning any Exception or Error into a
   * BrokerComponentException. If the controller is supported on this JVM, a MicroACL controller
   * gets a default ACL file and is configured with DataDir/micro-acl.xml. An unsupported
   * controller is dropped and authorization stays off.
   */
  private void setupAuthorization() throws BrokerComponentException {
    final String METHOD_NAME = "setupAuthorization";
    
    try {
      accessController = AccessControllerFactory.getInstance();
    } catch (Exception e) {
      throw new BrokerComponentException(e);
    }
    
    boolean isSupportedOnJVM;
    try {
      isSupportedOnJVM = accessController.isSupportedOnJVM();
    } catch (Error e) {
      throw new BrokerComponentException(e);
    }
    
    logger.fine(CLASS_NAME, METHOD_NAME, "21001",new Object[] {isSupportedOnJVM ? "supported" : "not supported"});
    
    if (isSupportedOnJVM) {
      logger.fine(CLASS_NAME, METHOD_NAME, "21002",new Object[] {accessController.getClass().getName()});

      if (accessController instanceof MicroACLAccessController) {
        MicroACLAccessController microACLAccessController = (MicroACLAccessController)accessController;
        // the access controller is Microbroker which requires a configuration file
        createDefaultACLFile();
        String dataDirString = config.get("DataDir", null);
        File dataDirFile = new File(dataDirString);
        String microACLPathname = dataDirFile.getAbsolutePath() + File.separator + "micro-acl.xml";
        microACLAccessController.configure(microACLPathname);
      }

      isAuthorization = true;
    } else {
      isAuthorization = false;
      accessController = null;
    }
  }
  
  /**
   * The admin user is migrated first, even when security is off. With the MICROBROKER_DEFAULT
   * module, a missing DataDir/micro-pwd file only produces a warning.
   */
  private void setupAuthentication() throws BrokerComponentException{
    final String METHOD_NAME = "setupAuthentication";
    
    migrateAdminUser();

    if (isSecurityOn) {
      String authModule = config.get("AuthenticationModule", null);
      logger.fine(CLASS_NAME, METHOD_NAME, "21005",new Object[] {authModule});
      if (authModule != null && authModule.equals("MICROBROKER_DEFAULT")) {
        String dataDir = config.get("DataDir", null);
        File passwordFile = new File(new File(dataDir).getAbsolutePath() + File.separator + "micro-pwd");
        if (!passwordFile.exists()) {
          logger.warning(CLASS_NAME, METHOD_NAME, "1313",new Object[] { passwordFile.getAbsolutePath() });
          logger.fine(CLASS_NAME, METHOD_NAME, "21006",new Object[] { passwordFile.getAbsolutePath() });
        } else {
          logger.fine(CLASS_NAME, METHOD_NAME, "21007",new Object[] { passwordFile.getAbsolutePath() });
        }        
      }
    }
  }

  // Create 'micro-acl.xml' in $DataDir
  private void createDefaultACLFile() throws BrokerComponentException {
    final String METHOD_NAME = "createDefaultACLFile";
    
    String dataDir = config.get("DataDir", null);
    File brokerDataDir = new File(dataDir);
    
    if(!brokerDataDir.exists()){
      brokerDataDir.mkdirs();
    }
    
    String dataSourceFilename = brokerDataDir.getAbsolutePath() + File.separator + "micro-acl.xml";
    logger.fine(CLASS_NAME, METHOD_NAME, "21003",new Object[] {dataSourceFilename});
    File dataSourceFile = new File(dataSourceFilename);
    if (!dataSourceFile.exists()) {    
      // read the default micro-acl file from the classpath
      InputStream inputstream = getClass().getResourceAsStream(DEFAULT_ACL_REPOSITORY_CLASSPATH_FILENAME);
      if (null == inputstream) {
        Throwable cause = new IllegalStateException("Default authorization data source file (" + DEFAULT_ACL_REPOSITORY_CLASSPATH_FILENAME + ") does not exist.");
        throw new BrokerComponentException(cause);
      }
      
      logger.info(CLASS_NAME, METHOD_NAME, "1304",new Object[] {dataSourceFilename});
      
      // now write the resource to the filesystem
      copyACLFile(inputstream, dataSourceFile);
    }
  }
  
  /**
   * Copies line by line, replacing the first "Admin" on each line with the configured AdminUser.
   * For example, a line <user name="Admin"/> with AdminUser "ops" becomes <user name="ops"/>.
   * indexOf matches the substring anywhere in the line. Reading and writing use the platform
   * default charset, and newLine writes platform line endings.
   */
  private void copyACLFile(InputStream inputStream, File outputFile) throws BrokerComponentException {
    // Replace Admin user in default micro-acl.xml file
    String adminUser = config.get("AdminUser", null);
    String adminInACL = "Admin";
    
    BufferedReader bis = null;
    BufferedWriter bos = null;
    try {
      bis = new BufferedReader (new InputStreamReader(inputStream));
      bos = new BufferedWriter(new FileWriter(outputFile));
      String in = null;
      while ((in = bis.readLine()) != null){
        StringBuffer sin = new StringBuffer(in);
        // Replace the first 'Admin' instance on each line with the configured AdminUser.
        if (adminUser != null) {
          int index = sin.indexOf(adminInACL);
          if(index != -1){
            sin = sin.replace(index, index+adminInACL.length(), adminUser);
          }
        }
        bos.write(sin.toString());
        bos.newLine();
      }
      bos.flush();
      bis.close();
      bos.close();
    } catch (FileNotFoundException e) {
      throw new BrokerComponentException(e);
    } catch (IOException e) {
      throw new BrokerComponentException(e);
    } catch (SecurityException e) {
      throw new BrokerComponentException(e);
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
          // ignored
        }
      }
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException e) {
          // ignored
        }
      }
    }
  }
  
  public AccessController getAccessController() {
    return accessController;
  }
  
  
  private void migrateAdminUser() throws BrokerComponentException {
    final String METHOD_NAME = "migrateAdminUser";
    
    try {
      // get the admin user and password
      String adminUser = config.get("AdminUser", null);
      String adminPasswd = config.get("AdminPwd", null);
      
      if (adminUser != null && adminPasswd != null) {      
        
        if (!adminPasswd.startsWith("{xor}")) {

          if (isSecurityOn) {
            String authModule = config.get("AuthenticationModule", null);          
            if (authModule == null || (authModule != null && authModule.equals("MICROBROKER_DEFAULT"))) {
              if (authModule == null) {
                authModule = "MICROBROKER_DEFAULT";
                config.put("AuthenticationModule", authModule);
              }
            
              // move the admin user from the broker preferences to the micro-pwd default password 
              // file, which may or may not already exist.
              String dataDir = config.get("DataDir", null);
              File brokerDataDir = new File(dataDir);
              // password filename
              String pwdfile = brokerDataDir.getAbsolutePath() + File.separator + "micro-pwd";
              
              DefaultPasswordManagement pwd = new DefaultPasswordManagement(name, true, pwdfile, true);
              
              boolean userExists = false;
              
              try {
                userExists = pwd.userExists(adminUser);
              } catch (PasswordManagementException e) {
                // A PasswordManagementException with no cause, or whose cause is
                // FileNotFoundException, is treated as "user not present" and falls through to
                // addUser.
                if (e.getCause() != null && !(e.getCause() instanceof FileNotFoundException)) {
                  // bubble up the exception
                  throw e;
                }
                // a missing password file is tolerated; the user is added below
              }
              
              if (!userExists) {
                pwd.addUser(adminUser, adminPasswd);
              }
              pwd = null;
            }
          }
          String passwd = SSLSocketFactoryFactory.obfuscate(adminPasswd.toCharArray());
          config.put("AdminPwd", passwd);
          config.flush();
          config.sync();
        }
      }
    } catch (PasswordManagementException e) {
      // The flag makes start log a severe message. The rethrown exception carries the underlying
      // cause when there is one.
      isMigrationAdminUserError = true;
      if (e.getCause() != null) {
        logger.severe(CLASS_NAME, METHOD_NAME, "1312",new Object[] { e.getCause().getLocalizedMessage() });
        throw new BrokerComponentException(e.getCause());
      } else {
        logger.severe(CLASS_NAME, METHOD_NAME, "1312",new Object[] { e.getLocalizedMessage() });
        throw new BrokerComponentException(e);
      }
    }
  }
}
