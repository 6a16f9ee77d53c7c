/*
 * Runs a broker's bridge component. It keeps an ordered list of Pipe objects built from the "pipe"
 * preference node and takes them through initialise, start, stop and terminate, with bridgeState
 * guarding each step. initialise registers the connection and transformation factories, then loads
 * or creates the transmission control policy. It then builds every pipe and moves bridgeState from
 * TERMINATED to INITIALIZED; start starts all pipes, and stop stops them and then calls terminate.
 * Connectors follow a two-step path: addConnector turns a pipe's connection preferences into a
 * parameter Hashtable held in stoppedConnectors, and startConnector later creates the connector
 * class reflectively from that table, connects it and moves the entry to startedConnectors, which
 * stopConnector reverses. Transmission control calls fan out to every pipe, and writeStateSnapshot
 * renders the bridge, pipes, policy and transformations as nested XML.
 */
package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.AddPrefixToResourceNameFactory;
import com.ibm.micro.bridge.transformation.AddSuffixToResourceNameFactory;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.SetResourceNameFactory;
import com.ibm.micro.bridge.transformation.Transformation;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.bridge.transformation.TransformationRegistryProvider;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.bridge.config.BridgeProperties;
import com.ibm.micro.internal.bridge.connection.mqtt.MQTTConnectionFactory;
import com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule;
import com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgePersistence;
import com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgeModule;
import com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgePersistence;
import com.ibm.micro.internal.bridge.transmissionControl.TCBrokerPreferencesConverter;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.entrypoint.Microbroker;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.micro.modules.spi.ModuleFactory;
import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.RegistryException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.trace.core.Trace;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * BridgeProvider
 * A collection of pipe object
 */
public class BridgeProvider implements Bridge, BridgeConfig {

	/**
	 * FFDC handler bound into the component log and copied into every connector's parameter table;
	 * initialise stores it before the log is first built.
	 */
	private FFDC bridgeffdc = null;

	/**
	 * Pipes in creation order. getPipes creates the list on demand and terminate sets it back to
	 * null, so code that reads this field directly has to allow for null.
	 */
	private java.util.Vector pipesTable = null;

	/**
	 * Pipe name mapped to the connector parameter Hashtable of connectors that startConnector or
	 * purgeConnector has connected; changePipeState moves entries between this table and
	 * stoppedConnectors.
	 */
	private final Hashtable startedConnectors = new Hashtable();

	/**
	 * Pipe name mapped to the connector parameter Hashtable built by addConnector. startConnector,
	 * changeConnector and purgeConnector all need the pipe to be listed here.
	 */
	private final Hashtable stoppedConnectors = new Hashtable();

	/**
	 * Key under which the Trace object is stored in connector parameters and read back when
	 * persistence objects are created.
	 */
	private static final String TRACE_KEY = "Trace";

	/**
	 * Key for the component log in connector parameters, read back when persistence objects are
	 * created.
	 */
	private static final String LOG_KEY = "BridgeLog";

	/**
	 * Parameter key that purgeConnector sets, with itself as the value, before it creates the
	 * connector.
	 */
	private static final String PURGE = "purge-";

	/**
	 * Read from "Name" in initialise, which fails without it; copied into every connector's
	 * parameters under "Name".
	 */
	private String brokerName = null;

	/**
	 * Built once by getLog and reused afterwards.
	 */
	private ComponentLog log = null;
	
	/**
	 * Component identifier handed to ComponentLog together with the message catalog.
	 */
	private static final String BRIDGE_IDENTIFIER = "bridge";
	
	/** the name of the bundle in which the message catalog is located. */
	private static final String BRIDGE_MSG_CAT_NAME = "com.ibm.micro.internal.bridge.bridgemsgs"; //$NON-NLS-1$

	/**
	 * Supplied by initialise and returned by getTrace; methods that trace through getTrace()
	 * therefore need initialise to have run first.
	 */
	private com.ibm.micro.trace.core.Trace trace = null;

	private String bridgeName = null;

	/**
	 * The "pipe" child of the "Bridge" node; each child node of it describes one pipe.
	 * getPipeNames treats null as having no pipes.
	 */
	private BrokerPreferences pipePrefs = null;

	/**
	 * The "transmission" child of the "Bridge" node; it holds the ActiveTransmissionControl
	 * subtree that initialise reads or writes.
	 */
	private BrokerPreferences transmissionControlPrefs = null;

	private ClientManager clientMgr = null;

	/**
	 * Only factories that registered without error are kept here, so unregistering later touches
	 * just those; set to null once they are unregistered.
	 */
	private Vector connectionFactories = null;

	/**
	 * Same bookkeeping as connectionFactories; the transformation snapshot lists the factories
	 * kept here.
	 */
	private Vector transformationFactories = null;

	/**
	 * Taken from the MicroBrokerImpl in initialise. Secure connectors receive it under
	 * "SocketFactoryFactory", and removeConnector removes a pipe's settings from it.
	 */
	private SSLSocketFactoryFactory sslSocketFactoryFactory = null;
	
	public static final String BRIDGE_NAMESPACE = "bridge:";

	/**
	 * Lifecycle values: initialise moves TERMINATED to INITIALIZED, start moves INITIALIZED to
	 * STARTED, stop passes through STOPPING and STOPPED, and terminate returns to TERMINATED.
	 */
	private static final byte STARTED = 0;
	private static final byte INITIALIZED = 1;
	private static final byte STOPPED = 2;
	private static final byte STOPPING = 3;
	private static final byte TERMINATED = 4;

	/**
	 * Key holding the fully qualified connector class name that startConnector, purgeConnector and
	 * clearRemoteEndSubscriptions load with Class.forName; changeConnector replaces it.
	 */
	private static final String CONNECTOR_CLASS_NAME = "ConnectorClassName";

	/**
	 * Replaced by setTransmissionControl and pushed to every pipe; createPipe also gives it to
	 * each new pipe.
	 */
	private TCPolicy tcp = null;			/* active transmission control policy 		*/
	/**
	 * Begins at TERMINATED, so pipe start, delete and running checks refuse or report false until
	 * initialise succeeds.
	 */
	private byte bridgeState = TERMINATED;	/* bridge state 						*/
	/**
	 * Monitor shared by stopPipes and stopPipe so a full stop and a single-pipe stop cannot
	 * interleave. stopPipes holds it for its whole loop and re-enters it through stopPipe, which
	 * Java monitors allow.
	 */
	private Object multipleStopSync = new Object();


	
	
	/**
	 * Creates the list on first use, so callers never get null, even after terminate has cleared
	 * the field.
	 */
	public java.util.Vector getPipes() {
		if (pipesTable == null) {
			pipesTable = new java.util.Vector();
		}
		return pipesTable;
	}

	public BrokerPreferences getPipePreferences() {
		return pipePrefs;
	}

	/**
	 * Builds one Pipe per child name of pipePrefs through createPipe; a BridgeException from any
	 * pipe ends the loop and propagates to initialise, leaving the pipes already built in the
	 * list.
	 */
	private void createPipes() throws BridgeException {
		try {
			String pipes[] = pipePrefs.childrenNames();
			for (int i = 0; i < pipes.length; i++) {
				try {
					createPipe(pipePrefs.node(pipes[i]));
				} catch (BrokerComponentException e) {
					getLog().ffdc(e, false);
				}
			}
		} catch (BrokerComponentException e) {
			getLog().ffdc(e, false);
			}
	}

	/*************************************************************************************/
	/*                                                                                   */
	/* Pipe management methods                                                           */
	/*                                                                                   */
	/*************************************************************************************/

	public Pipe createPipe(BrokerPreferences pipePrefs) throws BridgeException, BrokerComponentException {

		if (pipePrefs == null) {
			throw new BridgeException(2018L);
		}
			getLog().info(2006L, new Object[] { pipePrefs.name() });
			
		// The connection child must name a target; a missing or empty "name" rejects the pipe
		// before any Pipe object is made.
		String targetName = pipePrefs.node("connection").get("name", null);
		if (targetName == null || targetName.equalsIgnoreCase("")){
			throw new BridgeException(2024L);
		}
		targetName = null;

			// The pipe joins the list before initialise runs, so lookups by name made while it
			// initialises can already find it.
			Pipe pipe = createPipe(this, pipePrefs, this);
			getPipes().add(pipe);
			pipe.initialise(this);
			// The current policy is applied last; later policy changes reach this pipe through
			// setTCPolicy.
			pipe.setTCPolicy(tcp);
			return pipe;
	}

	/**
	 * Factory hook used by createPipe; a subclass can override it to supply its own Pipe.
	 */
	protected Pipe createPipe(BridgeConfig config, BrokerPreferences prefs, BridgeProvider provider) throws BridgeException {
		return new Pipe(config, prefs, provider);
	}

	/**
	 * Terminates every pipe in list order and then empties the list; a BridgeException from one
	 * pipe ends the loop before the remaining pipes and before the clear.
	 */
	private void terminatePipes() throws BridgeException {
		 Iterator pipeKeys = getPipes().listIterator();
		 while (pipeKeys.hasNext()) {
			Pipe pipe = (Pipe)pipeKeys.next();
			pipe.terminate();
	    }
		
		getPipes().clear();
	}

	public void stopPipes() throws BridgeException {

		// Nothing to stop once the bridge is terminated or if no pipe list has ever been built.
		if (bridgeState == TERMINATED || null == pipesTable) {
			return;
		}

		getTrace().traceNoArgs((byte)1, this, (short) 15004);

		boolean errors = false;
		// propagate detail of any pipes that cannot stop properly
		StringBuffer pipesNotStopped = new StringBuffer();
		// Every pipe is attempted even after an earlier failure. Failing names are collected with
		// a leading space each, so pipes A and C failing give " A C", and are reported together in
		// one BridgeException after the loop.
		synchronized (multipleStopSync) { // stopAll
			//stop each of the pipes in turn)
			Enumeration pipeKeys = getPipes().elements();
			while (pipeKeys.hasMoreElements()) {
				Pipe pipe = (Pipe) pipeKeys.nextElement();
				try {
					this.stopPipe(pipe);
				} catch (BridgeException be) {
					errors = true;
					pipesNotStopped.append(" ").append(pipe.getName());
				}
			}
			pipeKeys = null;

		}

		if (errors) {
			getTrace().traceNoArgs((byte)1, this, (short) 15005);
			
			BridgeException be = new BridgeException(2028L, new Object[] { pipesNotStopped });
			getLog().error(2028L, new Object[] { pipesNotStopped });
			throw be;
		}
	}

	/**
	 * Stops the connector of the pipe described by the given preferences.
	 * @param pipePrefs preferences of the pipe
	 * @throws BridgeException
	 */
	public void stopConnector(BrokerPreferences pipePrefs) throws BridgeException {
		getTrace().traceOneArg((byte) 1, this, (short) 15083, pipePrefs.name());

		// Only connectors listed as started are shut down; an unknown or already stopped pipe
		// returns without doing anything.
		Hashtable props = (Hashtable) startedConnectors.get(pipePrefs.name());
		if (props == null) {
			return;
		}
		BridgeConnection bc = (BridgeConnection) props.get(BridgeProperties.CONNECTOR_INSTANCE);
		try {
			if (bc != null) {
				getTrace().traceOneArg((byte) 1, this, (short) 15084, pipePrefs.name());
				// shutdown receives the outbound status of the pipe with the same name, looked up
				// in the pipe list.
				Pipe pipe = Pipe.getPipeByName(this.getPipes(), pipePrefs.name());
				bc.shutdown(pipe.getOutboundStatus());
			}
		}catch (BridgeException e){
			// The finally block still runs on this early return, so the entry moves to
			// stoppedConnectors whether or not shutdown succeeded; a failed shutdown is traced but
			// not rethrown.
			getTrace().traceTwoArgs((byte) 1, this, (short) 15085, pipePrefs.name(), e.getMessage());		
			//catch quiesce timeout and exit
			return;
		} finally {
		bc = null;
		changePipeState(pipePrefs.name(), startedConnectors, stoppedConnectors);
		}

		
		
	}

	/**
	 * Stops the given pipe.
	 * @param pipe the pipe to stop
	 * @throws BridgeException
	 */
	public void stopPipe(Pipe pipe) throws BridgeException {
		if (pipe == null) {
			throw new BridgeException(2018L);
		}
		// Logs before and after the stop; stop(false) is a plain stop, while purgePipe calls the
		// same method with true.
		synchronized (multipleStopSync){// stopSingle
				 getLog().info(2005L, new Object[] { pipe.getName() });
				 pipe.stop(false);
				 getLog().info(2022L, new Object[] { pipe.getName() });
			}	
	}

	public void startPipes() throws BridgeException {
		// Passes false, so an empty pipe list is logged as a message.
		startPipes(false);
	}
	
	/**
	 * Starts all pipes; the "no pipes" message is only logged when not called during bridge startup.
	 * @param bridgeStartup
	 * @throws BridgeException
	 */
	public void startPipes(final boolean bridgeStartup) throws BridgeException {
		// Pipes cannot start before initialise or after terminate.
		if (bridgeState == TERMINATED) {
			throw new BridgeException(2036L);
		}
		
		getTrace().traceNoArgs((byte)1, this, (short) 15006);
		
		boolean errors = false;
		String pipesNotStarted = "";
		
		if ( bridgeStartup == false && getPipes().size() == 0) {
			getLog().info(2031L);
		}

		Enumeration pipeKeys = getPipes().elements();
		while (pipeKeys.hasMoreElements()) {
			Pipe pipe = (Pipe) pipeKeys.nextElement();
			try {
					// A failing pipe is written to FFDC and trace and its name is appended with a
					// leading space; the loop then goes on, so every pipe is tried and the final
					// error names each one that did not start.
					this.startPipe(pipe);
			} catch (BridgeException be) {
				errors = true;
				getLog().ffdc(be, false);
				getTrace().traceTwoArgs((byte) 1, this, (short) 15267, pipe.getName(), be.getMessage());
				StringBuffer pipeNotStartedsb = new StringBuffer(pipesNotStarted);
				pipeNotStartedsb.append(" ");
				pipeNotStartedsb.append(pipe.getName());
				pipesNotStarted = pipeNotStartedsb.toString();
			}
		}
		pipeKeys = null;
		if (errors) {
			getTrace().traceNoArgs((byte)1, this, (short) 15007);
			BridgeException be = new BridgeException(2027L, new Object[] { pipesNotStarted });
			getLog().error(2027L, new Object[] { pipesNotStarted });
			throw be;
		}
	}

	/**
	 * Returns whatever pipe.start reports; startPipes ignores this value and reacts only to
	 * exceptions.
	 */
	public boolean startPipe(Pipe pipe) throws BridgeException {
		if (pipe == null) {
			throw new BridgeException(2018L);
		}
		getLog().info(2004L, new Object[] { pipe.getName() });
		return pipe.start();
	}

	/*************************************************************************************/
	/*                                                                                   */
	/* Methods called from the broker component main.                                    */
	/*                                                                                   */
	/*************************************************************************************/

	public IComponentLog getLog(){
		// Built once from the bridge message catalog. The FFDC and trace fields are bound in at
		// that moment, so they must already be set, as initialise does before its first call.
		if (log == null) {
			ResourceBundle messageCatalog = ResourceBundle.getBundle(BRIDGE_MSG_CAT_NAME);
			log = new ComponentLog(messageCatalog, BRIDGE_IDENTIFIER);
			log.setFfdc(bridgeffdc);
			log.setTrace(this.trace);
			}
		return log;
	}
	
	public String getName(){
		return bridgeName;
	}

	private Vector getConnectionFactories() {
		if (connectionFactories == null){
			connectionFactories = new Vector();
		}
		return connectionFactories;
	}

	private Vector getTransformationFactories() {
		if (null == transformationFactories){
			transformationFactories = new Vector();
		}
		return transformationFactories;
	}

	/**
	 * Registers the MQTT module factory with the shared ModuleRegistry. Only a factory that
	 * registered is remembered, and a registration failure is logged as a warning without stopping
	 * initialise.
	 */
	private void registerConnectionFactories() {
		getTrace().traceNoArgs((byte)1, this, (short) 15008);
		
		
		ModuleFactory mqttFactory = new MQTTConnectionFactory();
		ModuleFactory[] factories = new ModuleFactory[]{mqttFactory};
		
		ModuleRegistry phReg = ModuleRegistry.INSTANCE;
		for(int i=0;i<factories.length;i++){
			try {
				phReg.registerModuleFactory(factories[i]);
				getConnectionFactories().add(factories[i]);
			} catch (RegistryException e) {
				getLog().warning(2304L, new Object[] { factories[i].getName(), e.getMessage()} );
			}
		}
		
	}

	/**
	 * Registers the prefix, suffix and set-name transformation factories one by one; a factory
	 * that fails is logged as a warning and left out of the remembered list, while the others
	 * still register.
	 */
	private void registerTransformationFactories() {
		getTrace().traceNoArgs((byte)1, this, (short) 15009);

		
		TransformationFactory prefixFactory = new AddPrefixToResourceNameFactory();
		TransformationFactory suffixFactory = new AddSuffixToResourceNameFactory();
		TransformationFactory setResouceNameFactory =  new SetResourceNameFactory();
		TransformationFactory[] factories = new TransformationFactory[]{prefixFactory,suffixFactory,setResouceNameFactory};
		
		TransformationRegistryProvider transReg = TransformationRegistryProvider.getInstance();
		for(int i=0;i<factories.length;i++){
			try {
				transReg.registerTransformationFactory(factories[i]);
				getTransformationFactories().add(factories[i]);
			} catch (RegistryException e) {
				getLog().warning(2301L, new Object[] { factories[i].getName(), e.getMessage()} );
			}
		}
	}



	/**
	 * Unregisters each remembered factory in turn; a failure is logged and the remaining factories
	 * are still unregistered. Dropping the list afterwards makes a second call do nothing.
	 */
	private void unregisterConnectionFactories(){
		getTrace().traceNoArgs((byte)1, this, (short) 15010);
		
		ModuleFactory factory = null;
		if (connectionFactories != null) {
			int connectionFactoriesSize = connectionFactories.size();
			for (int i = 0; i < connectionFactoriesSize; i++) {
				try {
					factory = (ModuleFactory)connectionFactories.elementAt(i);
					ModuleRegistry.INSTANCE.unregisterModuleFactory(factory);
					factory = null;
				} catch (RegistryException e) {
					getLog().error(2305L, new Object[] { factory.getName(), e.getMessage()} );
				}
			}
			connectionFactories = null;
		}
	}



	/**
	 * Mirrors unregisterConnectionFactories for the transformation registry; a failure is logged
	 * and the loop continues.
	 */
	private void unregisterTransformationFactories()	{		
		getTrace().traceNoArgs((byte)1, this, (short) 15011);
		
		TransformationFactory factory = null;
		if (transformationFactories != null) {
			int transformationFactoriesSize = transformationFactories.size();
			for (int i = 0; i < transformationFactoriesSize; i++) {
				try {
					factory = (TransformationFactory)transformationFactories.elementAt(i);
					TransformationRegistryProvider.getInstance().unregisterTransformationFactory(factory);
					factory = null;
				} catch (RegistryException e) {
					getLog().error(2303L, new Object[] { factory.getName(), e.getMessage()} );
				}
			}
			transformationFactories = null;
		}
	}

	/**
	 * Intialise this Bridge's log.
	 * @param brokerName String
	 * @param ffdcHandler FFDC
	 * @return IComponentLog
	 */
	private IComponentLog initialiseLog(final String brokerName, final FFDC ffdcHandler){

		// The handler is stored before getLog so a log built now is bound to it.
		bridgeffdc = ffdcHandler;

		return getLog();
	}

	
	/* *
	 * Is the Pipe currently running.
	 * @param pipeName
	 * @return
	 */
	public boolean isPipeRunning(final String pipeName) throws BridgeException {
		// A terminated bridge reports every pipe as not running without looking the name up.
		if (bridgeState == TERMINATED){
			return false;
		}
		Pipe p = Pipe.getPipeByName(getPipes(), pipeName);
		return p.isRunning();
		
	}
	
	
	/**
	 * Get encoded admin responses specific to Pipes.
	 * @param pipeName Pipe name
	 * @return AdminResponse 
	 */
	public AdminResponse encodePipe(final String pipeName) throws BridgeException, BrokerComponentException{
		
		// The named pipe builds its own admin response; lookup errors from getPipeByName propagate
		// to the caller.
		Pipe p = Pipe.getPipeByName(getPipes(), pipeName);
		
		return p.encode();
		
	}
	
	/**
	 * Tell the Pipe to purge itself.
	 * @param pipe Pipe
	 * @return boolean
	 */
	public boolean purgePipe(final Pipe pipe) throws BridgeException{
		
		// Purging is a stop with the purge flag set to true; the result of pipe.stop is returned
		// as is.
		if (pipe == null) {
			throw new BridgeException(2018L);
		}
		return pipe.stop(true);
		
	}
	
	/**
	 * Tell the pipe that it has been deleted, then terminate it and remove it from the pipes.
	 * @param pipe Pipe
	 * @param purge Boolean
	 * @throws BridgeException
	 */
	public void deletePipe(Pipe pipe, boolean purge) throws BridgeException {
		// Deleting is refused once the bridge has terminated.
		if (bridgeState == TERMINATED) {
			throw new BridgeException(2037L);
		}
		getLog().info(2029L, new Object[] { pipe.getName() });

		// Only when the pipe accepts the deletion is it terminated, removed from the list and the
		// preferences flushed to disk. If delete returns false the pipe stays and nothing more is
		// logged; a sync failure goes to FFDC but the removal stands.
		if (pipe.delete(purge)) {
			pipe.terminate();
			getPipes().remove(pipe);
			try {
				pipePrefs.sync(); // sync file on disk
			} catch (BrokerComponentException bce) {
				getLog().ffdc(bce, true);
			}
		
			getLog().info(2016L, new Object[] { pipe.getName() });

			}

	}
	
	
	/**
	* Obtains the names of the pipes
	* @return
	*/
	public String[] getPipeNames() throws BrokerComponentException {

		// Before initialise there is no pipe node, so an empty array is returned instead of null.
		if(null == pipePrefs){
			return (new String[0]);
		}else{
			return( pipePrefs.childrenNames() );
		}
		
	}
	
	
	public Trace getTrace() {

		return trace;
	}


	public BrokerPreferences getTransmissionControlPreferences() {
		return transmissionControlPrefs;
	}


	public void setTransmissionControl(BrokerPreferences newPrefs) throws BrokerComponentException {

		try {
			// get new active policy
			tcp = new TCBrokerPreferencesConverter(log).createConnectionPolicyDefinition(newPrefs);
		} catch (BridgeException be) {
			throw new BrokerComponentException(be);
		}

		// set new tran control into each connection
		setTCPolicy();
	}

	/**
	 * Pushes tcp to every pipe while holding the pipe list's monitor, so other code that locks the
	 * list cannot change it mid-loop. Every pipe is tried; only the last BridgeException is kept
	 * and rethrown wrapped.
	 */
	private void setTCPolicy() throws BrokerComponentException {
		BridgeException caughtException = null;
		
		// set new tc into each pipe
		synchronized (getPipes()) {
				Iterator pipeKeys = getPipes().listIterator();
				 while (pipeKeys.hasNext()) {
					Pipe pipe = (Pipe)pipeKeys.next();
					if (null != pipe) {
						try {
							pipe.setTCPolicy(tcp);
						} catch (BridgeException be) {
							caughtException = be;
						}
					}
			    }
			}
		
		if (null != caughtException) {
			throw new BrokerComponentException(caughtException);
		}
	}

	
	/**
	 *
	 * A broker has sent an explicit start.
	 * This will cause all xmission interfaces on the protocol stack to start
	 * interacting with the remote broker.  This is done by waking the xmit dispatcher thread.
	 *
	 * Note then that the dispatcher only connects when it has work to do.
	 *
	 */
	public void transmissionControlStart() throws BrokerComponentException {
		// Same pattern as setTCPolicy: every pipe gets transmitStart, and only the last failure is
		// reported after all have been tried.
		BridgeException caughtException = null;
	

			// start all xmit threads for this protocol stack
		synchronized (getPipes()) {
			 Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				Pipe pipe = (Pipe)pipeKeys.next();
				if (null != pipe) {
					try {
						
						pipe.transmitStart();
					} catch (BridgeException be) {
						caughtException = be;
					}
				}
		    }
		}
	
		if (null != caughtException) {
			throw new BrokerComponentException(caughtException);
		}
	}


	/**
	 * The retry count, retry duration and idle timeout are passed to each pipe's transmitStart
	 * unchanged; failures are handled as in the no-argument form.
	 */
	public void transmissionControlStart(int connRetry, int connRetryDuration, int idleTimeout) throws BrokerComponentException {
		BridgeException caughtException = null;
	

			// start all xmit threads for this protocol stack
		synchronized (getPipes()) {
			 Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				Pipe pipe = (Pipe)pipeKeys.next();
				if (null != pipe) {
					try {
						
						pipe.transmitStart(connRetry, connRetryDuration, idleTimeout);
					} catch (BridgeException be) {
						caughtException = be;
					}
				}
		    }
		}

		if (null != caughtException) {
			throw new BrokerComponentException(caughtException);
		}
	}

	/**
	 *
	 * This will diconnect all xmission interfaces on the protocol stack from the remote broker.
	 * The xmission interfaces will reconnects only when the remote broker interface has
	 * dispatcher work to do - i.e. it puts a message on the destination queue.
	 *
	 * In this way this instance of the broker is highly dependent on the remote instance of the broker.
	 *
	 */
	public void transmissionControlStop() throws BrokerComponentException {
		// Every pipe gets transmitStop under the list monitor; only the last failure is rethrown,
		// wrapped.
		BridgeException caughtException = null;
		
			// stop all xmit threads for this protocol stack
		synchronized (getPipes()) {
			 Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				Pipe pipe = (Pipe)pipeKeys.next();
				if (null != pipe) {
					try {
						
						pipe.transmitStop();
					} catch (BridgeException be) {
						caughtException = be;
					}
				}
		    }
		}

		if (null != caughtException) {
			throw new BrokerComponentException(caughtException);
		}
	}

	/**
	 *
	 * A broker has sent an explicit start or an explicit stop.
	 * The connection policy is being cancelled or removed, defaulting to "xmit as needed".
	 * This will cause all xmission interfaces on the protocol stack to start or stop
	 * interacting acccording to their "xmit as needed" policies.
	 *
	 */
	public void transmitAsPolicy() throws BrokerComponentException {
		// Every pipe gets transmitAsPolicy under the list monitor; only the last failure is
		// rethrown, wrapped.
		BridgeException caughtException = null;
		
	
			// let all xmit threads for this protocol stack follow their policy
		synchronized (getPipes()) {
			 Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				Pipe pipe = (Pipe)pipeKeys.next();
				if (null != pipe) {
					try {
						
						pipe.transmitAsPolicy();
					} catch (BridgeException be) {
						caughtException = be;
					}
				}
		    }
		}

		if (null != caughtException) {
			throw new BrokerComponentException(caughtException);
		}
	}

	

	/**
	 *
	 * Returns true if any connection is currently transmitting. Only
	 * retrieves tc state of transmitter but not state of connection. 
	 * If connections drop
	 * for some reason the transmitter will continue to think that it is
	 * connected even though it is not.
	 *
	 * @return		true if any connection is currently transmitting.
	 *
	 */
	public boolean isTransmit() throws BrokerComponentException {
	
		// Returns at the first pipe that reports isTransmit; an empty list gives false.
		synchronized (getPipes()) {
			 Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				Pipe pipe = (Pipe)pipeKeys.next();
				if (null != pipe && pipe.isTransmit()) {
					return true;
				}
		    }
		
		return false;
		}
	}

	/**
	 * To determine if a pipe is currently connected.
	 * Used during quiescing to determine whether the pipe
	 * has sent away all messages.
	 * @param theStackName the name of the stack we're interested in
	 * @return boolean False if not connected
	 * @throws BridgeException Thrown if the protocol stack with the indicated
	 *   ID cannot be found.
	 */
	public boolean isPipeConnected(String theStackName) throws BridgeException {


		// Lookup errors from getPipeByName propagate; the pipe itself answers whether it is
		// connected.
		Pipe p = Pipe.getPipeByName(getPipes(), theStackName);
		return p.isConnected();
	
	}
	
	/**
	 * Returns the maximum of any connection's xmission queues
	 * that have the highest priority.
	 *
	 * @return		The priority
	 *
	 */
	private int getMaximumPriorityForOutboundBuffer() throws BrokerComponentException {
	
			// Starts at -2, which is returned when no pipe has a broker; otherwise the largest
			// reported priority wins, so brokers reporting 3 and 7 give 7.
			int maxPriority = -2;
			
			 Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				Pipe pipe = (Pipe)pipeKeys.next();

				if (null != pipe.getBroker()) {
					final int currentPriority = pipe.getBroker().getMaximumPriorityOnDefaultQueue();
					if (maxPriority < currentPriority) {
						maxPriority = currentPriority;
					}
				}
		    }

		return maxPriority;
	}

	/**
	 * Returns the sum of the transmission queue depths of all the pipes' brokers.
	 *
	 * @return				The total queue depth
	 *
	 */
	private int getOutboundBufferSize() throws BrokerComponentException {
		// Pipes without a broker add nothing; two brokers with depths 4 and 6 give 10.
		int depth = 0;
		
		
		 Iterator pipeKeys = getPipes().listIterator();
		 while (pipeKeys.hasNext()) {
			Pipe pipe = (Pipe)pipeKeys.next();
			if (null != pipe.getBroker()) {
				depth += pipe.getBroker().getDefaultQueueDepth();
			}
	    }

		return depth;
	}
	
	/*************************************************************************************/
	/*                                                                                   */
	/* Methods implementing the com.ibm.micro.internal.spi.BrokerComponent               */
	/*                                                                                   */
	/*************************************************************************************/
	
	public void initialise(final BrokerPreferences config, final Trace brokerTrace, final FFDC ffdcHandler) throws BrokerComponentException {
		
		// Trace and FFDC are stored first because getTrace and getLog, used below, read these
		// fields.
		trace = brokerTrace;
		bridgeffdc = ffdcHandler;
		brokerName = config.get("Name", null);

		// ffdcHandler must be a MicroBrokerImpl, since the cast is what supplies the SSL socket
		// factory factory later given to secure connectors.
		sslSocketFactoryFactory = ((Microbroker) ffdcHandler).getSSLSocketFactoryFactory();
		getTrace().traceNoArgs((byte)1, this, (short) 15071);

		try {
			// A broker name is required because it is copied into every connector's parameters.
			if (brokerName == null) {
				throw new BridgeException(2025L);
			}

		
		if(null == ffdcHandler){
			throw new BridgeException(2025L);
		}
		
		initialiseLog(LOG_KEY, ffdcHandler);
	
	
		// Factories are registered before any pipe is built.
		registerConnectionFactories();
		registerTransformationFactories();
		
		//Bridge preferences have a bridge child node and a pipe child node.
		BrokerPreferences bridgePrefs = config.node("Bridge");
	
		transmissionControlPrefs = bridgePrefs.node("transmission");

		
		//Now to handle transmission control preferences....
			// get connection policy definition (cpd) subtree
			boolean policyExists = getTransmissionControlPreferences().nodeExists("ActiveTransmissionControl");
			BrokerPreferences cpdPrefs = getTransmissionControlPreferences().node("ActiveTransmissionControl");
		
			
	
			
			// An existing ActiveTransmissionControl subtree is converted into the policy.
			// Otherwise a default always-connected policy is made and its name, retry interval and
			// retry duration are written into that node and synced to disk.
			if (policyExists) {
				// create tc policy - cpdPrefs subtree exists - so choose tc
				// subtype by type field
				try {
					tcp = new TCBrokerPreferencesConverter(this.log)
							.createConnectionPolicyDefinition(cpdPrefs);
				} catch (BridgeException be) {
					throw new BrokerComponentException(be);
				}
	
				// log this to trace only (not folder)
				trace.traceOneArg((byte)1, this, (short) 15073, cpdPrefs.get("name", "?"));
	
			} else {
				// create default tcp default - log
				tcp = TCPolicy.createAlwaysConnected(
						30,
						-2);
	
				// and add a default cpd for rest of recovery and to pick up 
				// next restart
				cpdPrefs.put("name", tcp.getName());
				cpdPrefs.put("connectionRetryInterval", String.valueOf(tcp
						.getConnectionRetryInterval()));
				cpdPrefs.put("connectionRetryDuration", String.valueOf(tcp
						.getConnectionRetryDuration()));
	
				// write out to file
				cpdPrefs.sync();
	
				// log this to trace only (not folder)
				trace.traceOneArg((byte)1, this, (short) 15074, cpdPrefs.get("name", "?"));
	
			}
		
				// Pipes are built only after tcp has been set, because createPipe hands the policy
				// to each new pipe.
				pipePrefs = bridgePrefs.node("pipe");
				if (pipePrefs != null) {
					createPipes();
				}
				// INITIALIZED is reached only when every step above succeeded; any BridgeException
				// before it leaves the state unchanged and is rethrown wrapped.
				bridgeState = INITIALIZED;
			}
		catch(BridgeException be){
			throw new BrokerComponentException(be);
		}
	}

	public void start() throws BrokerComponentException {
		
		try {
			// start is allowed only from INITIALIZED; after stop the bridge is TERMINATED and
			// needs initialise again before it can start.
			if (bridgeState != INITIALIZED) {
				throw new BridgeException(2034L);
			}
			// true suppresses the empty-pipe message. If any pipe fails, the exception propagates
			// and bridgeState stays INITIALIZED.
			this.startPipes(true);
			bridgeState = STARTED;
		} catch (BridgeException be) {
			throw new BrokerComponentException(be);
		}
	}

	public void stop(boolean quiesce) throws BrokerComponentException {

		// Stopping a terminated bridge is logged as an error and otherwise ignored.
		if (bridgeState == TERMINATED) {
			getLog().error(2038L);
			return;
		}
		getTrace().traceNoArgs((byte)1, this, (short) 15075);
		// STOPPING is set before the pipes stop; if stopPipes throws, the state stays STOPPING and
		// terminate is not reached.
		bridgeState = STOPPING;
		
		try {
			this.stopPipes();
		} catch (BridgeException e) {
			throw new BrokerComponentException(e);
			}
		// STOPPED has to be set before terminate, which refuses to run while the state is STARTED.
		bridgeState = STOPPED;
		terminate();
	}

	public void terminate() throws BrokerComponentException {
		// A started bridge must go through stop first, which changes the state; an already
		// terminated bridge returns at once, so repeat calls do nothing.
		if (bridgeState == STARTED) {
			getLog().error(2035L);
			throw new BrokerComponentException();
		}
		if (bridgeState == TERMINATED) {
			return;
		}
		
		// Factories are unregistered and pipes terminated; a pipe termination failure is only
		// logged and the cleanup goes on.
		unregisterConnectionFactories();
		unregisterTransformationFactories();
		try {
			terminatePipes();
		} catch (BridgeException e) {
			getLog().error(2028L);
		}
		
			// Dropping the pipe list and both connector tables means a later initialise starts
			// from an empty bridge.
			pipesTable = null;
			if (startedConnectors != null) {
				startedConnectors.clear();
			}
			if (stoppedConnectors != null){
				stoppedConnectors.clear();
			}
			bridgeState = TERMINATED;
	}

	public Lifecycle getComponentLifecycle() {
		return this;
	}
	
	/*************************************************************************************/
	/*                                                                                   */
	/* Methods implementing the com.ibm.micro.internal.bridge.BridgeInterface            */
	/*                                                                                   */
	/*************************************************************************************/

	/**
	 * Adds a new connector.
	 * 
	 * A connector may wrap various backend connections
	 * such as MQ and MQTT. The overall Bridge framework supports adding connectors dynamically.
	 * 
	 * @param pipePrefs preferences of the pipe that describe the connector.
	 */
	public void addConnector(
		BrokerPreferences pipePrefs)
		throws BrokerComponentException {

		// A null preference node is logged, written to FFDC and rethrown wrapped.
		if (pipePrefs == null) {
			BridgeException e = new BridgeException(2202L);
			getLog().error(e.getMsgId(), e.getInserts());
			e.setMessage(getLog());
			getLog().ffdc(e, true);
			throw new BrokerComponentException(e);
		}
		BrokerPreferences connPrefs = pipePrefs.node("connection");
		
		String connectionName = connPrefs.get("name", "");
		String pipeName = pipePrefs.name();
		/*
		 * Find the stack's the connection manager factory.
		 */
		String classname = connPrefs.get("class", null);
		// The "class" value picks the connector: MQTT or SECMQTT choose an MQTT module by protocol
		// version, MQJMS or SECMQJMS and JNDI map to fixed JMS connection classes, and any other
		// value is logged as an error but still stored unchanged as the class name.
		if (classname == null ) {
			BridgeException e = new BridgeException(2209L, new Object[] {connPrefs.get("name", "Unknown")});
			getLog().error(e.getMsgId(), e.getInserts());
			e.setMessage(getLog());
			throw new BrokerComponentException(e);
		}

		
		Hashtable connParams = createConnectionParameters(pipeName);
		connParams.put("connPrefs", pipePrefs.node("connection"));
		String local = null;
		if (classname.equalsIgnoreCase("MQTT") || classname.equalsIgnoreCase("SECMQTT")) {
			                                           
			// Choose either MQTT3 or MQTT5 here 
			String protocolVersionProperty = connPrefs.get("protocolVersion", null);
			// protocolVersion defaults to 3 when absent, and a non-integer value makes parseInt
			// throw NumberFormatException out of addConnector. 3 selects MqttBridgeModule and 5
			// the v5 BridgeModule; any other number, for example 4, logs a warning and falls back
			// to the v5 module.
			int protocolVersion;
			if (null == protocolVersionProperty) {
				// The default 
				protocolVersion = 3;
			} else {
				protocolVersion = Integer.parseInt(protocolVersionProperty);
			}
			
			if (protocolVersion == 3) {
				// The class objects are loaded once and cached in the static fields; only their
				// names go into the parameters.
				classname = (mqttBridgeModuleClass == null ?
				(mqttBridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule")) : mqttBridgeModuleClass).getName();
			} else if (protocolVersion == 5) {
				classname = (mqttV5BridgeModuleClass == null ?
				(mqttV5BridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgeModule")) : mqttV5BridgeModuleClass).getName();
			} else {
				getLog().warning(2228L, new Object[] { Integer.valueOf(protocolVersion), Integer.valueOf(5) });
				
				classname = (mqttV5BridgeModuleClass == null ?
				(mqttV5BridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgeModule")) : mqttV5BridgeModuleClass).getName();
			}

			
			// A local connection must name a broker; a remote one reads port and host, defaulting
			// to 1883 and localhost.
			local = connPrefs.get("local", "false");
			if (local.equalsIgnoreCase("true")) {
				String brokerName = connPrefs.get("broker", null);
				if (brokerName == null){
					BridgeException e = new BridgeException(2220L, new Object[] {connectionName, pipeName});
					getLog().error(e.getMsgId(), e.getInserts());
					e.setMessage(getLog());
					throw new BrokerComponentException(e);					
				}					
			} else {
				String port = connPrefs.get("port", "1883");
				String address = connPrefs.get("host", "localhost");
				if (port == null || address == null) {
					BridgeException e = new BridgeException(2219L, new Object[] {connectionName, pipeName});
					getLog().error(e.getMsgId(), e.getInserts());
					e.setMessage(getLog());
					throw new BrokerComponentException(e);					
				}
				
			}
			// local is stored as the string read from preferences; username and password are
			// copied only when present.
			connParams.put("local", local);
			if (connPrefs.get("username", null) != null) {
				
				connParams.put("username", connPrefs.get("username", null));
			}
			if (connPrefs.get("password", null) != null) {
				connParams.put("password", connPrefs.get("password", null));
			}

		}else if (classname.equalsIgnoreCase("MQJMS") || classname.equalsIgnoreCase("SECMQJMS")) {
			classname = "com.ibm.micro.internal.bridge.connection.jms.mq.JMSMQBridgeConnection";
		}else if (classname.equalsIgnoreCase("JNDI")) {
			classname = "com.ibm.micro.internal.bridge.connection.jms.jndi.JMSJNDIBridgeConnection";
		}else {
			getLog().error(2227L, new Object[] { classname });
	
		}
		

		// Used only for trace: the pipe name and the resolved class, joined as "name;class".
		String stackDefinition = new StringBuffer().append(pipeName).append(";").append(classname).toString();
		getTrace().traceOneArg((byte)1, this, (short) 15076, stackDefinition);
		connParams.put(CONNECTOR_CLASS_NAME, classname);

		try {
			// The pipe must already exist; its flows are handed to the connector under
			// FLOW_OBJECTS_KEY.
			Pipe p = Pipe.getPipeByName(this.getPipes(), pipeName);

			Vector flows = p.getAllFlows();
			connParams.put(BridgeProperties.FLOW_OBJECTS_KEY, flows);
				
			// Now get all the connection properties from the broker preferences
			connParams = getConnectionPrefs(connParams, pipePrefs.node("connection"));
			
			
		
			// Only the exact string "true" marks a secure connection. The factory is added even
			// without an SSLsettings node; when that node exists, addSSLConfig merges its settings
			// in.
			if (connPrefs.get("secure", "false").equals("true")) {
				/*
				 * Call the method that sets the truststore and keystore properties
				 */
				connParams.put("SocketFactoryFactory", sslSocketFactoryFactory);

				if ((connPrefs.nodeExists("SSLsettings"))) {
					addSSLConfig(connPrefs, connParams, sslSocketFactoryFactory);					
				}
			}

			/*
			 * At this point we take the parameters and hold them in case we
			 * need to restart the connection.
			 */
			stoppedConnectors.put(pipeName, connParams);
			
				
		} catch (BridgeException e) {
			// A failure here, such as an unknown pipe, is logged and sent to FFDC but not
			// rethrown; the pipe then has no entry in stoppedConnectors, so startConnector will
			// reject it.
			getLog().error(2097L, new Object[] { pipeName });
			getLog().ffdc(e, false);
		}
	}
	
	private Hashtable createConnectionParameters(String pipeName) throws BrokerComponentException {
		// Every connector's parameters start from the shared FFDC, trace, log, broker name and
		// pipe name.
		Hashtable params = new Hashtable();

		params.put("ffdc", this.bridgeffdc);
		params.put(TRACE_KEY, this.trace);
		params.put(LOG_KEY, this.getLog());

		params.put("Name", this.brokerName);
		
		params.put(BridgeProperties.PIPE_NAME_KEY, pipeName);

		return params;
	}

	public void setClientManager(ClientManager clientManager) {
		clientMgr = clientManager;
	}

	public ClientManager getClientManager() {
		return clientMgr;
	}

	/**
	 * Creates, initialises and connects the connector of the given pipe.
	 */
	public BridgeConnection startConnector(BrokerPreferences prefs) throws BrokerComponentException {		

		// A null preference node is logged, written to FFDC and rethrown wrapped.
		if (prefs == null) {
			BridgeException e = new BridgeException(2202L);
			getLog().error(e.getMsgId(), e.getInserts());
			e.setMessage(getLog());
			getLog().ffdc(e, true);
			throw new BrokerComponentException(e);
		}
		
		String pipeName = prefs.name();
		
				    
		getTrace().traceOneArg((byte) 1, this, (short) 15077, pipeName);

		if (pipeName == null) {
			BridgeException be = new BridgeException(2002L);
			be.setMessage(getLog());
			throw new BrokerComponentException(be);
		}
		// A connector can start only after addConnector has stored its parameters and while it is
		// not already started, since a started entry lives in startedConnectors instead.
		if (stoppedConnectors.containsKey(pipeName) == false) {
			BridgeException be = new BridgeException(2021L, new Object[] { pipeName });
			be.setMessage(getLog());			
			throw new BrokerComponentException(be);
		}
		BridgeConnection bc = null;
		
		Hashtable props = (Hashtable) stoppedConnectors.get(pipeName);	

		try {

			// The stored class name is loaded, and initialiseConnector runs before the instance is
			// made, so the persistence objects are already in props when init receives them.
			Class connectorClass = Class.forName((String) props
					.get(CONNECTOR_CLASS_NAME));

			Pipe p = Pipe.getPipeByName(this.getPipes(), pipeName);
			
			
			initialiseConnector(p, connectorClass, props);
			
			// Created through its no-argument constructor; recording it under CONNECTOR_INSTANCE
			// is how stopConnector later finds it.
			bc = (BridgeConnection)  connectorClass.newInstance();
			props.put(BridgeProperties.CONNECTOR_INSTANCE, bc);
			
			bc.init(props);		
			// The pipe listens for connection events. connect comes last, and only after it
			// succeeds does the entry move to startedConnectors; any failure leaves it in
			// stoppedConnectors.
			bc.addBridgeConnectionListener(p);
			
			bc.connect();
			stoppedConnectors.put(pipeName, props);
			changePipeState(pipeName, stoppedConnectors, startedConnectors);

			return bc;
		} catch (ClassNotFoundException e) {
			throwBrokerComponentException(pipeName, e);		
		}catch (InstantiationException e) {		
			throwBrokerComponentException(pipeName, e);
		} catch (IllegalAccessException e) {
			throwBrokerComponentException(pipeName, e);			
		} catch (BridgeException e) {
			throwBrokerComponentException(pipeName, e);
		}
		// No path reaches this line, since every catch calls a helper that always throws; Java
		// still requires a return.
		return null;
	}

	/**
	 * Cached class objects for the MQTT v3 and v5 bridge modules, filled on first use through
	 * loadClass and shared by all instances.
	 */
	static Class mqttBridgeModuleClass;
	static Class mqttV5BridgeModuleClass;

	private void initialiseConnector(
		Pipe p,
		Class connectorClass,
		Hashtable props) {
		// MQTT v3 connectors get an MqttBridgePersistence keyed by pipe name, the pipe's
		// dispatcher and, when set, its outbound status. v5 connectors get a BridgePersistence,
		// the outbound status and the pipe itself; any other class gets only the INITIALISED
		// marker.
		if (connectorClass.getName().equalsIgnoreCase((mqttBridgeModuleClass == null ?
				(mqttBridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule")) : mqttBridgeModuleClass)
						.getName())) {
			MqttBridgePersistence mqqtB =
				new MqttBridgePersistence(
					p.getBroker(),
					p.getName(),
					(IComponentLog) props.get(LOG_KEY),
					(Trace) props.get(TRACE_KEY), p.getBrokerTransactionLock());
			props.put(BridgeProperties.MQTT_PERSISTANCE, mqqtB);
			props.put("DISPATCHER", p.dispatcher);
			
			if (p.getOutboundStatus() != null){
				props.put("outbound", p.getOutboundStatus());	
			}
		} else if (connectorClass.getName().equalsIgnoreCase((mqttV5BridgeModuleClass == null ?
				(mqttV5BridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgeModule")) : mqttV5BridgeModuleClass)
						.getName())) {
			
			BridgePersistence mqqtB =
			new BridgePersistence(
				p.getBroker(),
				p.getName(),
				(IComponentLog) props.get(LOG_KEY),
				(Trace) props.get(TRACE_KEY), p.getBrokerTransactionLock());
			
			props.put(BridgeProperties.MQTT_PERSISTANCE, mqqtB);
			
			if (p.getOutboundStatus() != null){
				props.put("outbound", p.getOutboundStatus());	
			}
		props.put("pipe",p);
		}
		
		// The marker lets clearRemoteEndSubscriptions skip repeating this setup for the same
		// parameter table.
		props.put("INITIALISED", new Boolean(true));
	}

	/**
	 * Always ends by throwing a BrokerComponentException that carries no cause. A BridgeException
	 * caused by an MqttException with reason code 6, or by one whose own cause is an EOFException,
	 * is not logged; other BridgeExceptions log a warning. Other exceptions log an error with
	 * their message, or a warning with toString when the message is null.
	 */
	private void throwBrokerComponentException(String pipeName, Exception e) throws BrokerComponentException {
		if ( e instanceof BridgeException) {
			
			if ( (e.getCause() instanceof MqttException) && ((((MqttException) e.getCause()).getReasonCode() == 6) || (((MqttException) e.getCause()).getCause() instanceof EOFException)) ) {
				//Swallow these MQTT connection failures without logging
			}else {
				if(e.getMessage() == null) {
					getLog().warning(2098L, new Object[] {pipeName, e.toString()});
				} else {
					getLog().warning(2098L, new Object[] {pipeName, e.getMessage()});
				}
			}
			
			} else {
			if(e.getMessage() == null) {
				getLog().warning(2098L, new Object[] {pipeName, e.toString()});
			} else {
				getLog().error(2098L, new Object[] {pipeName, e.getMessage()});
			}
		} 
		

		
		
		throw new BrokerComponentException();
		
	}

	/**
	 * Move a pipe's state from one hashtable to another.
	 * 
	 * @param pipeName
	 *            Pipe name
	 * @param currentState
	 *            Hashtable
	 * @param newState
	 *            Hashtable
	 */
	private void changePipeState(final String pipeName, final Hashtable currentState, final Hashtable newState) {

		Hashtable pipeDefinition = null;

		// The entry moves only if present; a missing name leaves both tables unchanged, so
		// repeating a move does nothing.
		pipeDefinition = (Hashtable) currentState.remove(pipeName);

		if (pipeDefinition != null)
			newState.put(pipeName, pipeDefinition);
	}

	/**
	 * Process preferences and add them to the hashtable of properties for the
	 * protocol stack
	 * 
	 * @param prefs
	 *            properties being created from the preferences file
	 * @param connPrefs
	 *            preferences for the client connections
	 * @return properties parameters used to manage the connections
	 */
	public Hashtable getConnectionPrefs(Hashtable prefs, BrokerPreferences connPrefs) {
		
		String[] keys;
		try {
			// Get the values from the _values node
			keys = connPrefs.keys();
		} catch (BrokerComponentException e) {
			return prefs;
		}

		for (int i = 0; i < keys.length; i++) {
			String value = connPrefs.get(keys[i], null);
			prefs.put(keys[i], value);
		}

		// If reading the children fails, the top-level keys already copied stay in prefs and it is
		// returned.
		try {
			// Process the values from the subnodes
			String[] nodes = connPrefs.childrenNames();			

			for (int i = 0; i < nodes.length; i++) {
				Hashtable nodeProps = new Hashtable();
				BrokerPreferences bp = connPrefs.node(nodes[i]);
				String[] nodeKeys = bp.keys();
				for (int j = 0; j < nodeKeys.length; j++) {
					String value = bp.get(nodeKeys[j], null);
					nodeProps.put(nodeKeys[j], value);
				}
				prefs.put(nodes[i], nodeProps);
			}
			
		} catch (BrokerComponentException e) {
			return prefs;
		}
		
		return prefs;

	}

	/**
	 * Removes a connector.
	 * 
	 * @param prefs preferences of the pipe
	 * @throws BrokerComponentException
	 */
	public void removeConnector(BrokerPreferences prefs) throws BrokerComponentException {
		
		
		if (prefs == null) {
			BridgeException e = new BridgeException(2202L);
			getLog().error(e.getMsgId(), e.getInserts());
			e.setMessage(getLog());
			getLog().ffdc(e, true);
			throw new BrokerComponentException(e);
		}
		
		
		String pipeName = prefs.name();
		
		if (pipeName == null) {
			BridgeException be = new BridgeException(2002L);
			be.setMessage(getLog());
			throw new BrokerComponentException(be);
		}

		// A pipe unknown to both tables is rejected.
		if (startedConnectors.containsKey(pipeName) == false && stoppedConnectors.containsKey(pipeName) == false) {
			BridgeException be = new BridgeException(2030L, new Object[] { pipeName });
			be.setMessage(getLog());
			throw new BrokerComponentException(be);
		}

		getTrace().traceOneArg((byte) 1, this, (short) 15078, pipeName);
		
		// Only the stopped-table entry is removed. SSL settings registered under the pipe name are
		// dropped from the factory when the connection is secure and has an SSLsettings node.
		stoppedConnectors.remove(pipeName);
		BrokerPreferences connPrefs = prefs.node("connection");
		if (connPrefs.getBoolean("secure", false) && (connPrefs.nodeExists("SSLsettings"))) {
			sslSocketFactoryFactory.remove(pipeName);
					
		}
				

	}

	public void purgeConnector(Pipe pipe) throws BrokerComponentException {

		// connect once with the purge flag set, then disconnect
		String pipeName = pipe.getName();
		getTrace().traceOneArg((byte) 1, this, (short) 15079, pipeName);
		
		try {
			// Connects once with the purge key set and then disconnects; the pipe must have
			// parameters in stoppedConnectors. Unlike startConnector, the persistence objects are
			// keyed by the stored client ID rather than the pipe name, and the entry moves to
			// startedConnectors between connect and disconnect.
			Hashtable props = (Hashtable) stoppedConnectors.get(pipeName);	
			props.put(PURGE, PURGE);
			Class connectorClass = Class.forName((String) props
					.get(CONNECTOR_CLASS_NAME));
			Pipe p = Pipe.getPipeByName(this.getPipes(), pipeName);
			
			if (connectorClass.getName().equalsIgnoreCase((mqttBridgeModuleClass == null ?
					(mqttBridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule")) : mqttBridgeModuleClass)
							.getName()) ) {
				MqttBridgePersistence mqqtB =
					new MqttBridgePersistence(
						p.getBroker(),
						(String) props.get(BridgeProperties.CLIENT_ID_KEY),
						(IComponentLog) props.get(LOG_KEY),
						(Trace) props.get(TRACE_KEY), p.getBrokerTransactionLock());
				props.put(BridgeProperties.MQTT_PERSISTANCE, mqqtB);
			} else if (connectorClass.getName().equalsIgnoreCase((mqttV5BridgeModuleClass == null ?
					(mqttV5BridgeModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.v5.BridgeModule")) : mqttV5BridgeModuleClass)
							.getName()) ) {
				BridgePersistence mqqtB =
					new BridgePersistence(
							p.getBroker(),
							(String) props.get(BridgeProperties.CLIENT_ID_KEY),
							(IComponentLog) props.get(LOG_KEY),
							(Trace) props.get(TRACE_KEY), p.getBrokerTransactionLock());
				
				props.put(BridgeProperties.MQTT_PERSISTANCE, mqqtB);
			}
			BridgeConnection bc = (BridgeConnection)  connectorClass.newInstance();
			props.put(BridgeProperties.CONNECTOR_INSTANCE, bc);
			
			bc.init(props);	
			bc.addBridgeConnectionListener(p);
			
			bc.connect();
			changePipeState(pipeName, stoppedConnectors, startedConnectors);
			bc.disconnect();
			bc = null;
		} catch (ClassNotFoundException e) {
			throw new BrokerComponentException(e);
		}catch (InstantiationException e) {		
			throw new BrokerComponentException(e);
		} catch (IllegalAccessException e) {
			throw new BrokerComponentException(e);
		} catch (BridgeException e) {
			throw new BrokerComponentException(e);
		}
		
		// Logged only after connect and disconnect both succeeded; any failure is wrapped with its
		// cause and thrown.
		getLog().info(2014L, new Object[] { pipeName });

	}

	/**
	 * Sets the class name for the connector of a stopped pipe.
	 * 
	 * @param pipeName
	 * @param connectorClassName
	 */
	public void changeConnector(String pipeName, String connectorClassName)
		throws BridgeException {

		// Only a stopped pipe's connector class can change; the new name takes effect at the next
		// startConnector.
		if (pipeName == null) {
			BridgeException be = new BridgeException(2002L);
			be.setMessage(getLog());
			throw be;
		}
		if (stoppedConnectors.containsKey(pipeName) == false) {
			BridgeException be = new BridgeException(2021L, new Object[] { pipeName });
			be.setMessage(getLog());
			throw be;
		}

		Hashtable connParams = (Hashtable) stoppedConnectors.get(pipeName);
		connParams.put(CONNECTOR_CLASS_NAME, connectorClassName);

	}
	
		public void writeStateSnapshot (Writer stream , int indentLevel, String indentString)
            	throws IOException {
	 		
            	// Writes a "bridge" element holding the state name, then pipes, transmission
            	// control and transformations one indent deeper. A RuntimeException inside is
            	// written as an error element and the closing tag is still written; an IOException
            	// propagates.
            	String XML_TAG_NAME_BRIDGE = "bridge";

           		final XMLWriter bridgeCoreXML = new XMLWriter (stream, indentLevel, indentString, XML_TAG_NAME_BRIDGE);
           		bridgeCoreXML.tagStart();
           		
           		try {

           			if (bridgeState == TERMINATED) {
           				bridgeCoreXML.item("state", "TERMINATED");
           			} else if (bridgeState == INITIALIZED) {
           				bridgeCoreXML.item("state", "INITIALIZED");
           			} else if (bridgeState == STARTED) {
           				bridgeCoreXML.item("state", "STARTED");
           			} else if (bridgeState == STOPPED) {
           				bridgeCoreXML.item("state", "STOPPED");
           			} else if (bridgeState == STOPPING) {
           				bridgeCoreXML.item("state", "STOPPING");
           			} else {
           				// Any other byte value is shown with its number, for example UNKNOWN(7).
           				bridgeCoreXML.item("state", "UNKNOWN(" + bridgeState + ")");
           			}
           			
           			// write out the information for all pipes
        			writeStateSnapshotForPipes(stream, indentLevel + 1, indentString);
        			
           			// write out the information for transmission control policy
           			writeStateSnapshotForTransmissionControlPolicy(stream, indentLevel + 1, indentString);
           			
           			// write out the information for Transformations
           			writeStateSnapshotForTransformations(stream, indentLevel + 1, indentString);       			
           			
           			
            	} catch (RuntimeException re) {
            		bridgeCoreXML.error( re );		}
					
    			
    			// clean up twig
    			bridgeCoreXML.tagEnd();
			}
			   
            private void writeStateSnapshotForTransformations (Writer stream , int indentLevel, String indentString)
            	throws IOException {

            	// Lists each factory kept by registerTransformationFactories; once they are
            	// unregistered the list is null and the element stays empty. Each factory gets its
            	// own element, and an error in one is recorded there without stopping the others.
            	String XML_TAG_NAME_TRANSFORMATIONS = "transformations";

    			// grow twig
    			final XMLWriter transformationsXML = new XMLWriter (
    					stream, indentLevel, indentString, XML_TAG_NAME_TRANSFORMATIONS);
    			transformationsXML.tagStart();
    			
    			try {
    				if (transformationFactories != null) {
    					final Enumeration transEnum = transformationFactories
    							.elements();

    					while (transEnum.hasMoreElements()) {
    						String XML_TAG_NAME_TRANSFORMATIONS_FACT = "transformation";

    						final XMLWriter transformationFactXML = new XMLWriter(
    								stream, indentLevel + 1, indentString, XML_TAG_NAME_TRANSFORMATIONS_FACT);
    						transformationFactXML.tagStart();
    						try {
    							final TransformationFactory tf = (TransformationFactory) transEnum
    									.nextElement();

    							
    								// get type/ name
    							transformationFactXML.item("name", tf.getName());
    							transformationFactXML.item("type", tf.getType());

    							// write out the properties
    							 writeStateSnapshotForTransformationsProperties(stream, indentLevel + 2, indentString, tf);

    							
    					
    						} catch (RuntimeException re) {
    							transformationFactXML.error( re );
    						}

    						// clean up twig
    						transformationFactXML.tagEnd();

    					}

    				}

    			} catch (RuntimeException ex) {
    				transformationsXML.error(ex);
    			}

    			transformationsXML.tagEnd();
            	
            }  
            
            
            private void writeStateSnapshotForTransformationsProperties (Writer stream , int indentLevel, String indentString, TransformationFactory tf)
            	throws IOException { 	
            	        	
            	// Writes the class of the factory's Transformation and each of its properties as a
            	// "property" element; a null transformation or property set leaves the element
            	// empty.
            	String XML_TAG_NAME_TRANSFORMATIONS_PROPERTIES = "properties";
            	

    			// grow twig
    			final XMLWriter transformationPropsXML = new XMLWriter (
    					stream, indentLevel  , indentString, XML_TAG_NAME_TRANSFORMATIONS_PROPERTIES);

    			transformationPropsXML.tagStart();
    			try {
    				
    				final Transformation trans = tf.getTransformation();
    				
    						if ( trans != null) {
    							transformationPropsXML.item("class",trans.getClass().getName());
    		
    							final Properties prop = trans.getProperties();
    							
    									if (prop != null) {
    										final Enumeration enumProp = prop.keys();

    										while (enumProp.hasMoreElements()) {
    											
    											String XML_TAG_NAME_TRANSFORMATIONS_PROPERTY = "property";
    											// grow twig
    											final XMLWriter transformationPropXML = new XMLWriter (
    													stream, indentLevel + 1  , indentString, XML_TAG_NAME_TRANSFORMATIONS_PROPERTY);
    											transformationPropXML.tagStart();
    											
    											try{
    												final String key = (String) enumProp.nextElement();
    												final String value = prop.getProperty(key);
    									
    												transformationPropXML.item(key, value);
    											} catch (RuntimeException re) {
    			            						transformationPropXML.error( re );
    											}
    									
    											transformationPropXML.tagEnd();		
    									
    							
    									}// end while

    							} // end if

    						}//end if
    				} catch (RuntimeException re) {
    					transformationPropsXML.error( re );
    				}

    			// clean up twig
    			transformationPropsXML.tagEnd();
            }    
    			
            private void writeStateSnapshotForTransmissionControlPolicy (Writer stream , int indentLevel, String indentString)
            	throws IOException {	
            	// The element stays empty when no policy is set. The connection-policy element
            	// carries the name as an attribute and always has retry duration and interval; the
            	// other items depend on the type, for example type 1 adds idle timeout, connection
            	// duration, watermarks and connect days, hours and minutes.
            	String XML_TAG_NAME_TRANSMISSION_CONTROL = "transmission-control";
            	
            	// grow twig
    			final XMLWriter transXML = new XMLWriter (
    					stream, indentLevel, indentString, XML_TAG_NAME_TRANSMISSION_CONTROL);
    			transXML.tagStart();

    			if (this.tcp != null) {
    			try {
    				transXML.item("class-name", tcp.getClass().getName());

    				// common tags
    				String XML_TAG_NAME_MANAGED_CONNECTION_POLICY = "connection-policy";
    					
    					final XMLWriter connPolXML = new XMLWriter(
        						stream, indentLevel + 1, indentString, XML_TAG_NAME_MANAGED_CONNECTION_POLICY);
        				final int type = tcp.getType();
        				final String name = tcp.getName();
        					
        				connPolXML.tagStart("name=\"" + name + "\"");

    					try {
    						connPolXML.item("connection-retry-duration",
    										String.valueOf(tcp
    												.getConnectionRetryDuration()));
    						connPolXML.item("connection-retry-interval",
    										String.valueOf(tcp
    												.getConnectionRetryInterval()));

    						// Types 1, 3 and 4 carry idle timeout and maximum connection duration;
    						// the watermarks below apply only to types 1 and 3.
    						if (type == 1
    								|| type == 3
    								|| type == 4) {
    								connPolXML.item("idle-time-out", String.valueOf(tcp.getIdleTimeout()));
    								connPolXML.item("maximum-connection-duration",String.valueOf(tcp.getMaximumConnectionDuration()));
    						}

    						if (type == 1
    								|| type == 3) {
        							connPolXML.item("message-priority-high-watermark",String.valueOf(tcp.getMessagePriorityHighWatermark()));
    								connPolXML.item("message-priority-low-watermark",String.valueOf(tcp.getMessagePriorityLowWatermark()));
    								connPolXML.item("messsage-volume-high-watermark", String.valueOf(tcp.getMessageVolumeHighWatermark()));
    								connPolXML.item("messsage-volume-low-watermark", String.valueOf(tcp.getMessageVolumeLowWatermark()));
    						}

    						if (type == 1) {
        							connPolXML.item("connect-days-of-week", convertIntArrtoString(tcp.getConnectDaysOfWeek()));
    								connPolXML.item("connect-hours", convertIntArrtoString(tcp.getConnectHours()));
    								connPolXML.item("connect-minutes", convertIntArrtoString(tcp.getConnectMinutes()));
    						}

    						if (type == 3) {
    								connPolXML.item("connection-delay", String.valueOf(tcp.getConnectionDelay()));
    						}

    							if (type == 4) {
        							connPolXML.item("connection-frequency", String.valueOf(tcp.getConnectionFrequency()));
    							}

    						
    					} catch (RuntimeException ex) {
    						connPolXML.error( ex );
    					}

    					// clean up twig
    					connPolXML.tagEnd();
    				} catch (RuntimeException ex) {
    					transXML.error( ex );
    				}
    			}

       			// clean up twig
       			transXML.tagEnd();
            }
            
            
            
			
			
            /**
             * Joins the values with commas, so {1, 2, 3} gives "1,2,3"; the array must hold at
             * least one element, since the last one is appended outside the loop.
             */
            private String convertIntArrtoString(int[] arr){
            	final StringBuffer sb = new StringBuffer();
            	for (int i = 0; i < arr.length-1; i++){
            		sb.append(arr[i]);
            		sb.append(",");
            	}
            	sb.append(arr[arr.length-1]);
				return sb.toString();
            	
            } 
            
            private void writeStateSnapshotForPipes (Writer stream , int indentLevel, String indentString)
            	throws IOException {
            	

       			// Each pipe writes its own snapshot one level deeper; an error while walking the
       			// list is recorded inside the pipes element, which is still closed.
       			String XML_TAG_NAME_PIPE = "pipes";

            	// grow twig
    			final XMLWriter pipeXML = new XMLWriter (
    					stream, indentLevel, indentString, XML_TAG_NAME_PIPE);
    			pipeXML.tagStart();

    if ( pipesTable != null) {
    			try {
    				final Enumeration pipeEnum = pipesTable.elements();

    				while (pipeEnum.hasMoreElements() ) {

    					final Pipe pipe = (Pipe) pipeEnum.nextElement();
    					
    	    			pipe.writeStateSnapshot(stream, indentLevel + 1, indentString);

    				} //end while
    				
    			} catch ( RuntimeException re){
    				pipeXML.error( re );
    			}
          }
    			// clean up twig
    			pipeXML.tagEnd();
            }

	/**
	 * Copies the SSLsettings node of the connection preferences into the SSL
	 * socket factory factory and stores the config ID and the factory in the
	 * connection properties.
	 * 
	 * @param stackPrefs
	 *            connection preferences
	 * @param properties
	 *            connection properties
	 * @param sslSocketFactoryFactory
	 *            factory to merge the SSL settings into
	 * @throws BrokerComponentException
	 */
	private void addSSLConfig(final BrokerPreferences stackPrefs, Hashtable properties, final SSLSocketFactoryFactory sslSocketFactoryFactory) throws BrokerComponentException {

		     // SSLConfigID is taken out and stored in the connection properties, and every other
		     // key goes into sslProperties. For example, SSLConfigID=c1 and keystore=k give
		     // SSLConfigID "c1" in the properties and merge {keystore=k} under "c1"; without that
		     // key, configID stays null when merged.
		     BrokerPreferences stackSSLPrefs = stackPrefs.node("SSLsettings");
             String[] sslKeys = stackSSLPrefs.keys();
             Properties sslProperties = null;
             sslProperties = new Properties();
             String configID = null;
             for (int j = 0; j < sslKeys.length; j++) {
            	 if (sslKeys[j].equals("SSLConfigID")) {
            		 configID = stackSSLPrefs.get(sslKeys[j], null);
                     properties.put("SSLConfigID", configID);
            	 }else {
            		 sslProperties.put(sslKeys[j], stackSSLPrefs.get(sslKeys[j],null));
            	 }
             }

             sslSocketFactoryFactory.merge(sslProperties, configID);
             properties.put("SocketFactoryFactory", sslSocketFactoryFactory);

	}
	
	 /**
		* getOverallHighestMessagePriority - Return the current highest priority message in
		* currently active user broker to bridge outbound buffers.
		* @return highest outbound message priority.
		*/
		private int getOverallHighestMessagePriority() {
			// Only running pipes that are not stopping count; -2 is returned when none qualifies.
			int overallHighestMessagePriority = -2;
		
			// lock the pipe table to avoid concurrently working on it
			synchronized (pipesTable) { 
			// for each active pipe
			Iterator pipeKeys = getPipes().listIterator();
			 while (pipeKeys.hasNext()) {
				 Pipe pipe = (Pipe)pipeKeys.next();

				if (null != pipe
						&& pipe.isRunning()
						&& !pipe.isStopping()) {

					// get highest priority
					final int highestMessagePriority = pipe.getCurrentHighestPriority();
					if (highestMessagePriority > overallHighestMessagePriority) {
						overallHighestMessagePriority = highestMessagePriority;
						}
					}
				}
		    }
		
			return overallHighestMessagePriority;
		}
		
		
		public void clearRemoteEndSubscriptions(String pipeName) throws BrokerComponentException{
			// connect with the purge flag set, restoring the previous flag afterwards
			
			Hashtable props = (Hashtable) stoppedConnectors.get(pipeName);	
			// The current purge value is saved so the finally block can restore it, or remove the
			// key if there was none, whatever the outcome. The pipe must have parameters in
			// stoppedConnectors.
			String init_purge = (String)props.get("purge");
			
			try {
				Class connectorClass = Class.forName((String) props
						.get(CONNECTOR_CLASS_NAME));
				Pipe p = Pipe.getPipeByName(this.getPipes(), pipeName);
		
				
				// Setup is done only once per parameter table, using the INITIALISED marker.
				if (!props.containsKey("INITIALISED")) {
					initialiseConnector(p, connectorClass, props);
				}
				BridgeConnection bc = (BridgeConnection)  connectorClass.newInstance();
				// Only MQTT v3 or v5 modules get purge set to "true" and are initialised and
				// connected; for other connector types nothing is connected.
				if (bc instanceof MqttBridgeModule
						|| bc instanceof BridgeModule) {
					props.put("purge", "true");
					bc.init(props);	
					bc.addBridgeConnectionListener(p);
					bc.connect();
				}
				
			} catch (ClassNotFoundException e) {
				throwBrokerComponentException(pipeName, e);
			}catch (InstantiationException e) {		
				throwBrokerComponentException(pipeName, e);
			} catch (IllegalAccessException e) {
				throwBrokerComponentException(pipeName, e);
			} catch (BridgeException e) {
				throwBrokerComponentException(pipeName, e);
			} finally {
				if (init_purge == null) {
					props.remove("purge");
				} else {
					props.put("purge", init_purge);
				}
			}
				
			
		}


		/**
		 * Loads the named class, reporting a missing class as a NoClassDefFoundError.
		 * 
		 * @param className
		 * @return Class
		 */
		static Class loadClass(String className) {
			
			try {
				// A missing class is turned into NoClassDefFoundError, an unchecked error, so
				// callers need no catch.
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
}
