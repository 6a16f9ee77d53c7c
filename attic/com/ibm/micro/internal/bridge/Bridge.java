/*
 * Runs the broker's bridge by reading pipe definitions from preferences, building a Pipe for each,
 * and driving their connections through a transmission control component configured by a
 * connection policy. initialise must run first. It sets trace and log, takes the client comms
 * manager from the stack manager, and registers connection and transformation factories in the
 * global registries. It then starts transmission control from the "ActiveTransmissionControl"
 * node, writing an always-connected default when that node is absent, registers itself as
 * listener, and only then creates the pipes. Transmission control then calls back into
 * handleEvent, which fans transmit-state changes out to the pipes and passes message and
 * connection events back to it. shutdown stops transmission control, shuts the pipes down, and
 * unregisters what initialise registered.
 */
package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.AddPrefixToResourceNameFactory;
import com.ibm.micro.bridge.transformation.AddSuffixToResourceNameFactory;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.SetResourceNameFactory;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.bridge.transformation.TransformationRegistryProvider;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.bridge.administration.BridgeAdminComponent;
import com.ibm.micro.internal.bridge.connection.mqtt.MQTTConnectionFactory;
import com.ibm.micro.internal.bridge.transmissionControl.impl.AlwaysConnectedConnectionPolicyDefinitionImpl;
import com.ibm.micro.internal.bridge.transmissionControl.impl.CalendarConnectionPolicyDefinitionImpl;
import com.ibm.micro.internal.bridge.transmissionControl.impl.ManualConnectionPolicyDefinitionImpl;
import com.ibm.micro.internal.bridge.transmissionControl.impl.MessageBasedConnectionPolicyDefinitionImpl;
import com.ibm.micro.internal.bridge.transmissionControl.impl.TariffBasedConnectionPolicyDefinitionImpl;
import com.ibm.micro.internal.bridge.transmissionControl.impl.TransmissionControlExceptionConverter;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.transmissionControl.TransmissionControlAsynchronousExceptionHandler;
import com.ibm.micro.internal.transmissionControl.TransmissionControlComponent;
import com.ibm.micro.internal.transmissionControl.TransmissionControlException;
import com.ibm.micro.internal.transmissionControl.TransmissionControlFactory;
import com.ibm.micro.internal.transmissionControl.TransmissionControlListener;
import com.ibm.micro.internal.transmissionControl.events.MessageEvent;
import com.ibm.micro.internal.transmissionControl.events.MessageReceivedEvent;
import com.ibm.micro.internal.transmissionControl.events.MessageSentEvent;
import com.ibm.micro.internal.transmissionControl.events.MessageToSendEvent;
import com.ibm.micro.internal.transmissionControl.events.PhysicalConnectionEvent;
import com.ibm.micro.internal.transmissionControl.events.TransmissionControlEvent;
import com.ibm.micro.internal.transmissionControl.events.TransmissionStateEvent;
import com.ibm.micro.internal.transmissionControl.policyDefinitions.ConnectionPolicyDefinition;
import com.ibm.micro.modules.spi.ModuleFactory;
import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.ClientCommsManager;
import com.ibm.micro.trace.core.Trace;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Acts both as the pipe admin and configuration facade and as the listener and asynchronous
 * exception handler of its own TransmissionControlComponent, so calls flow into and out of this
 * object.
 */
public class Bridge implements BridgeAdmin, BridgeConfig, TransmissionControlListener, TransmissionControlAsynchronousExceptionHandler
{

  /**
   * Supplied in initialise and handed to every pipe's initialise.
   */
  private BridgeStackManager stackManager;
  /**
   * The log picks up this handler only when getLog first builds it, so it must be set before that
   * first call.
   */
  private FFDC bridgeffdc;

  /**
   * Null until getPipes first runs and again after shutdown; shutdown and handleEvent test the
   * field directly so that they do not create an empty list.
   */
  private Vector/*<Pipe>*/ pipesTable;

  /**
   * Built lazily by getLog and closed in shutdown.
   */
  private com.ibm.micro.eventlog.ComponentLog log;
  /* define a string constant that can be used with as a component name a 
   * component moniker */
  private static final java.lang.String BRIDGE_IDENTIFIER = "bridge";
  /**
   * Base name of the resource bundle that getLog loads as the message catalog.
   */
  private static final java.lang.String BRIDGE_MSG_CAT_NAME = "com.ibm.micro.internal.bridge.bridgemsgs";
  /**
   * Null until initialise assigns it, so every method that traces needs initialise to have run.
   */
  private Trace trace = null;


  private static Bridge instance = null;

  private String bridgeName = null;

  /**
   * Set to the "Bridge" child of the broker configuration node; pipePrefs is its "pipe" child,
   * with one child node per pipe, and transmissionControlPrefs is its "transmission" child.
   */
  private BrokerPreferences bridgePrefs = null;
  private BrokerPreferences pipePrefs = null;
  private BrokerPreferences transmissionControlPrefs = null;
  private BridgeAdminComponent adminProcessor;

  /**
   * Taken from the stack manager in initialise and passed to each pipe.
   */
  private ClientCommsManager clientCommsMgr = null;
  /**
   * Holds only the factories whose registration succeeded, so that unregistering at shutdown
   * touches exactly those.
   */
  private Vector mConnectionFactories = null;
  private Vector mTransformationFactories = null;
  private Vector mTransmissionControlFactories = null;

  /**
   * Created in initialise; every transmission method below delegates to it.
   */
  private TransmissionControlComponent transmissionControl = null;

  /**
   * Highest message priority reported by any MessageSentEvent so far. It starts at 0 and is only
   * ever raised in this code.
   */
  private int currentHighestPriority = 0;
  /**
   * Lets startTransmissionControl stop a running control before it starts again with a new policy.
   */
  private boolean transmissionControlStarted = false;

  public final static String BRIDGE_NAMESPACE = "bridge:";


  /**
   * Gets the pipes. The the first call creates an empty collection
   * 
   * @return the pipes
   */
  public Vector/*<Pipe>*/ getPipes() {
    // Callers always get a non-null list; after shutdown a later call starts a fresh empty one.
    if (pipesTable == null) {
      pipesTable = new Vector();
    }
    return pipesTable;
  }

  /* Bridge accessors */
  public BrokerPreferences getPipePreferences() {
    // Null before initialise has run.
    return pipePrefs;
  }
  
  
  /**
   * Creates one pipe per child node of the pipe preferences, in the order childrenNames returns
   * them. A BridgeException from any pipe propagates and ends initialisation.
   */
  private void createPipes() throws BridgeException {
    try {
      String pipes[] = pipePrefs.childrenNames();
      for (int i=0; i < pipes.length; i++) {
        createPipe(pipePrefs.node(pipes[i]));
      }
    } catch (com.ibm.micro.spi.BrokerComponentException bce) {
      // ignored: the remaining pipes are not created
    }
  }


  /**
   * Requires non-null preferences with a non-empty "name" under the "connection" node, otherwise
   * it throws. The new pipe is added to the list before its initialise runs.
   */
  public Pipe createPipe(BrokerPreferences pipePrefs) throws BridgeException, BrokerComponentException {
    if (pipePrefs == null) {
      throw new BridgeException(2018L);
    }
    
    String pipeName = pipePrefs.name();

    getLog().info(2006L, new Object[] {pipeName});

    BrokerPreferences connectionPrefs = pipePrefs.node("connection");
    String connectionKey = connectionPrefs.get("name", null);

    // A missing or empty connection name is rejected; a name made only of spaces passes this
    // check.
    if ((connectionKey == null) || connectionKey.equalsIgnoreCase("")) {
      throw new BridgeException(2024L);
    }

    Pipe pipe = new Pipe(this, pipePrefs, this);
    getPipes().add(pipe);

    pipe.initialise(clientCommsMgr, stackManager, this);

    // set initial connection retry values from TransmissionControl prefs
    try {
      // Pipe.setRetryParameters takes duration first and interval second, the reverse of the
      // getter order used in transmissionControlStart. If the policy cannot be read, the pipe is
      // returned without retry values set here.
      pipe.setRetryParameters(transmissionControl.getConnectionPolicyDefinition().getConnectionRetryDuration(),
          transmissionControl.getConnectionPolicyDefinition().getConnectionRetryInterval());
    } catch (TransmissionControlException tce) {
      // Do nothing
    }
    
    return pipe;
  }

  /**
   * Tries to stop every pipe rather than halting at the first failure. It collects the names of
   * failing pipes and throws one exception listing them; for example, failing pipes "a" and "b"
   * give the insert " a b". An empty list is logged and returns normally.
   */
  public void stopPipes() throws BridgeException {
    getTrace().traceNoArgs((byte) 1, this, (short) 15004);
    boolean errors = false;
    String pipesNotStopped = "";

    if (getPipes().size() == 0) {
      getLog().info(2032L);
    }

    // Only BridgeException is caught per pipe; any other exception leaves the loop and skips the
    // remaining pipes.
    for (Iterator pipeKeys = getPipes().listIterator(); pipeKeys.hasNext();) {
      Pipe pipe = (Pipe) pipeKeys.next();
      try {
        stopPipe(pipe);
      } catch (BridgeException be) {
        errors = true;
        pipesNotStopped = pipesNotStopped + " " + pipe.getName();
      }
    }

    if (errors) {
      BridgeException be = new BridgeException(2028L, new Object[] {pipesNotStopped});
      getLog().error(2028L, new Object[] {pipesNotStopped});
      throw be;
    }
  }

  /**
   * Passing false to Pipe.stop is the ordinary stop; purgePipe passes true.
   */
  public void stopPipe(Pipe pipe) throws BridgeException {

    /* inform operator that message stopping the pipe  */
    getLog().info(2005L, new Object[] {pipe.getName()});
    // Logged before and after the stop, so a throwing stop leaves only the first message.
    pipe.stop(false);
    getLog().info(2022L, new Object[] {pipe.getName()});
  }

  /**
   * Starts every pipe, building the list of failures the same way stopPipes does. Only a thrown
   * BridgeException counts as a failure; a false result from startPipe is not counted.
   */
  public void startPipes() throws BridgeException {
    getTrace().traceNoArgs((byte) 1, this, (short) 15002);
    boolean errors = false;
    String pipesNotStarted = "";

    if (getPipes().size() == 0) {
      getLog().info(2031L);
    }

    for (Iterator pipeKeys = getPipes().listIterator(); pipeKeys.hasNext();) {
      Pipe pipe = (Pipe) pipeKeys.next();
      try {
        startPipe(pipe);
      } catch (BridgeException be) {
        errors = true;
        pipesNotStarted = pipesNotStarted + " " + pipe.getName();
      }
    }

    if (errors) {
      BridgeException be = new BridgeException(2027L, new Object[] {pipesNotStarted});
      getLog().error(2027L, new Object[] {pipesNotStarted});
      throw be;
    }
  }

  public boolean startPipe(Pipe pipe) throws BridgeException {
    /* inform operator of start of the pipe   */
    getLog().info(2004L, new Object[] {pipe.getName()});
    // Returns Pipe.start's result unchanged.
    boolean success = pipe.start();
    return success;
  }

  /**
   * Transmission control is stopped before the pipes shut down. Then the factories are
   * unregistered, this listener is removed, and the fields are cleared.
   */
  public void shutdown() throws BrokerComponentException {
    getTrace().traceNoArgs((byte) 1, this, (short) 15001);

    getLog().info(2009L, null);

    stopTransmissionControl();

    try {
      if (pipesTable != null) {
        // A BridgeException from one pipe ends this loop, so later pipes are not shut down, but
        // the cleanup below still runs.
        for (Iterator pipeKeys = getPipes().listIterator(); pipeKeys.hasNext();) {
          Pipe pipe = (Pipe) pipeKeys.next();
          pipe.shutdown();
        };
      }
    } catch (BridgeException e) {
      // Logs the exception's cause rather than the exception itself.
      getLog().error(2090L, null, e.getCause());
    }

    // Clean up the unused resources
    unregisterConnectionFactories();
    unregisterTransformationFactories();
    unregisterTransmissionControl();

    // Clearing the list makes any later getPipes call return a new empty Vector.
    pipesTable = null;
    instance = null;
    adminProcessor = null;

    if (log != null) {
      log.close();
    }
  }

  public com.ibm.micro.eventlog.ComponentLog getLog() {
    if (log == null) {
      // ResourceBundle.getBundle throws MissingResourceException if the catalog cannot be found.
      ResourceBundle messageCatalog = ResourceBundle.getBundle(BRIDGE_MSG_CAT_NAME);
      log = new com.ibm.micro.eventlog.ComponentLog(messageCatalog, BRIDGE_IDENTIFIER);
      // Uses whatever FFDC handler is set at the moment the log is built; a later change to
      // bridgeffdc does not reach it.
      log.setFfdc(bridgeffdc);
    }
    return log;
  }

  public String getName() {
    return bridgeName;
  }

  /**
   * The order of steps is needed for the following reasons. Trace is set first because it is used
   * straight away. The FFDC handler must precede the first getLog call. Transmission control must
   * be running before createPipes, because createPipe reads its retry values. A null ffdcHandler
   * or stackManager throws a BridgeException before any factory is registered.
   */
  public void initialise(BrokerPreferences config, BridgeStackManager stackManager, FFDC ffdcHandler, Trace trace)
      throws BridgeException, BrokerComponentException {

    this.trace = trace;

    getTrace().traceNoArgs((byte) 1, this, (short) 15000);

    if (ffdcHandler != null) {
      // Stores the FFDC handler and builds the log with it; the name argument is not used by
      // initialiseLog.
      this.initialiseLog("BridgeLog", ffdcHandler);
      getLog().info(2007L);
    } else {
      throw new BridgeException(2025L);
    }

    if (stackManager != null) {
      this.stackManager = stackManager;
      clientCommsMgr = stackManager.getClientCommsManager();
    } else {
      throw new BridgeException(2025L);
    }

    /* assign preferences to member variable */
    this.bridgePrefs = config.node("Bridge");

    registerConnectionFactories();
    registerTransformationFactories();

    // Prepare the Transmission Control listener

    this.transmissionControlPrefs = bridgePrefs.node("transmission");
    // Each initialise creates a fresh component.
    this.transmissionControl = TransmissionControlFactory.createTransmissionControl();
    try {
      // On failure the exception is converted only to obtain a message id and inserts for trace
      // and log; the caller receives a BrokerComponentException wrapping the original.
      transmissionControl.initialise(trace, ffdcHandler, getLog(), this);
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace()
          .traceTwoArgs((byte) 1, this, (short) 17517, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
    ConnectionPolicyDefinition cpd = null;

    // Create and configure the Transmission Control
    if (getTransmissionControlPreferences().nodeExists("ActiveTransmissionControl")) {
      BrokerPreferences cpdPrefs = getTransmissionControlPreferences().node(
          "ActiveTransmissionControl");

      getTrace()
          .traceOneArg((byte) 1, this, (short) 15082, cpdPrefs.get("name", "?"));

      // The result is passed on even if conversion failed and returned null.
      cpd = convertPrefsConnectionPolicy(cpdPrefs);
      startTransmissionControl(cpd);
    } else {
      // there's no active TransmissionControl in prefs,
      // create the default (AlwaysConnectedConnectionPolicy
      BrokerPreferences cpdPrefs = getTransmissionControlPreferences().node(
          "ActiveTransmissionControl");

      cpdPrefs.put("name", String.valueOf("AlwaysConnectedConnectionPolicyDefinition"));
      cpdPrefs.put("connectionRetryInterval",
          String.valueOf(AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_INTERVAL));
      cpdPrefs.put("connectionRetryDuration",
          String.valueOf(AlwaysConnectedConnectionPolicyDefinitionImpl.DEFAULT_CONNECTION_RETRY_DURATION));
      cpdPrefs.sync();
      getTrace()
          .traceOneArg((byte) 1, this, (short) 15083, cpdPrefs.get("name", "?"));

      createTransmissionControl(cpdPrefs);
    }
    // The listener is registered only after the control has been started.
    transmissionControl.registerTransmissionControlListener(this);
    
    // At this point the pipe list is still empty, so the outbound counts that
    // startTransmissionControl passed above were both 0.
    this.pipePrefs = bridgePrefs.node("pipe");
    createPipes();

    if (getPipes().isEmpty()) {
      getLog().info(2008L);
    }

    getLog().info(2001L);
  }

  /**
   * These three getters create their Vector on first use, so the add calls never see null.
   */
  private Vector/*<ModuleFactory>*/ getConnectionFactories() {
    if (mConnectionFactories == null) {
      mConnectionFactories = new Vector();
    }
    return mConnectionFactories;
  }

  private Vector/*<TransformationFactory>*/ getTransformationFactories() {
    if (mTransformationFactories == null) {
      mTransformationFactories = new Vector();
    }
    return mTransformationFactories;
  }

  private Vector/*<TransmissionControlFactory>*/ getTransmissionControlFactories() {
    if (mTransmissionControlFactories == null) {
      mTransmissionControlFactories = new Vector();
    }
    return mTransmissionControlFactories;
  }
  /**
   * Registers this Bridge's custom connection factories
   */
  private void registerConnectionFactories() {
    getTrace().traceNoArgs((byte) 1, this, (short) 15040);

    // Build an array of ModuleFactory instances
    ModuleFactory mqttFactory = new MQTTConnectionFactory();
    ModuleFactory[] factories = {mqttFactory};
    ModuleRegistry phReg = ModuleRegistry.INSTANCE;

    // Iterate over the array and register each factory
    for (int i = 0; i < factories.length; i++) {
      try {
        phReg.registerModuleFactory(factories[i]);
        // Keep a reference to this factory in case we need to unregister it
        // later
        getConnectionFactories().add(factories[i]);
      } catch (RegistryException e) {
        getLog().warning(2304L, 
        		new Object[] {factories[i].getName(), e.getMessage()});
      }
    }
  }

  /**
   * Registers the prefix, suffix and set-name transformation factories. Each failure is logged and
   * skipped, and only successful ones are kept for unregistering.
   */
  private void registerTransformationFactories() {
    getTrace().traceNoArgs((byte) 1, this, (short) 15041);

    TransformationFactory prefixFactory = new AddPrefixToResourceNameFactory();
    TransformationFactory suffixFactory = new AddSuffixToResourceNameFactory();
    TransformationFactory setResouceNameFactory = new SetResourceNameFactory();
    TransformationFactory[] factories = {prefixFactory, suffixFactory, setResouceNameFactory};
    TransformationRegistryProvider transReg = TransformationRegistryProvider.getInstance();
    for (int i = 0; i < factories.length; i++) {
      try {
        transReg.registerTransformationFactory(factories[i]);
        // Keep a reference to this factory in case we need to unregister it later
        getTransformationFactories().add(factories[i]);
      } catch (RegistryException e) {
        getLog().warning(2301L, 
        		new Object[] {factories[i].getName(), e.getMessage()});

      }
    }
  }

  /**
   * Unregisters each kept factory, logging any failure and carrying on with the rest. The list is
   * then dropped, so a second call does nothing.
   */
  private void unregisterConnectionFactories() {
    getTrace().traceNoArgs((byte) 1, this, (short) 15043);

    ModuleFactory factory = null;
    if (mConnectionFactories != null) {
      for (int i = 0; i < mConnectionFactories.size(); i++) {
        try {
          factory = (ModuleFactory) mConnectionFactories.elementAt(i);
          ModuleRegistry.INSTANCE.unregisterModuleFactory(factory);
          // Cleared after success, so inside the catch the variable still names the factory that
          // failed.
          factory = null;
        } catch (RegistryException e) {
          getLog().error(2305L, 
          		new Object[] {factory.getName(), e.getMessage()});
        }
      }
      mConnectionFactories = null;
    }
  }

  /**
   * Works the same way as unregisterConnectionFactories, but uses the transformation registry.
   */
  private void unregisterTransformationFactories() {
    getTrace().traceNoArgs((byte) 1, this, (short) 15044);

    TransformationFactory factory = null;
    if (mTransformationFactories != null) {
      for (int i = 0; i < mTransformationFactories.size(); i++) {
        try {
          factory = (TransformationFactory) mTransformationFactories.elementAt(i);
          TransformationRegistryProvider.getInstance().unregisterTransformationFactory(factory);
          factory = null;
        } catch (RegistryException e) {
          getLog().error(2303L,
          		new Object[] {factory.getName(), e.getMessage()});
        }
      }
      mTransformationFactories = null;
    }
  }

  /**
   * A failure here is logged and not thrown, and transmissionControlStarted then stays true.
   */
  private void stopTransmissionControl() {
    // Stop the transmission control
    try {
      transmissionControl.stop();
      transmissionControlStarted = false;
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17518, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
    }
  }

  /**
   * Only removes the listener; the component reference itself is kept.
   */
  private void unregisterTransmissionControl() {
    transmissionControl.removeTransmissionControlListener(this);
  }

  /**
   * If the log already exists, it keeps the handler it was built with and only the field changes.
   */
  private com.ibm.micro.eventlog.ComponentLog initialiseLog(
      java.lang.String bridgeName, FFDC ffdcHandler) {

    bridgeffdc = ffdcHandler;
    com.ibm.micro.eventlog.ComponentLog pipeLog = this.getLog();
    return pipeLog;
  }

  /**
   * @param pipeName the pipe's name
   * @return if the pipe is running
   */
  public boolean isPipeRunning(String pipeName) throws BridgeException {
    // Finds the pipe by name in the in-memory list through Pipe.getPipeByName.
    Pipe p = Pipe.getPipeByName(getPipes(), pipeName);
    return p.isRunning();
  }

  /**
   * @param pipeName the pipe's name
   * @return the encoded pipe
   */
  public AdminResponse encodePipe(String pipeName)
      throws BridgeException, com.ibm.micro.spi.BrokerComponentException {
    Pipe p = Pipe.getPipeByName(getPipes(), pipeName);
    return p.encode();
  }

  public boolean purgePipe(Pipe pipe) throws BridgeException {
    // Passes true to Pipe.stop, unlike the false used by stopPipe, and returns its result.
    return pipe.stop(true);

  }

  /**
   * Deletes the pipe, removes it from the in-memory list, and then syncs the preferences. A sync
   * failure goes to FFDC and is not thrown, so the pipe is gone from memory even if persisting
   * failed.
   */
  public void deletePipe(Pipe pipe) throws BridgeException {
    /* inform operator that bridge has begun step of removing pipe */
    getLog().info(2029L, new Object[] {pipe.getName()});

    pipe.delete();

    getPipes().remove(pipe);
    try {
      // persist the removed preferences
      pipePrefs.sync();
    } catch (BrokerComponentException e) {
      // FFDC
      getLog().ffdc(e, true);
    }

    /* inform operator that the pipe has been deleted  */
    getLog().info(2016L, new Object[] {pipe.getName()});
  }

  public String[] getPipeNames() throws BrokerComponentException {
    // Names come from the preferences, not from getPipes, so they can include a pipe whose
    // creation stopped during createPipes.
    return pipePrefs.childrenNames();
  }

  public Trace getTrace() {
    return trace;
  }

  /**
   * @return Returns the transmission control preferences.
   */
  public BrokerPreferences getTransmissionControlPreferences() {
    return transmissionControlPrefs;
  }

  /**
   * Turn a BrokerPreferences TransmissionControl into the ConnectionPolicyDefinition
   * @param newPrefs
   * @return ConnectionPolicyDefinition that corresponds with the preferences
   */
  private ConnectionPolicyDefinition convertPrefsConnectionPolicy(BrokerPreferences newPrefs)
      throws BrokerComponentException {

    try {
      ConnectionPolicyDefinition cpd = null;
      if (newPrefs.get("name", "").equals("CalendarConnectionPolicyDefinition")) {
        cpd = new CalendarConnectionPolicyDefinitionImpl(newPrefs);
      } else if (newPrefs.get("name", "").equals(
          "AlwaysConnectedConnectionPolicyDefinition")) {
        cpd = new AlwaysConnectedConnectionPolicyDefinitionImpl(newPrefs);
      } else if (newPrefs.get("name", "").equals(
          "MessageBasedConnectionPolicyDefinition")) {
        cpd = new MessageBasedConnectionPolicyDefinitionImpl(newPrefs);
      } else if (newPrefs.get("name", "").equals(
          "TariffBasedConnectionPolicyDefinition")) {
        cpd = new TariffBasedConnectionPolicyDefinitionImpl(newPrefs);
      } else if (newPrefs.get("name", "").equals(
          "ManualConnectionPolicyDefinition")) {
        cpd = new ManualConnectionPolicyDefinitionImpl(newPrefs);
      } else {
        cpd = new AlwaysConnectedConnectionPolicyDefinitionImpl(newPrefs);
        getLog().warning(4001L, new Object[]{newPrefs.name()});
      }

      return cpd;
    } catch (BridgeException e) {

      getLog().error(2800L, e.getInserts());
    }
    return null;
  }
  /**
   * Create an ConnectionPolicyDefinition based on provided parameters.
   * 
   * @param newPrefs
   */
  public void createTransmissionControl(BrokerPreferences newPrefs) throws BrokerComponentException {

    ConnectionPolicyDefinition cpd = convertPrefsConnectionPolicy(newPrefs);

    startTransmissionControl(cpd);

  }
  
/**
 * Like every wrapper below, it converts a TransmissionControlException to a BridgeException only
 * for its message id and inserts, traces and logs that, and throws a BrokerComponentException
 * wrapping the original.
 */
public void transmissionControlStart() throws BrokerComponentException {
    try {
      transmissionControl.transmitStart();
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17519, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
  }

public void transmissionControlStart(int retryInterval, int retryDuration, int idleTimeout)
      throws BrokerComponentException {
    try {
      // Arguments are forwarded in the same order they arrive: interval, duration, then idle
      // timeout.
      transmissionControl.transmitStart(retryInterval, retryDuration, idleTimeout);
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17520, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
  }

public void transmissionControlStop() throws BrokerComponentException {
    try {
      transmissionControl.transmitStop();
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17521, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
  }

  /**
   * Instructs TransmissionControl to transmit based on the current Connection Policy
   * @throws BrokerComponentException
   */
  public void transmitAsPolicy() throws BrokerComponentException {
    try {
      transmissionControl.transmitAsPolicy();
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17522, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
  }

public boolean isTransmit() {
    boolean response = false;
    try {
      // If the query fails, false is returned and the failure goes to FFDC instead of being
      // thrown.
      response = transmissionControl.isTransmit();
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17523, e.getClass().getName(), new Long(be.getMsgId()));
      log.ffdc(be.getMsgId(), be.getInserts(), e, false);
    }
    return response;
  }

public ConnectionPolicyDefinition getConnectionPolicyDefinition() throws BrokerComponentException {

    try {
      return transmissionControl.getConnectionPolicyDefinition();
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17524, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
  }

  /**
   * Starts TransmissionControl with the specified ConnectionPolicyDefinition
   * @param cpd
   * @throws BrokerComponentException
   */
  public void startTransmissionControl(ConnectionPolicyDefinition cpd) throws BrokerComponentException {
    // Configure TransmissionControl with the provided ConnectionPolicyDefinition (cpd)
    try {
      if (transmissionControlStarted) {
        stopTransmissionControl();
      }

      // Set transmission control's message counters from the pipes' outbound buffers
      transmissionControl.initialiseMessageCounts(getOutboundBufferSize(), getMaximumPriorityForOutboundBuffer());
      transmissionControl.start(cpd);
      transmissionControlStarted = true;
    } catch (TransmissionControlException e) {
      BridgeException be = TransmissionControlExceptionConverter.convertException(e);
      getTrace().traceTwoArgs((byte) 1, this, (short) 17513, e.getClass().getName(), new Long(be.getMsgId()));
      getLog().error(be.getMsgId(), be.getInserts());
      throw new BrokerComponentException(e);
    }
  }

  public void handleEvent(TransmissionControlEvent event) throws TransmissionControlException {
    if (event instanceof TransmissionStateEvent) {
      TransmissionStateEvent transmissionEvent = (TransmissionStateEvent) event;

      // We now need to signal to all pipes that we need to either  (re)connect or disconnect

      getTrace().traceThreeArgs((byte) 8, this, (short) 17500, new Boolean(transmissionEvent.isTransmit()), new Integer(transmissionEvent.getRetryInterval()), new Integer(transmissionEvent.getRetryDuration()));
      // After shutdown the list is null and no pipe is touched.
      if (this.pipesTable != null) {
        for (Iterator pipeKeys = getPipes().listIterator(); pipeKeys.hasNext();) {
          Pipe pipe = (Pipe) pipeKeys.next();
          // A pipe without a broker only receives the new retry values.
          if (pipe.getBroker() == null) {
            // No broker, so only update the retry parameters
            getTrace().traceNoArgs((byte) 1, this, (short) 17514);
            pipe.setRetryParameters(transmissionEvent.getRetryDuration(), transmissionEvent.getRetryInterval());
          } else {
            // Acts only on a change of connection. When transmitting and disconnected, it sets the
            // retry values and reconnects. When not transmitting and connected, it closes the
            // outbound connection. The other two cases only trace.
            if (transmissionEvent.isTransmit()) {
              // We need to connect. Attempt this if we're not connected
              if (!pipe.isConnected()) {
                // We're not connected, so attempt to connect
                getTrace().traceThreeArgs((byte) 32, this, (short) 17515, pipe.getName(), new Boolean(pipe.isConnected()), "restartConnection");
                pipe.setRetryParameters(transmissionEvent.getRetryDuration(), transmissionEvent.getRetryInterval());
                pipe.restartConnection();
              } else {
                getTrace().traceThreeArgs((byte) 32, this, (short) 17515, pipe.getName(), new Boolean(pipe.isConnected()), "Do Nothing");
              }
            } else {
              // We need to disconnect. Attempt this if we're connected
              if (!pipe.isConnected()) {
                // We're not connected, so do nothing
                getTrace().traceThreeArgs((byte) 32, this, (short) 17515, pipe.getName(), new Boolean(pipe.isConnected()), "Do Nothing");
              } else {
                getTrace().traceThreeArgs((byte) 32, this, (short) 17515, pipe.getName(), new Boolean(pipe.isConnected()), "disconnect");
                pipe.closeOutboundConnection();
              }
            }
          }
        };
      }
    } else if (event instanceof MessageEvent) {
      if (event instanceof MessageSentEvent) {
        MessageSentEvent mse = (MessageSentEvent) event;

        // Keep the highest priority seen so far and pass it on with the event
        int oldHighestMessagePriority = mse.getHighestMessagePriority();
        int oldHighestPriority = currentHighestPriority;
        if (mse.getHighestMessagePriority() > currentHighestPriority) {
          currentHighestPriority = mse.getHighestMessagePriority();
        } else {
          // The priority is not above the currentHighestPriority, so report the current highest one
          mse.setHighestMessagePriority(currentHighestPriority);
        }
        getTrace().traceFourArgs((byte) 8, this, (short) 17501, new Integer(oldHighestMessagePriority), new Integer(mse.getHighestMessagePriority()), new Integer(oldHighestPriority), new Integer(currentHighestPriority));
        transmissionControl.handleEvent(mse);
      } else if (event instanceof MessageReceivedEvent) {
        getTrace().traceOneArg((byte) 8, this, (short) 17502, new Integer(currentHighestPriority));
        // Other message events are traced and forwarded to transmission control unchanged.
        transmissionControl.handleEvent(event);
      } else if (event instanceof MessageToSendEvent) {
        MessageToSendEvent e = (MessageToSendEvent) event;
        getTrace().traceTwoArgs((byte) 8, this, (short) 17503, new Integer(e.getHighestMessagePriority()), new Integer(currentHighestPriority));
        transmissionControl.handleEvent(event);
      } else {
        getTrace().traceOneArg((byte) 1, this, (short) 17504, event.getClass().getName());
        transmissionControl.handleEvent(event);
      }

    } else if (event instanceof PhysicalConnectionEvent) {
      getTrace().traceOneArg((byte) 1, this, (short) 17505, new Boolean(((PhysicalConnectionEvent) event).isConnected()));
      transmissionControl.handleEvent(event);
    } else {
      // Unknown event type, only traced
      getTrace().traceOneArg((byte) 1, this, (short) 17506, event.getClass().getName());
    }
  }

  public void handleAsynchronousTransmissionControlException(TransmissionControlException tce) {
    // Asynchronous failures are converted only to obtain a message id, then traced and logged;
    // nothing is thrown back.
    BridgeException be = TransmissionControlExceptionConverter.convertException(tce);
    getTrace().traceTwoArgs((byte) 1, this, (short) 17516, tce.getClass().getName(), new Long(be.getMsgId()));
    getLog().error(be.getMsgId(), be.getInserts());
  }

  public boolean isPipeConnected(String pipeName) throws BridgeException {
    Pipe p = Pipe.getPipeByName(getPipes(), pipeName);
    return p.isConnected();
  }
  /**
   * Takes the largest maximum priority among pipes that have a broker. It returns 0 when there are
   * no such pipes or all priorities are at most 0.
   */
  private int getMaximumPriorityForOutboundBuffer() throws BrokerComponentException {
    int maxPrio = 0;
    for (Iterator pipeKeys = getPipes().listIterator(); pipeKeys.hasNext();) {
      Pipe pipe = (Pipe) pipeKeys.next();
      if (pipe.getBroker() != null) {
        int currPrio = pipe.getBroker().getMaximumPriorityOnDefaultQueue();
        if (maxPrio < currPrio) {
          maxPrio = currPrio;
        }
      }
    }
    return maxPrio;
  }
  /**
   * Sums the default queue depths of the pipes that have a broker; it returns 0 when there are
   * none.
   */
  private int getOutboundBufferSize() throws BrokerComponentException {
    int depth = 0;
    for (Iterator pipeKeys = getPipes().listIterator(); pipeKeys.hasNext();) {
      Pipe pipe = (Pipe) pipeKeys.next();
      if (pipe.getBroker() != null) {
        depth = (int) (depth + pipe.getBroker().getDefaultQueueDepth());
      }
    }
    return depth;
  }

}
