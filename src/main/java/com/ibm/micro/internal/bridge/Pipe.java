/*
 * Moves messages in both directions between the local broker and one outbound bridge connection,
 * applying the configured transformations on the way. Configuration flows from the pipe's
 * preferences through initialise into flows, transformation lists and notification settings. start
 * then opens a broker client connection, opens the needed queues and subscriptions, seeds a
 * priority table and starts transmission control, which opens or closes the outbound connection
 * through the tc callbacks. Outbound sending runs on the dispatcher thread in handleSend, which
 * reads from the highest-priority source queue, while inbound messages arrive through
 * handleInboundBridgeMessage and are handed over to the dispatcher thread before being put or
 * published. The states table, the moduleState bits and several wait/notify monitors coordinate
 * start, stop, reconnect and shutdown, and initialise must run after the constructor and before
 * start.
 */
package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.bridge.transformation.BridgeQueueDestination;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.bridge.transformation.TransformationRegistryProvider;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule;
import com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgeModule;
import com.ibm.micro.internal.bridge.transmissionControl.PipeTCManager;
import com.ibm.micro.internal.clients.BrokerConnectionImpl;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.ManagedProperties;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.micro.internal.tc.TCState;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInUseException;
import com.ibm.micro.spi.QueueListener;
import com.ibm.micro.spi.QueueLockedException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.FlowCtrlDispatcher;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.ws.objectManager.Transaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Acts as queue listener for the transmission queue and the source queues, as listener of its
 * outbound connection and as protocol handler driven by its own dispatcher, so its callbacks
 * arrive on broker threads, connector threads and the dispatcher thread.
 */
public class Pipe implements QueueListener, BridgeConnectionListener,
		IProtocolHandler {

	/**
	 * Created at the end of initialise, so start, stop, messageAvailable and the transmit methods
	 * all need initialise to have run with a non-null config first.
	 */
	private PipeTCManager tc;

	/**
	 * Copied from the policy in setTCPolicy; when false, start passes a volume of 0 to tc.start
	 * instead of the overall depth of the priority table.
	 */
	private boolean isVolumeRequired = false;
	/**
	 * Also copied from the policy; when false, start passes -1 as the highest priority instead of
	 * reading the priority table.
	 */
	private boolean isPriorityRequired = false;

	// Transmission control state, set to this if can't get one from TC Manager
	private TCState DEFAULT_TRANSMIT_CONTROL_STATE_STOPPED = new TCState(
			0, 30, -2);
	/**
	 * Replaced by tc.start in start and by every tc callback; notifyConnected announces the
	 * connection and handleSend sends messages only while its level is 2.
	 */
	TCState tcState = DEFAULT_TRANSMIT_CONTROL_STATE_STOPPED;
	/**
	 * Updated from tcState by checkNewRetryParameters; ReconnectThread stops retrying when it is
	 * -1 and retries at once, with no wait, when it is 0.
	 */
	private int retryInterval = 30; // in seconds
	/**
	 * The value -2 puts no time limit on reconnecting; any other value is a limit in minutes
	 * counted from ReconnectThread's startTime.
	 */
	private int retryDuration = -2; // in minutes
	/**
	 * Inbound flows whose target queue was in use when start tried to open it; the next start
	 * moves them back into the inbound list and internalStop clears them.
	 */
	private final Vector skippedFlows = new Vector();

	/**
	 * Priority tables which contain the highest priority message on each queue
	 */
	private QueuePriorityTable queuePriorityTable = null;
	/**
	 * Maps each source queue opened for get to the name of the outbound flow that reads it; start
	 * refuses a queue that is already present, so each source queue feeds one flow. Rebuilt by
	 * start and dropped by internalStop.
	 */
	private Hashtable queuesToFlows = null;

	// these constants define the principle the broker sees
	private static final String PROTOCOL_NAME = "Bridge";
	private static final String PROTOCOL_VERSION = "1.0";

	/**
	 * the bridge that owns this pipe
	 */
	private BridgeProvider owningBridge = null;

	/**
	 * connected property indicates if this pipe is connected or not
	 */
	private boolean connected = false;

	/**
	 * the object handling the outbound part of the pipe
	 */
	private BridgeConnection outboundConnection = null;

	/**
	 * the broker connection to the MicroBroker
	 */
	private BrokerConnection broker = null;

	/**
	 * the principle string to connect to the broker under
	 */
	private String clientID = null;

	/**
	 * The configuration to use with this pipe.
	 */
	private BridgeConfig bridgeConfig = null;

	/**
	 * Guards the single broker connection and its transaction: every block that issues broker
	 * operations and then commits or backs out holds this monitor, so one thread's commit or
	 * backout does not cover operations another thread has begun.
	 */
	private final Object brokerTransactionLock = new Object();

	/**
	 * the pipe preferences
	 */
	private BrokerPreferences pipePrefs = null;

	/**
	 * the connection preferences for the pipe
	 */
	private BrokerPreferences connPrefs = null;

	/**
	 * the name of the pipe
	 */
	private String pipeName = null;

	/**
	 * the vector to store the inbound flows
	 */
	private Vector inflows = null;

	/**
	 * the vector to store the outbound flows
	 */
	private Vector outflows = null;

	/**
	 * status information for notification of connection
	 */
	private NotificationSettings statusInbound = null;
	private NotificationSettings statusOutbound = null;

	/**
	 * this hashtable stores all the transformations by their classname at the pipe level
	 */
	private Hashtable allTransformations = null;

	/**
	 * this list stores all the transformations not connected
	 */
	private Vector unavailableTransformations = null;

	/**
	 * this vector is used to store globals inflow transformation list to speed
	 * up the transformation process at runtime
	 */
	private Vector globalInflowTransformationList = null;

	/**
	 * this vector is used to store globals outFlow transformation list to speed
	 * up the transformation process at runtime
	 */
	private Vector globalOutflowTransformationList = null;

	/**
	 * this hashtable is used to store flow transformations for inbound and
	 * outbound flows to speed up the transformation process at runtime
	 */
	private BridgeHashtable flowTransformations;

	/**
	 * One listener object shared by every transformation lookup of this pipe; it is registered
	 * with the registry per class name and removed for all of them in
	 * unregisterTransformationFactoriesListener.
	 */
	private TransformationFactoryListener transformationFactoryListener = null;

	/**
	 * Replaced by restartConnection; stopReconnectThread only asks the old thread to stop and
	 * wakes it without waiting, whereas internalStop joins it.
	 */
	private ReconnectThread reconnectThread = null;    // this thread is used to reestablish connection


	/**
	 * Shared monitor for reconnect waits, connect notifications and the shutdown signal; stop,
	 * terminate and shutdown set shutdown while holding it and call notifyAll, so a
	 * ReconnectThread asleep in a retry wait checks the flag at once.
	 */
	private final Object waitObject = new Object();            // wait object to wait for any service connected
	protected boolean shutdown = false;            // indicator to shutdown the pipe

	/**
	 * if this is false, it indicates there was a failure to initialise this pipe at startup
	 */
	private boolean initialised = true;

	/**
	 * Trace object associated to the inbound connector
	 */
	private Trace trace = null;

	/**
	 * Monitor on which internalStop waits for the outbound side to finish;
	 * outboundShutdownComplete and closeLocalConnection notify it.
	 */
	private final Object stoppingObject = new Object();

	/**
	 * True from the start of internalStop until closeLocalConnection finishes; while it is set,
	 * messageAvailable ignores queue events, handleSend sends nothing and notifyDisconnected sends
	 * no status message.
	 */
	private boolean stopping = false;
	/**
	 * Cleared at the start of each outbound close in internalStop and thrown at its end when set;
	 * delete also stores its failure here before throwing it.
	 */
	private BridgeException stopException = null;

	/**
	 * Keys of the states table; after initStates every key maps to Boolean TRUE or FALSE, so
	 * callers compare the stored value with equals.
	 */
	public static final Integer CREATED = new Integer(1);
	public static final Integer INITIALISED = new Integer(2);
	public static final Integer STOPPED = new Integer(3);
	public static final Integer INCOMING_RUNNING = new Integer(4);
	public static final Integer OUTGOING_RUNNING = new Integer(5);
	public static final Integer UNRESOLVED = new Integer(6);

	/**
	 * The same Boolean objects are stored in and compared against the states table, so TRUE.equals
	 * and FALSE.equals read the same way everywhere.
	 */
	public static final Boolean TRUE = Boolean.TRUE;
	public static final Boolean FALSE = Boolean.FALSE;

	/**
	 * all the states required are being maintained in this map
	 */
	private final Hashtable states = new Hashtable(6);

	/**
	 * Dispatcher to dispatch receives and sends
	 */
	protected IDispatcher dispatcher;

	private Object dispatcherSync = new Object();
	// set while a send dispatch is pending or running
	private boolean dispatcherRunning = false;

	/**
	 * Monitor for the hand-over between a connector thread in handleInboundBridgeMessage and the
	 * dispatcher thread in handleReceive; dispatcherLockNotified records that the dispatcher
	 * thread has taken its turn, so a notify sent before the wait starts is not lost.
	 */
	private Object waitForDispatcherLock = new Object();
	private boolean dispatcherLockNotified = false;

	/**
	 * used when shutdown or disconnect occurs
	 */
	private Object moduleDiscSync = new Object();
	/**
	 * Bit set made of RUNNING (no bits), SEND_STOPPED and RECEIVE_STOPPED; openOutboundConnection
	 * resets it to RUNNING and shutdownSend and shutdownReceive add their bit under
	 * moduleDiscSync, so 0x3 means both sides have stopped.
	 */
	private byte moduleState;
	private static final byte RUNNING = (byte) 0;
	private static final byte SEND_STOPPED = (byte) 0x1;
	private static final byte RECEIVE_STOPPED = (byte) 0x2;

	// used to make sure the pipe is only shut down once after a fatal error
	private Object shutdownLock = new Object();
	/**
	 * Set by the first TerminateConnection run so later fatal errors do not stop the pipe again;
	 * openOutboundConnection clears it for the next connection.
	 */
	private boolean shutdownRequested = false;

	/**
	 * message key used by the bridge to identify JMS message.
	 */
	private static final String MSG_ID = "MsgID";

	// max number of messages sent per thread
	private static final int MAX_MSGS_PER_DISPATCH = 25;

	// used if shutdown or disconnect is invoked while dispatcher starts
	private boolean dispatcherShuttingDown = false;

	// shutdown connection and restart
	private boolean restartConnection = false;

	// names of the queues opened for put, mapped to the handle key they were opened with
	private Map openQueueTable = null;

	/**
	 * Preference key under which setCorrelationID stores the correlation ID as UTF-8 bytes and
	 * from which getCorrelationID reads it back.
	 */
	private static final String SYNCQ_CORRELID = "SyncQCorrelIDInBytes";

	/**
	 * Puts every state key back to its initial value under the table's own monitor; the
	 * constructor calls it before marking CREATED, so every key is present by the time any other
	 * method reads the table.
	 */
	private void initStates() {
		/*
		* setting initially various states
		* created-false, initialised-false, stopped-true,
		* incoming-false, outgoing-false, unresolved-false
		*/
		synchronized (states) {
			states.put(CREATED, FALSE);
			states.put(INITIALISED, FALSE);
			states.put(STOPPED, TRUE);
			states.put(INCOMING_RUNNING, FALSE);
			states.put(OUTGOING_RUNNING, FALSE);
			states.put(UNRESOLVED, FALSE);
		}
	}

	private static final String MQ_RECONNECT_PACKAGE = "com.ibm.micro.bridge";
	private static final String MQ_RECONNECT_DELAY = "mqReconnectDelay";
	/**
	 * Seconds that ReconnectThread waits before its first attempt; -1, the value kept when the
	 * property is absent or not a number, skips that wait, and zero or negative values also skip
	 * it because the wait only happens for a positive time.
	 */
	private int mqReconnectDelay = -1;

	// secondary broker transaction used for priority and depth lookups
	private Transaction tempTxn;

	// ids of inbound topic messages still in flight when the connection was restarted
	private Vector jmsInflightTopicMsgs = null;

	/**
	 * Method initialise must be invoked directly after the constructor for initialisation.
	 *
	 * @param thePipePrefs the preferences of the pipe
	 * @param owner        the bridge that owns this pipe
	 * @throws BridgeException if the pipe preferences are null
	 */
	public Pipe(BridgeConfig bridgeConfig, BrokerPreferences thePipePrefs, BridgeProvider owner)
			throws BridgeException {

		// Checked first because the pipe name and every later preference lookup come from these
		// preferences.
		if (thePipePrefs == null)
			throw new BridgeException(2018L);

		this.pipePrefs = thePipePrefs;
		this.pipeName = thePipePrefs.name();

		// Builds the per-pipe property name, so each pipe can have its own delay; for a pipe named
		// P1 it reads com.ibm.micro.bridge.P1.mqReconnectDelay.
		StringBuffer propbuff = new StringBuffer(MQ_RECONNECT_PACKAGE);
		propbuff.append(".");
		propbuff.append(pipeName);
		propbuff.append(".");
		propbuff.append(MQ_RECONNECT_DELAY);
		String reconnectDelayProp = propbuff.toString();
		String mqClientIdleTimeoutStr = System.getProperty(reconnectDelayProp);
		// A value that does not parse as an int is ignored and the delay stays -1.
		if (mqClientIdleTimeoutStr != null)
			try {
				this.mqReconnectDelay = Integer.parseInt(mqClientIdleTimeoutStr);
			} catch (NumberFormatException e) {
			}
		this.owningBridge = owner;
		initStates();

		// The dispatcher is built from the constructor's config argument, so that argument must
		// not be null even though the field itself is only set in initialise; initialise is also
		// what starts the dispatcher.
		dispatcher = new FlowCtrlDispatcher(bridgeConfig.getLog(), "MicroBroker Bridge Dispatcher (" + pipeName + ")");

		// Set last so that initialise can refuse a pipe whose CREATED state is still FALSE.
		states.put(CREATED, TRUE);

	}

	/**
	 * Initialises the dispatcher, connection settings, transformations, flows and
	 * notification settings of the pipe. Errors are logged rather than thrown.
	 */
	public void initialise(BridgeConfig bridgeConfig) {
		// Recreated on each initialise; start and openQueue record here every queue opened for put
		// together with the key it was opened with, which sendQueuedMessage later needs as its
		// handle.
		openQueueTable = new HashMap();

		if (bridgeConfig != null) {
			this.bridgeConfig = bridgeConfig;
			this.trace = bridgeConfig.getTrace();

			getTrace().traceOneArg((byte) 1, this, (short) 15090, pipeName);
			try {

				// The dispatcher starts first; a failure becomes a BridgeException that the catch
				// below logs, and the pipe then stays not INITIALISED.
				try {
					// start the dispatcher
					dispatcher.startDispatcher();
					dispatcherShuttingDown = false;
				} catch (MqttDirectException mqde) {
					getTrace().traceTwoArgs((byte) 1, this, (short) 15185, pipeName, mqde);
					BridgeException be = new BridgeException(4015L);
					be.initCause(mqde);
					throw be;
				}

				if (FALSE.equals(states.get(CREATED))) {
					/* Initialise has been invoked before invoking the constructor
					 */
					getTrace().traceOneArg((byte) 1, this, (short) 15091, pipeName);
					throw new BridgeException(2606L, new Object[]{pipeName});
				}

				// Configure the local connection.
				initConnection();

				/* initialize transformation, flows and associated transformations and status messages
				*/
				allTransformations = new Hashtable();
				unavailableTransformations = new Vector();
				transformationFactoryListener = new TransformationFactoryListener();
				// initFlows must follow initTranformations because a flow whose transformation
				// node has no children is given the global inbound or outbound list built here.
				initTranformations();
				initFlows();
				initStatus();

				// initialised is cleared by failedToInitialise when any transformation factory is
				// missing; the pipe then stays not INITIALISED until TransformationFactoryListener
				// sees the service and isReadyToStart sets the state.
				if (initialised) {
					states.put(INITIALISED, TRUE);
					owningBridge.addConnector(pipePrefs);
				}
			} catch (BridgeException be) {
				getTrace().traceOneArg((byte) 1, this, (short) 15092, pipeName);
				logCauseOfException(be);
				bridgeConfig.getLog().error(2601L, new Object[]{pipeName, be.getMessage()});
			} catch (BrokerComponentException bce) {
				getTrace().traceOneArg((byte) 1, this, (short) 15093, pipeName);
				bridgeConfig.getLog().error(2601L, new Object[]{pipeName, bce.getMessage()});
			}

			// tc is created even when setup above failed, so stop and the transmit methods still
			// have a manager to call.
			tc = new PipeTCManager(bridgeConfig.getLog(), trace, this);
		}
	}

	/*should be called at the pipe level so that each transformation
	 * of a particular type is started separately.
	 */
	private void initTranformations() throws BridgeException, BrokerComponentException {

		// init the transformations associated to this pipe
		BrokerPreferences inPrefs = pipePrefs.node("inbound");
		// Either global list is null if its node's children cannot be listed; transformMessage
		// then applies no transformations in that direction.
		globalInflowTransformationList = initTransformations(inPrefs.node("transformation"));
		inPrefs = null;
		BrokerPreferences outPrefs = pipePrefs.node("outbound");
		globalOutflowTransformationList = initTransformations(outPrefs.node("transformation"));
	}

	/*initialize the flows, called by initialize
	 */
	private void initFlows() throws BridgeException, BrokerComponentException {
		// A fresh table on each call, so flows from an earlier configuration do not keep their
		// transformation lists.
		this.flowTransformations = new BridgeHashtable();
		// init the inbound flows
		initFlows("inbound");
		// init the outbound flows
		initFlows("outbound");
	}

	/**
	 * Returns a list of all flows, both inbound and outbound.
	 *
	 * @return Vector containing all flows which have been added to the pipe.
	 */
	public Vector getAllFlows() {
		// Copies both live lists into a new Vector, inbound flows first, so the caller gets its
		// own list rather than the pipe's.
		Vector inflows = getInboundFlows();
		Vector outflows = getOutboundFlows();

		Vector allflows = new Vector();

		Enumeration flowEnum = inflows.elements();
		while (flowEnum.hasMoreElements())
			allflows.add(flowEnum.nextElement());

		flowEnum = outflows.elements();
		while (flowEnum.hasMoreElements())
			allflows.add(flowEnum.nextElement());

		return allflows;
	}

	/*initialize the given flow (inbound or outbound) called by initFlows
	 */
	private void initFlows(String flowType) throws BridgeException, BrokerComponentException {

		// the direction must be defined
		if (!pipePrefs.nodeExists(flowType)) {
			// Both direction nodes are required; a missing one aborts initialise.
			getTrace().traceOneArg((byte) 1, this, (short) 15094, pipeName);
			throw new BridgeException(2093L, new Object[]{flowType});
		}

		// Fetch the appropriate direction node
		BrokerPreferences directionNode = pipePrefs.node(flowType);
		// get the current configurations for that flow
		BrokerPreferences flows = directionNode.node("flow");
		// Each child of the flow node names one flow; an empty node yields no flows in that
		// direction.
		String[] flowNames = flows.childrenNames();
		// add the flows
		for (int i = 0; i < flowNames.length; i++) {
			String flowName = flowNames[i];
			addFlow(flowName, flowType, flows);
		}
	}

	/**
	 * Adds a flow to the pipe
	 *
	 * @param flowName
	 * @param flowType   Must be 'inbound' or 'outbound'. Must correspond with the flow prefs.
	 * @param flows      The broker preferences which contain the list of flows.
	 * @throws BridgeException
	 * @throws BrokerComponentException
	 */
	private void addFlow(String flowName, String flowType, BrokerPreferences flows) throws BridgeException,
			BrokerComponentException {

		BrokerPreferences newFlowPrefs = flows.node(flowName);

		if (newFlowPrefs == null) {
			getTrace().traceOneArg((byte) 1, this, (short) 15095, pipeName);
			throw new BridgeException(2210L, new Object[]{flowName});
		}

		// add the key "direction" to the flow preferences object.
		newFlowPrefs.put("direction", flowType);

		Flow flow = new Flow(newFlowPrefs);

		//init a transformations associated to this flow
		if (newFlowPrefs.nodeExists("transformation")) {
			BrokerPreferences transProps = newFlowPrefs.node("transformation");

			// An empty transformation node shares the global list object itself, so a
			// transformation that initTransformation later swaps into that list is seen by these
			// flows as well.
			if (transProps.childrenNames().length == 0) {
				if ("inbound".equals(flowType)) {
					flowTransformations.add(flowName, globalInflowTransformationList);
				} else {
					flowTransformations.add(flowName, globalOutflowTransformationList);
				}
			} else {
				Vector transForThisFlow = initTransformations(transProps);
				flowTransformations.add(flowName, transForThisFlow);
			}
		}

		// if the direction is inbound then add it to the incoming Flows else add to outgoing flows
		if ("inbound".equals(flowType))
			getInboundFlows().add(flow);
		else
			getOutboundFlows().add(flow);
	}

	/*
	 * status message needs to be set for each direction.
	 * We need to support null values
	 * check for the name if it is there create the object
	 */
	private void initStatus() throws BridgeException, BrokerComponentException {
		initStatus("inbound");
		initStatus("outbound");
	}

	private void initStatus(String statusType) throws BridgeException, BrokerComponentException {
		// Fetch the appropriate direction node
		BrokerPreferences directionNode = pipePrefs.node(statusType);
		//fetch the status settings
		BrokerPreferences status = directionNode.node("notification");
		// Notification settings are optional per direction: without a name key the direction keeps
		// a null status and sendStatusMessage publishes nothing for it.
		String statusName = status.get("name", null);
		if (statusName != null) {
			NotificationSettings myStatus = new NotificationSettings(status);
			if (myStatus == null)
				throw new BridgeException(2213L, new Object[]{statusName});
			if ("inbound".equals(statusType))
				statusInbound = myStatus;
			else
				statusOutbound = myStatus;
		}
	}

	/*called by initTransformations
	 */
	private Vector initTransformations(BrokerPreferences transPrefs) throws BridgeException, BrokerComponentException {
		// Builds the ordered transformation list for one preferences node; each slot holds a
		// configured Transformation when its factory is registered, or its Properties as a
		// placeholder until TransformationFactoryListener reports the service.
		String[] transNames = null;
		try {
			transNames = transPrefs.childrenNames();
		} catch (BrokerComponentException e) {
			// When the children cannot be listed the whole list is null, which callers treat as
			// having no transformations.
			return null;
		}
		Vector transformationList = new Vector(transNames.length);
		String[] transNamesSorted = new String[transNames.length];

		// Each child's index key gives its slot, so children listed as b, a with indexes 1 and 0
		// end up ordered a, b; every index must be present, unique and within 0 to n-1, because a
		// missing one fails in parseInt and one out of range fails on the array store.
		for (int i = 0; i < transNames.length; i++) {
			String transformationIndexString = transPrefs.node(transNames[i]).get("index", null);
			int transformationIndex = Integer.parseInt(transformationIndexString);
			transNamesSorted[transformationIndex] = transNames[i];
		}

		// The second pass walks the slots in index order, so each transformation's position in the
		// list equals its configured index.
		for (int i = 0; i < transNamesSorted.length; i++) {
			String transformationClassName = transPrefs.node(transNamesSorted[i]).get("class", null);

			if (transformationClassName == null) {
				getTrace().traceOneArg((byte) 1, this, (short) 15096, pipeName);
				throw new BridgeException(2207L, new Object[]{transPrefs.name()});
			}

			// get the factory associated to that transformation
			TransformationFactory transFactory = TransformationRegistryProvider.getInstance().getTransformationFactory(
					transformationClassName, transformationFactoryListener);

			// copy over the inputs into a Properties object for configuration
			BrokerPreferences inputs = transPrefs.node(transNamesSorted[i]);
			String[] inputKeys = inputs.keys();
			// Every key of the transformation node, including class and index, is copied into the
			// Properties the transformation receives.
			Properties transProperties = new Properties();

			for (int j = 0; j < inputKeys.length; j++) {
				transProperties.setProperty(inputKeys[j], inputs.get(inputKeys[j], null));
			}
			// initialize the transformation with its input properties
			inputKeys = null;
			inputs = null;
			if (transFactory != null) {
				Transformation transformation = transFactory.getTransformation();
				transformation.setProperties(transProperties);
				transformation.initialise();
				transformationList.add(transformation);

				bridgeConfig.getLog().info(2633L,
						new Object[]{getName(), transformationClassName});
			} else {
				/*
				* We store the properties for now, when the transformation
				* registers itself, we will expand it fully and initialise it
				*/
				transformationList.add(transProperties);
				unavailableTransformations.addElement(transformationClassName);
				TransformationRegistryProvider.getInstance().addTransformationFactoryListener(transformationClassName,
						transformationFactoryListener);
				bridgeConfig.getLog().info(2609L,
						new Object[]{getName(), transformationClassName});
				// One missing factory marks the whole pipe as not initialised, which keeps start
				// from running until every factory has arrived.
				failedToInitialise();
			}
			/*
			* store all transformations into a hash objects for quick lookup
			* of the values in the future for multiple flows
			*/
			Hashtable value = (Hashtable) allTransformations.get(transformationClassName);
			if (value == null)
				value = new Hashtable();
			// allTransformations maps a class name to a table of list to slot; for class C used at
			// slot 2 of the inbound global list and slot 0 of one flow's list, the table holds
			// both pairs, so initTransformation and uninitTransformation can update both lists
			// when C arrives or leaves.
			value.put(transformationList, new Integer(i));
			allTransformations.put(transformationClassName, value);
			value = null;
		}
		return transformationList;
	}


	/**
	 * Called when a factory for serviceName registers: for every list that uses the class it reads
	 * the stored Properties at the recorded slot, builds and initialises a transformation from
	 * them and puts it into that slot.
	 */
	private void initTransformation(String serviceName) throws BridgeException {
		Hashtable needTheTrans = (Hashtable) allTransformations.get(serviceName);
		if (needTheTrans != null) {
			Enumeration flowsNeedingTrans = needTheTrans.keys();
			Enumeration index = needTheTrans.elements();
			while (flowsNeedingTrans.hasMoreElements()) {
				Vector transformations = (Vector) flowsNeedingTrans.nextElement();
				Integer i = (Integer) index.nextElement();
				Properties transProps = (Properties) transformations.get(i);
				TransformationFactory transFactory = TransformationRegistryProvider.getInstance()
						.getTransformationFactory(serviceName, transformationFactoryListener);

				// If the factory cannot be obtained by now the Properties stay in the slot and the
				// transformation remains unavailable.
				if (transFactory != null) {
					Transformation transformation = transFactory.getTransformation();
					transformation.setProperties(transProps);
					transformation.initialise();
					transformations.set(i, transformation);
				}
			}
		}


	}

	/**
	 * Reverses initTransformation when a factory unregisters: each live transformation in a
	 * recorded slot is swapped back for its Properties, so a later registration can rebuild it
	 * from the same configuration.
	 */
	private void uninitTransformation(String serviceName) {
		Hashtable needTheTrans = (Hashtable) allTransformations.get(serviceName);
		if (needTheTrans != null) {
			Enumeration flowsUsingTrans = needTheTrans.keys();
			Enumeration index = needTheTrans.elements();
			while (flowsUsingTrans.hasMoreElements()) {
				Vector transformations = (Vector) flowsUsingTrans.nextElement();
				Integer i = (Integer) index.nextElement();
				Transformation transformation = (Transformation) transformations.get(i);
				transformations.set(i, transformation.getProperties());
				bridgeConfig.getLog().info(2605L,
						new Object[]{getName(),
								transformation.getProperties().getProperty("name", null)});
			}
		}
	}


	/**
	 * This method is called by initialise.
	 * It sets up the local internal connection properties
	 *
	 * @throws BridgeException
	 */
	private void initConnection() throws BridgeException {
		// Only checks that a connection node with a name and a class key exists; the connector
		// itself is created later through owningBridge.startConnector.
		try {
			if (!pipePrefs.nodeExists("connection"))
				throw new BridgeException(2629L, new Object[]{pipeName});
			connPrefs = pipePrefs.node("connection");
			String connName = connPrefs.get("name", null);
			if (connName == null)
				throw new BridgeException(2629L, new Object[]{pipeName});

			// get the connection service.
			String connectionServiceName = connPrefs.get("class", null);
			if (connectionServiceName == null)
				throw new BridgeException(2029L, new Object[]{connName});

		} catch (BridgeException e) {
			getTrace().traceOneArg((byte) 1, this, (short) 15097, pipeName);
			// Logged here and then rethrown, so initialise logs the same failure again.
			bridgeConfig.getLog().error(e.getMsgId(), e.getInserts());
			throw e;
		}
	}

	/**
	 * indicate to the pipe that it should start to work.
	 * It creates a connection to the Broker and adds itself as a listener
	 *
	 * @throws BridgeException
	 */
	public boolean start() throws BridgeException {
		// STOPPED is cleared below even when the checks refuse to start, so restartConnection and
		// ReconnectThread treat the pipe as wanting to run. Returns false without throwing when
		// the pipe is not initialised, unresolved or missing transformations, true when it started
		// or was already running, and throws on broker failures.
		getTrace().traceOneArg((byte) 1, this, (short) 15098, pipeName);

		// there has been a start triggered therefore we are no longer stopped
		states.put(STOPPED, FALSE);
		if (FALSE.equals(states.get(INITIALISED))) {
			bridgeConfig.getLog().warning(2621L, new Object[]{pipeName});
			return false;
		}
		if (TRUE.equals(states.get(UNRESOLVED))) {
			bridgeConfig.getLog().warning(2625L, new Object[]{pipeName});
			return false;
		}
		//Check whether we have INCOMING_RUNNING flag set to false, if this is the case, we can start.
		if (FALSE.equals(states.get(INCOMING_RUNNING))) {
			/*
			* check if we have all the services available to this pipe, i.e. all the transformation
			* services are there.
			*/
			if (isReady()) {
				// Marked running before the broker connection is made, so a second start sees it
				// and reports the pipe as already running; it is reset when no client manager
				// exists or a broker call fails.
				states.put(INCOMING_RUNNING, TRUE);
				Vector queuesConsumed = new Vector();
				try {
					/*
					* Modify the client id according to the bridge name so that we know where it came from.
					*/
					clientID = "bridge:" + getName();

					// For a pipe named P1 the client ID becomes bridge:P1; purge and delete build
					// the same ID so they act on the same broker client.
					synchronized (brokerTransactionLock) {
						ClientManager ccManager = owningBridge.getClientManager();
						if (ccManager != null) {
							broker = ccManager.createBrokerConnection();
							// The secondary transaction lets messageAvailable and
							// refreshQueuePriorityTable(String, Transaction) read priorities and
							// depths without going through the connection's main transaction.
							this.tempTxn = ((BrokerConnectionImpl) broker).getSecondaryTransaction();
							broker.clientConnected(clientID, null, PROTOCOL_NAME, PROTOCOL_VERSION, false, true, true,
									0, 0);
							broker.commit(true);
						} else {
							/*
							* This can occur if owningBridge was initialised with no ClientManager.
							*/
							states.put(INCOMING_RUNNING, FALSE);
							clientID = null;
							queuesConsumed = null;

							bridgeConfig.getLog().error(2033L,
									new String[]{pipeName});
							throw new BridgeException(2033L,
									new String[]{pipeName});
						}
					}
					// add all flows that were previously skipped as they were in use.
					getInboundFlows().addAll(skippedFlows);
					skippedFlows.clear();

					// add all the inflows
					Enumeration inboundFlows = new Vector(getInboundFlows()).elements();
					while (inboundFlows.hasMoreElements()) {
						Flow f = (Flow) inboundFlows.nextElement();

						BridgeDestination inboundDestination = null;
						try {
							inboundDestination = f.getTarget();
						} catch (BridgeException be) {
							getTrace().traceOneArg((byte) 1, this, (short) 15099, pipeName);
							inboundDestination = null;
						}

						// Only queue targets are opened here; the flow object itself is the handle
						// key, recorded in openQueueTable so later puts can pass the same key to
						// sendQueuedMessage.
						if (inboundDestination != null) {
							if (inboundDestination.getType().equals("QUEUE")) {

								BridgeQueueDestination qDest = (BridgeQueueDestination) inboundDestination;
								try {
									synchronized (brokerTransactionLock) {
										broker.openQueueForPut(qDest.getName(), qDest.isExclusive(), f);
										updateOpenQueueTable(qDest.getName(), f);
										broker.commit(true);
									}
								} catch (QueueInUseException queueExp) {
									//dont stop the pipe, just skip the offending flow
									getTrace().traceOneArg((byte) 1, this, (short) 15100,
											pipeName);
									bridgeConfig.getLog().error(2641L,
											new Object[]{getName(), qDest.getName(), f.getName()});
									//remove this flow from the inflows and store it in a list to reenable on the next start
									skippedFlows.add(f);
									getInboundFlows().remove(f);
								} catch (BrokerComponentException bce) {
									getTrace().traceOneArg((byte) 1, this,
											(short) 15101, pipeName);
									BridgeException be = new BridgeException(2094L);
									be.initCause(bce);
									throw be;
								}
							}
						}
					}
					// Removing the reference to the enumeration so can be garbage collected.
					inboundFlows = null;

					/*
					 * Subscribe to the topic sources and open the queue sources of the outbound flows,
					 * then fill the queuePriorityTable with the highest priority and depth of each
					 * source queue and of the transmission queue.
					 */
					boolean hasFlows = false; // Are there flows ? If so initialise
					// Both tables are rebuilt on every start so nothing from an earlier run is
					// read.
					queuePriorityTable = new QueuePriorityTable();
					queuesToFlows = new Hashtable();
					Enumeration outboundFlows = getOutboundFlows().elements();
					while (outboundFlows.hasMoreElements()) {
						hasFlows = true;

						Flow f = (Flow) outboundFlows.nextElement();
						BridgeDestination[] destinations;
						try {
							destinations = f.getSources();
						} catch (BridgeException e) {
							getTrace().traceOneArg((byte) 1, this, (short) 15102,
									pipeName);
							bridgeConfig.getLog().info(2222L, new Object[]{pipeName});
							continue;
						}
						// Each topic source is subscribed with the flow's qos and with the flow
						// name as consumer context, which retrieveAndSendMessage later reads to
						// find the flow of a topic message.
						int qos = f.getQos();

						synchronized (brokerTransactionLock) {
							for (int i = 0; i < destinations.length; i++) {
								String sourceName = destinations[i].getName();

								// if it is a topic create subscription.
								if (destinations[i].getType().equalsIgnoreCase("TOPIC")) {
									Subscription subscription = broker.createSubscription(clientID, true,
											sourceName, null, qos, f.getName());
									broker.subscribe(subscription);
								} else // otherwise it is a queue, open it and add it to the list of sources
								{
									BridgeQueueDestination qd = (BridgeQueueDestination) destinations[i];
									// A queue already read by an earlier flow is reported and
									// skipped, so one source queue is never consumed for two
									// flows.
									String flowName = (String) queuesToFlows.get(qd.getName());
									if (flowName != null) {
										bridgeConfig.getLog().error(2640L,
												new Object[]{getName(), qd.getName(), f.getName()});
									} else {
										try {
											broker.openQueueForGet(qd.getName(), qd.isExclusive());
											queuesConsumed.add(qd.getName());
											queuesToFlows.put(qd.getName(), f.getName());
										} catch (QueueLockedException e) {
											getTrace().traceOneArg((byte) 1, this,
													(short) 15103, pipeName);
											bridgeConfig.getLog().error(2639L,
													new Object[]{getName(), qd.getName(), f.getName()});
										} catch (BrokerComponentException bce) {
											getTrace().traceOneArg((byte) 1, this,
													(short) 15104, pipeName);
											BridgeException be = new BridgeException(
													2094L);
											be.initCause(bce);
											throw be;
										}
									}
								}
							}
							// One commit per flow covers all of its subscriptions and queue opens.
							broker.commit(true);
						}
					}

					// priority table set up to avoid listener being triggered before we are ready.
					long totalNumberOfOutboundMessages = 0;

					//hasFlows is FALSE if there are no outboud flows specified.
					if (hasFlows) {
						// The transmission queue is entered under $SYS. plus the client ID, for
						// example $SYS.bridge:P1, next to the source queues, so one table ranks
						// all of them.
						synchronized (queuePriorityTable) {
							// add transmission queue priority and depth to priority table
							queuePriorityTable.setHighestPriorityForQueue(("$SYS." + clientID),
									broker.getMaximumPriorityOnDefaultQueue());
							queuePriorityTable.setDepthForQueue(("$SYS." + clientID), broker
									.getDefaultQueueDepth());
							// add all the priorities and depths of the source queues
							int queuesConsumedSize = queuesConsumed.size();
							for (int i = 0; i < queuesConsumedSize; i++) {
								String queueName = (String) queuesConsumed.get(i);
								queuePriorityTable.setHighestPriorityForQueue(queueName, broker
										.getMaximumPriorityOnNamedQueue(queueName));
								queuePriorityTable.setDepthForQueue(queueName, broker.getQueueDepth(queueName));
							}
							// The overall depth is only read when the policy needs volume;
							// otherwise tc.start receives 0.
							if (isVolumeRequired) {
								totalNumberOfOutboundMessages = queuePriorityTable.getCurrentOverallDepth();
							}
						}
						broker.commit(true);

						// all outbound flows added now add listeners
						broker.addDefaultQueueListener(this);
						// Add the listeners for all sources.
						int queuesConsumedSize = queuesConsumed.size();
						for (int i = 0; i < queuesConsumedSize; i++) {
							broker.addNamedQueueListener((String) queuesConsumed.get(i), this);
						}
					}
					// The list is no longer required
					queuesConsumed.clear();
					queuesConsumed = null;
					// Cleared so that a ReconnectThread started for this run does not return at
					// once on a leftover shutdown flag.
					shutdown = false;

					int highestMessagePriority = -1;
					if (isPriorityRequired) {
						highestMessagePriority = getCurrentHighestPriority();
					}

					// Start transmission control with the current outbound volume and priority.
					tcState = tc.start(totalNumberOfOutboundMessages, highestMessagePriority);
					// Any level other than 0 opens the outbound connection now through tcConnect,
					// which starts a reconnect thread.
					if (tcState.getLevel() != 0) {
						tcConnect(tcState);
					}

					bridgeConfig.getLog().info(2000L, new Object[]{pipeName});
					//Connected the broker successfully, return true
					return true;
				} catch (BrokerComponentException e) {
					// Wrapped so callers only see BridgeException, with the broker exception kept
					// as its cause.
					getTrace().traceOneArg((byte) 1, this, (short) 15105, pipeName);
					//disconnected as we have thrown an exception
					states.put(INCOMING_RUNNING, FALSE);
					bridgeConfig.getLog().error(2608L, new Object[]{pipeName});
					BridgeException be = new BridgeException(2608L, new Object[]{pipeName});
					be.initCause(e);
					throw be;
				}
			} else {
				bridgeConfig.getLog().warning(2625L, new Object[]{pipeName});
				return false;
			}
		} else {
			bridgeConfig.getLog().info(2627L, new Object[]{pipeName});
			// return true if pipe is already running
			return true;
		}
	}

	/**
	 * Sends a message to the broker out of the bridge for the status message
	 *
	 * @param type String naming the configured status message to send to the broker
	 */
	public void sendStatusMessage(String type) {
		// publish a status message

		NotificationSettings status = getInboundStatus();
		// Only the inbound notification settings are used, publishing on the local broker; with no
		// settings, or a type other than the three known ones, nothing is sent.
		if (status != null) {
			String statusMessage;
			if ("clean.disconnect.message".equalsIgnoreCase(type)) {
				statusMessage = status.getCleanDisconnectedMessage();
			} else if ("disconnect.message".equalsIgnoreCase(type)) {
				statusMessage = status.getDisconnectedMessage();
			} else if ("connect.message".equalsIgnoreCase(type)) {
				statusMessage = status.getConnectedMessage();
			} else {
				statusMessage = null;
			}

			if (statusMessage != null) {
				String topic = status.getTopic();
				synchronized (brokerTransactionLock) {
					if (null != broker) {
						try {
							ManagedMessage statusPub = broker.createPublication(pipeName, topic, status.getQos(),
									status.getRetain(), 0, -1L, null, statusMessage.getBytes(), 0);
							broker.publish(statusPub);
							broker.commit(true);
						} catch (BrokerComponentException be) {
							getTrace().traceTwoArgs((byte) 1, this, (short) 15106,
									pipeName, be.getMessage());
							try {
								// On failure the transaction is backed out so the partial publish
								// is not committed together with later work.
								broker.backout(true);
							} catch (BrokerComponentException ome) {
								// ignored, the status message is simply not sent
							}
							bridgeConfig.getLog().error(2634L, new Object[]{pipeName});
						}
					}
				}
			}
		}
	}

	/**
	 * The QueueListener method called when a new message is added to any queue the pipe is listening
	 * for. It recheckes the priorities and depths of the queues that the pipe listens to.
	 *
	 * @param queueName name of the queue on which a message has been added
	 */
	public void messageAvailable(String queueName) {
		// Events are ignored while stopping because internalStop is removing the listeners and
		// closing the broker connection.
		if (!stopping) {
			getTrace().traceOneArg((byte) 1, this, (short) 15107, pipeName);

			try {
				int highestMessagePriority = -2;
				long totalNumberOfOutboundMessages = 0;
				synchronized (queuePriorityTable) {
					// A null broker means the pipe has no broker connection yet; the thrown
					// exception is caught below and only reported through ffdc.
					if (broker == null) {
						throw new BrokerComponentException();
					}

					// Reads go through tempTxn rather than the connection's main transaction, so
					// this broker-thread callback holds only the priority table monitor and not
					// the broker transaction lock.
					int highestMessagePriorityForQueue = ((BrokerConnectionImpl) broker).getMaximumPriorityOnNamedQueue(
							tempTxn, queueName);
					queuePriorityTable.setHighestPriorityForQueue(queueName, highestMessagePriorityForQueue);

					highestMessagePriority = queuePriorityTable.getCurrentHighestPriority();
					// set the new depth
					long depthForQueue = ((BrokerConnectionImpl) broker).getQueueDepth(tempTxn, queueName);
					queuePriorityTable.setDepthForQueue(queueName, depthForQueue);

					// Priority and depth are read under the same table lock, so transmission
					// control receives a matching pair.
					totalNumberOfOutboundMessages = queuePriorityTable.getCurrentOverallDepth();
				}
				getTrace().traceOneArg((byte) 8, this, (short) 15176, new Integer(
						highestMessagePriority));
				tc.notifyOutboundMessageAvailable(totalNumberOfOutboundMessages, highestMessagePriority);

				// if connected, start sending the new message
				if (connected) {
					// Without a connection only transmission control is told; it decides whether
					// the outbound side should be opened for the new message.
					triggerSend();
				}
			} catch (BrokerComponentException be) {
				getTrace().traceTwoArgs((byte) 1, this, (short) 15186, pipeName, be);
				bridgeConfig.getLog().ffdc(be, false);
			} catch (BridgeException be) {
				getTrace().traceOneArg((byte) 1, this, (short) 15108, new Long(be
						.getMsgId()));
				bridgeConfig.getLog().ffdc(be, false);
			}
		}
	}

	public void clearOutstandingMessages() throws BridgeException {
		// Called before new traffic flows on a connection: for connectors other than the two MQTT
		// ones, the receive states stored for inbound messages are replayed first, then the
		// connector is asked to complete its outgoing messages.
		try {
			/*
			 * For connectors other than the MQTT ones, messages still held in the receive state
			 * are resent before new messages are handled.
			 */
			if (!(outboundConnection instanceof MqttBridgeModule) && !(outboundConnection instanceof BridgeModule)) {
				synchronized (getBrokerTransactionLock()) {
					clearOutstandingIncomingMessages();
				}
			}

			/*
			 * Outstanding outgoing messages must reach the destination before new messages are sent.
			 */
			boolean success;
			synchronized (getBrokerTransactionLock()) {
				success = outboundConnection.clearOutstandingOutgoingMessages(this, broker);
			}

			// A false result from the connector means its outgoing messages could not be
			// completed, and is turned into an exception for the caller.
			if (!success) {
				throw new BridgeException(1105L, new Object[]{pipeName,
						pipeName});
			}
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15653, pipeName, e.toString());
			throw e;
		}
	}

	/**
	 * The method notifyConnected implements the ConnectionListener interface and is used by the outbound pipe.
	 */
	public void notifyConnected() {
		// hasconnected is persisted so that delete knows whether remote subscriptions may exist; a
		// failed flush is ignored and only the in-memory value changes.
		connected = true;
		pipePrefs.putBoolean("hasconnected", true);
		try {
			pipePrefs.flush();
		} catch (BrokerComponentException e2) {
			// don't care
		}

		// At any level other than 2 the pipe is marked connected but nothing is announced, no
		// waiter is woken, transmission control is not told and no send is triggered.
		if (tcState.getLevel() != 2) {
			trace.traceOneArg((byte) 1, this, (short) 15002, pipeName);
			return;
		}

		sendStatusMessage("connect.message");
		bridgeConfig.getLog().info(2628L, new Object[]{pipeName});

		synchronized (waitObject) {
			// wakeup any threads waiting on the connect
			waitObject.notifyAll();
		}

		notifyTCOfConnectionStateChange();

		// sending initial message
		triggerSend();
	}

	/**
	 * The method notifyDisconnected signals that the outbound connection has been disconnected.
	 */
	public void notifyDisconnected() {
		connected = false;
		// no disconnect status message is sent while the pipe is stopping
		if (!stopping) {
			sendStatusMessage("disconnect.message");
		}
		notifyTCOfConnectionStateChange();
	}

	private void notifyTCOfConnectionStateChange() {
		// Reports the current value of connected, so callers set that flag before calling; a
		// failure from transmission control is only recorded through ffdc.
		getTrace().traceOneArg((byte) 8, this, (short) 15109, connected);

		try {
			if (connected) {
				tc.notifyConnected();
			} else {
				tc.notifyDisconnected();
			}
		} catch (BridgeException be) {
			getTrace().traceOneArg((byte) 1, this, (short) 15110, new Long(be.getMsgId()));
			bridgeConfig.getLog().ffdc(be, false);
		}
	}

	/**
	 * Register the bridge connection which will handle the sending of
	 * messages out of the pipe.
	 *
	 * @param msgHandler The bridge connection of this pipe.
	 */
	public void registerOutboundConnection(BridgeConnection msgHandler) {
		// OUTGOING_RUNNING set here is checked by handleSend before sending and by
		// openOutboundConnection, which starts no new connector while it is TRUE.
		outboundConnection = msgHandler;
		states.put(OUTGOING_RUNNING, TRUE);
	}

	/**
	 * A call to un-register any previously registered bridge connection
	 */
	public void unregisterOutboundConnection() {
		// Stops the connector through the owning bridge; a failure is logged, but the references
		// and flags below are cleared anyway.
		getTrace().traceOneArg((byte) 1, this, (short) 15153, pipeName);
		try {
			owningBridge.stopConnector(pipePrefs);
		} catch (BridgeException e) {
			getTrace().traceTwoArgs((byte) 1, this, (short) 15187, pipeName, e);
			bridgeConfig.getLog().error(2010L, new Object[]{pipeName});
		}
		outboundConnection = null;
		connected = false;
		states.put(OUTGOING_RUNNING, FALSE);
	}

	/**
	 * Set initialised to false if a transformation is not available at initialisation
	 */
	private void failedToInitialise() {
		initialised = false;
	}

	/**
	 * Calls openOutboundConnection on its own thread until it succeeds, the pipe is stopped,
	 * unresolved or not transmitting, the stop switch is set, or the retry budget runs out.
	 */
	static class ReconnectThread extends Thread {
		Pipe owningPipe; // pipe whose outbound connection is reopened
		private boolean stopSwitch;

		private long startTime;

		/**
		 * restartConnection passes the same pipe for both references; owningPipe is used for the
		 * connection and shutdown checks and outerPipe for the retry settings, states and
		 * monitors.
		 */
		private final Pipe outerPipe;

		/**
		 * Constructor initializing the various member variables
		 *
		 * @param p Pipe whose outbound connection will be opened.
		 */
		public ReconnectThread(Pipe outerPipe, Pipe p) {
			this.outerPipe = outerPipe;
			stopSwitch = false;
			startTime = 0;
			owningPipe = p;
			setName("MicroBroker Bridge Reconnector");
		}

		/**
		 * The switch is only read at the top of the loop, so an attempt already in progress still
		 * finishes.
		 */
		public void setStopSwitch() {
			stopSwitch = true;
		}

		/**
		 * Restarts the duration clock for the new settings and wakes a thread sleeping on
		 * waitObject, so the next attempt starts at once instead of after the old interval.
		 */
		public void retryParametersChanged() {
			if (outerPipe.retryDuration != -2) {
				startTime = System.currentTimeMillis();
			} else {
				startTime = 0;
			}
			synchronized (outerPipe.waitObject) {
				outerPipe.waitObject.notify();
			}
		}

		// loop attempting to open the outbound connection at given intervals until it succeeds or retries run out.
		public void run() {

			// A pipe that is already shut down makes the thread exit without any attempt.
			if (owningPipe.shutdown)
				return;

			outerPipe.getTrace().traceOneArg((byte) 1, this, (short) 15111,
					outerPipe.pipeName);
			// Initially set notreStarted to true so we enter the while loop
			boolean notreStarted = true;
			// set when no further reconnect attempts are to be made
			boolean durationTimedOut = false;
			// The optional delay from the system property applies once per thread, before the
			// first attempt; a notify on waitObject, for example from stop, ends it early.
			if (outerPipe.mqReconnectDelay != -1) {
				outerPipe.getTrace().traceTwoArgs((byte) 1, this, (short) 15207,
						new Integer(outerPipe.mqReconnectDelay), outerPipe.pipeName);
				synchronized (outerPipe.waitObject) {
					// wait the configured reconnect delay or until a method notifies
					try {
						// the delay is given in seconds, convert to milliseconds
						long waitTime = outerPipe.mqReconnectDelay * 1000;
						if (waitTime > 0)
							outerPipe.waitObject.wait(waitTime);
					} catch (InterruptedException e) {
						//dont care
					}
					if (owningPipe.shutdown) {
						outerPipe.getTrace().traceOneArg((byte) 1, this,
								(short) 15232, outerPipe.pipeName);
						return;
					}
				}
			}
			startTime = 0;
			// If there is a duration set startTime is current system time
			// else startTime set to 0
			if (outerPipe.retryDuration != -2) {
				startTime = System.currentTimeMillis();
			}

			// The loop re-reads the pipe's states on every pass, so a stop, an unresolved class, a
			// successful connection or transmission being turned off all end it after the current
			// attempt.
			while (outerPipe.states.get(STOPPED).equals(FALSE) && outerPipe.states.get(UNRESOLVED).equals(FALSE)
					&& !outerPipe.connected && notreStarted && !stopSwitch && !durationTimedOut
					&& outerPipe.isTransmit()) {
				try {
					// dispatcherRunning is cleared before connecting so triggerSend can dispatch
					// on the new connection even if a send was still marked pending from the old
					// one; a successful openOutboundConnection ends the loop.
					if (!outerPipe.connected) {
						// if dispatcher running flag still set
						outerPipe.dispatcherRunning = false;
						owningPipe.openOutboundConnection();
						notreStarted = false;
					} else {
						notreStarted = false;
					}
				} catch (BridgeException be) {
					outerPipe.getTrace().traceThreeArgs((byte) 1, this, (short) 15188,
							outerPipe.pipeName, String.valueOf(outerPipe.retryInterval), be);

					if (outerPipe.retryInterval == -1) {
						// if retry interval set to -1 don't attempt retry
						durationTimedOut = true;
					} else if (outerPipe.retryInterval != 0) {
						// else if not 0 set notRestarted to true
						// and wait for retryInterval in seconds
						notreStarted = true;
						/*
						* if retryInterval set to 0 we do not want to wait,
						* we just reattempt to reconnect immediately
						*/
						synchronized (outerPipe.waitObject) {
							if (owningPipe.shutdown)
								return;
							// For example a retryInterval of 30 gives a 30000 ms wait, which stop
							// or a change of retry parameters can cut short.
							try {
								// the interval is given in seconds, convert to milliseconds
								long waitTime = outerPipe.retryInterval * 1000;
								if (waitTime > 0)
									outerPipe.waitObject.wait(waitTime);
							} catch (InterruptedException ie) {
								outerPipe.getTrace().traceTwoArgs((byte) 1, this,
										(short) 15189, outerPipe.pipeName, ie);
							}
							if (owningPipe.shutdown)
								return;
						}
					}
					// With a retryDuration of 5 the limit is 300000 ms after startTime; once more
					// time than that has passed when a failed attempt is checked, the loop ends.
					long retryDurationGuarded = outerPipe.retryDuration;
					// check if retryDuration equals -2 the legacy setting
					if (retryDurationGuarded != -2) {
						// covert duration value from minutes to milliseconds
						long  durationTime = (retryDurationGuarded * 60L) * 1000L;
						// Get the current system time
						long currentTime = System.currentTimeMillis();
						long elapsedTime = currentTime - startTime;
						// while the duration time is still >= elapsed time we can
						// still attempt to reconnect
						if (durationTime < elapsedTime) {
							durationTimedOut = true;
						}
					}
				}
			}
			if (owningPipe.shutdown)
				return;
			// The message is only logged when retries ran out; a stop or a successful connection
			// ends the thread quietly.
			if (notreStarted && durationTimedOut) {
				// if notReStarted = true and durationTimedOut = true
				// we are unable to reconnect
				outerPipe.bridgeConfig.getLog().info(2604L, new Object[]{outerPipe.pipeName});
			}
			outerPipe.getTrace().traceOneArg((byte) 1, this, (short) 15180,
					outerPipe.pipeName);
		}
	}

	/**
	 * Stops the pipe, and purges its broker client state if purge is true.
	 */
	public boolean stop(boolean purge) throws BridgeException {
		// Order matters: transmission control is stopped, the connector is told whether this stop
		// deletes the pipe, the shutdown flag then wakes any waiting thread, and only after that
		// does internalStop close the broker side.
		getTrace().traceOneArg((byte) 1, this, (short) 15112, pipeName);
		tc.stop();

		if (outboundConnection != null) {
			outboundConnection.setDeletePipe(purge);
		}
		states.put(STOPPED, TRUE);
		/*
		* signal the shutdown to any thread waiting on waitObject
		*/
		synchronized (waitObject) {
			shutdown = true;
			waitObject.notifyAll();
		}

		stopReconnectThread();

		// internalStop only runs when the broker side is up; otherwise a plain stop just logs a
		// warning and a purging stop goes straight on to purge.
		if (states.get(INCOMING_RUNNING).equals(TRUE)) {
			internalStop();
		} else if (!purge) {
			bridgeConfig.getLog().warning(2620L, new Object[]{pipeName});
		}

		// Purge runs after internalStop, disconnecting the pipe's broker client again and creating
		// a broker connection first if there is none.
		if (purge) {
			return purge();
		}
		return true;
	}


	/**
	 * Tears down a running pipe under stoppingObject with stopping set, which blocks sends and
	 * queue events meanwhile: the transmission queue listener goes first, then the outbound
	 * connector and the queues opened for put, then the reconnect thread is joined and the
	 * outbound side is waited for, and finally the broker client is disconnected and the per-run
	 * tables dropped.
	 */
	private void internalStop() throws BridgeException {
		if (states.get(INCOMING_RUNNING).equals(TRUE)) {
			stopping = true;
			synchronized (stoppingObject) {
				/*
				* remove the transmission queue listener so no more messages arrive
				*/
				broker.removeDefaultQueueListener(); // Could throw broker exception
				// The outbound side is only closed when registered as running; isNotReadyToStart
				// clears that state first, so on that path only the broker side is closed here.
				if (states.get(OUTGOING_RUNNING).equals(TRUE)) {
					stopException = null;
					closeOutboundConnection();

					// close the queues that were opened for put
					if (openQueueTable != null) {
						Iterator queueNameIter = openQueueTable.keySet().iterator();
						while (queueNameIter.hasNext()) {
							String qName = (String) queueNameIter.next();
							trace.traceTwoArgs((byte) 1, this, (short) 15616, pipeName, qName);
							try {
								broker.closeQueue(qName);
							} catch (BrokerComponentException e) {
								trace.traceTwoArgs((byte) 1, this, (short) 15615, pipeName, e);
							}
						}
					}

					if (reconnectThread != null) {
						try {
							// join waits for an attempt in progress; the reconnect loop then sees
							// the stopped or unresolved state and exits.
							reconnectThread.join();
						} catch (InterruptedException e1) {
							trace.traceTwoArgs((byte) 1, this, (short) 15617,
									pipeName, e1);
						}
						reconnectThread = null;
					}

					if (connected) {
						getTrace().traceOneArg((byte) 1, this, (short) 15113, pipeName);
						try {
							/*
							* wait at most one minute for the outbound side to finish,
							* the wait ends early when stoppingObject is notified
							*/
							stoppingObject.wait(60000);
						} catch (InterruptedException e) { /* assume not interrupted*/	}
					}
				}
				/*
				* close the broker connection
				*/
				closeLocalConnection();

				// Per-run data is dropped so the next start rebuilds it from scratch.
				clientID = null;
				skippedFlows.clear();
				queuePriorityTable = null;
				queuesToFlows = null;

				// A stored failure is thrown only after all the cleanup above has run.
				if (stopException != null) {
					throw stopException;
				}
			}
		}
	}


	/**
	 * Wakes a stop that is waiting for the outbound side to shut down.
	 */
	public void outboundShutdownComplete() {
		synchronized (stoppingObject) {
			stoppingObject.notifyAll();
		}
	}

	/**
	 * called by the internalStop() command
	 */
	private void closeLocalConnection() {
		// Runs from internalStop while stopping is set; every queue in the priority table,
		// including the $SYS transmission entry, is passed to removeNamedQueueListener before the
		// client disconnects.
		if (stopping) {
			synchronized (stoppingObject) {
				// remove the queue listeners and disconnect from the broker
				try {
					synchronized (brokerTransactionLock) {
						Enumeration queueNames;
						synchronized (queuePriorityTable) {
							queueNames = queuePriorityTable.getQueueNames();
							while (queueNames.hasMoreElements()) {
								String queueName = (String) queueNames.nextElement();
								broker.removeNamedQueueListener(queueName, this);
							}
						}
						queueNames = null;
						// Disconnect the broker client
						broker.clientDisconnected(clientID);
						broker.commit(true);
					}
					// INCOMING_RUNNING only goes FALSE when the disconnect commits; after a broker
					// failure the pipe still reports its broker side as running.
					states.put(INCOMING_RUNNING, FALSE);
				} catch (BrokerComponentException e) {
					getTrace().traceTwoArgs((byte) 1, this, (short) 15114, pipeName, e);
				}
				// Cleared and announced even after a failure, so every thread waiting on
				// stoppingObject is released.
				stopping = false;
				stoppingObject.notifyAll();
			}
		}
	}

	/**
	 * called from API when a shutdown command is explicitly
	 * invoked
	 *
	 * @throws BridgeException
	 */
	public boolean terminate() throws BridgeException {
		// Final shutdown: unregisters the factory listeners, wakes waiters, stops the dispatcher
		// and drops the configuration and transformation tables; a failure to remove listeners is
		// thrown only after everything else is released. Returns false without doing anything when
		// the pipe is not initialised.
		getTrace().traceOneArg((byte) 1, this, (short) 15115, pipeName);

		BridgeException returnError = null;
		if (states.get(INITIALISED).equals(TRUE)) {
			try {
				unregisterTransformationFactoriesListener();
			} catch (BridgeException e1) {
				//the pipe will be terminated anyway. We must let the user know that
				// we're having some problems.
				getTrace().traceTwoArgs((byte) 1, this, (short) 15116, pipeName, e1);
				bridgeConfig.getLog().error(2611L, new Object[]{pipeName});
				returnError = e1;
			}
			// signal the shutdown to any thread waiting on waitObject
			synchronized (waitObject) {
				shutdown = true;
				waitObject.notifyAll();
			}

			// Stop the dispatcher
			try {
				// A dispatcher failure is thrown straight away, before the references below are
				// released.
				dispatcher.stopDispatcher();
			} catch (MqttDirectException mqde) {
				getTrace().traceTwoArgs((byte) 1, this, (short) 15181, pipeName, mqde);
				BridgeException be = new BridgeException(2090L);
				be.initCause(mqde);
				throw be;
			}

			// release all the resources
			bridgeConfig = null;
			// From here on getTrace returns null and the config is gone, so the pipe can no longer
			// log and is not used again.
			trace = null;

			if (allTransformations != null) {
				allTransformations.clear();
				allTransformations = null;
			}
			if (unavailableTransformations != null) {
				unavailableTransformations.clear();
				unavailableTransformations = null;
			}

			transformationFactoryListener = null;
			globalInflowTransformationList = null;
			globalOutflowTransformationList = null;
			if (flowTransformations != null) {
				flowTransformations = null;
			}

			if (openQueueTable != null) {
				openQueueTable.clear();
				openQueueTable = null;
			}

			// finished so return true to indicate correct behaviour
			if (returnError != null)
				throw returnError;
			return true;
		} else {
			getTrace().traceOneArg((byte) 1, this, (short) 15118, pipeName);
			// no point in continuing the pipe isn't initialized
			bridgeConfig.getLog().warning(2622L, new Object[]{pipeName});
			return false;
		}
	}

	private void unregisterTransformationFactoriesListener() throws BridgeException {
		// Removes the shared listener for every class name the pipe has looked up, whether or not
		// its factory ever became available.
		if (allTransformations != null) {
			Enumeration e = allTransformations.keys();
			while (e.hasMoreElements()) {
				String serviceName = (String) e.nextElement();
				TransformationRegistryProvider.getInstance().removeTransformationFactoryListener(serviceName,
						transformationFactoryListener);
			}
		}
	}

	/**
	 * apply all the transformations of the flow to the message.
	 *
	 * @param msg     the message to transform
	 * @param flow    the Flow specifying the transformations by its name.
	 * @param inbound indicates if the message is an inbound message or not
	 */
	public BridgeMessage transformMessage(BridgeMessage msg, Flow flow, boolean inbound) throws NullMessageException,
			BridgeException {

		// Runs the message through the flow's transformations in index order, each receiving the
		// previous result; when the flow has no entry the direction's global list is used, and a
		// null list leaves the message unchanged.
		getTrace().traceThreeArgs((byte) 32, this, (short) 15119, getName(),
				msg.getSource().getName(), msg.getTarget().getName());

		// Get the transformations associated to this flow
		Vector transformationList = (Vector) flowTransformations.get(flow.getName());
		if (transformationList == null) {
			if (inbound) {
				transformationList = globalInflowTransformationList;
			} else {
				transformationList = globalOutflowTransformationList;
			}
		}
		BridgeMessage bmsg = msg;
		if (transformationList != null) {
			int transformationListSize = transformationList.size();
			for (int i = 0; i < transformationListSize; i++) {
				// apply the transformations and return the result object
				Transformation currentTrans = (Transformation) transformationList.get(i);
				getTrace().traceTwoArgs((byte) 32, this, (short) 15120, getName(),
						currentTrans.getClass());
				bmsg = currentTrans.doTransformation(bmsg);
				if (bmsg == null) {
					/*
					* a transformation returns null to indicate that the message
					* is to be discarded
					*/
					getTrace().traceTwoArgs((byte) 1, this, (short) 15045, getName(), currentTrans
							.getClass());
					// The exception stops the loop, so later transformations never see a discarded
					// message; callers complete or commit such a message instead of sending it.
					throw new NullMessageException();
				}
			}
		}
		return bmsg;
	}

	/**
	 * static method to get a pipe with the given name. method does not check for state of pipe.
	 *
	 * @param pipeName String that represents the name of the pipe to fetch from the pipes table
	 * @return Pipe Object identified by the given input
	 * @throws BridgeException if the name given does not match any pipe
	 */
	public static Pipe getPipeByName(Vector pipes, String pipeName) throws BridgeException {
		// Linear search by exact name; the first match wins and no match throws.
		Enumeration enumEle = pipes.elements();
		while (enumEle.hasMoreElements()) {
			Pipe r = (Pipe) enumEle.nextElement();
			if (pipeName.equals(r.pipeName))
				return r;
		}
		throw new BridgeException(2602L, new Object[]{pipeName});
	}

	/**
	 * static method to get a flow with the given name.
	 *
	 * @param flows    the flows to search.
	 * @param flowName name of the flow to be fetched.
	 * @return Flow object inside the pipe.
	 * @throws BridgeException is thrown whenever the flow is not found.
	 */
	public static Flow getFlowByName(Vector flows, String flowName) throws BridgeException {
		// Returns the first flow with exactly that name; flowName must not be null because it is
		// the receiver of equals.
		Iterator i = flows.listIterator();
		boolean notfound = true;
		while (i.hasNext() && notfound) {
			Flow f = (Flow) i.next();
			if (flowName.equals(f.getName())) {
				notfound = false;
				return f;
			}
		}
		throw new BridgeException(2617L, new Object[]{flowName});
	}

	/*
	 * listener to transformation factories. When a service is registered the transformation is
	 * initialised and the pipe started if it is ready; when a service is unregistered the pipe
	 * is set to unresolved and stopped.
	 */

	class TransformationFactoryListener implements ProviderListener {


		/**
		 * Runs on the registry's thread: the transformation is built into every slot waiting for
		 * it, the class leaves the unavailable list, and isReadyToStart starts the pipe once no
		 * class is missing.
		 */
		public void serviceRegistered(Provider service) {
			getTrace().traceTwoArgs((byte) 1, this, (short) 15121, service.getName(),
					pipeName);
			// initialise the transformation, then see if the pipe can be started.
			try {
				initTransformation(service.getName());
				bridgeConfig.getLog().info(2633L,
						new Object[]{getName(), service.getName()});
				unavailableTransformations.remove(service.getName());

				isReadyToStart(2607,
						service.getName(), 2631);

			} catch (BridgeException e) {
				getTrace().traceTwoArgs((byte) 1, this, (short) 15122, service.getName(),
						pipeName);
				bridgeConfig.getLog().info(2638L,
						new Object[]{getName(), service.getName(), e.getMessage()});
			}

		}


		/**
		 * Marks the class missing, swaps its transformations back to Properties and then stops the
		 * pipe as unresolved, so start refuses until the class registers again.
		 */
		public void serviceUnregistered(Provider service) {
			getTrace().traceTwoArgs((byte) 1, this, (short) 15123, service.getName(),
					pipeName);
			unavailableTransformations.addElement(service.getName());
			uninitTransformation(service.getName());
			isNotReadyToStart(service.getName(), 2605);

		}
	}


	/**
	 * Called when a service the pipe depends on is unregistered. Marks the pipe
	 * unresolved and stops it if it is running.
	 *
	 * @param serviceName String Service Name that caused the change of state
	 * @param infoCode    message logged once the pipe is no longer running
	 */
	protected void isNotReadyToStart(String serviceName, int infoCode) {

		// UNRESOLVED is set before anything else, so start refuses and ReconnectThread loops end
		// even when the pipe is not initialised.
		missingClass();

		try {
			// if initialised == FALSE
			if (!states.get(INITIALISED).equals(TRUE))
				return;

			// stop the outbound connection if it is connected
			if (states.get(OUTGOING_RUNNING).equals(TRUE)) {
				// Clearing OUTGOING_RUNNING first makes handleSend stop sending and makes
				// internalStop below skip closing the outbound connector and its put queues.
				states.put(OUTGOING_RUNNING, FALSE);
			}
			// stop the connection to the broker
			if (states.get(INCOMING_RUNNING).equals(TRUE)) {
				internalStop();
			}
			if (!isRunning() && !stopping) {
				bridgeConfig.getLog().info(infoCode, new Object[]{getName(), serviceName});
			}
		} catch (BridgeException e) {
			getTrace().traceOneArg((byte) 1, this, (short) 15124, pipeName);
			bridgeConfig.getLog().ffdc(e, false);
		}

	}

	/**
	 * called from serviceRegistered method when a service is added to the pipe
	 */
	protected void isReadyToStart(int errorCode, String serviceName, int errorCode2) {
		// Acts only once no transformation is missing; INITIALISED is set here because a pipe held
		// back by a missing class is complete once the class arrives.
		if (isReady()) {
			try {
				states.put(INITIALISED, TRUE);
				// restart the pipe as all the services are now available.
				owningBridge.addConnector(pipePrefs);
				try {
					// A pipe whose broker side is already running is left alone; only a pipe whose
					// broker side is down is started.
					if (!states.get(INCOMING_RUNNING).equals(TRUE))
						start();
				} catch (BridgeException e) {
					getTrace().traceOneArg((byte) 1, this, (short) 15125, pipeName);
					bridgeConfig.getLog().error(errorCode, new Object[]{getName(), serviceName});
				}
			} catch (BrokerComponentException e1) {
				getTrace().traceOneArg((byte) 1, this, (short) 15126, pipeName);
				bridgeConfig.getLog().error(errorCode2, new Object[]{pipeName, serviceName});
				// If the connector cannot be added the pipe goes back to being not initialised.
				states.put(INITIALISED, FALSE);
			}
		}
	}

	/**
	 * Only runs on a stopped pipe: it creates a broker connection if none exists and disconnects
	 * the pipe's client with the same flag closeLocalConnection uses; returns false when the
	 * connection cannot be made or the disconnect fails.
	 */
	private boolean purge() throws BridgeException {
		getTrace().traceOneArg((byte) 1, this, (short) 15127, pipeName);
		boolean purgeRemote = true;
		if (states.get(STOPPED).equals(TRUE)) {
			if (broker == null) {
				try {
					ClientManager ccManager = owningBridge.getClientManager();
					broker = ccManager.createBrokerConnection();
					this.tempTxn = ((BrokerConnectionImpl) broker).getSecondaryTransaction();
				} catch (BrokerComponentException e) {
					bridgeConfig.getLog().error(2010L, new Object[]{pipeName});
					return false;
				}
			}

			// loop counter used if remote subscriptions cannot be cleared
			int loop10 = 0;
			if (loop10 >= 10) {
				bridgeConfig.getLog().warning(2092L, new Object[]{pipeName});
				purgeRemote = false;
			}

			try {
				clientID = "bridge:" + getName();
				synchronized (brokerTransactionLock) {
					// When the broker connection is not up nothing is disconnected and the purge
					// still reports success.
					if (broker != null && broker.isConnected()) {
						broker.clientDisconnected(clientID);
						broker.commit(true);
					}
				}
				return true;
			} catch (BrokerComponentException e2) {
				getTrace().traceTwoArgs((byte) 1, this, (short) 15128, pipeName, e2.getMessage());
				bridgeConfig.getLog().error(2012L, new Object[]{pipeName});
			}
		} else {
			bridgeConfig.getLog().error(2011L, new Object[]{pipeName});
		}
		return false;
	}

	private void logCauseOfException(BridgeException be) {
		bridgeConfig.getLog().error(be.getMsgId(), be.getInserts());
	}

	/**
	 * Returns the name of the pipe. For tracing.
	 *
	 * @return String The name of the pipe object.
	 */
	public String getName() {
		return pipeName;
	}

	/**
	 * this method returns the inbound flows lists for this pipe
	 *
	 * @return Vector that represents the inbound flows.
	 */
	public Vector getInboundFlows() {
		// Created lazily so callers never get null; the returned Vector is the pipe's live list,
		// not a copy.
		if (inflows == null) {
			inflows = new Vector();
		}
		return inflows;
	}

	/**
	 * this method returns the outbound flows lists for this pipe
	 *
	 * @return Vector that represents the outbound flows.
	 */
	public Vector getOutboundFlows() {
		if (outflows == null) {
			outflows = new Vector();
		}
		return outflows;
	}

	/*
	 *  confirms that all the services that are required
	 *  are available
	 */
	private boolean isReady() {
		// UNRESOLVED is cleared as a side effect whenever every class is available.
		boolean ready = allTransformationsAvailable();
		if (ready)
			states.put(UNRESOLVED, FALSE);
		return ready;
	}

	/*
	 * @return true if all the transformations are available
	 */
	private boolean allTransformationsAvailable() {
		return (unavailableTransformations.size() == 0);
	}

	/**
	 * This method returns all the connection preferences at the pipe level.
	 * Child nodes are returned as nested Hashtables.
	 *
	 * @return Hashtable that contains the properties.
	 */
	public Hashtable getConnectionPrefs() {
		// Flattens one level of children: for keys name and class plus a child node jndiProperty,
		// the result holds two strings and one nested Hashtable, and deeper nodes are left out. If
		// the children cannot be listed, what has been collected so far is returned.
		Hashtable prefs = new Hashtable();
		String[] keys;
		BrokerPreferences currentConnPrefs = connPrefs;

		try {
			keys = currentConnPrefs.keys();
		} catch (BrokerComponentException e) {
			getTrace().traceOneArg((byte) 1, this, (short) 15129, pipeName);
			return prefs;
		}

		for (int i = 0; i < keys.length; i++) {
			String value = currentConnPrefs.get(keys[i], null);
			prefs.put(keys[i], value);
		}
		keys = null;

		try {
			String[] nodes = currentConnPrefs.childrenNames();
			for (int i = 0; i < nodes.length; i++) {
				Hashtable nodeProps = new Hashtable();
				BrokerPreferences bp = currentConnPrefs.node(nodes[i]);
				String[] nodeKeys = bp.keys();
				for (int j = 0; j < nodeKeys.length; j++) {
					String value = bp.get(nodeKeys[j], null);
					nodeProps.put(nodeKeys[j], value);
				}
				prefs.put(nodes[i], nodeProps);
			}
			return prefs;
		} catch (BrokerComponentException e) {
			getTrace().traceTwoArgs((byte) 1, this, (short) 15130, pipeName, e);
			return prefs;
		}

	}

	private NotificationSettings getInboundStatus() {
		return statusInbound;
	}

	public NotificationSettings getOutboundStatus() {
		return statusOutbound;
	}

	public BrokerConnection getBroker() {
		return broker;
	}

	/**
	 * Restart the outbound connection
	 */
	public void restartConnection() {
		restartConnection(false);
	}

	/**
	 * Restart the outbound connection
	 */
	public void restartConnection(boolean pipeStarting) {
		// When the pipe is starting there is no earlier connection, so no disconnect notice or
		// status message is sent.
		if (!pipeStarting) {
			notifyDisconnected();
		}

		// the outbound connection is not running any more
		states.put(OUTGOING_RUNNING, FALSE);
		/*
		* only restart the outbound if the pipe is not stopped, not unresolved
		* and transmission is allowed
		*/
		if (states.get(STOPPED).equals(FALSE) && states.get(UNRESOLVED).equals(FALSE) && isTransmit()) {
			/**
			 * stop any reconnect thread that is still running so that the new one takes over
			 */
			stopReconnectThread();

			if (!pipeStarting) {
				bridgeConfig.getLog().info(2603L, new Object[]{pipeName});
			}
			// reset the retry thread.
			reconnectThread = new ReconnectThread(this, this);
			reconnectThread.start();
		} else {
			bridgeConfig.getLog().info(2020L, new Object[]{pipeName});
		}
	}

	/**
	 * Does not block: the thread sees the stop switch at its next loop check, and the notifyAll
	 * cuts short any wait it is in; internalStop joins it separately.
	 */
	private void stopReconnectThread() {
		if (reconnectThread != null) {
			if (reconnectThread.isAlive()) {
				reconnectThread.setStopSwitch();
				synchronized (waitObject) {
					waitObject.notifyAll();
				}
			}
		}
	}

	/**
	 * called while restarting the connection, registers the outbound Connection
	 */
	public void openOutboundConnection() throws BridgeException {
		// Called from ReconnectThread: under waitObject it resets the per-connection flags and
		// registers a new connector unless one is already registered or the pipe is shut down,
		// then starts the connector listening outside that monitor so a blocking start does not
		// hold up stop.
		BridgeConnection bc = null;
		try {

			synchronized (waitObject) {
				// Holds OUTGOING_RUNNING; when it is TRUE the connector already registered is kept
				// and no new one is started.
				boolean isStopping = ((Boolean) states.get(OUTGOING_RUNNING)).booleanValue();
				if (!isStopping && !shutdown) {
					shutdownRequested = false;
					dispatcherShuttingDown = false;
					dispatcherLockNotified = false;
					// moduleState back to RUNNING lets handleSend and handleReceive work for the
					// new connection, and the other flags undo what the previous shutdown left
					// behind.
					moduleState = RUNNING;

					// start the connector and register it with this pipe
					bc = owningBridge.startConnector(pipePrefs);
					registerOutboundConnection(bc);
				}
			}

			// This method call can block.
			outboundConnection.startListening();

		} catch (BrokerComponentException e) {
			getTrace().traceTwoArgs((byte) 1, this, (short) 15131, pipeName, e);
			states.put(OUTGOING_RUNNING, FALSE);
			BridgeException be = new BridgeException(e.getMessage());
			be.initCause(e);
			throw be;
		} catch (BridgeException e) {
			// A connector failure unregisters it, so the next retry starts a fresh one.
			unregisterOutboundConnection();
			throw e;
		}
	}

	/**
	 * Replays the receive states persisted for inbound messages that were in flight
	 * when the connection was lost: topic messages are republished and remembered,
	 * queue messages are sent again and their receive state removed.
	 *
	 * @throws BridgeException
	 */
	private void clearOutstandingIncomingMessages() throws BridgeException {
		try {

			// Topic messages republished here are remembered, so that when the connector delivers
			// the same message again publishIncomingQoS2Msg removes its state instead of
			// publishing it a second time.
			jmsInflightTopicMsgs = new Vector();
			List unsentMsgIDs = broker.getAllReceiveState();
			Iterator i = unsentMsgIDs.iterator();
			while (i.hasNext()) {
				getTrace().traceOneArg((byte) 1, this, (short) 15135, pipeName);

				MessageState msgState = broker.getReceiveState((String) i.next());
				String jmsMsgID = msgState.getKey();
				ManagedMessage persistedMessage = (ManagedMessage) msgState.getMessage();
				BridgeDestination queue = (BridgeDestination) msgState.getMessageState();

				// Give the connector the opportunity to handle the stored message.
				outboundConnection.clearIncomingMessage(queue, msgState);

				if (persistedMessage != null) {
					// Message type 1 is handled as a topic publication whose receive state is kept
					// until the redelivery arrives, while a queue message has its receive state
					// removed as soon as it is sent.
					if (persistedMessage.getMessageType() == 1 && !(persistedMessage instanceof QueuedMessage)) {
						// a qos=2 message with a topic destination that has not yet completed sending.
						broker.publish(persistedMessage);
						// save the jmsMsgID
						jmsInflightTopicMsgs.add(jmsMsgID);
						getTrace().traceTwoArgs((byte) 1, this, (short) 15600, pipeName, jmsMsgID);
					} else {

						// The handle key must be the one the queue was opened with, so it is
						// looked up in openQueueTable.
						Object handleKey = getHandleKeyForQueue(persistedMessage.getDestination());

						// a qos=2 message with a queue destination that has not yet completed sending.
						broker.sendQueuedMessage(handleKey, (QueuedMessage) persistedMessage);
						broker.removeReceiveState(jmsMsgID);
					}
				} else {
					//If the persisted data is lost, do the next best thing.
					jmsInflightTopicMsgs.add(jmsMsgID);
				}
				// Each stored message is committed on its own, so a failure later in the list does
				// not undo earlier replays.
				broker.commit(true);
			}

			// Null rather than empty lets publishIncomingQoS2Msg skip the lookup entirely.
			if (jmsInflightTopicMsgs.isEmpty()) {
				jmsInflightTopicMsgs = null;
			}

		} catch (BrokerComponentException bce) {
			trace.traceTwoArgs((byte) 1, this, (short) 15177, pipeName, bce);
			bridgeConfig.getLog().ffdc(3046L, new Object[]{pipeName, bce}, bce, false);

			try {
				broker.backout(true);
			} catch (BrokerComponentException e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15133, pipeName, bce);
				bridgeConfig.getLog().ffdc(3045L, new Object[]{pipeName, e}, e, false);
			}
			throw new BridgeException(3046L, new Object[]{pipeName, bce});
		}
	}

	public void closeOutboundConnection() {
		try {
			trace.traceOneArg((byte) 1, this, (short) 15148, pipeName);

			// OUTGOING_RUNNING is cleared before the connector is stopped so handleSend stops
			// picking messages; it is set back if the stop fails.
			states.put(OUTGOING_RUNNING, FALSE);
			owningBridge.stopConnector(pipePrefs);

			connected = false;

			// This path sends the clean disconnect message, whereas notifyDisconnected sends the
			// plain disconnect message.
			sendStatusMessage("clean.disconnect.message");
			notifyTCOfConnectionStateChange();
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15134, pipeName, e);
			//We did not manage to stop the connection, switch the running flag back on.
			states.put(OUTGOING_RUNNING, TRUE);
		}
	}


	/**
	 * Marks the pipe as unresolved.
	 */
	private void missingClass() {
		states.put(UNRESOLVED, TRUE);
	}

	/*
	 * Operation frontend
	 */
	public AdminResponse encode() throws BrokerComponentException, BridgeException {

		// Builds an admin tree mirroring the preferences: inbound and outbound each hold flow,
		// transformation and notification entries, with connection and name added at the top
		// level.
		AdminResponse response = new AdminResponse();
		//flows
		AdminProperties allInFlows = encodeFlows(getInboundFlows(), "inbound");
		AdminProperties allOutFlows = encodeFlows(getOutboundFlows(), "outbound");
		//Transformations
		AdminProperties inTrans = encodeTransformations("inbound");
		AdminProperties outTrans = encodeTransformations("outbound");
		//status
		AdminProperties inStatus = encodeStatus("inbound");
		AdminProperties outStatus = encodeStatus("outbound");

		// all inboundProps
		AdminProperties inboundProps = new AdminProperties();
		inboundProps.addProperty(new AdminPropertiesAdminProperty("flow", allInFlows));
		inboundProps.addProperty(new AdminPropertiesAdminProperty("transformation", inTrans));
		inboundProps.addProperty(new AdminPropertiesAdminProperty("notification", inStatus));
		// all outbound
		AdminProperties outboundProps = new AdminProperties();
		outboundProps.addProperty(new AdminPropertiesAdminProperty("flow", allOutFlows));
		outboundProps.addProperty(new AdminPropertiesAdminProperty("transformation", outTrans));
		outboundProps.addProperty(new AdminPropertiesAdminProperty("notification", outStatus));
		// At the Pipe Level
		//1. The direction
		response.addProperty(new AdminPropertiesAdminProperty("inbound", inboundProps));
		response.addProperty(new AdminPropertiesAdminProperty("outbound", outboundProps));

		//2. The connection
		AdminProperties connProps = encodeConnection();
		response.addProperty(new AdminPropertiesAdminProperty("connection", connProps));

		//3. The pipe name
		response.addProperty(new StringAdminProperty("name", getName()));

		return response;
	}

	/**
	 * Only the node's own keys are encoded, one string property per key; a null node gives an
	 * empty set.
	 */
	private AdminProperties encodeStringProperties(BrokerPreferences props) throws BrokerComponentException {
		AdminProperties connProps = new AdminProperties();
		if (props != null) {
			String[] keys = props.keys();
			for (int i = 0; i < keys.length; i++) {
				String value = props.get(keys[i], null);
				connProps.addProperty(new StringAdminProperty(keys[i], value));
			}
		}
		return connProps;
	}


	private AdminProperties encodeStatus(String direction) throws BrokerComponentException {
		BrokerPreferences directionNode = pipePrefs.node(direction);
		BrokerPreferences status = directionNode.node("notification");
		return encodeStringProperties(status);
	}

	private AdminProperties encodeConnection() throws BrokerComponentException {
		//encode the connection properties
		AdminProperties connProps = encodeStringProperties(connPrefs);

		// encode the additional jndi properties
		if (connPrefs.nodeExists("jndiProperty")) {
			BrokerPreferences jndiNode = connPrefs.node("jndiProperty");
			String[] jndiPropKeys = jndiNode.keys();
			AdminProperties transProps = new AdminProperties();

			for (int j = 0; j < jndiPropKeys.length; j++) {
				transProps.addProperty(
						new StringAdminProperty(jndiPropKeys[j], jndiNode.get(jndiPropKeys[j], null)));
			}
			connProps.addProperty(new AdminPropertiesAdminProperty("jndiProperty", transProps));
		}
		return connProps;
	}

	private AdminProperties encodeFlows(Vector inflows, String direction) throws BrokerComponentException {
		Enumeration allInFlows = inflows.elements();
		AdminProperties allFlows = new AdminProperties();

		while (allInFlows.hasMoreElements()) {
			Flow f = (Flow) allInFlows.nextElement();
			String flowName = f.getName();

			// The path is relative to the pipe node, for example inbound/flow/F1 for an inbound
			// flow named F1.
			StringBuffer flowNodePathSb = new StringBuffer(direction);
			flowNodePathSb.append("/");
			flowNodePathSb.append("flow");
			flowNodePathSb.append("/");
			flowNodePathSb.append(flowName);

			BrokerPreferences flowNode = pipePrefs.node(flowNodePathSb.toString());
			AdminProperties basicFlowProps = encodeStringProperties(flowNode);

			// get the source
			BrokerPreferences sourcesNode = flowNode.node("source");
			// Sources are stored as numbered child nodes, each encoded as its own property set
			// under the source entry.
			String[] indexNodes = sourcesNode.childrenNames();
			AdminProperties topSources = new AdminProperties();

			for (int j = 0; j < indexNodes.length; j++) {

				AdminProperties sources = new AdminProperties();

				BrokerPreferences values = sourcesNode.node(indexNodes[j]);
				String[] sourceKeys = values.keys();
				for (int k = 0; k < sourceKeys.length; k++) {
					sources.addProperty(new StringAdminProperty(sourceKeys[k], values.get(sourceKeys[k], null)));
				}
				topSources.addProperty(new AdminPropertiesAdminProperty(indexNodes[j], sources));
			}
			basicFlowProps.addProperty(new AdminPropertiesAdminProperty("source", topSources));

			boolean transNodeExists = flowNode.nodeExists("transformation");
			if (transNodeExists) {
				AdminProperties transProps = new AdminProperties();

				BrokerPreferences transNode = flowNode.node("transformation");
				String[] trans = transNode.childrenNames();
				for (int i = 0; i < trans.length; i++) {

					AdminProperties transInputProps = new AdminProperties();
					BrokerPreferences thisTrans = transNode.node(trans[i]);
					String[] transInputs = thisTrans.keys();

					for (int j = 0; j < transInputs.length; j++) {
						transInputProps.addProperty(new StringAdminProperty(transInputs[j], thisTrans.get(
								transInputs[j], null)));
					}
					AdminProperty myTransInputs = new AdminPropertiesAdminProperty(trans[i], transInputProps);
					transProps.addProperty(myTransInputs);
				}
				basicFlowProps.addProperty(new AdminPropertiesAdminProperty("transformation", transProps));
			}
			AdminProperty myFlow = new AdminPropertiesAdminProperty(flowName, basicFlowProps);
			allFlows.addProperty(myFlow);
		}

		return allFlows;
	}

	private AdminProperties encodeTransformations(String direction) throws BrokerComponentException {

		// Reads the direction's global transformation node, for example outbound/transformation,
		// giving one entry per transformation holding all its keys.
		StringBuffer flowNodePathSb = new StringBuffer(direction);
		flowNodePathSb.append("/");
		flowNodePathSb.append("transformation");
		BrokerPreferences inTrans = pipePrefs.node(flowNodePathSb.toString());
		String[] inTransNames = inTrans.childrenNames();
		AdminProperties transProps = new AdminProperties();

		for (int i = 0; i < inTransNames.length; i++) {

			AdminProperties transInputProps = new AdminProperties();
			BrokerPreferences thisTrans = inTrans.node(inTransNames[i]);
			String[] transInputs = thisTrans.keys();

			for (int j = 0; j < transInputs.length; j++) {
				transInputProps.addProperty(new StringAdminProperty(transInputs[j], thisTrans.get(transInputs[j],
						null)));
			}
			AdminProperty myTransInputs = new AdminPropertiesAdminProperty(inTransNames[i], transInputProps);
			transProps.addProperty(myTransInputs);
		}
		return transProps;
	}

	/**
	 * Shutdown pipe properties on Stop + Delete
	 *
	 * @throws BridgeException
	 */
	public boolean shutdown() throws BridgeException {

		// Used when the pipe is deleted: unregisters the listeners, wakes waiters and removes the
		// connector from the bridge, throwing the first failure only after every step. Unlike
		// terminate it leaves the dispatcher and configuration in place.
		BridgeException returnError = null;
		if (states.get(INITIALISED).equals(TRUE)) {
			try {
				unregisterTransformationFactoriesListener();
			} catch (BridgeException e1) {
				//the pipe will be terminated anyway. We must let the user know that
				// we're having some problems.
				bridgeConfig.getLog().error(2611L, new Object[]{pipeName});
				returnError = e1;
			}
			// signal the shutdown to any thread waiting on waitObject
			synchronized (waitObject) {
				shutdown = true;
				waitObject.notifyAll();
			}

			// remove connection
			try {
				owningBridge.removeConnector(pipePrefs);
			} catch (BrokerComponentException e) {
				BridgeException be = new BridgeException(e.getMessage());
				be.initCause(e);
				if (returnError == null)
					returnError = be;
			}

			if (returnError != null)
				throw returnError;
			return true;
		} else {
			// no point in continuing the pipe isn't initialized
			bridgeConfig.getLog().warning(2622L, new Object[]{pipeName});
			return false;
		}
	}


	/**
	 * delete the pipe from the MicroBroker.
	 *
	 * @param force				a flag to indicate whether to delete the pipe from the config file
	 *                          if the pipe cannot be correctly shutdown
	 * @throws BridgeException
	 */
	public boolean delete(boolean force) throws BridgeException {
		// Deletes the pipe: purge must succeed and the broker side must be down; the pipe's client
		// is then reconnected with a clean session, its topic subscriptions removed, remote
		// subscriptions cleared if it ever connected, the client disconnected and the preferences
		// node removed and flushed. With force, broker failures are logged and deletion continues.
		boolean pipeDeleted = false;

		boolean purged = owningBridge.purgePipe(this);
		if (!purged)
			throw new BridgeException(2010L, new Object[]{pipeName});

		if (states.get(INCOMING_RUNNING).equals(TRUE))
			throw new BridgeException(2023L, new Object[] { pipeName });

		boolean doNulling = false;

		try {
			try {
				// A connection created only for deletion is dropped again in the finally block, so
				// the pipe keeps no broker connection afterwards.
				if (broker == null) {
					broker = owningBridge.getClientManager().createBrokerConnection();
					this.tempTxn = ((BrokerConnectionImpl) broker).getSecondaryTransaction();
					doNulling = true;
				}
				clientID = "bridge:" + getName();
				if (broker.isConnected()) {
					broker.clientDisconnected(clientID);
				}

				/*
				 * Connect again with a clean session so the pipe's client state is cleared.
				 */
				broker.clientConnected(clientID, null, PROTOCOL_NAME, PROTOCOL_VERSION, true, false, true, 0, 0);

				/*
				 * Remove the subscriptions of the outbound topic sources.
				 */
				Enumeration flows = getOutboundFlows().elements();
				// Only topic sources have subscriptions to remove; queue sources are skipped.
				while (flows.hasMoreElements()) {
					Flow f = (Flow) flows.nextElement();

					//Get all the sources (this could be a queue or a topic)
					BridgeDestination[] destinations = null;
					try {
						destinations = f.getSources();
					} catch (BridgeException e) {
						// the flow has no sources defined
						continue;
					}

					for (int i = 0; i < destinations.length; i++) {
						if (destinations[i].getType().equals("TOPIC")) {
							Subscription subscription = broker.createUnsubscribe(clientID, destinations[i]
									.getName(), f.getName());
							broker.unsubscribe(subscription);
						}
					}
				}

				// clear the remote end subscriptions if the pipe has ever connected
				if (pipePrefs.getBoolean("hasconnected", true)) {
					// getBoolean defaults to true above, so a pipe whose flag was never written is
					// treated as having connected and remote cleanup is attempted.
					owningBridge.clearRemoteEndSubscriptions(pipeName);
				}
			} catch (BrokerComponentException e1) {
				StringWriter sw = new StringWriter(30);
				PrintWriter pw = new PrintWriter(sw, true);
				e1.printStackTrace(pw);
				pw.flush();
				sw.flush();

				getTrace().traceTwoArgs((byte) 1, this, (short) 15193, pipeName, sw
						.toString());

				// Without force the failure is stored in stopException and thrown, but the finally
				// block still disconnects the client first.
				if (!force) {
					bridgeConfig.getLog().error(2624L, new Object[]{pipeName});
					stopException = new BridgeException(2624L, new Object[]{pipeName});
					stopException.initCause(e1);
					throw stopException;
				} else {
					// forced: carry on deleting the pipe
					bridgeConfig.getLog().warning(2623L, new Object[]{pipeName});
				}
			} finally {
				try {
					getTrace().traceOneArg((byte) 1, this, (short) 15192, pipeName);
					broker.clientDisconnected(clientID);
					broker.commit(true);
					if (doNulling) {
						broker = null;
					}
				} catch (BrokerComponentException e2) {
					BridgeException be = new BridgeException(e2.getMessage());
					be.initCause(e2);
					throw be;
				}
			}

			try {
				shutdown();
			} catch (BridgeException e) {
				//ignore - there is nothing to shutdown if pipe never started
			}

			BrokerPreferences parentNode = pipePrefs.parent();
			pipePrefs.removeNode();
			//We need to make sure that the prefs are persisted
			parentNode.flush();
			pipeDeleted = true;
			return pipeDeleted;
		} catch (BrokerComponentException e) {
			BridgeException be = new BridgeException(e.getMessage());
			be.initCause(e);
			throw be;
		}
	}

	/**
	 * returns the trace reference
	 *
	 * @return Trace the trace object instance
	 */
	public Trace getTrace() {
		// Null after terminate, which shutdownReceive checks before tracing.
		return trace;
	}

	/**
	 * returns the lock associated to this pipe
	 *
	 * @return Object the lock used by this pipe
	 */
	public Object getBrokerTransactionLock() {
		return brokerTransactionLock;
	}

	public boolean isConnected() {
		return connected;
	}

	/*
	 * Find out if a particular pipe is currently running. To be running a pipe has to have
	 * a state of STOPPED = FALSE and the shutdown flag must not be set.
	 */
	public boolean isRunning() {
		if (states != null) {
			if (states.get(STOPPED).equals(TRUE)) {
				return false;
			}
		}
		// If the shutdown flag isn't set then the pipe is active
		return !shutdown;
	}

	/**
	 * For example, a new state with interval 60 and duration 10 replaces 30 and -2, and a running
	 * reconnect thread restarts its 10-minute clock and tries again at once.
	 */
	private void checkNewRetryParameters() {
		//	if either interval or duration changed, set them and inform the reconnect thread.
		if (tcState.getRetryDuration() != retryDuration || tcState.getRetryInterval() != retryInterval) {
			retryDuration = tcState.getRetryDuration();
			retryInterval = tcState.getRetryInterval();
			if (reconnectThread != null) {
				reconnectThread.retryParametersChanged();
			}
		}
	}


	/**
	 * Returns -2 when the pipe is stopped, shut down or stopping, because internalStop sets the
	 * table to null.
	 */
	public int getCurrentHighestPriority() {
		int highestPriority;
		if (isRunning() && !isStopping()) {
			synchronized (queuePriorityTable) {
				highestPriority = queuePriorityTable.getCurrentHighestPriority();
			}
		} else {
			highestPriority = -2;
		}
		return highestPriority;
	}

	/**
	 * Null for a queue that no outbound flow reads.
	 */
	public String getFlowNameForQueue(String queue) {
		return (String) queuesToFlows.get(queue);
	}

	/**
	 * Callback method invoked by the remote protocol handler
	 */
	public void connectionClosed() {
		/*
		 * Restart the connection once both the receive and the send side have shut down,
		 * and kick off a receiver-initiated shutdown as this is treated as a full connection drop.
		 */
		restartConnection = true;
		dispatcher.dispatchShutdownReceive(this, this, null);
	}

	public void connectionOpened() {
		/*
		 * Nothing to do in the pipe.
		 */
	}

	public void deliveryComplete(BridgeMessage message) {
		/*
		 * Nothing to do in the pipe.
		 */
	}

	public void changeConnector(String pipeName, String connectorClassName) throws BridgeException {
		owningBridge.changeConnector(pipeName, connectorClassName);
	}

	/**
	 * Prepares an inbound message for the broker: sets its target from the flow, or from the
	 * message's own source when the flow has none, fills in qos and retain, runs the inbound
	 * transformations and records whether the target queue may need opening. Returns false when a
	 * transformation discarded the message.
	 */
	private boolean transformMessage(Flow flow, BridgeMessage message, BridgeDestination sourceName)
			throws BridgeException {

		// Determine and set the target destination
		String target = null;
		String type = null;

		boolean alreadyAQueue = false;
		try {
			// Get the target of the flow, which overrides anything preset on the message
			BridgeDestination presetDestination = flow.getTarget();
			target = presetDestination.getName();
			type = presetDestination.getType();

			// Remembered so that a transformation turning the target into a queue can be told
			// apart from a flow that already targets a queue.
			alreadyAQueue = type.equals("QUEUE");
		} catch (BridgeException e) {
			// The flow has no target, so use the source of the message
			trace.traceOneArg((byte) 1, this, (short) 15739, pipeName);

			BridgeDestination destOnMess = message.getSource();
			target = destOnMess.getName();
			type = destOnMess.getType();
		}

		if (type.equalsIgnoreCase("TOPIC")) {
			message.setTarget(message.createTopic(target));
		} else if (type.equalsIgnoreCase("QUEUE")) {
			message.setTarget(message.createQueue(target));
		} else if (type.equalsIgnoreCase("JNDI")) {
			message.setTarget(message.createJNDIDestination(target));
		} else
			throw new BridgeException(2503L, new Object[]{sourceName.getType()});

		// set up QoS
		try {
			// getQoS throws when no qos is set, and only then is the flow's qos used, so a qos
			// already carried by the message wins.
			message.getQoS();
		} catch (BridgeException e1) {
			//QoS not yet set, so set it according to the flow.
			int qos = flow.getQos();
			message.setQoS(qos);
		}

		// retain right ?
		boolean retained = false;
		String newRetainedString = flow.getRetain();
		// Only the exact string true retains; any other flow setting, including asis, publishes
		// inbound messages unretained.
		if (newRetainedString.equals("true")) {
			retained = true;
		}
		message.setRetained(retained);

		boolean sendMsg = true;

		try {
			// Transformations run after target, qos and retain are set, so they can override any
			// of them.
			message = this.transformMessage(message, flow, true);
			// the transformations may have changed the target to a queue that is not open yet
			boolean changedToQueue = message.getTarget().getType() != "TOPIC" && !alreadyAQueue;

			// If targeting a queue, and one is preset in the flow, and the transform changed it, then mark the queue-changed flag
			boolean modifedQueueInTransform = false;
			if (message.getTarget().getType() == "QUEUE" && alreadyAQueue
					&& message.getTarget().getName() != target) {
				modifedQueueInTransform = true;
			}

			((BridgeMessageProvider) message).setTargetQueueChanged(changedToQueue || modifedQueueInTransform);

		} catch (NullMessageException e) {
			sendMsg = false;
		}

		trace.traceTwoArgs((byte) 16, this, (short) 15136, pipeName, new Boolean(sendMsg));
		return sendMsg;
	}

	private void openQueue(Flow flow, BridgeMessage message) throws BridgeException {
		final String METHOD_NAME = "openQueue";
		trace.traceOneArg((byte) 16, this, (short) 15067, pipeName);

		// if the transform changed the target to another queue we need to open it.
		BridgeQueueDestination qDest = ((BridgeQueueDestination) message.getTarget());
		// The handle key is the flow name followed by the queue name, for example F1Q2 for flow F1
		// and queue Q2, and is stored so putIncomingPointToPointMessage passes the same key.
		try {
			// The flow's own target was opened by start with the flow as key, so only a different
			// queue is opened here, and only once.
			if (!flow.getTarget().getName().equals(qDest.getName())) {
				if (!isQueueOpenForPut(qDest.getName())) {
					broker.openQueueForPut(qDest.getName(), qDest.isExclusive(), flow.getName() + qDest.getName());
					updateOpenQueueTable(qDest.getName(), (flow.getName() + qDest.getName()));
					broker.commit(true);
				}
			}
		} catch (QueueLockedException e) {
			// A locked queue is only traced; it gets no entry in openQueueTable, so the put that
			// follows uses the flow as handle key.
			trace.traceOneArg((byte) 16, this, (short) 15068, e.getMessage());
		} catch (BrokerComponentException bce) {
			trace.traceOneArg((byte) 16, this, (short) 15069, bce.getMessage());
			if (bce instanceof QueueInUseException) {
				bridgeConfig.getLog().error(2641L,
						new Object[]{getName(), qDest.getName(), flow.getName()});
				throw new BridgeException(2641L);
			} else
				throw new BridgeException(2641L);
		}
	}

	private void updateOpenQueueTable(String qName, Object handle) {
		openQueueTable.put(qName, handle);
	}

	private boolean isQueueOpenForPut(String qName) {
		if (openQueueTable.containsKey(qName))
			return true;

		return false;
	}

	// number of times a put to a full target queue was rolled back, by queue name
	private HashMap rollBackList = new HashMap();

	/**
	 * Called by the connector for each inbound message: prepares and transforms it, delays while
	 * its target queue keeps filling, waits for the dispatcher thread to take its turn, then puts
	 * or publishes it. Returns true when the message was dealt with.
	 */
	public boolean handleInboundBridgeMessage(Flow flow, BridgeMessage message, String messageID)
			throws BridgeException {

		boolean isHandled = false;

		trace.traceTwoArgs((byte) 16, this, (short) 15137, message.getSource(), pipeName);

		((BridgeMessageProvider) message).setFlow(flow.getName());

		boolean transformSuccess = false;
		try {
			transformSuccess = transformMessage(flow, message, message.getSource());
		} catch (BridgeException e) {
			// fatalErrorClosePipe starts stopping the pipe on another thread and always throws, so
			// this path logs that exception and returns false.
			handleInboundBridgeMessageException(e);
			try {
				fatalErrorClosePipe(e);
				isHandled = true;
				return true;
			} catch (BridgeException e1) {
				trace.traceTwoArgs((byte) 1, this, (short) 15175, pipeName, e1);
				bridgeConfig.getLog().error(e1.getMsgId(), e1.getInserts());
				isHandled = false;
				return false;
			}
		}

		String destination = null;
		int i;
		if ((message.getTarget() != null)
				&& ((destination = message.getTarget().getName()) != null)) {
			// The thread sleeps 500 × 2^(i-1) ms for a count of i, cut to an int: 0 gives no
			// sleep, 1 gives 500 ms, 3 gives 2000 ms and the cap of 8 gives 64000 ms. From 7 on
			// the logged figure is (int) 2^(i-1) / 2, for example 32 at 7. A target seen for the
			// first time is entered with 0.
			if (rollBackList.containsKey(destination)) {
				// back off exponentially while the target queue keeps being full
				try {
					i = ((Integer) rollBackList.get(destination)).intValue();
					if (i >= 7) {
						bridgeConfig.getLog().error(
								3055L,
								new Object[] {
										pipeName,
										destination,
										Integer.valueOf((int) Math.pow(2.0D,
												i - 1) / 2) });
					}

					Thread.sleep(500 * (int) Math.pow(2.0D, i - 1));
				} catch (InterruptedException e) {
				}
			} else {
				rollBackList.put(destination, new Integer(0));
			}
		}

		synchronized (waitForDispatcherLock) {

			// check to see if module has been disconnected
			if (outboundConnection == null) {
				trace.traceTwoArgs((byte) 1, this, (short) 15088, message.getSource(), pipeName);
				return false;
			}
			// Connectors other than MqttBridgeModule hand each message to the dispatcher thread:
			// dispatchReceive queues handleReceive, which sets dispatcherLockNotified and wakes
			// this thread, then waits until this thread notifies after handling, so inbound
			// messages are handled one at a time in step with the dispatcher.
			if (!(outboundConnection instanceof MqttBridgeModule)) {
				dispatcher.dispatchReceive(this, this, null);
				// now wait until the dispatcher thread hands over the lock
				while (!dispatcherLockNotified) {
					try {
						// While the dispatcher is shutting down no handleReceive may come, so the
						// message is rolled back at the connector instead of this thread waiting
						// on.
						if (!dispatcherShuttingDown) {
							waitForDispatcherLock.wait();
						} else {
							// dispatcher shutting down
							dispatcherLockNotified = true;
							outboundConnection.rollbackMsgFromListener(message);
							waitForDispatcherLock.notifyAll();
							return false;
						}
					} catch (InterruptedException e1) {
						trace.traceTwoArgs((byte) 16, this, (short) 15089, message.getSource(),
								pipeName);
					}
				}
			}
			/*
			 * Reset the notification so that another message cannot be handled whilst
			 * we are handling this message
			 */
			dispatcherLockNotified = false;
			try {
				// if the dispatcher is shutting down, roll the message back
				if (dispatcherShuttingDown) {
					outboundConnection.rollbackMsgFromListener(message);
					if (!(outboundConnection instanceof MqttBridgeModule)) {
						waitForDispatcherLock.notifyAll();
					}
					return false;
				}

				getTrace().traceNoArgs((byte) 8, this, (short) 15138);
				/*
				 * Incrementing the number of inbound messages received to trigger
				 * a possible stop of the inbound connection
				 */
				try {
					tc.notifyInboundMessageReceived();
				} catch (BridgeException be) {
					trace.traceTwoArgs((byte) 1, this, (short) 15142, pipeName, be);

					try {
						fatalErrorClosePipe(be);
						isHandled = true;
						return true;
					} catch (BridgeException be1) {
						trace.traceTwoArgs((byte) 1, this, (short) 15143, pipeName, be1);
						bridgeConfig.getLog().error(be1.getMsgId(), be1.getInserts());
						isHandled = false;
						if (!(outboundConnection instanceof MqttBridgeModule)) {
							waitForDispatcherLock.notifyAll();
						}
						return isHandled;
					}
				}

				// A discarded message is committed at the connector so that it is not delivered
				// again.
				if (transformSuccess) {

					// A changed target queue is opened first so the broker has a handle for the
					// put.
					if (((BridgeMessageProvider) message).isTargetQueueChanged()) {
						openQueue(flow, message);
					}

					((BridgeMessageProvider) message).setFlow(flow.getName());
					((BridgeMessageProvider) message).setInternalTransformationProperty(MSG_ID, messageID);
					// The connector's message ID travels as an internal property and later keys
					// the receive state of qos 1 and 2 messages; the properties are converted from
					// typed attributes into the broker's form before the put.
					Hashtable properties = ManagedProperties.convertJMStoBroker(MQTTTypedAttributeEncoder
							.convertToTypedAttributeValues(message.getMessageProperties()));
					((BridgeMessageProvider) message).setMessageProperties(properties);
					putIncomingMessage(message, flow);
					trace.traceTwoArgs((byte) 16, this, (short) 15582, pipeName, flow.getName());
				} else {
					// commit the message as we will discard it and return
					outboundConnection.commitMsgFromListener(message);
					trace.traceTwoArgs((byte) 16, this, (short) 15139, pipeName, flow.getName());
				}

				// Notify any waiting thread that we have finished handling the message
				if (!(outboundConnection instanceof MqttBridgeModule)) {
					// Releases the dispatcher thread waiting in handleReceive now that this
					// message has been dealt with.
					waitForDispatcherLock.notifyAll();
				}

				isHandled = true;
			} catch (BridgeException e) {
				handleInboundBridgeMessageException(e);
				try {
					fatalErrorClosePipe(e);
					isHandled = true;
					return true;
				} catch (BridgeException e1) {
					trace.traceTwoArgs((byte) 1, this, (short) 15141, pipeName, e1);
					bridgeConfig.getLog().error(e1.getMsgId(), e1.getInserts());
					isHandled = false;
					if (!(outboundConnection instanceof MqttBridgeModule)) {
						waitForDispatcherLock.notifyAll();
					}
					return isHandled;
				}
			}
			return (isHandled);
		}
	}

	private void handleInboundBridgeMessageException(BridgeException be) {
		final String METHOD_NAME = "handleInboundBridgeMessageException";
		trace.traceTwoArgs((byte) 1, this, (short) 15140, pipeName, be);
		// A message ID of 0 is only traced, never logged.
		if (be.getMsgId() != 0) {
			if (be.getInserts() != null) {
				bridgeConfig.getLog().error(be.getMsgId(), be.getInserts());
			} else {
				bridgeConfig.getLog().error(be.getMsgId());
			}
		}
	}

	/**
	 * Puts one inbound message on a queue in up to three broker commits: the queued message is
	 * created and committed, for qos above 0 a receive state keyed by the connector's message ID
	 * is committed, and once the connector commits its side the receive state is removed and the
	 * message is sent. A receive state left behind between these steps is what
	 * clearOutstandingIncomingMessages can replay.
	 */
	private void putIncomingPointToPointMessage(BridgeMessage message, Flow flow) throws BrokerComponentException,
			BridgeException {

		BridgeQueueDestination target = (BridgeQueueDestination) message.getTarget();
		ManagedMessage queuedMessage = null;
		String destination = null;
		int rollbackCount = 0;
		if ((message.getTarget() != null)
				&& ((destination = message.getTarget().getName()) != null)) {
			// The entry for this target was made by handleInboundBridgeMessage before this call,
			// so the lookup finds it for any named target.
			rollbackCount = ((Integer) rollBackList.get(destination)).intValue();
			// The queue counts as full one message early: with a maximum depth of 100 a depth of
			// 99 already refuses the put. Only qos 1 and 2 messages are rolled back at the
			// connector, and the target's count rises by one up to 8, lengthening the next
			// back-off.
			if (this.broker.getQueueDepth(null, destination) >= this.broker.getMaximumQueueDepth(destination) - 1) {
				bridgeConfig.getLog().error(3054L, new Object[]{pipeName, destination});
				if (flow.getQos() > 0) {
					outboundConnection.rollbackMsgFromListener(message);
				}
				if (rollbackCount < 8) {
					rollBackList.put(destination, new Integer(rollbackCount + 1));
				}
				return;
			}
		}

		try {
			// A successful put lowers the count by one, so the back-off shrinks again as the queue
			// drains.
			if ((destination != null) && (rollbackCount > 0)) {
				rollBackList.put(destination, new Integer(rollbackCount - 1));
			}

			// obtain expiry time and priority if on a bridge module.
			long expiry = message.getExpiration();
			int priority = message.getPriority();

			// For BridgeModule connectors the MQTT_EXPIRY and MQTT_PRIORITY properties, when
			// present, override the message's own expiry and priority.
			if (outboundConnection instanceof BridgeModule) {
				Hashtable table = message.getMessageProperties();
				Long expiryAtt = (Long) table.get("MQTT_EXPIRY");
				if (expiryAtt != null) {
					expiry = expiryAtt.longValue();
				}
				Byte priorityAtt = (Byte) table.get("MQTT_PRIORITY");
				if (priorityAtt != null) {
					priority = priorityAtt.byteValue();
				}
			}

			trace.traceManyArgs((byte) 64, this, (short) 15191, new Object[]{
					pipeName, target.getName(), String.valueOf(message.getQoS()), String.valueOf(priority),
					String.valueOf(expiry)});

			queuedMessage = broker.createQueuedMessage(
					pipeName,
					target.getName(),
					message.getQoS(),
					priority,
					expiry,
					message.getMessageProperties(),
					message.getBody(),
					message.getOffset()
			);

			this.broker.commit(true);

		} catch (BrokerComponentException ex) {
			trace.traceTwoArgs((byte) 1, this, (short) 15144, pipeName, ex);

			// qos 1 and 2 messages are rolled back at the connector so they come again, while qos
			// 0 messages are committed there without having been put.
			if (message.getQoS() > 0) {
				outboundConnection.rollbackMsgFromListener(message);
			} else {
				outboundConnection.commitMsgFromListener(message);
			}

			throw ex;
		}

		if (message.getQoS() > 0) {
			BridgeDestination source = message.getSource();
			String jmsMsgID = message.getTransformationProperty(MSG_ID);

			try {
				this.broker.addReceiveState(jmsMsgID, queuedMessage, source);
				this.broker.commit(true);
			} catch (BrokerComponentException bce) {
				trace.traceTwoArgs((byte) 1, this, (short) 15145, pipeName, bce);
				outboundConnection.rollbackMsgFromListener(message);
				throw bce;
			}
		}

		// Commit the message to the local connection and, on success, send it to the broker
		boolean success = outboundConnection.commitMsgFromListener(message);
		// If the connector commit fails the queued message is not sent and its receive state stays
		// stored.
		if (success) {
			if (message.getQoS() > 0) {
				this.broker.removeReceiveState(message.getTransformationProperty(MSG_ID));
			}
			Object handleKey = getHandleKeyForQueue(message.getTarget().getName());

			// Without a recorded handle the flow is used as key, matching how start opens a flow's
			// target queue.
			if (handleKey == null) {
				handleKey = flow;
			}

			this.broker.sendQueuedMessage(handleKey, (QueuedMessage) queuedMessage);
			this.broker.commit(true);
		}

		trace.traceOneArg((byte) 64, this, (short) 15190, pipeName);
	}

	private Object getHandleKeyForQueue(String qName) {
		return openQueueTable.get(qName);
	}


	private void putIncomingMessage(BridgeMessage message, Flow flow) throws BridgeException {

		try {
			// Any target type other than TOPIC goes down the point-to-point path.
			boolean isQueue = !message.getTarget().getType().equals("TOPIC");

			// if P2P put to the queue and commit the broker transaction
			if (isQueue) {
				synchronized (this.getBrokerTransactionLock()) {
					putIncomingPointToPointMessage(message, flow);
				}
			} else {
				synchronized (this.getBrokerTransactionLock()) {
					// If topic, publish to it and commit the broker transaction
					ManagedMessage pub = createPublication(message);
					int qos = message.getQoS();
					// Only qos 2 publications go through a receive state; qos 0 and 1 are
					// published and committed directly.
					if (qos == 2) {
						publishIncomingQoS2Msg(message, pub);
					} else {
						publishIncomingNonQoS2Message(message, pub);
					}
				}
			}
		} catch (QueueFullException e) {
			// A full queue has already been rolled back at the connector by the publish helpers,
			// so it is only traced here.
			trace.traceTwoArgs((byte) 1, this, (short) 15146, pipeName, e);
			// catch this exception but do nothing
		} catch (BrokerComponentException bce) {
			trace.traceTwoArgs((byte) 1, this, (short) 15147, pipeName, bce);
			bridgeConfig.getLog().ffdc(bce, false);
			BridgeException be = new BridgeException(3010L, new String[]{pipeName});
			be.initCause(bce);
			throw be;
		}

	}

	/*
	 * createPublication takes the BridgeMessage and converts it to a ManagedMessage
	 */
	private ManagedMessage createPublication(BridgeMessage msg) throws BridgeException {
		// Applies the same BridgeModule expiry and priority override as the point-to-point path,
		// then builds the publication from the message's target, qos, retain flag, properties and
		// body.
		ManagedMessage pub = null;

		try {
			// obtain expiry time and priority if on a bridge module.
			long expiry = msg.getExpiration();
			int priority = msg.getPriority();

			if (outboundConnection instanceof BridgeModule) {
				Hashtable table = msg.getMessageProperties();
				Long expiryAtt = (Long) table.get("MQTT_EXPIRY");
				if (expiryAtt != null) {
					expiry = expiryAtt.longValue();
				}
				Byte priorityAtt = (Byte) table.get("MQTT_PRIORITY");
				if (priorityAtt != null) {
					priority = priorityAtt.byteValue();
				}
			}
			pub = broker.createPublication(this.pipeName, msg.getTarget().getName(), msg.getQoS(), msg.isRetained(),
					priority, expiry, msg.getMessageProperties(), msg.getBody(), msg.getOffset());
			return pub;
		} catch (BrokerComponentException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15149, pipeName, e);
			bridgeConfig.getLog().ffdc(e, false);
			throw new BridgeException(3039L, new Object[]{pipeName, e});
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15150, pipeName, e);
			bridgeConfig.getLog().error(e.getMsgId(), e.getInserts());
			throw e;
		}
	}

	private void publishIncomingNonQoS2Message(BridgeMessage message, ManagedMessage pub) throws QueueFullException,
			BridgeException {

		// Publish and commit come first, then the connector commit; on failure the broker work is
		// backed out before the connector rolls back, and if the backout itself fails that failure
		// is thrown without rolling back the connector.
		try {
			broker.publish(pub);
			broker.commit(true);
			trace.traceThreeArgs((byte) 16, this, (short) 15151, pipeName, pub.getDestination(),
					new Integer(pub.getQos()));
		} catch (BrokerComponentException e3) {
			trace.traceTwoArgs((byte) 1, this, (short) 15152, pipeName, e3);
			try {
				broker.backout(true);
			} catch (BrokerComponentException e4) {
				trace.traceTwoArgs((byte) 1, this, (short) 15132, pipeName, e4);
				bridgeConfig.getLog().ffdc(e4, false);
				BridgeException be = new BridgeException(3008L,
						new Object[]{pipeName, e4});
				be.initCause(e4);
				throw be;
			}

			outboundConnection.rollbackMsgFromListener(message);

			// check to see if it is queue full exception other than generic broker exception.
			if (e3 instanceof QueueFullException) {
				trace.traceTwoArgs((byte) 1, this, (short) 15154, pipeName, e3);
				throw (QueueFullException) e3;
			} else {
				trace.traceTwoArgs((byte) 1, this, (short) 15155, pipeName, e3);
				bridgeConfig.getLog().ffdc(e3, false);
				BridgeException be = new BridgeException(3012L, new Object[]{pipeName,
						e3});
				be.initCause(e3);
				throw be;
			}
		}
		outboundConnection.commitMsgFromListener(message);
	}

	/*
	 * A qos=2 topic message is first stored as receive state, then committed at the
	 * connector, and only then published to the broker while the receive state is removed.
	 */
	private void publishIncomingQoS2Msg(BridgeMessage message, ManagedMessage pub) throws QueueFullException,
			BridgeException {

		BridgeDestination source = message.getSource();
		String jmsMsgID = message.getTransformationProperty(MSG_ID);

		try {
			/*
			 * A message that was already republished from its receive state after a restart is
			 * not published again: only its receive state is removed and the message committed.
			 */
			if (!(outboundConnection instanceof MqttBridgeModule) && !(outboundConnection instanceof BridgeModule)
					&& (jmsInflightTopicMsgs != null) && jmsInflightTopicMsgs.contains(jmsMsgID)) {
				getTrace().traceTwoArgs((byte) 1, this, (short) 15601, pipeName, jmsMsgID);
				jmsInflightTopicMsgs.remove(jmsMsgID);
				if (jmsInflightTopicMsgs.isEmpty()) {
					jmsInflightTopicMsgs = null;
				}

				broker.removeReceiveState(jmsMsgID);
				broker.commit(true);
				outboundConnection.commitMsgFromListener(message);
				return;
			} else {
				// The receive state is committed before the connector commits, so a record to
				// republish from exists before the connector considers the message taken.
				broker.addReceiveState(jmsMsgID, pub, source);
				broker.commit(true);
			}
		} catch (BrokerComponentException e3) {
			trace.traceTwoArgs((byte) 1, this, (short) 15534, pipeName, e3);
			try {
				broker.backout(true);
			} catch (BrokerComponentException e4) {
				trace.traceTwoArgs((byte) 1, this, (short) 15156, pipeName, e4);
				bridgeConfig.getLog().ffdc(e4, false);
				BridgeException be = new BridgeException(3008L,
						new Object[]{pipeName, e4});
				be.initCause(e4);
				throw be;
			}

			outboundConnection.rollbackMsgFromListener(message);

			// check to see if it is queue full exception other than generic broker exception.
			if (e3 instanceof QueueFullException) {
				trace.traceTwoArgs((byte) 1, this, (short) 15157, pipeName, e3);
				throw (QueueFullException) e3;
			} else {
				trace.traceTwoArgs((byte) 1, this, (short) 15158, pipeName, e3);
				bridgeConfig.getLog().ffdc(e3, false);
				BridgeException be = new BridgeException(3012L, new Object[]{pipeName,
						e3});
				be.initCause(e3);
				throw be;
			}
		}

		// Commit the message to the local connection and, on success, send it to the broker
		boolean success = outboundConnection.commitMsgFromListener(message);
		// When the connector commit fails, the stored receive state is kept and nothing is
		// published.
		if (!success) {
			return;
		}

		try {
			// Removing the state and publishing share one commit, so either both happen or neither
			// does.
			broker.removeReceiveState(jmsMsgID);
			broker.publish(pub);
			broker.commit(true);
			trace.traceThreeArgs((byte) 16, this, (short) 15159, pipeName, pub.getDestination(),
					new Integer(pub.getQos()));
		} catch (BrokerComponentException e3) {
			trace.traceTwoArgs((byte) 1, this, (short) 15160, pipeName, e3);
			// backout broker state
			try {
				broker.backout(true);
			} catch (BrokerComponentException e4) {
				trace.traceTwoArgs((byte) 1, this, (short) 15161, pipeName, e4);
				bridgeConfig.getLog().ffdc(e4, false);
				BridgeException be = new BridgeException(3008L,
						new Object[]{pipeName, e4});
				be.initCause(e4);
				throw be;
			}

			outboundConnection.rollbackMsgFromListener(message);

			BridgeException be;

			bridgeConfig.getLog().ffdc(e3, false);
			be = new BridgeException(3012L, new Object[]{pipeName, e3});
			be.initCause(e3);

			throw be;

		}
	}


	/**
	 * Dispatcher-thread half of the hand-over with handleInboundBridgeMessage: when the module is
	 * not running it only releases the waiter, otherwise it releases the waiter and then blocks
	 * until that thread notifies after handling, holding moduleDiscSync throughout so shutdownSend
	 * and shutdownReceive wait for the hand-over to end.
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
		synchronized (this.moduleDiscSync) {

			if (moduleState != RUNNING) {
				synchronized (waitForDispatcherLock) {
					dispatcherLockNotified = true;
					waitForDispatcherLock.notifyAll();
				}
			} else {
				synchronized (waitForDispatcherLock) {
					// There is a thread waiting who now owns the lock. Flag as notified.
					dispatcherLockNotified = true;
					/*
					 * Tell the waiting thread that it can wake up.
					 */
					waitForDispatcherLock.notifyAll();

					/*
					 * Wait until the waiting thread has finished handling its message.
					 */
					try {
						// wait releases waitForDispatcherLock so the woken thread can take it; its
						// notify after handling ends this wait.
						waitForDispatcherLock.wait();
					} catch (InterruptedException e) {
						trace.traceTwoArgs((byte) 1, this, (short) 15162, pipeName, e);
					}
				}
			}
		}
	} // END RECEIVE

	/**
	 * Dispatcher-thread send step: picks a source queue holding messages of the current highest
	 * priority, sends one message from it through retrieveAndSendMessage and decides whether
	 * another dispatch is needed. It holds the connector's lock, or moduleDiscSync when the
	 * connector offers none, so a send does not overlap the connector's own work.
	 */
	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {

		Object lock = null;
		synchronized (moduleDiscSync) {
			if (outboundConnection == null) {
				trace.traceOneArg((byte) 1, this, (short) 15194, pipeName);
				return;
			}
			// The lock is fetched under moduleDiscSync so the connector reference cannot change
			// between the null check and the lookup.
			lock = outboundConnection.acquireConnectorLock();
			if (lock == null) {
				lock = moduleDiscSync;
			}
		}

		// send any outstanding messages if available
		synchronized (lock) {
			// make absolutely sure we have an outbound connection
			if (outboundConnection == null) {
				trace.traceOneArg((byte) 1, this, (short) 15195, pipeName);
				return;
			}

			if (moduleState != RUNNING || outboundConnection.isPaused()
					|| !states.get(OUTGOING_RUNNING).equals(TRUE)) {
				// Clearing dispatcherRunning lets a later triggerSend dispatch again once the
				// module runs and the connector resumes.
				dispatcherRunning = false;
				return;
			}

			// nothing is sent while the pipe is stopping
			if (stopping) {
				return;
			}

			// Returning here leaves dispatcherRunning set, so tcRestartOutbound forces the next
			// send once transmission control allows sending again.
			if (tcState.getLevel() != 2) {
				trace.traceOneArg((byte) 1, this, (short) 15199, pipeName);
				return;
			}

			ManagedMessage retrievedMessage = null;
			int numMsgsDispatched = 0;
			boolean continueDispatching = true;

			try {
				do {

					String queueToRead = null;

					synchronized (queuePriorityTable) {
						int maxPriority = queuePriorityTable.getCurrentHighestPriority();

						String[] queues = queuePriorityTable.getQueuesForPriority(maxPriority);

						if (queues.length > 0) {

							/*
							 * pick randomly from the queues that have messages
							 * of the highest priority
							 */
							int index = 0;
							// Ties are broken at random among queues sharing the top priority, so
							// one busy queue does not always win; with a single queue no random
							// number is drawn.
							if (queues.length != 1) {
								Random r = new Random(System.currentTimeMillis());
								index = r.nextInt(queues.length);
							}

							queueToRead = queues[index];
						}
					}
					if (queueToRead != null) {
						trace.traceTwoArgs((byte) 16, this, (short) 15163, pipeName, queueToRead);
						if (retrieveAndSendMessage(queueToRead, null)) {
							numMsgsDispatched++;
						}
					}

					if (numMsgsDispatched >= MAX_MSGS_PER_DISPATCH || retrievedMessage == null) {
						continueDispatching = false;
						/*
						 ** Done with message or maximum number sent, so not running.
						 **/
						dispatcherRunning = false;

						// refresh the priority table entry of the queue that was read
						if (retrievedMessage == null) {
							if (queueToRead != null) {
								refreshQueuePriorityTable(queueToRead, tempTxn);
							}
						}

						/*
						 * If there are still messages on the queues, trigger another send.
						 */
						int highPriority;
						synchronized (queuePriorityTable) {
							highPriority = queuePriorityTable.getCurrentHighestPriority();
						}
						// A highest priority above -1 means some queue still holds messages, so
						// another send dispatch is queued for them.
						if (highPriority > -1) {
							triggerSend();
						}
					}
				}
				while (continueDispatching == true);
			} catch (BridgeException be) {
				// A send failure reported as BridgeException is treated as a dropped connection,
				// which connectionClosed turns into a shutdown of both sides followed by a
				// restart.
				trace.traceTwoArgs((byte) 1, this, (short) 15172, pipeName, be);
				bridgeConfig.getLog().error(be.getMsgId(), be.getInserts());
				// close the connection as sending keeps failing
				connectionClosed();
			} catch (Exception e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15167, pipeName, e);
				dispatcherRunning = false;
				// if we get any exceptions must shutdown cleanly
				try {
					// Any other failure stops the whole pipe through fatalErrorClosePipe, whose
					// thrown exception is only logged here.
					fatalErrorClosePipe(e);
				} catch (BridgeException e1) {
					bridgeConfig.getLog().error(e1.getMsgId(), e1.getInserts());
				}
			}
		}
	} // END TRANSMIT

	/**
	 * Updates the highest priority and the depth of the given queue in the queue priority table,
	 * using the given transaction.
	 *
	 * @param queueName stores the name of the queue.
	 * @param txn       the transaction used to read the queue.
	 * @throws BrokerComponentException
	 */
	public void refreshQueuePriorityTable(String queueName, Transaction txn) throws BrokerComponentException {
		// Queues that are not open are left in the table as they were; reads go through the given
		// transaction.
		if (broker.isQueueOpen(queueName)) {
			synchronized (queuePriorityTable) {
				// update the priority.
				queuePriorityTable.setHighestPriorityForQueue(queueName, ((BrokerConnectionImpl) broker)
						.getMaximumPriorityOnNamedQueue(txn, queueName));
				// update the depth.
				queuePriorityTable.setDepthForQueue(queueName, ((BrokerConnectionImpl) broker).getQueueDepth(txn,
						queueName));
			}
		}
	}

	/**
	 * Starts a TerminateConnection thread so the stop runs outside the caller's thread and
	 * monitors, then always throws, leaving the caller to report the failure.
	 */
	protected void fatalErrorClosePipe(Exception e) throws BridgeException {
		trace.traceTwoArgs((byte) 1, this, (short) 15168, pipeName, e.getMessage());
		TerminateConnection terminateConnection = new TerminateConnection(this, this);
		terminateConnection.start();
		bridgeConfig.getLog().ffdc(e, false);
		throw new BridgeException(3029L, new Object[]{pipeName, e});
	}

	/**
	 * Thread that stops the pipe without purging; if the stop fails it shuts down the outbound
	 * connection directly instead.
	 */
	static class TerminateConnection extends Thread {
		Pipe pipe = null;
		private final Pipe outerPipe;

		public TerminateConnection(Pipe outerPipe, Pipe p) {
			this.outerPipe = outerPipe;
			pipe = p;
		}

		public void run() {
			/*
			 The shutdown lock makes sure the pipe is only shut down once
			 */
			synchronized (outerPipe.shutdownLock) {
				if (!outerPipe.shutdownRequested) {
					outerPipe.shutdownRequested = true;

					try {
						// Note that we do _not_ tell the outbound connector to shutdown, we just stop the whole pipe.
						pipe.stop(false);

						outerPipe.bridgeConfig.getLog().info(3032L,
								new String[]{outerPipe.pipeName});
					} catch (BridgeException e) {
						outerPipe.trace.traceTwoArgs((byte) 1, this, (short) 15169, outerPipe.pipeName, e);
						outerPipe.bridgeConfig.getLog().error(e.getMsgId(), e.getInserts());
						// make sure the connection is closed
						try {
							outerPipe.shutdownConnection();
						} catch (BridgeException e1) {
							outerPipe.bridgeConfig.getLog().info(2095L);
							outerPipe.bridgeConfig.getLog().ffdc(e1, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Shuts down the outbound connection, sends the resulting status message and
	 * dispatches a send shutdown.
	 *
	 * @throws BridgeException
	 */
	public void shutdownConnection() throws BridgeException {
		// The connector's shutdown returns the type of status message to publish, if any, which
		// sendStatusMessage maps to the inbound settings; the send side is then shut down through
		// the dispatcher, which leads on to shutdownSend.
		trace.traceTwoArgs((byte) 1, this, (short) 15173, pipeName, String.valueOf(dispatcher));

		String status = outboundConnection.shutdown(getOutboundStatus());

		if (status != null) {
			sendStatusMessage(status);
			status = null;
		}

		if (dispatcher != null) {
			dispatcher.dispatchShutdownSend(this, this, null);
		}
	}

	/*
	 * Nothing to do in the Pipe.
	 */
	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
	}

	/**
	 * Dispatcher callback for the receive side: the first call shuts down the connector and
	 * requests a send shutdown if that side still runs, and a restart asked for by
	 * connectionClosed only happens once both sides have stopped.
	 */
	public void shutdownReceive(IProtocolHandler source, Throwable ex) {
		// trace is null after terminate, in which case this callback does nothing.
		if (trace == null) {
			return;
		}
		trace.traceOneArg((byte) 1, this, (short) 15170, pipeName);

		synchronized (moduleDiscSync) {
			if ((moduleState & RECEIVE_STOPPED) == 0) {
				try {
					if (outboundConnection != null) {
						/* stop any further dispatching while the outbound connection shuts down
						*/
						dispatcherShuttingDown = true;
						outboundConnection.shutdown(getOutboundStatus());
					}
				} catch (BridgeException be) {
					// A stopped pipe expects this failure, so it is dropped and RECEIVE_STOPPED is
					// left unset.
					if (states.get(STOPPED).equals(TRUE)) {
						// The pipe has already been stopped, so we can safely ignore this exception.
						return;
					} else {
						bridgeConfig.getLog().error(2096L);
					}
				}

				// shut down the send side if it is still running
				if ((moduleState & SEND_STOPPED) == 0) {
					dispatcher.dispatchShutdownSend(this, this, ex);
				}
			}
			// Set before a restart, whose new connection sets moduleState back to RUNNING; the check
			// below only fires when the send side had already stopped.
			moduleState |= RECEIVE_STOPPED;
			if ((moduleState & SEND_STOPPED) != 0 && restartConnection) {
				// want to restart so now we know that everything has shutdown we want to restart
				restartConnection = false;
				restartConnection();
			}
		}
	}

	public void shutdownSend(IProtocolHandler source, Throwable ex) {

		trace.traceOneArg((byte) 1, this, (short) 15171, pipeName);

		// The first call unregisters the connector and asks for a receive shutdown if that side
		// still runs; dispatcherShuttingDown is set first so handleInboundBridgeMessage rolls
		// messages back instead of waiting for a handleReceive. Whichever side stops second
		// performs a requested restart.
		synchronized (moduleDiscSync) {
			if ((moduleState & SEND_STOPPED) == 0) {
				unregisterOutboundConnection();
				if ((moduleState & RECEIVE_STOPPED) == 0) {
					dispatcherShuttingDown = true;
					dispatcher.dispatchShutdownReceive(this, this, ex);
				}
				moduleState |= SEND_STOPPED;
				if ((moduleState & RECEIVE_STOPPED) != 0 && restartConnection) {
					// want to restart so now we know that everything has shutdown we want to restart
					restartConnection = false;
					restartConnection();
				}
			}
		}
	}

	/**
	 * Asks the dispatcher to send the outbound messages, unless a send is already running.
	 */
	public void triggerSend() {
		triggerSend(false);
	}

	/**
	 * Without forceSend a call while a dispatch is pending does nothing; a paused or missing
	 * connector also gets no dispatch.
	 */
	private void triggerSend(boolean forceSend) {
		trace.traceFourArgs((byte) 64, this, (short) 15174, pipeName, String
				.valueOf(outboundConnection != null), String.valueOf(dispatcherRunning), String.valueOf(forceSend));

		// make sure outbound connection is available and transmit isn't already running
		if (outboundConnection != null && !outboundConnection.isPaused() && (forceSend || !dispatcherRunning)) {
			dispatcherRunning = true;
			dispatcher.dispatchSend(this, this, null);
		}
	}

	/**
	 * Try to retrieve a message and send it to the outbound connection.
	 *
	 * @param queueToRead The queue to read the message from.
	 * @throws BridgeException
	 * @throws BrokerComponentException
	 */
	private boolean retrieveAndSendMessage(String queueToRead, ManagedMessage recoveredMessage) throws BridgeException,
			BrokerComponentException {

		// Takes one message, or uses a recovered one, builds the bridge message with source,
		// retain, properties and target from its flow, runs the outbound transformations and sends
		// it. Returns true only when the connector accepted the message or the qos 2 path handled
		// it; the whole step holds the broker transaction lock.
		boolean isSent = false;

		ManagedMessage retrievedMessage = null;
		BridgeMessage message = null;
		boolean stateAssociated = false;

		synchronized (this.getBrokerTransactionLock()) {
			if (recoveredMessage == null) {
				// The get is part of the broker transaction, so the backouts below undo it.
				retrievedMessage = (ManagedMessage) broker.getFromNamedQueue(queueToRead);
			} else {
				retrievedMessage = recoveredMessage;
				stateAssociated = true;
			}

			/**
			 * the queue may have no message available any more
			 */
			if (retrievedMessage == null) {
				return false;
			}

			/**
			 * qos 2 messages for connectors other than the MQTT ones are handled separately
			 **/
			if (retrievedMessage.getQos() == 2 && !(outboundConnection instanceof MqttBridgeModule)
					&& !(outboundConnection instanceof BridgeModule)) {
				// qos 2 messages on connectors other than the two MQTT ones use the sync-queue
				// handling, with recovered messages resent from their stored state; either way the
				// step counts as sent.
				if (stateAssociated) {
					handleQoS2JMSRecoveredMessage(queueToRead, retrievedMessage);
				} else {
					handleQoS2JMSSend(queueToRead, retrievedMessage);
				}
				return true;
			}

			message = new BridgeMessageProvider();

			Flow flow = null;
			try {
				// flow is used to check for the retain setting
				if (retrievedMessage.getMessageType() == 1 && !(retrievedMessage instanceof QueuedMessage)) {
					// Type 1 messages came from a topic subscription whose consumer context is the
					// flow name given at subscribe time; other messages came from a source queue
					// that queuesToFlows maps to its flow.
					synchronized (retrievedMessage) {
						boolean retained = false;
						String flowName = retrievedMessage.getConsumerContext();

						flow = getFlowByName(getOutboundFlows(), flowName);

						String newRetainedString = flow.getRetain();
						// asis keeps the broker's retained marker, true always retains, and any
						// other value never retains.
						if ("asis".equals(newRetainedString)) {
							retained = retrievedMessage.isRetained();
						} else if ("true".equals(newRetainedString)) {
							retained = true;
						}

						((BridgeMessageProvider) message).setBody(retrievedMessage.getPayload().payload,
								retrievedMessage.getPayload().offset);

						message.setQoS(retrievedMessage.getQos());
						((BridgeMessageProvider) message).setSource(message.createTopic(retrievedMessage
								.getDestination()));
						message.setRetained(retained);
					}
				} else {
					flow = getFlowByName(getOutboundFlows(), getFlowNameForQueue(queueToRead));

					((BridgeMessageProvider) message).setBody(retrievedMessage.getPayload().payload,
							retrievedMessage.getPayload().offset);

					message.setQoS(retrievedMessage.getQos());
					((BridgeMessageProvider) message).setSource(message.createQueue(queueToRead));

					// set the retain field to false, since we are sending across another queue.
					message.setRetained(false);
				}
			} catch (BrokerComponentException bce) {
				trace.traceTwoArgs((byte) 1, this, (short) 15197, pipeName, bce);
				bridgeConfig.getLog().ffdc(bce, false);
				BridgeException be = new BridgeException(3044L,
						new Object[]{pipeName, bce});
				be.initCause(bce);
				throw be;
			}

			// sort out the properties, if set add them to message
			MessageProperties msgProps = retrievedMessage.getProperties();
			if (msgProps != null) {
				Hashtable properties;
				// BridgeModule connectors get the properties in canonical form; other connectors
				// get them converted to JMS form first.
				if (outboundConnection instanceof BridgeModule) {
					// keep the values unconverted for the bridge module
					properties = msgProps.getPropertiesCanonicalForm();
				} else {
					properties = ManagedProperties.convertBrokerToJMS(msgProps.getPropertiesCanonicalForm());
				}

				((BridgeMessageProvider) message).setObjectProperties(MQTTTypedAttributeEncoder
						.convertFromTypedAttributeValues(properties));
			}

			/*
			 * Determine and set the target destination from the flow, or use the source if the
			 * flow has no target
			 */
			String target = null, type = "TOPIC";

			// Without a flow target the message goes to a destination named like its source and
			// typed as a topic, because type keeps its default; a message from queue Q1 in such a
			// flow goes to topic Q1.
			try {
				target = flow.getTarget().getName();
				type = flow.getTarget().getType();
			} catch (BridgeException e) {
				target = message.getSource().getName();
			}

			BridgeDestination targetDestination;

			if (type.equalsIgnoreCase("TOPIC")) {
				targetDestination = message.createTopic(target);
			} else if (type.equalsIgnoreCase("QUEUE")) {
				targetDestination = message.createQueue(target);
			} else if (type.equalsIgnoreCase("JNDI")) {
				targetDestination = message.createJNDIDestination(target);
			} else {
				throw new BridgeException(2503L, new Object[]{type});
			}

			message.setTarget(targetDestination);

			try {
				message = transformMessage(message, flow, false);
			} catch (NullMessageException e) {
				// A discarded message is completed and committed so it leaves its queue, and with
				// message null nothing is sent.
				trace.traceTwoArgs((byte) 1, this, (short) 15250, pipeName, e);
				message = null; // tidy up all references

				// the message is discarded, so remove its send state
				if (stateAssociated) {
					broker.removeSendState(pipeName);
				}

				trace.traceTwoArgs((byte) 16, this, (short) 15614, pipeName, queueToRead);
				broker.deliveryComplete(retrievedMessage);
				broker.commit(true);
			}
			/*
			 * reset the priority and depth for the queue
			 */
			refreshQueuePriorityTable(queueToRead);
			// The queue's entry was refreshed just above, after the get, so the next choice sees
			// its new depth and top priority; qos 0 messages are completed before sending, so they
			// leave the queue even if the send then fails.
			if (message != null) {
				try {
					if (!(outboundConnection instanceof MqttBridgeModule)
							&& !(outboundConnection instanceof BridgeModule)) {
						if (message.getQoS() == 0) {
							trace.traceTwoArgs((byte) 16, this, (short) 15614, pipeName, queueToRead);
							broker.deliveryComplete(retrievedMessage);
							broker.commit(true);
						}
					} else {
						if (message.getQoS() == 0) {
							broker.deliveryComplete(retrievedMessage);
							broker.commit(true);
						}
					}

					// Send message to the connection
					boolean successfulSend = outboundConnection.handleOutboundBridgeMessage(message);

					// qos 1 and 2 messages are completed only after the connector accepts them, so
					// a refused send leaves them on the queue; for MqttBridgeModule connectors
					// this step is not taken here.
					if (successfulSend) {
						// only removing message if send across connection successful
						if (!(outboundConnection instanceof MqttBridgeModule)
								&& (message.getQoS() == 1 || message.getQoS() == 2)) {
							broker.deliveryComplete(retrievedMessage);
							broker.commit(true);
						}
						/*
						 * read the priority and the overall depth under one lock
						 */
						isSent = true;
						int highestMessagePriority;
						long totalNumberOfOutboundMessages;
						synchronized (queuePriorityTable) {
							highestMessagePriority = queuePriorityTable.getCurrentHighestPriority();
							totalNumberOfOutboundMessages = queuePriorityTable.getCurrentOverallDepth();
						}
						trace.traceOneArg((byte) 8, this, (short) 15249, new Integer(
								highestMessagePriority));
						try {
							tc.notifyOutboundMessageSent(totalNumberOfOutboundMessages, highestMessagePriority);
							return isSent;
						} catch (BridgeException tce) {
							getTrace().traceOneArg((byte) 1, this, (short) 15198, new Long(tce.getMsgId()));
							bridgeConfig.getLog().ffdc(tce, false);
							return isSent;
						}
					} else {
						/*
						 * The message was not sent, so roll back the broker transaction
						 * so that the message is not lost.
						 */
						try {
							// A send the connector refused is backed out and the pipe is stopped
							// rather than retried.
							broker.backout(true);
						} catch (BrokerComponentException bce1) {
							bridgeConfig.getLog().ffdc(bce1, false);
							throw new BridgeException(3022L,
									new Object[]{pipeName, bce1});
						}
						/*
						 * If send is not successful, shutdown the pipe
						 */
						TerminateConnection terminateConnection = new TerminateConnection(this, this);
						terminateConnection.start();
						return false;
					}
				} catch (BridgeException be) {
					// Any failure while sending backs out the uncommitted broker work before the
					// exception is rethrown.
					be.setMessage(owningBridge.getLog());
					trace.traceTwoArgs((byte) 1, this, (short) 15166, pipeName, be);
					/*
					 * roll back the broker transaction so that the message is not lost.
					 */
					try {
						broker.backout(true);
					} catch (BrokerComponentException bce) {
						trace.traceTwoArgs((byte) 1, this, (short) 15183, pipeName, bce);
						bridgeConfig.getLog().ffdc(bce, false);
						throw new BridgeException(3041L, new Object[]{
								pipeName, bce});
					}
					throw be;
				}
			}
			return isSent;
		}
	}

	/**
	 * Resends a qos 2 message that was recovered with its send state.
	 *
	 * @param queueToRead
	 * @param retrievedMessage
	 * @throws BridgeException
	 */
	public void handleQoS2JMSRecoveredMessage(String queueToRead, ManagedMessage retrievedMessage)
			throws BridgeException {
		// The recovered message is converted and resent with false, so the connector does not
		// store state again; a message discarded by a transformation is dropped silently.
		try {
			BridgeMessage message = convertToBridgeMessage(retrievedMessage, queueToRead);
			if (message != null) {
				// this is a recovered message so we don't persist state again.
				outboundConnection.handleOutboundBridgeMessage(message, false);
			}
		} catch (NullMessageException e) {
			// the message was discarded by a transformation
		} catch (BrokerComponentException bce) {
			trace.traceTwoArgs((byte) 1, this, (short) 15196, pipeName, bce);
			bridgeConfig.getLog().ffdc(bce, false);
			BridgeException be = new BridgeException(3044L, new Object[]{
					pipeName, bce});
			be.initCause(bce);
			throw be;
		}
	}

	/**
	 * This handles the sending of qos=2 messages for connectors other than the MQTT ones.
	 *
	 * @param queueToRead
	 * @param retrievedMessage
	 * @throws BridgeException
	 */
	private void handleQoS2JMSSend(String queueToRead, ManagedMessage retrievedMessage) throws BridgeException {
		// Steps run in a fixed order: sync-queue state comes from the connector, is stored as send
		// state with the message and committed, the sync-queue message is sent, then the message
		// itself; only after that are the send state removed and the message completed in one
		// commit.
		boolean sendMsg = true;
		Object messageState = null;

		/*
		 * Get the state of the sync queue message from the connector.
		 */
        try {
            messageState = outboundConnection.processSyncQMessage();
        } catch (BridgeException e) {
        	trace.traceTwoArgs((byte) 1, this, (short) 15554, pipeName, e);
			try {
				broker.backout(true);
			} catch (BrokerComponentException ome) {
				trace.traceTwoArgs((byte) 1, this, (short) 15552, pipeName, ome);
				bridgeConfig.getLog().ffdc(ome, false);
				throw new BridgeException(3022L, new Object[]{pipeName, ome});
			}
			/*
			 * shut the pipe down on this error
			 */
            if(e.getMsgId() == 3023L) {
            	// Only this connector message ID stops the pipe; other failures are backed out and
            	// thrown to handleSend.
            	TerminateConnection terminateConnection = new TerminateConnection(this, this);
    			terminateConnection.start();
            }
			throw e;
		}

		/*
		 * Store the send state in the broker, then send the sync queue message and the message itself.
		 */
		try {
			broker.addSendState(pipeName, retrievedMessage, messageState);

            // Refreshed before the commit so the table matches the queue after the send state is
            // stored.
            refreshQueuePriorityTable(queueToRead);
			broker.commit(true);

			outboundConnection.sendSyncQMessage(messageState);

			BridgeMessage message = null;

			try {
				message = convertToBridgeMessage(retrievedMessage, queueToRead);
			} catch (NullMessageException e1) {
				/*
				* Transformation may return null to indicate that the message should be discarded.
				*/
				trace.traceTwoArgs((byte) 1, this, (short) 15165, pipeName, e1);
				sendMsg = false;
			}
			//send the message through the bridge.
			if (sendMsg) {
				if ( message != null ) {
					outboundConnection.handleOutboundBridgeMessage(message);

					/*
					 * read the priority and the overall depth under one lock
					 */
					long totalNumberOfOutboundMessages = 0;
					int highestMessagePriority;

					synchronized(queuePriorityTable){
						highestMessagePriority = queuePriorityTable.getCurrentHighestPriority();
						totalNumberOfOutboundMessages = queuePriorityTable.getCurrentOverallDepth();
					}
					trace.traceOneArg((byte) 8, this, (short) 15000, new Integer(highestMessagePriority));
					try {
						tc.notifyOutboundMessageSent(totalNumberOfOutboundMessages, highestMessagePriority);
					}catch(BridgeException be) {
						getTrace().traceOneArg((byte) 1, this, (short) 15248, new Long(be.getMsgId()));
						bridgeConfig.getLog().ffdc(be, false);
					}
				}
				broker.removeSendState(pipeName);
				broker.deliveryComplete(retrievedMessage);
				refreshQueuePriorityTable(queueToRead);
				broker.commit(true);
			}
		}catch(BrokerComponentException bce) {
			trace.traceTwoArgs((byte) 1, this, (short) 15164, pipeName, bce);
			bridgeConfig.getLog().ffdc(bce, false);
			BridgeException be = new BridgeException(3044L, new Object[]{pipeName, bce});
			be.initCause(bce);
			throw be;
		}
	}

	/**
	 * Convert the managed message which was fetched from the broker to a bridge message.
	 *
	 * @param retrievedMessage
	 * @param queueToRead
	 * @return BridgeMessage
	 * @throws BridgeException
	 * @throws BrokerComponentException
	 * @throws NullMessageException
	 */
	private BridgeMessage convertToBridgeMessage(ManagedMessage retrievedMessage, String queueToRead) throws BridgeException, BrokerComponentException, NullMessageException {
		// Same conversion as retrieveAndSendMessage up to and including the transformations; a
		// NullMessageException reaches the caller, which treats the message as discarded.
		BridgeMessage message;
		message = new BridgeMessageProvider();
		// flow is used to check for the retain setting and obtain the target
		Flow flow = null;
		if (retrievedMessage.getMessageType() == 1 && !(retrievedMessage instanceof QueuedMessage)) {
			synchronized (retrievedMessage) {
				boolean retained = false;
				String flowName = retrievedMessage.getConsumerContext();
				flow = getFlowByName(getOutboundFlows(), flowName);
				String newRetainedString = flow.getRetain();
				if ("asis".equals(newRetainedString)) {
					retained = retrievedMessage.isRetained();
				} else if ("true".equals(newRetainedString)) {
					retained = true;
				}

				((BridgeMessageProvider) message).setBody(retrievedMessage.getPayload().payload,
						retrievedMessage.getPayload().offset);

				// Set the QoS. For the topics this can be different to the flow qos
				message.setQoS(retrievedMessage.getQos());
				((BridgeMessageProvider) message).setSource(message.createTopic(retrievedMessage.getDestination()));
				message.setRetained(retained);
			}
		} else {
			flow = getFlowByName(getOutboundFlows(), getFlowNameForQueue(queueToRead));

			((BridgeMessageProvider) message).setBody(retrievedMessage.getPayload().payload,
					retrievedMessage.getPayload().offset);

			// Set the Quality of Service
			message.setQoS(retrievedMessage.getQos());

			((BridgeMessageProvider) message).setSource(message.createQueue(queueToRead));

			// set the retain field to false, since we are sending across another queue.
			message.setRetained(false);
		}

		// sort out the properties, if set add them to message
		MessageProperties msgProps = retrievedMessage.getProperties();
		if (msgProps != null) {
			Hashtable properties;
			if (outboundConnection instanceof BridgeModule) {
				// keep the values unconverted for the bridge module
				properties = msgProps.getPropertiesCanonicalForm();
			} else {
				properties = ManagedProperties.convertBrokerToJMS(msgProps.getPropertiesCanonicalForm());
			}

			((BridgeMessageProvider) message).setObjectProperties(MQTTTypedAttributeEncoder
					.convertFromTypedAttributeValues(properties));
		}

		/*
		 * Determine and set the target destination from the flow, or use the source if the
		 * flow has no target
		 */
		String target = null, type = "TOPIC";

		try {
			target = flow.getTarget().getName();
			type = flow.getTarget().getType();
		} catch (BridgeException e) {
			target = message.getSource().getName();
		}

		BridgeDestination targetDestination;

		if (type.equalsIgnoreCase("TOPIC")) {
			targetDestination = message.createTopic(target);
		} else if (type.equalsIgnoreCase("QUEUE")) {
			targetDestination = message.createQueue(target);
		} else if (type.equalsIgnoreCase("JNDI")) {
			targetDestination = message.createJNDIDestination(target);
		} else {
			throw new BridgeException(2503L, new Object[]{type});
		}

		message.setTarget(targetDestination);

		// Invoke Transformation
		message = this.transformMessage(message, flow, false);
		return message;
	}

	/**
	 * Updates the highest priority and the depth of the given queue in the queue priority table.
	 *
	 * @param queueName stores the name of the queue.
	 * @throws BrokerComponentException
	 */
	public void refreshQueuePriorityTable(String queueName) throws BrokerComponentException {
		// Same as the two-argument form but reads through the connection's main transaction; its
		// callers run while holding the broker transaction lock.
		if (broker.isQueueOpen(queueName)) {
			synchronized (queuePriorityTable) {
				//update the priority.
				queuePriorityTable.setHighestPriorityForQueue(queueName, broker
						.getMaximumPriorityOnNamedQueue(queueName));
				//update the depth.
				queuePriorityTable.setDepthForQueue(queueName, broker.getQueueDepth(queueName));
			}
		}
	}

	/**
	 * Writes an XML-formatted state snapshot of this pipe for diagnostics.
	 *
	 * @param stream     The stream to which the XML should be written.
	 * @param indentLevel The current level of indentation
	 * @param indentString The text used to indent data at this level
	 */
	public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException {
		final String XML_TAG_NAME_PIPE_INFO = "pipe";
		final String XML_TAG_NAME_STATES = "states";

		XMLWriter pipeInfoXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_PIPE_INFO);
		pipeInfoXML.tagStart("name=\"" + this.getName() + "\"");
		try {
			// Values from the Pipe
			String moduleStateString;
			// With both bits set the text is UNKNOWN(3), meaning both send and receive have
			// stopped.
			if ((byte) 0 == moduleState) {
				moduleStateString = "RUNNING";
			} else if ((byte) 0x1 == moduleState) {
				moduleStateString = "SEND_STOPPED";
			} else if ((byte) 0x2 == moduleState) {
				moduleStateString = "RECEIVE_STOPPED";
			} else {
				moduleStateString = "UNKNOWN" + "(" + moduleState + ")";
			}
			pipeInfoXML.item("module-state", moduleStateString);

			// State flags/indicators
			XMLWriter statesXML = new XMLWriter(stream, 1 + indentLevel, indentString, XML_TAG_NAME_STATES);
			statesXML.tagStart();
			try {
				if (states != null) {
					statesXML.item("created", String.valueOf(states.get(CREATED)));
					statesXML.item("initialized", String.valueOf(states.get(INITIALISED)));
					statesXML.item("incoming-running", String.valueOf(states.get(INCOMING_RUNNING)));
					statesXML.item("outgoing-running", String.valueOf(states.get(OUTGOING_RUNNING)));
					statesXML.item("unresolved", String.valueOf(states.get(UNRESOLVED)));
					statesXML.item("stopped", String.valueOf(states.get(STOPPED)));
				} else {
					statesXML.comment("State object is null");
				}

				// The initialised field differs from the INITIALISED state: it records whether
				// every factory was present during initialise.
				statesXML.item("initialised", String.valueOf(initialised));
				statesXML.item("stopping", String.valueOf(stopping));
				statesXML.item("shutdown", String.valueOf(shutdown));
				statesXML.item("shutdown-requested", String.valueOf(shutdownRequested));
				statesXML.item("dispatcher-lock-notified", String.valueOf(dispatcherLockNotified));
				statesXML.item("dispatcher-running", String.valueOf(dispatcherRunning));
				statesXML.item("dispatcher-shutting-down", String.valueOf(dispatcherShuttingDown));
				statesXML.item("connected", String.valueOf(connected));
				statesXML.item("restart-connection", String.valueOf(restartConnection));
			} catch (RuntimeException re) {
				statesXML.error(re);
			}
			statesXML.tagEnd();

			pipeInfoXML.item("client-id", String.valueOf(clientID));
			pipeInfoXML.item("retry-interval", String.valueOf(retryInterval));
			pipeInfoXML.item("retry-duration", String.valueOf(retryDuration));

			// Some details about transmission control
			writeStateSnapshotForTC(stream, 1 + indentLevel, indentString);

			// Some details about the notification for inflow
			if (statusInbound != null) {
				writeStateSnapshotForNotification(stream, 1 + indentLevel, indentString, "inbound-notification",
						statusInbound);
			}

			// Some details about the notification for outflow
			if (statusOutbound != null) {
				writeStateSnapshotForNotification(stream, 1 + indentLevel, indentString, "outbound-notification",
						statusOutbound);
			}

			// And some details about the flows which are part of the pipe
			writeStateSnapshotForFlows(stream, 1 + indentLevel, indentString);

			// And some details about the connector which is part of the pipe
			writeStateSnapshotForConnectors(stream, 1 + indentLevel, indentString);
		} catch (RuntimeException ex) {
			pipeInfoXML.error(ex);
		}
		pipeInfoXML.tagEnd();
	}

	private void writeStateSnapshotForTC(Writer stream, int indentLevel, String indentString) throws IOException {
		final String XML_TAG_NAME_CONNECTOR = "pipe-transmission-control";
		XMLWriter tcXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_CONNECTOR);

		tcXML.tagStart();

		if (null != tcState) {
			tcXML.item("current-transmission-control-state", tcState.toString());
			tcXML.item("retry-duration", String.valueOf(retryDuration));
			tcXML.item("retry-interval", String.valueOf(retryInterval));
		}
		if (null != tc) {
			tc.writeStateSnapshot(stream, indentLevel + 1, indentString);
		}

		tcXML.tagEnd();
	}

	private void writeStateSnapshotForNotification(Writer stream, int indentLevel, String indentString, String name,
												   NotificationSettings settings) throws IOException {
		XMLWriter notifyXML = new XMLWriter(stream, indentLevel, indentString, name);

		notifyXML.tagStart();

		notifyXML.item("topic", settings.getTopic());
		notifyXML.item("qos", Integer.toString(settings.getQos()));
		notifyXML.item("retain", Boolean.toString(settings.getRetain()));
		notifyXML.item("connected-message", settings.getConnectedMessage());
		notifyXML.item("disconnected-message", settings.getDisconnectedMessage());
		notifyXML.item("clean-disconnect-message", settings.getCleanDisconnectedMessage());

		notifyXML.tagEnd();
	}

	private void writeStateSnapshotForConnectors(Writer stream, int indentLevel, String indentString)
			throws IOException {

		final String XML_TAG_NAME_CONNECTOR = "connector";
		XMLWriter connectorInfoXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_CONNECTOR);

		// Just uses whatever the outbound connection gives us, if anything.
		if (outboundConnection != null) {
			// No connector tag is written when no outbound connection is registered.
			connectorInfoXML.tagStart();
			outboundConnection.writeStateSnapshot(stream, indentLevel + 1, indentString);
			connectorInfoXML.tagEnd();
		}

	}

	private void writeStateSnapshotForFlows(Writer stream, int indentLevel, String indentString) throws IOException {
		final String XML_TAG_NAME_FLOWS = "flows";
		XMLWriter flowsXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_FLOWS);
		flowsXML.tagStart();
		try {
			final String XML_TAG_NAME_INBOUND = "inbound-flows";
			XMLWriter inboundXML = new XMLWriter(stream, 1 + indentLevel, indentString, XML_TAG_NAME_INBOUND);
			inboundXML.tagStart();
			try {
				// Each direction is written in its own try, so a failure among the inbound flows
				// still lets the outbound flows be written.
				if (inflows != null) {
					Enumeration inflowsEnum = inflows.elements();
					while (inflowsEnum.hasMoreElements()) {
						Flow flow = (Flow) inflowsEnum.nextElement();
						writeStateSnapshot(stream, 2 + indentLevel, indentString, flow);
					}
				}
			} catch (RuntimeException re) {
				inboundXML.error(re);
			}
			inboundXML.tagEnd();

			final String XML_TAG_NAME_OUTBOUND = "outbound-flows";
			XMLWriter outboundXML = new XMLWriter(stream, 1 + indentLevel, indentString, XML_TAG_NAME_OUTBOUND);
			outboundXML.tagStart();
			try {
				if (outflows != null) {
					Enumeration outflowsEnum = outflows.elements();
					while (outflowsEnum.hasMoreElements()) {
						Flow flow = (Flow) outflowsEnum.nextElement();
						writeStateSnapshot(stream, 2 + indentLevel, indentString, flow);
					}
				}
			} catch (RuntimeException re) {
				outboundXML.error(re);
			}
			outboundXML.tagEnd();
		} catch (RuntimeException re) {
			flowsXML.error(re);
		}
		flowsXML.tagEnd();
	}

	private void writeStateSnapshot(Writer stream, int indentLevel, String indentString, Flow flow) throws IOException {
		final String XML_TAG_NAME_INFO = "flow";
		final String XML_TAG_NAME_SOURCES = "sources";
		final String XML_TAG_NAME_TARGET = "target";

		XMLWriter flowXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_INFO);
		flowXML.tagStart("name=\"" + flow.getName() + "\"");
		// Each section catches its own errors and still closes its tag, keeping the XML well
		// formed after a failure.
		try {
			flowXML.item("jms-selector", flow.getJmsSelector());
			flowXML.item("jms-type", flow.getJmsType());
			flowXML.item("retain", flow.getRetain());
			flowXML.item("qos", String.valueOf(flow.getQos()));

			XMLWriter flowSourcesXML = new XMLWriter(stream, 1 + indentLevel, indentString, XML_TAG_NAME_SOURCES);
			flowSourcesXML.tagStart();
			try {
				BridgeDestination[] sources = flow.getSources();
				if (sources != null) {
					for (int i = 0; i < sources.length; i++) {
						flowSourcesXML.item("name", sources[i].getName());
						flowSourcesXML.item("type", sources[i].getType());
					}
				}
			} catch (RuntimeException re) {
				flowSourcesXML.error(re);
			} catch (BridgeException be) {
				if (be.getMsgId() != 2505L) {
					// only report errors other than missing sources
					flowSourcesXML.error(be);
				}
			}
			flowSourcesXML.tagEnd();

			XMLWriter flowTargetXML = new XMLWriter(stream, 1 + indentLevel, indentString, XML_TAG_NAME_TARGET);
			flowTargetXML.tagStart();
			try {
				BridgeDestination target = flow.getTarget();
				flowTargetXML.item("name", target.getName());
				flowTargetXML.item("type", target.getType());
			} catch (RuntimeException re) {
				flowTargetXML.error(re);
			} catch (BridgeException be) {
				if (be.getMsgId() != 2501L) {
					// only report errors other than a missing target
					flowTargetXML.error(be);
				}
			}
			flowTargetXML.tagEnd();
		} catch (RuntimeException re) {
			flowXML.error(re);
		}
		flowXML.tagEnd();
	}

	public boolean sendMessageReceiveEvent() {
		trace.traceNoArgs((byte) 8, this, (short) 15001);

		// before sending the message we must increment the tc message count
		try {
			// Lets a connector count an inbound message with transmission control without going
			// through handleInboundBridgeMessage; false reports a failure from transmission
			// control.
			tc.notifyInboundMessageReceived();
			return true;
		} catch (BridgeException be) {
			return false;
		}
	}

	public String toString() {
		return pipeName;
	}

	/**
	 * Returns true while the pipe is stopping
	 *
	 * @return
	 */
	public boolean isStopping() {
		return stopping;
	}

	public void setCorrelationID(String correlID) throws BrokerComponentException {
		try {
			// Stored as UTF-8 bytes and flushed at once so it persists; getCorrelationID decodes
			// the same bytes.
			pipePrefs.putByteArray(SYNCQ_CORRELID, correlID.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			trace.traceOneArg((byte) 1, this, (short) 15003, e);
			throw new BrokerComponentException(e);
		}
		pipePrefs.flush();
	}

	public String getCorrelationID() throws BrokerComponentException {
		String corlID = null;
		// Null when nothing has been stored.
		byte[] correlIDArr = pipePrefs.getByteArray(SYNCQ_CORRELID, null);
		if (correlIDArr != null) {
			try {
				corlID = new String(correlIDArr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				trace.traceOneArg((byte) 1, this, (short) 15012, e);
				throw new BrokerComponentException(e);
			}
			return corlID;
		}
		return null;
	}


	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Transmit control related functions
	//
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Set the policy. This should be done before calling any transmission control operations.
	 *
	 * @param tcp
	 * @throws BridgeException
	 */
	public void setTCPolicy(TCPolicy tcp) throws BridgeException {
		// The two flags decide what start passes to tc.start, so a policy set after start affects
		// only later starts.
		isVolumeRequired = tcp.isVolumeRequired();
		isPriorityRequired = tcp.isPriorityRequired();
		tc.setPolicy(tcp);
	}

	/**
	 * This method returns true if the pipe is currently in the transmit state.
	 *
	 * @return true if the tc is the ON state. False otherwise.
	 */
	public boolean isTransmit() {
		// Consulted by restartConnection and the ReconnectThread loop, so turning transmission off
		// stops reconnect attempts.
		return tc.isTransmit();
	}

	/**
	 * Starts transmission through the transmission control manager.
	 *
	 * @throws BridgeException
	 */
	public void transmitStart() throws BridgeException {
		tc.transmitStart();
	}

	/**
	 * @param connRetry
	 * @param connRetryDuration
	 * @param idleTimeout
	 * @throws BridgeException
	 */
	public void transmitStart(int connRetry, int connRetryDuration, int idleTimeout) throws BridgeException {
		tc.transmitStart(connRetry, connRetryDuration, idleTimeout);
	}

	/**
	 * Stops transmission through the transmission control manager.
	 *
	 * @throws BridgeException
	 */
	public void transmitStop() throws BridgeException {
		tc.transmitStop();
	}

	public void transmitAsPolicy() throws BridgeException {
		tc.transmitAsPolicy();
	}

	public void tcStopOutbound(TCState stateNew) {
		// Only records the new state; handleSend checks the level and sends nothing while it is
		// not 2.
		tcState = stateNew;
		checkNewRetryParameters();
	}

	public void tcRestartOutbound(TCState stateNew) {
		tcState = stateNew;
		checkNewRetryParameters();
		// Forced because a send step skipped while the level was not 2 can leave dispatcherRunning
		// set, which would block an ordinary triggerSend.
		triggerSend(true);
	}

	public void tcConnect(TCState stateNew) {
		tcState = stateNew;
		checkNewRetryParameters();
		// pipeStarting true skips the disconnect notice; a new reconnect thread opens the outbound
		// connection.
		restartConnection(true);
	}

	public void tcDisconnect(TCState stateNew) {
		tcState = stateNew;
		checkNewRetryParameters();
		// Closes the outbound connector and sends the clean disconnect message.
		closeOutboundConnection();
	}

	public void tcUpdateRetry(TCState stateNew) {
		// A change of retry settings wakes a waiting reconnect thread through
		// checkNewRetryParameters.
		tcState = stateNew;
		checkNewRetryParameters();
	}
}
