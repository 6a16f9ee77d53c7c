/*
 * Connects one bridge pipe to an MQTT server through the bridge's MQTT client and moves messages
 * in both directions. The expected order is init, which reads the parameters and builds the
 * client, then connect, which connects, builds the routing tables and sends any connected
 * notification, then startListening, which subscribes and blocks until disconnect, shutdown or a
 * lost connection wakes it. Arriving publications come in through the publishArrived callback, are
 * matched to a flow by exact or most specific wildcard source, and are handed to the listener;
 * outbound messages are published by handleOutboundBridgeMessage. The state flag, the moduleSync
 * lock taken from the client module, and two monitors coordinate the blocking threads with the
 * client callbacks.
 */
package com.ibm.micro.internal.bridge.connection.mqtt;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.internal.bridge.BridgeConnection;
import com.ibm.micro.internal.bridge.BridgeConnectionListener;
import com.ibm.micro.internal.bridge.BridgeHashtable;
import com.ibm.micro.internal.bridge.BridgeMessageProvider;
import com.ibm.micro.internal.bridge.Flow;
import com.ibm.micro.internal.bridge.NotificationSettings;
import com.ibm.micro.internal.bridge.Pipe;
import com.ibm.micro.internal.bridge.config.BridgeProperties;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.pubsubengine.WildcardMatcher;
import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.logging.Logger;
import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageState;
import com.ibm.mqttclient.MqttAdvancedCallback;
import com.ibm.mqttclient.MqttBrokerUnavailableException;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.MqttNotConnectedException;
import com.ibm.mqttclient.MqttPersistence;
import com.ibm.mqttclient.MqttPersistenceException;
import com.ibm.mqttclient.MqttWouldBlockException;
import com.ibm.mqttclient.factory.MqttFactoryException;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v3.internal.factory.ClientModuleFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements an internal Java API client for use from the MQTT bridge.
 *  
 */
public class MqttBridgeModule implements BridgeConnection, MqttAdvancedCallback {

	/**
	 * Passed as the class argument to every logger call in this class.
	 */
	private final static String CLASS_NAME = "com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule";
    
    /* Monitor on which startListening waits until the connection
     * is disconnected or lost
     */          
	public Object subscriberWaitObject = new Object();
	
    /**
     * Used as the module name in the error raised by initialise when no logger was supplied.
     */
    private final static String NAME = "MqttBridgeModule";

    // The tracing service is initialised via the init method
    private Logger logger = null;
    
    // The name of the broker to which we are connecting.
    private String brokerName = null;
    
    // The name of the pipe for this connection
    private String pipeName = null;
    
    // The sourceQueues associated with this pipe 
    private Vector flows = null;
    
    /**
     * Set by initialise when the "purge" parameter is present; connect then disconnects straight
     * after connecting, and writeStateSnapshot reports it.
     */
    private boolean purging;

    // The Java API MqttPersistence implementation
    private MqttPersistence persistance = null;
    
    // The Java API Client
    private MqttClient mqttClient = null;
    
    // The sources for Message Broker used in routing
    private BridgeHashtable context = null;
    
    // The wildcarded sources for Message Broker used in routing
    private BridgeHashtable wildcardContext = null;
    
    // The listener to which we indicate changes of state (e.g. restarting)
    private BridgeConnectionListener listener = null;
    
    /**
     * Lifecycle values for state; initialise moves to INITIALIZED only after the client is
     * created, and doCleanUp moves back to TERMINATED.
     */
    private static int TERMINATED  = 0;
    private static int INITIALIZED = 1;
    
    /**
     * Most public methods throw error 2118 while this is TERMINATED, so init must succeed before
     * connect, startListening, disconnect or outbound publishing.
     */
    private int state = TERMINATED; 
    
    // The monitor over which synchronisation occurs
    private Object moduleSync = null;
    
    /**
     * Becomes true in disconnect and is not cleared in the shown code, so later startListening
     * calls on this instance do not wait.
     */
    private boolean alreadyNotified = false;
    
    /**
     * Set by the connectionLost callback and reset by init; shutdown reads it to choose the short
     * path that skips notifications and unsubscribing.
     */
    private boolean connectionLost = false;
    
    /**
     * Built by initContext: one Object[] of {source name String, Byte QoS} per source of each
     * inbound flow, later turned into the arrays passed to subscribe.
     */
    private ArrayList sources;
    
    /**
     * When true, shutdown unsubscribes every routed source before disconnecting.
     */
    private boolean deletePipe = false;
    
    private NotificationSettings remoteNotification = null; // Remote 'attribute' to target for notifications

    /**
     * Taken from the client after connect; isPaused returns false while it is still null.
     */
    private MqttBridgeClientModule bridgeClientModule;

    /**
     * Monitor that shutdown waits on after a QoS 1 or 2 clean-disconnect publish; published and
     * connectionLost both notify it.
     */
    private Object notificationInFlightLock = new Object();
    /**
     * Message id of the clean-disconnect publish shutdown is waiting for, with 0 meaning nothing
     * is awaited.
     */
    private int notificationInFlightId = 0;

    /**
     * Loaded once on first construction and reused by later instances.
     */
    static Class mqttBridgeClientModuleClass;

    /**
     * Creates a bridge module.
     */
    public MqttBridgeModule() {
    	// Register the module with ModuleRegistry.
    	
        ModuleRegistry modRegistry = ModuleRegistry.INSTANCE;
        
        // A second instance gets AlreadyRegisteredException from the registry, which is ignored,
        // so constructing several modules is allowed.
        try {
        	// The factory is built from the MqttBridgeClientModule class; if that class cannot be
        	// found, loadClass throws NoClassDefFoundError out of the constructor.
        	modRegistry.registerModuleFactory(new ClientModuleFactory(mqttBridgeClientModuleClass == null 
        			? (mqttBridgeClientModuleClass = loadClass("com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeClientModule"))
        			: mqttBridgeClientModuleClass));
        }
        catch (AlreadyRegisteredException arex) {
            // Ignore, this is not an error.
        }
    }

    /**
     * Sets the bridge service listener for this module.
     * @param listener The listener for the private bridge
     * @exception BridgeException If the listener is null or an exception occurs
     * */
    public void addBridgeConnectionListener(BridgeConnectionListener listener) throws BridgeException{
        // A null listener is refused with error 2229, so later calls that use listener without a
        // check rely on this having been called first.
        if (listener == null) {
        	throw new BridgeException(2229L);
        }
        else {
            this.listener = listener;
        }
    }

    /**
     * This method is a no-op in the MQTT Bridge
     * 
     * @param message
     * @return true
     * @throws BridgeException
     */
    public boolean commitMsgFromListener(BridgeMessage message) throws BridgeException {
    	// Always reports success; the MQTT side keeps no per-message listener transaction to
    	// commit.
    	return true;
    }

    /**
     * Called on "connect" to populate the routing context  
     *
     */
    private void initContext() {
            // Appends every source of each inbound flow to sources and also records it in context
            // or wildcardContext, mapped to the flow name, so publishArrived can route arriving
            // topics back to their flow.
            final String METHOD_NAME = "initContext";
            
            try {
            	// A fresh list on each connect, so sources from an earlier connect are not
            	// subscribed twice by startListening.
            	sources = new ArrayList();
            	Enumeration sourceQueuesEnum = flows.elements();
            	while (sourceQueuesEnum.hasMoreElements()) {
            		Flow flow = (Flow) sourceQueuesEnum.nextElement();
            		// Outbound flows publish rather than subscribe, so they add no sources or
            		// routes.
            		if(!flow.isInbound())
            			continue;
            		// The flow's QoS applies to all its sources; for example a QoS 1 flow with
            		// sources "a/b" and "c/#" adds {"a/b",1} and {"c/#",1}.
            		int qos = flow.getQos();
                    BridgeDestination[] sourcesDest = flow.getSources();
                    // Remembers where this flow's entries start so the loop below routes only the
                    // entries just added.
                    int index = sources.size();
                    for (int i = 0; i < sourcesDest.length; i++) {
                    	sources.add(new Object[] {sourcesDest[i].getName(),new Byte((byte) qos)});
                    }
                    sourcesDest = null;
                    String flowName = flow.getName();
            		for (int i = index;i < sources.size();i++) { 
            			String sourceName = (String) ((Object[])sources.get(i))[0];
                        // Wildcarded sources such as "c/#" go to wildcardContext and plain ones
                        // such as "a/b" to context; publishArrived tries the exact table first.
                        if (WildcardMatcher.isWildcarded(sourceName)) {
                        	wildcardContext.add(sourceName,flowName);
                        } else {
                        	context.add(sourceName,flowName);
                        }
            		}
            	}
            }
            catch (BridgeException  e) {
            	// A BridgeException ends the whole loop, so later flows are skipped and sources
            	// and both tables keep only what was added before the failure; connect carries on
            	// regardless.
            	logger.fine(CLASS_NAME, METHOD_NAME, "15184", new Object[] {pipeName, e.getMessage()});
            }
    }	

    /**
    * Connects the MQTT client and sends the configured connected notification.
    * @exception BridgeException If the module is terminated, or
    * a connection to the MQTT server cannot be established
    */
    public void connect() throws BridgeException {
        final String METHOD_NAME = "connect";
        
        // Error 2118 means init has not completed or the module has been shut down.
        if (state == TERMINATED) 
            throw new BridgeException(2118L);
            
        try {
            logger.fine(CLASS_NAME, METHOD_NAME, "15060", new Object[] {pipeName});
            
            // Must precede startListening, which reads the sources list built here.
            initContext();
            // Without notification settings a plain connect is made and nothing is published.
            if (remoteNotification == null) {
            	mqttClient.connect();
            }
            else {
                // We need a connected and disconnected message
                String topic = remoteNotification.getTopic();
                if (remoteNotification.getDisconnectedMessage() != null) {
                	// The disconnected message is registered on the connect call so it is
                	// published on the configured topic if the connection ends abnormally; with no
                	// disconnected message a plain connect is used.
                	mqttClient.connect(topic,(byte) remoteNotification.getQos(),remoteNotification.getDisconnectedMessage(),remoteNotification.getRetain());
                } else {
                	mqttClient.connect();
                }

                if (remoteNotification.getConnectedMessage() != null) {
                    // The connected message is published as its platform-default bytes from offset
                    // 0, with the notification topic, QoS and retain flag.
                    MqttPayload payload = new MqttPayload(remoteNotification.getConnectedMessage().getBytes(),0);
	            	mqttClient.publish(topic, payload, (byte) remoteNotification.getQos(),remoteNotification.getRetain());                                	
                }
            }
            
            // Assumes the factory in initialise produced an MqttBridgeClientImpl; the client
            // module and its moduleSync only become available here, after connecting.
            bridgeClientModule = (MqttBridgeClientModule) ((MqttBridgeClientImpl) mqttClient).getClientModule();
            moduleSync = bridgeClientModule.moduleSync;
			
            // Gives the client module the bridge listener so it can report to the same listener as
            // this class.
            bridgeClientModule.setBridgeConnection(listener);
            // If we are only purging we have now done all we need to.
            if(purging) {
                // With purge set, initialise requested a clean start, so connecting and
                // disconnecting is enough; startListening is not expected to follow.
                mqttClient.disconnect();
            }
        }   
        catch (MqttPersistenceException e) {
            // Each specific MQTT failure is turned into its own BridgeException code with the
            // original as cause; these catches come before the general MqttException catch, which
            // takes all other client failures as error 2117.
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15061", new Object[] {pipeName, e.getCause()});
            logger.severe(CLASS_NAME, METHOD_NAME, "2114", new Object[] {pipeName} );
            be = new BridgeException(2114L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;            
        }
        catch (MqttBrokerUnavailableException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15062", new Object[] {pipeName, e.getCause()});
            logger.severe(CLASS_NAME, METHOD_NAME, "2115", new Object[] {pipeName} );
            be = new BridgeException(2115L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
        catch (MqttNotConnectedException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15063", new Object[] {pipeName});
            logger.warning(CLASS_NAME, METHOD_NAME, "2100", new Object[] {pipeName} );
            be = new BridgeException(2100L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
       catch (MqttWouldBlockException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15064", new Object[] {pipeName, e.getCause()});
            logger.severe(CLASS_NAME, METHOD_NAME, "2105", new Object[] {pipeName} );
            be = new BridgeException(2105L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
        catch (IllegalArgumentException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15065", new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2116", new Object[] {pipeName} );
            be = new BridgeException(2116L, new Object[] {e.getMessage()} );
            be.initCause(e);
            throw be;
        }
        catch (MqttException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15066", new Object[] {pipeName, e.getCause()});
            logger.severe(CLASS_NAME, METHOD_NAME, "2117", new Object[] {pipeName} );
            be = new BridgeException(2117L, new Object[] {e.getMessage()} );
            be.initCause(e);
            throw be;
        }
    }
    
    /**
     * Subscribes to the configured sources, notifies the listener and then
     * waits until the connection is disconnected or lost.
     * 
     * @exception BridgeException If the module is terminated or the subscription fails
     */
    public void startListening() throws BridgeException {
        // Blocks the calling thread for the life of the connection after subscribing, and returns
        // when disconnect wakes it, when connectionLost wakes it, or when it is interrupted.
        final String METHOD_NAME = "startListening";
        
        if (state == TERMINATED) 
            throw new BridgeException(2118L);
        
        try {
            /**
             * Subscribe to all the sources configured in all the flows.
             */
            if (sources.size() != 0) {
            	// Subscribing is done under the client module's lock, which unsubscribe also
            	// holds, so the two never overlap; state is tested again once the lock is held.
            	synchronized(moduleSync) {
            		if (state == TERMINATED) 
            			throw new BridgeException(2118L);
        		
            		flows.elements();
            		logger.fine(CLASS_NAME, METHOD_NAME, "15049", new Object[] {pipeName});
            		
            		/*
            		 * Retrieve all the sources and subscribe
            		 * 
            		 */
            		String [] subSources = new String[sources.size()];
            		// Parallel arrays in the order of the sources list, so entry i's QoS applies
            		// to topic i; for example {"a/b",1} and {"c/#",2} give topics ["a/b","c/#"]
            		// and QoS [1,2].
            		byte [] subSourceQos = new byte[sources.size()];
            		int i = 0;
            		Iterator subIter = sources.iterator();
            		while (subIter.hasNext()) {
            			Object [] source = (Object[]) subIter.next();
            			subSources[i] = (String)source[0];
            			subSourceQos[i] = ((Byte)source[1]).byteValue();
            			i++;
            		}
            		
    				// One subscribe call covers every source of every inbound flow.
    				mqttClient.subscribe(subSources, subSourceQos);
            	}
            }
            
            // Indicate that we are connected.
            listener.notifyConnected();
            
            // Waits only if disconnect has not already run; an interrupt is swallowed and the
            // method returns as if woken.
            synchronized (subscriberWaitObject)
            {
                try
                {
                    // The flag is tested under the same monitor that disconnect holds while
                    // setting it, so a disconnect cannot slip in between the test and the wait.
                    if (!alreadyNotified)
                        subscriberWaitObject.wait();
                } catch (InterruptedException exc) { }
            }
        }
        catch (MqttPersistenceException e) {
            // Failure codes mirror connect's, but the trace messages differ so the log shows which
            // step failed.
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15029",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2114", new Object[] {pipeName} );
            be = new BridgeException(2114L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;            
        }
        catch (MqttBrokerUnavailableException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15030",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2115", new Object[] {pipeName} );
            be = new BridgeException(2115L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
        catch (MqttNotConnectedException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15031",new Object[] {pipeName});
            logger.warning(CLASS_NAME, METHOD_NAME, "2100", new Object[] {pipeName} );
            be = new BridgeException(2100L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
       catch (MqttWouldBlockException e) {
           BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15032",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2105", new Object[] {pipeName} );
            be = new BridgeException(2105L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
       catch (IllegalArgumentException e) {
           BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15050",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2116", new Object[] {pipeName} );
            be = new BridgeException(2116L, new Object[] {e.getMessage()} );
            be.initCause(e);
            throw be;
        }
        catch (MqttException e) {
        	BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15057",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2117", new Object[] {pipeName} );
            be = new BridgeException(2117L, new Object[] {e.getMessage()} );
            be.initCause(e);
            throw be;
        }

    }
    
    /**
     * Wakes the thread blocked in startListening before disconnecting the client, so that thread
     * is released even if the client disconnect then fails.
     */
    public void disconnect() throws BridgeException {
        final String METHOD_NAME = "disconnect";
        
        // Throws 2118 when terminated, which is why shutdown never calls this after doCleanUp.
        if (state == TERMINATED) 
            throw new BridgeException(2118L);
            
        // Setting alreadyNotified inside the monitor stops a startListening that has not yet
        // waited from blocking after this notify has gone.
        synchronized (subscriberWaitObject) {
                subscriberWaitObject.notifyAll();
                // alreadyNotified set so we don't do a waitnotify.
                alreadyNotified = true;
        }

        try {                
            // Any client failure here becomes error 2107 carrying the pipe name and the failure
            // message.
            mqttClient.disconnect();
        }
        catch (MqttException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15052",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2107",new Object[] {pipeName, e} );
            be = new BridgeException(2107L, new Object[] {pipeName, e.getMessage()} );
            be.initCause(e);
            throw be;
        }
    }
    
    /**
     * Publishes the message body from its offset to the target's name with the message's own QoS
     * and retain flag, returning true when the client accepts it; failures are mapped to
     * BridgeException codes in the same way as connect, with not-connected reported as 2110.
     */
    public boolean handleOutboundBridgeMessage(BridgeMessage message) throws BridgeException {
        final String METHOD_NAME = "handleOutboundBridgeMessage";
        
        if (state == TERMINATED)
            throw new BridgeException(2118L);
        
        // A null message is refused with error 2112 before any payload is built.
        if (message == null) 
            throw new BridgeException(2112L, new Object[] { pipeName});
            
        MqttPayload payload = new MqttPayload(message.getBody(),message.getOffset());            
        try {
        	mqttClient.publish(message.getTarget().getName(), payload,(byte) message.getQoS(), message.isRetained());
        	return true;
        }
        catch (MqttNotConnectedException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15053", new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2110", new Object[] {pipeName} );
            be = new BridgeException(2110L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
        catch (MqttPersistenceException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15055",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2114", new Object[] {pipeName} );
            be = new BridgeException(2114L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;            
        }
       catch (MqttWouldBlockException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15058",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2105", new Object[] {pipeName} );
            be = new BridgeException(2105L, new Object[] {pipeName} );
            be.initCause(e);
            throw be;
        }
        catch (IllegalArgumentException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15056",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2116", new Object[] {pipeName} );
            be = new BridgeException(2116L, new Object[] {e.getMessage()} );
            be.initCause(e);
            throw be;
        }
        catch (MqttException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15039",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2117",new Object[] {pipeName} );
            be = new BridgeException(2117L, new Object[] {e.getMessage()} );
            be.initCause(e);
            throw be;
        }
    }
    
    /**
     * Reads the parameters that do not change between reconnects, clears connectionLost and then
     * builds the client through initialise.
     */
    public void init(Hashtable params) throws BridgeException {
                
        // A Stream Handle for tracing
        logger = (Logger) params.get("BridgeLog");
        
        // The name of the broker
        brokerName = (String) params.get("Name");
        
        // Vector of Flow objects; initContext reads it for inbound sources and publishArrived
        // searches it by flow name.
        flows = (Vector) params.get(BridgeProperties.FLOW_OBJECTS_KEY);
        
        pipeName = (String) params.get(BridgeProperties.PIPE_NAME_KEY);
        
        // Notification settings for the connected and disconnected messages that connect sends;
        // null means none.
        remoteNotification = (NotificationSettings ) params.get("outbound");

        // Cleared so a shutdown after a new init does not take the lost-connection path from an
        // earlier session.
        connectionLost = false;
        initialise(params);
    }
    
    /**
     * Factored out as this method handles both startup and reconnection 
     * 
     * @param	params		Hashtable of parameters from startup or reconnection
     * @exception	BridgeException
     */    
    private void initialise(Hashtable params) throws BridgeException {
        // Builds the connection string, client id and MqttProperties from params, creates the
        // client and registers this object for its callbacks; state becomes INITIALIZED only if
        // every step succeeds.
        final String METHOD_NAME = "initialise";
         
        // Whether we should clear the queues during the reconnect
        String purge = (String) params.get("purge");
        boolean cleanStart = false;
        // Any value for "purge" counts, including "false"; only its presence is tested, and it
        // turns on both purging and a clean start.
        if(purge != null) {
            purging = true;
           	cleanStart = true;
        } else
            cleanStart  = false;
                    
        // The logger must be set before we can doing any trace		
        if (logger == null) {
            throw new BridgeException(1102L, new Object[] {NAME, "BridgeLog"});
        }

        logger.fine(CLASS_NAME, METHOD_NAME, "15042", new Object[] {pipeName});
        
        // The persistence object is passed through to the client factory unchanged.
        persistance = (MqttPersistence) params.get(BridgeProperties.MQTT_PERSISTANCE);
        
        // The keep alive interval in seconds, if configured.
        String keepalive = (String) params.get("keepalivesecs");
        
        // Local or remote connection to mqtt broker 
        StringBuffer conStrSB = null;
        // "local" is required, and each missing required parameter raises error 2119 naming it.
        String islocal = (String) params.get("local");
        if (null == islocal) {
        	throw new BridgeException(2119L,new Object[] {pipeName,"local" } );
        }
        
        // Only the exact string "false" selects a remote connection; any other value is treated as
        // local.
        if (islocal.equals("false")) {
        	// Remote 
            String port = (String) params.get("port");
            if (null == port) {
            	throw new BridgeException(2119L,new Object[] {pipeName, "port"} );
            }
            String host = (String) params.get("host");
            if (null == host) {
            	throw new BridgeException(2119L,new Object[] {pipeName, "host"} );
            }
            Object secure = params.get("secure");
            if (null != secure && secure.equals("true")) {
            	conStrSB = new StringBuffer("bridge_ssl://");
            }
            else {
                conStrSB = new StringBuffer("bridge_tcp://");
            }


            conStrSB.append(host);
            conStrSB.append(":");
            conStrSB.append(port);
        
        } else {
        	// Local 
            conStrSB = new StringBuffer("bridge_local://");	
            String brokerName = (String) params.get("broker");
            if (null == brokerName) {
            	throw new BridgeException(2119L,new Object[] {pipeName, "broker"} );
            }
            conStrSB.append(params.get("broker"));
        }
         
        // Used only to generate a client id when the configured id is a single space.
        String myBrokerName = (String) params.get("Name");
        
        String clientID = (String) params.get(BridgeProperties.CLIENT_ID_KEY);
        // With no configured id, the pipe name is used as it stands, with no length limit.
        if (clientID == null) {
        	clientID = pipeName;
        } else if (clientID.equals(" ")) {
        	// Iteratively append the broker name to the pipe name 
        	// to create a clientID of no more than 23 characters
        	int i = 0, j = 0;
        	// Takes one character from the broker name and then one from the pipe name per turn
        	// until both are used up or 23 are taken; broker "BROKER1" and pipe "PIPE" give
        	// "BROKER1PIPE", while a 20-character broker and 10-character pipe give 12 + 11
        	// characters.
        	while ((i < myBrokerName.length() || j < pipeName.length()) 
        			&& (i+j) < 23 ) {
        		if (i < myBrokerName.length()) i++;
        		if (j < pipeName.length() && i+j < 23) j++;
        	}
        	// The id is the broker-name prefix followed by the pipe-name prefix, not the
        	// characters interleaved.
        	clientID = new StringBuffer().append(myBrokerName.substring(0,i)).append(pipeName.substring(0,j)).toString();
        	BrokerPreferences prefs = (BrokerPreferences )params.get("connPrefs");
        	// Saves the generated id back to the connection preferences so later starts reuse it;
        	// a failed flush is ignored and the id is still used for this connection.
        	prefs.put(BridgeProperties.CLIENT_ID_KEY, clientID);
        	try { prefs.flush(); } catch (BrokerComponentException e) { ; }
        }
        
        String userName = (String) params.get("username");
        
        String obfuscatedPassword = (String) params.get("password");
        char[] password = null;
        if (obfuscatedPassword != null) {
            // The converted password is set on the properties below only when a user name is also
            // configured.
            password = SSLSocketFactoryFactory.deObfuscate(obfuscatedPassword);
        }

        MqttProperties mqttProps = new MqttProperties();
        mqttProps.setCleanStart(cleanStart);
        if(null != keepalive)
        	mqttProps.setKeepAliveInterval(Short.parseShort(keepalive));
        // Fixed client settings of 10 in-flight messages and a retry interval of 30, not taken
        // from params.
        mqttProps.setMaxInflight(10);
        mqttProps.setRetryInterval(30);
                
        if (userName != null) {
            mqttProps.setUserName(userName);
            
            if (password != null) {
                mqttProps.setPassword(password);
            }
                    }
                
        /*
         * Allow callers to set two JVM specific properties
         * The dispatcher and socketFactoryFactory must be set in the mqttProps
         * as the mqtt client only looks there in the create method
         */
        if (params.get("DISPATCHER") != null) {	        
            mqttProps.setProperty("DISPATCHER",params.get("DISPATCHER"));               	
        }
        
        if (params.get("SocketFactoryFactory") != null) {
	        mqttProps.setProperty("SocketFactoryFactory",
	        		params.get("SocketFactoryFactory"));
        } 

        // Don't need these any more
        keepalive = null;
        
        try {
        	MqttBridgeClientFactoryImpl factb = new MqttBridgeClientFactoryImpl();
            // The connection string's scheme (bridge_tcp, bridge_ssl or bridge_local) is handed to
            // the factory together with the id, properties and persistence.
            mqttClient = factb.createMqttClient(clientID,conStrSB.toString(),mqttProps,persistance);
            mqttProps = null;
            clientID = null;
            
            // Registering this object routes connectionLost, publishArrived and published
            // callbacks back into this class.
            mqttClient.registerCallback(this);
            // New routing tables on every initialise, which connect's initContext then fills.
            context = new BridgeHashtable();
            wildcardContext = new BridgeHashtable();
            state = INITIALIZED;

        }
        catch (MqttFactoryException e) {
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15043",new Object[] {pipeName});
            logger.severe(CLASS_NAME, METHOD_NAME, "2113", new Object[] {pipeName} );
            be = new BridgeException(2113L, new Object[] {pipeName});
            be.initCause(e);
            throw be;
        }
    }
    
    /**
     * MQTT deliveries have no listener transaction here, so there is nothing to undo.
     */
    public void rollbackMsgFromListener(BridgeMessage message) throws BridgeException {
    	// does nothing on the MQTT bridge
    }
    
    /**
     * Drops the client and routing data and marks the module TERMINATED, after which shutdown
     * returns at once and most other calls throw 2118; listener and bridgeClientModule are left
     * set.
     */
    private void doCleanUp() { 
    	brokerName = null;
    	flows = null;
        pipeName = null;
    	mqttClient = null;
        context = null;
        wildcardContext = null;
        state = TERMINATED;
    }

    /**
     * Returns "clean.disconnect.message" for a normal or repeated shutdown and
     * "disconnect.message" when the connection was already lost or turns out to be gone; a
     * BridgeException from the final disconnect passes straight out without cleanup.
     */
    public String shutdown(NotificationSettings status) throws BridgeException {
        final String METHOD_NAME = "shutdown";
        
        try {
                            
            // A second shutdown returns at once because doCleanUp already ran.
            if (state == TERMINATED) {
                return "clean.disconnect.message";
            } 
            // After a lost connection, no notification is sent and nothing is unsubscribed;
            // disconnect is still called to release startListening, with its errors ignored.
            if (connectionLost) { 
                try {
                    disconnect();
                } catch (BridgeException e) {
                    // We don't actually need the exception
                }
                doCleanUp();
                return "disconnect.message";
            }
            if (status != null) {
                String disconnectMsg = status.getCleanDisconnectedMessage();
                if (disconnectMsg != null) {
                    MqttPayload payload = new MqttPayload(disconnectMsg.getBytes(),0);
                    // A QoS 0 publish has no acknowledgement to wait for, so shutdown continues at
                    // once.
                    if (status.getQos() == 0) {
                        mqttClient.publish(status.getTopic(), payload, (byte) status.getQos(), status.getRetain());
                    } else {
                        // The lock is held from before publish returns the id until wait releases
                        // it, so published cannot check the id before it is stored; connectionLost
                        // also wakes this wait, and an interrupt ends it early.
                        synchronized(notificationInFlightLock) {
                            notificationInFlightId = mqttClient.publish(status.getTopic(), payload, (byte) status.getQos(), status.getRetain());
                            try {
                                // Wait for the notification to be sent to the remote.
                                notificationInFlightLock.wait();
                            } catch (InterruptedException e) {}
                        }
                    }
                }
            }                   
            // Unsubscribing needs moduleSync and both tables, so it must run before disconnect and
            // doCleanUp clear them.
            if (deletePipe) {
                unsubscribe();
            }
            disconnect();
            doCleanUp();
            return "clean.disconnect.message";
        }
        catch (MqttNotConnectedException e) {
            logger.fine(CLASS_NAME, METHOD_NAME, "15044",new Object[] {pipeName});
            logger.warning(CLASS_NAME, METHOD_NAME, "2108", new Object[] {pipeName} );
            // With no status the client is not disconnected again here, but cleanup still runs and
            // the module becomes TERMINATED.
            if (status != null) {
                try {
                    disconnect();
                } catch (BridgeException be) {
                    // Already disconnected presumably so no need for this.
                }
            }
            doCleanUp();
            return "disconnect.message";
        }
        catch (MqttException e) {
            // Cleanup is skipped on other client failures, so the module stays INITIALIZED and
            // shutdown can be called again.
            BridgeException be;
            logger.fine(CLASS_NAME, METHOD_NAME, "15054",new Object[] {pipeName});
            logger.warning(CLASS_NAME, METHOD_NAME, "2107", new Object[] {pipeName} );
            // Don't do clean up here.
            be = new BridgeException(2107L, new Object[] {pipeName, e.getMessage()} );
            throw be;
        }
    }
    
    /**
     * Read by the next shutdown to decide whether to unsubscribe every source first.
     */
    public void setDeletePipe(boolean del) {
    	deletePipe = del;
    }

    /**
     * Unsubscribes every key of both routing tables in one call, under the same lock
     * startListening uses to subscribe.
     */
    private void unsubscribe() throws MqttException {
        synchronized(moduleSync) {
            Enumeration subs1 = context.keys();
            Enumeration subs2 = wildcardContext.keys();
            int totalSubs = context.size() + wildcardContext.size();
            // Sized as the sum of both table sizes; for example 2 exact and 1 wildcard sources
            // give an array of 3.
            String [] allSubs = new String[totalSubs];
            int i = 0;
            while(subs1.hasMoreElements() ) {
            	allSubs[i] = (String)subs1.nextElement();
            	i++;
            }
            while(subs2.hasMoreElements() ) {
            	allSubs[i] = (String)subs2.nextElement();
            	i++;
            }
            mqttClient.unsubscribe(allSubs);
        }
    }

    /**
     * Marks the connection lost for shutdown, then wakes both the startListening wait and any
     * shutdown waiting on a notification acknowledgement before telling the listener the
     * connection closed.
     */
    public void connectionLost(Throwable cause) {
        connectionLost = true;
        // Calls cause.toString(), so the client must pass a non-null cause.
        logger.warning(CLASS_NAME, "connectionLost", "2124", new Object[] {pipeName, cause.toString()});
        synchronized(subscriberWaitObject) {
            subscriberWaitObject.notifyAll();
        }
        synchronized(notificationInFlightLock) {
             notificationInFlightLock.notifyAll();
        }
        if (listener != null) 
            listener.connectionClosed();
    }

    /**
     * Returns false when the module is terminated, the listener declines the receive event, the
     * flow cannot be found or the listener rejects the message; it returns true when the message
     * was handed over, when no source matches the topic, and when a BridgeException was logged.
     */
    public boolean publishArrived(String topicName, MqttPayload payload,
            byte qos, boolean retained, int msgId) 
    {
        final String METHOD_NAME = "publishArrived";

        if (state == TERMINATED) {
            return false;
        }
        
        logger.finest(CLASS_NAME, METHOD_NAME, "15046",
                      new Object[] { pipeName, new Integer(msgId), topicName });

        /* Extract message properties and body */
        
        BridgeMessageProvider message = new BridgeMessageProvider();
        
        try {            
            if (listener.sendMessageReceiveEvent()) {
                // The body keeps the payload's array and offset, and the arrived topic becomes the
                // message source.
                message.setBody(payload.payload, payload.offset);
                
                // Set up the MQTT-specific properties
                message.setQoS(qos);
                
                message.setSource(message.createTopic(topicName));
                
                /* Hold a reference to the source queue if one has been defined */
                String flowName = (String) context.get(topicName);
                /* We do not have a source queue so this is a wildcard so find it */
                if (flowName == null) {
                	// Every wildcarded source is tested, because several may match; for example
                	// both "a/#" and "a/b/+" match "a/b/c", and getMostSpecificMatch picks one of
                	// them.
                	Enumeration subscribedTopics =  wildcardContext.keys();
                	boolean match = false;
                	String currentMatch = null;
                	while (subscribedTopics.hasMoreElements() ) {
                		String wildTopic = (String) subscribedTopics.nextElement();
                		match = WildcardMatcher.matches(wildTopic,topicName);
                		if (match) {                			
                			currentMatch = getMostSpecificMatch(currentMatch,wildTopic);
                		} 
                	}
                	// No matching source means the message is logged and dropped, yet true is
                	// returned.
                	if (currentMatch == null) {
                        logger.fine(CLASS_NAME, METHOD_NAME, "15047", new Object[] {pipeName, new Integer(msgId), topicName} );
                        logger.severe(CLASS_NAME, METHOD_NAME, "2201", new Object[] {pipeName, topicName } );
                        return true;
                	} else {
                		flowName = (String) wildcardContext.get(currentMatch);
                	}
                }	

                Flow flow = null;
                // Linear search of all flows by name; a name in the routing tables that has no
                // flow leads to the false return below.
                Iterator i = flows.listIterator();
                boolean notfound = true;
                while (i.hasNext() && notfound) {
                	Flow f = (Flow) i.next();
                	if (flowName.equals(f.getName())) {
                		notfound = false;
                		flow = f;
                		break;
                	}
                }
                if (flow == null) {
                    
                    logger.fine(CLASS_NAME, METHOD_NAME, "15087", 
                            new Object[] { pipeName, flowName });
                    logger.severe(CLASS_NAME, METHOD_NAME, "2617", new Object[] {flowName});
                    return false;
                    
                } 
                // If the flow gives no target, the message is sent on to the topic it arrived on.
                try {
                 BridgeDestination dest =  flow.getTarget(); 
                 message.setTarget(dest);
                } catch (BridgeException be) {
                 String target = topicName;
                 message.setTarget(message.createTopic(target));	
                }
                // The MQTT message id, as a decimal string, is passed to the listener with the
                // flow and message.
                boolean success = listener.handleInboundBridgeMessage(flow, message, String.valueOf(msgId));
                if(!success) {
                    // The listener did not accept the message
                    logger.fine(CLASS_NAME, METHOD_NAME, "15086", new Object[] { pipeName , flowName});
                    return false;
                }

            } else {
                return false;
            }
        } catch (BridgeException e) {
            logger.fine(CLASS_NAME, METHOD_NAME, "15048",
                          new Object[] { pipeName, new Integer(msgId), topicName });
            
            logger.severe(CLASS_NAME, METHOD_NAME, "2102",
                          new Object[] { pipeName });
        }

        // Reached on success and after a logged BridgeException.
        return true;
    }

    
    /**
     * Get the most specific match for a topic.
     *
     * @param currentTopic the best matching wildcarded topic so far, or null
     * @param newTopic another matching wildcarded topic
     * 
     */
    private String getMostSpecificMatch(String currentTopic, String newTopic) {
    	
    	// The first match found is taken as it stands.
    	if (currentTopic == null) {
    		return newTopic;
    	}
    	
    	// Compares the first element WildcardMatcher.wildcardChop returns for each topic; a
    	// strictly longer one for the new topic wins.
    	String wildChop1 = WildcardMatcher.wildcardChop(newTopic)[0];
    	String wildChop2 = WildcardMatcher.wildcardChop(currentTopic)[0];
    	
    	if (wildChop1.length() > wildChop2.length()) {
    		return newTopic;
    	} 
    	else if (newTopic.length() == currentTopic.length()) {
    		if (newTopic.endsWith("+") && currentTopic.endsWith("#")) {
    			return newTopic;    				
    		} else {
    			return currentTopic;
    		}
    	} else {
    		return currentTopic;
    	}
    }

    /**
     * No-op in message broker for mqtt module in commit.
     */
    public void commitQOS2Send() throws BridgeException {
        // No op. 
    }

    /**
    * Writes a snapshot of the current Module State to the supplied Writer.
    *
    * @param stream The writer to write to 
    * @param indentLevel the indent level of the xml dump 
    * @param indentString the string that makes up one level of indent
    */
    public void writeStateSnapshot(Writer stream, int indentLevel, String indentString)
      throws IOException {
      // Writes one mqtt-connector element holding state, purging and pipe-name items.
      final String XML_TAG_NAME_MQTTCONNECTOR_INFO = "mqtt-connector";

      XMLWriter connectorInfoXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_MQTTCONNECTOR_INFO);
 
      connectorInfoXML.tagStart();
      try
      {
        // Any other state value writes no state item.
        if(state == TERMINATED)
        {
          connectorInfoXML.item("state", "TERMINATED");
        }
        else
        if(state == INITIALIZED)
        {
          connectorInfoXML.item("state", "INITIALIZED");
        }
        connectorInfoXML.item("purging", String.valueOf(purging));
        connectorInfoXML.item("pipe-name", pipeName);
      }
      catch (RuntimeException re)
      {
        connectorInfoXML.error(re);
      } 

      connectorInfoXML.tagEnd();    
    }

    /**
     * @see com.ibm.micro.internal.bridge.BridgeConnection#removeSyncQMessage()
     */
    public boolean removeSyncQMessage() throws BridgeException {
        // The MQTT connector has no sync queue, so there is never a message to remove.
        return false;
    }

    /**
     * Returns the lock used by the connector.
     * 
     * @return the lock
     */
    public Object acquireConnectorLock() {
        // Returns null until connect has taken the lock from the client module.
        return moduleSync;
    }

    /**
     * @see com.ibm.micro.internal.bridge.BridgeConnection#handleOutboundBridgeMessage(BridgeMessage, boolean)
     */
    public void handleOutboundBridgeMessage(BridgeMessage message, boolean flush) throws BridgeException {
        // This overload never publishes.
    }

    /**
     * @see com.ibm.micro.internal.bridge.BridgeConnection#clearIncomingMessage(BridgeDestination, MessageState)
     */
    public void clearIncomingMessage(BridgeDestination queue, MessageState state) throws BridgeException {
        // No-op
    }

    /**
     * Returns true if the connector is paused.
     * 
     * @return true if the MQTT connector is paused.
     */
    public boolean isPaused() {
        // Before connect there is no client module, so the connector reports not paused.
        if (bridgeClientModule == null) 
            return false;
        return bridgeClientModule.isPaused();
    }

    /**
     * No-op for clearing messages in MQTT bridge connector.
     * 
     * @param pipe
     * @param broker
     * @return true
     * @throws BridgeException
     */
    public boolean clearOutstandingOutgoingMessages(Pipe pipe, BrokerConnection broker) throws BridgeException {
        // Reports success without clearing anything.
        return true;
    }
        
    /**
     * No-op, always returns null.
     * 
     * @return null
     * @throws BridgeException
     */
    public Object processSyncQMessage() throws BridgeException {
        return null;
    }

    /**
     * Called when a sync queue message is sent.
     * 
     * @param messageState
     * @throws BridgeException
     */
    public void sendSyncQMessage(Object messageState) throws BridgeException {
        // No-op
    }

    /**
     * Call back for Qos 1 or 2 messages.  Releases waiters blocked on this message id.
     *
     * @param msgId - message id which has been published.
     */
    public void published(int msgId) {
        // The id is checked under the lock, so an acknowledgement that arrives while shutdown is
        // still storing the id waits until shutdown has stored it and started waiting.
        synchronized(notificationInFlightLock) {
            // Id 0 means shutdown is not waiting; resetting to 0 after the match stops a later
            // acknowledgement with the same id from waking a future wait.
            if (notificationInFlightId != 0 && msgId == notificationInFlightId) {
                notificationInFlightId = 0;
                notificationInFlightLock.notifyAll();
            }
        }
    }

    /**
     * Subscription and unsubscription acknowledgements need no action here.
     */
    public void subscribed(int msgId, byte[] grantedQoS) {
    }

    public void unsubscribed(int msgId) {
    }

    /**
     * Always false.
     */
    public boolean isAutoReconnected() {
        return false;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the constructor
     * declares no checked exception for it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
