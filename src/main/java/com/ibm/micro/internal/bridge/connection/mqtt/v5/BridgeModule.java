/*
 * Connects a message bridge pipe to an MQTT broker through MqttClient, either over the network or
 * to a local broker, and moves messages in both directions. The caller runs init first to build
 * the client, the connect options and the empty context tables, sets a listener, then calls
 * connect and then startListening, which subscribes and then blocks until disconnect or
 * connectionLost wakes it. Inbound messages arrive through messageArrived, are matched to a Flow
 * by source name and handed to the listener. Outbound bridge messages are rebuilt as MqttMessages
 * and sent. shutdown publishes an optional farewell message, can unsubscribe, and clears the state
 * back to TERMINATED.
 */
package com.ibm.micro.internal.bridge.connection.mqtt.v5;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.client.MqttCallback;
import com.ibm.micro.client.MqttClient;
import com.ibm.micro.client.MqttClientPersistence;
import com.ibm.micro.client.MqttConnectOptions;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttProperties;
import com.ibm.micro.client.MqttQueue;
import com.ibm.micro.client.MqttServerDetails;
import com.ibm.micro.client.MqttSubscriptionOptions;
import com.ibm.micro.client.internal.wire.MqttReceivedMessage;
import com.ibm.micro.eventlog.common.IComponentLog;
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
import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.payloads.MapPayload;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.payloads.PayloadFactory;
import com.ibm.micro.payloads.TextPayload;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttclient.v3.internal.factory.ClientModuleFactory;
import com.ibm.mqttdirect.core.MqttDirectException;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts both as the bridge's connection and as the MqttClient's callback, because initialise
 * registers this object with setCallback, so messageArrived, connectionLost and the delivery
 * methods run on the client's threads while connect and startListening run on the bridge's thread.
 */
public class BridgeModule implements BridgeConnection, MqttCallback {
	
	/**
	 * Monitor that startListening waits on once its subscriptions are in place; disconnect and
	 * connectionLost call notifyAll on it to release that thread.
	 */
	public Object subscriberWaitObject = new Object();
	
	//constant
	private static final String NAME = "MqttBridgeModule";
	
	// Tracing and logging instances
	private IComponentLog bridgeLog = null;
	/**
	 * Both come from the init parameters; initialise throws BridgeException 1102 if either is
	 * null, and almost every method traces through this field, so nothing else works before init.
	 */
	private Trace trace = null;
	
	// Parameters defined by bridge
	private String pipeName = null;
	private Pipe pipe = null;
	/**
	 * Vector of Flow objects taken from the init parameters; initContext, startListening and
	 * messageArrived walk it, and doCleanUp sets it to null.
	 */
	private Vector flows = null;
	
	// Variable to store whether the start is to be a clean start
	private boolean purging = false;
	
	// MQTT Object instances
	private MqttClientPersistence persistance = null;
	/**
	 * Built in initialise with the connection string and client ID; doCleanUp sets it to null, so
	 * it is only usable while state is INITIALIZED.
	 */
	private MqttClient mqttClient = null;
	
	// Topic context.
	private BridgeHashtable topicContext = null;
	/**
	 * Maps exact, non-wildcard queue source names to the name of the inbound flow that owns them;
	 * filled by initContext and read by messageArrived and unsubscribe.
	 */
	private BridgeHashtable queueContext = null;
	/**
	 * Maps wildcarded source names to flow names; messageArrived consults it only when neither
	 * exact table holds the arriving destination.
	 */
	private BridgeHashtable wildcardContext = null;
	
	// Listener for passing messages back to the bridge.
	private BridgeConnectionListener listener = null;
	
	// Preferences
	private BrokerPreferences prefs = null;
	
	// Module state
	private static int TERMINATED = 0;
	/**
	 * Values for state; init sets INITIALIZED as its last successful step and doCleanUp sets
	 * TERMINATED, and most public methods throw BridgeException 2118 or 2039 while TERMINATED.
	 */
	private static int INITIALIZED = 1;
	private int state = TERMINATED;
	
	// Sync object for synchronising actions
	private Object moduleSync = new Object();
	
	// Flag to indicate whether a there has been a closed or disconnected call
	private boolean alreadyNotified = false;

	// Flag to indicate if a connection to the target has been lost.
	private boolean connectionLost = false;
	
	// Remote notification settings (connected and disconnected messages)
	private NotificationSettings remoteNotification = null;
	
	//Flag to indicate whether it's planned to delete this pipe.
    private boolean deletePipe = false;
	/**
	 * Built once in initialise with purge, keepalive, persistence, credentials and socket factory;
	 * connect adds the will and server-details request just before connecting.
	 */
	private MqttConnectOptions connOpts;

	/**
	 * A null listener is rejected with BridgeException 2229; connect, startListening and
	 * messageArrived call the listener without checking, so this must run before them.
	 */
	public void addBridgeConnectionListener(BridgeConnectionListener listener)
			throws BridgeException {
		if (listener == null) {
			throw new BridgeException(2229L);		
		}
		this.listener = listener;
        
	}

	/**
     * Invoked from a Connection Listener - this is invoked when a message has been
     * successfully committed. 
     * @param message The MQTT message to be committed.
     * @return always <code>true</code>.
     */
	public boolean commitMsgFromListener(BridgeMessage message)
			throws BridgeException {
		// Nothing to commit
		return true;
	}

	/** 
     * Invoked from a Connection Listener - this method is invoked where a MQTT
     * Messages transacted in a Commit is rolled back due to a failure.
     * Nothing is done here.
     * @param message The MQTT message to be rolled back.
     */
	public void rollbackMsgFromListener(BridgeMessage message)
			throws BridgeException {
		
	}
	/**
	 * If a message is arrive on a source queue or a topic then it will be
	 * associated with a specific queue or topic descending from a specific
	 * Flow. This method will create a hashtable that allows the Flow name
	 * to be retrieved from the inbound queue/topic name.
	 */
	private void initContext() {
		// A BridgeException from any add call ends the whole loop, so entries after it are not
		// recorded, and the failure is only traced.
		try {
			//need to create a context for each list of topics and queues
			Enumeration sourceQueuesEnum = flows.elements();
			while (sourceQueuesEnum.hasMoreElements()) {
				Flow flow = (Flow) sourceQueuesEnum.nextElement();
				
				//only look at the inbound queues and topics
				if (flow.isInbound()) {
					String flowName = flow.getName();
					BridgeDestination[] sourcesDest = flow.getSources();
					for (int i=0; i<sourcesDest.length; i++) {
						String name = sourcesDest[i].getName(); 
						// The wildcard test comes first, so a wildcarded name goes to
						// wildcardContext even when its type is QUEUE; only plain names are split
						// by type into queueContext and topicContext.
						if (WildcardMatcher.isWildcarded(name)) {
							wildcardContext.add(name, flowName);
						} else if (sourcesDest[i].getType().equals("QUEUE")) {								
							queueContext.add(name, flowName);
						} else {
							topicContext.add(name, flowName);
						}	
					}
				}
			}
		} catch (BridgeException e) {	
			trace.traceTwoArgs((byte) 1,this,(short) 15231,pipeName,e.getMessage());
		}
	}
	
	/**
     * Connect to the specified broker.
     *
     * @throws BridgeException
     */
	public void connect() throws BridgeException {

		// The state is INITIALIZED only after initialise has built the client, so calling connect
		// before init, or after shutdown, fails here with 2118.
		if (state == TERMINATED) {
			throw new BridgeException(2118L);
		}
		try {
			trace.traceOneArg((byte) 1,this,(short) 15200,pipeName);
			
			// Held for the whole connect so that startListening, shutdown and holders of
			// acquireConnectorLock cannot run between building the contexts and connecting.
			synchronized (moduleSync) {
				
				// Initialise the context for topics and queues
				initContext();	
				
				// If a lost will and testament has been specified then set that up
				// as the will for the connection.
				if (remoteNotification != null) {
					// The will must be set on connOpts before mqttClient.connect, since the
					// options are handed over at connect time; only a disconnected message causes
					// a will to be set.
					if (remoteNotification.getDisconnectedMessage() != null) {
						String topic = remoteNotification.getTopic();
						connOpts.setWill(this.mqttClient.getTopic(topic), remoteNotification.getDisconnectedMessage(), (byte) remoteNotification.getQos(), remoteNotification.getRetain());
					}
				}
				
				// Connect to the broker
				if ((trace.getTraceLevel() & 0x40) > 0) {
					// Only when the 0x40 bit of the trace level is set does the client ask for
					// server details, which the trace block after the connect then reads.
					connOpts.setQueryServerDetails(true);
				}
				// Any MqttException here goes to the catch below, which may switch the pipe to the
				// V3 connector instead of just failing.
				mqttClient.connect(connOpts);
				
				if ((trace.getTraceLevel() & 0x40) > 0) {
					MqttServerDetails serverDetails = mqttClient.getServerDetails();
					byte[] version = serverDetails.getServerVersion();
					StringBuffer versionStr;
					
					if (version != null) {
						// Each version byte is appended as its decimal value plus a space; for
						// example the bytes 2, 0, 1 give the text "2 0 1 ", and a null version is
						// traced as "<null>".
						versionStr = new StringBuffer(version.length);
						for (int i=0; i<version.length; i++) {
							versionStr.append(version[i]);
							versionStr.append(" ");
						}
					} else {
						versionStr = new StringBuffer(6);
						versionStr.append("<null>");
					}
					 
					 trace.traceFourArgs((byte) 64,this,(short) 15239,pipeName, String.valueOf(serverDetails.getMaxMessageSize()), String.valueOf(serverDetails.getServerType()), versionStr.toString());
				 }
				
				
				trace.traceTwoArgs((byte) 1,this,(short) 15238,pipeName,String.valueOf(purging));
				// When the init parameters held "purge", the connection was made with
				// setPurge(true); the module then disconnects and returns without publishing or
				// subscribing.
				if (purging) {
					try {
						Thread.sleep(250L);
					} catch (InterruptedException e) {
					}
					this.mqttClient.disconnect();
					return;
				}
				
				// Sort out the remote notification of the connection
				if (remoteNotification != null) {
					if (remoteNotification.getConnectedMessage() != null) {
						String topic = remoteNotification.getTopic();
						MqttMessage message = new MqttMessage(remoteNotification.getConnectedMessage());
						message.setQos(remoteNotification.getQos());
						message.setRetained(remoteNotification.getRetain());
						
						//wrap this is block with transaction lock in case of shutdown
						synchronized (pipe.getBrokerTransactionLock()) {
							// Publishing and committing the broker happen under the pipe's broker
							// transaction lock; a failed commit becomes BridgeException 2117 with
							// the broker exception as its cause.
							this.mqttClient.getTopic(topic).publish(message);
							try {
								pipe.getBroker().commit(true);
							} catch (BrokerComponentException e) {
								BridgeException be = new BridgeException(2117L,new Object[] {pipeName});
							    be.initCause(e);
							    throw be;
							}
						}
					}
				}
			}
			
		} catch (IllegalArgumentException e) {
			trace.traceOneArg((byte) 1,this,(short) 15201,pipeName);
			BridgeException be = new BridgeException(2116L, new Object[] { pipeName });
		    be.initCause(e);
		    throw be;
		} catch (MqttException e) {
			trace.traceThreeArgs((byte) 1,this,(short) 15202,pipeName,e.getMessage(),String.valueOf(e.getReasonCode()));
			// Outside a purge, a connect failure whose cause is an EOFException, or whose reason
			// code is 6, switches the pipe to the V3 connector; any other MqttException becomes
			// BridgeException 2117.
			if (!purging && ((e.getCause() instanceof EOFException) || e.getReasonCode() == 6))  {
				// The connector is going to be changed to use protocol V3.
				bridgeLog.info(2120L, new Object[] { pipeName });
				// The preference change is flushed and synced, and a failure to store it is
				// ignored, so the switch to the other connector still goes ahead.
				prefs.put("protocolVersion", "3");
				try {
					prefs.flush();
					prefs.sync(); 
				} catch (BrokerComponentException e1) {
				}
				try {
					listener.changeConnector(pipeName,loadClass("com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeModule").getName());	
				} catch (BridgeException be) {
					bridgeLog.error(2121L, new Object[] { pipeName });
					throw be;
				}
				// Throw a bridge exception to reset the connector
				bridgeLog.info(2122L, new Object[] { pipeName });
				// This exception is thrown even after a successful connector change, so the caller
				// sees the connect fail and resets the pipe.
				BridgeException be = new BridgeException(2122L);
			    be.initCause(e);
			    throw be;
			}	
			BridgeException be = new BridgeException(2117L, new Object[] { pipeName });
		    be.initCause(e);
		    throw be;
		}	
	}
	
	/**
	 * Must follow a successful connect; it subscribes all inbound sources, reports the connection
	 * to the listener, and then blocks the calling thread until disconnect or connectionLost.
	 */
	public void startListening() throws BridgeException {
		
		if (state == TERMINATED) {
			throw new BridgeException(2118L);
		}
		
		try {
			synchronized (moduleSync) {
				
				// After a disconnect is issued this will throw an exception
				if (state == TERMINATED) {
					// Checked again under moduleSync because shutdown's doCleanUp may have run
					// between the first check and acquiring the lock.
					throw new BridgeException(2118L);
				}
			
				//need to create a context for each list of topics and queues
			
				ArrayList topicList = new ArrayList();
				// Kept in step with topicList so that index i of both arrays belongs to the same
				// source; every topic of one flow gets that flow's QoS.
				ArrayList suboptList = new ArrayList();		
			
				Enumeration sourceQueuesEnum = flows.elements();
				while (sourceQueuesEnum.hasMoreElements()) {
					Flow flow = (Flow) sourceQueuesEnum.nextElement();
					//only look at the inbound queues and topics
					if (flow.isInbound()) {	
						trace.traceOneArg((byte) 1,this,(short) 15203,pipeName);
						int qos = flow.getQos();
						BridgeDestination[] dests = flow.getSources();

						for (int i=0; i<dests.length; i++) {
							// Queues
							if (dests[i].getType().equals("QUEUE")) {
								trace.traceTwoArgs((byte) 64,this,(short) 15233,pipeName,dests[i].getName());
								// Queues are started one by one at the flow's QoS, while topics
								// are gathered and subscribed in one call after the loop.
								mqttClient.getQueue(dests[i].getName()).startListening(qos);
							// Topics
							} else {
								topicList.add(dests[i].getName());
								MqttSubscriptionOptions subopt = new MqttSubscriptionOptions();
								// Subscriptions are durable, so they persist across reconnects
								// unless the connection is purged.
								subopt.setDurable(true);
								subopt.setQos(qos);
								suboptList.add(subopt);		
							}		
						}
					}
				}
			
				// If there any topics to subscribe to then do so
				if (topicList.size() > 0) {		
			    	// Both lists always have the same length, since each topic add is paired with
			    	// one options add, so the two iterators run out together.
			    	String[] topics = new String[topicList.size()];
			    	MqttSubscriptionOptions[] subopts = new MqttSubscriptionOptions[suboptList.size()];
			    	int i = 0;
			    	Iterator topicIter = topicList.iterator();
			    	Iterator subOptIter = suboptList.iterator();
			    	while (topicIter.hasNext()) {
			    		topics[i] = (String) topicIter.next();
			    		subopts[i] = (MqttSubscriptionOptions) subOptIter.next();
			    		i++;
			    	}
			    
			    	trace.traceOneArg((byte) 64,this,(short) 15234,pipeName);
			    	// If no inbound flow has a topic source this call is skipped, but the listener
			    	// is still told the connection is up.
			    	mqttClient.subscribe(topics,subopts);			
				}
			}

			// Update the status of the MQTTConnector to connected.
			listener.notifyConnected();
			
			trace.traceOneArg((byte) 64, this,
					(short) 15235, pipeName);

			// Wait for either disconnect or, notification that the connection
			// has been lost.
			synchronized (subscriberWaitObject) {
				try {
					// Guards against a disconnect that happened before this wait; without the
					// flag, notifyAll would already have passed and this thread would block
					// forever. connectionLost sets the flag as well.
					if (!alreadyNotified) {
						subscriberWaitObject.wait();
					}
				} catch (InterruptedException e) {
					// Do nothing it means that this has been released by either the
					// connection being lost or disconnected.
				}
			}
			
		} catch (MqttException e) {
			
			trace.traceThreeArgs((byte) 1,this,(short) 15204,pipeName,e.getMessage(),String.valueOf(e.getReasonCode()));
			BridgeException be = new BridgeException(2117L,new Object[] {pipeName});
		    be.initCause(e);
		    throw be;
		}
	}
	
	/**
	 * Releases any thread blocked in startListening before disconnecting the client, so that
	 * thread can return even if the disconnect then fails with BridgeException 2107.
	 */
	public void disconnect() throws BridgeException {
		if (state == TERMINATED) {
			throw new BridgeException(2118L);
		}
		
		// Wake up subscriber if it not been woken up by a connection lost.
		synchronized (subscriberWaitObject) {
			// Setting the flag inside the same monitor ensures a startListening that has not yet
			// reached its wait sees it and skips waiting.
			subscriberWaitObject.notifyAll();
			alreadyNotified = true;
		}
		
		try {
			trace.traceOneArg((byte) 64,this,(short) 15222,pipeName);
			mqttClient.disconnect();
		} catch (MqttException e) {
			trace.traceThreeArgs((byte) 1,this,(short) 15205,pipeName,e.getMessage(),String.valueOf(e.getReasonCode()));
			BridgeException be = new BridgeException(2107L, new Object[] { pipeName, e.getMessage() });
		    be.initCause(e);
		    throw be;
		}
		
	}
	
	/**
     * Sends a message from the bridge to the target MQTT queue or topic.
     * @param message
     * @return <code>true</code> once the message has been sent
     */
	public boolean handleOutboundBridgeMessage(BridgeMessage message)
			throws BridgeException {
		// The trace records "yes" when the message is null, before the state and null checks
		// reject it.
		trace.traceTwoArgs((byte) 64,this,(short) 15223,pipeName,(message==null)? "yes":"no");
		if (state == TERMINATED) {
			throw new BridgeException(2118L);
		}
		
		if (message == null) {
			throw new BridgeException(2112L,new Object[] {pipeName});
		}
		
		// Holds properties for the outgoing message; the payload-type marker is put here first and
		// the bridge message's remaining properties are added after the MQTT_ keys are stripped.
		MqttProperties mqttProperties = new MqttProperties();
		
		// Create an MQTTMessage and populate it with the specified payload and qos.
		// This will change depending on the type of payload.
		MessagePayload payload = message.getMessagePayload();
		MqttMessage mqttMessage;
		int payloadType = payload.getType();
		
		// Payload type 1 sends the trimmed body bytes, 2 the text of a TextPayload, 3 a MapPayload
		// copied key by key into MqttProperties, 4 and 5 the bytes with a marker; any other type
		// sends an empty message.
		if (payloadType == 1) {
			mqttMessage = new MqttMessage(message.getTrimmedBody());
		} else if (payloadType == 2) {
			mqttMessage = new MqttMessage(((TextPayload) payload).getText());
		} else if (payloadType == 3) {		
			MqttProperties props = new MqttProperties();
			MapPayload mapPayload = (MapPayload)payload;
			Enumeration keys = mapPayload.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				props.put(key, mapPayload.get(key));
			}
			mqttMessage = new MqttMessage(props);	
		} else if (payloadType == 5) {
			// Sent as bytes, with the payload type kept as a property
			mqttMessage = new MqttMessage(message.getTrimmedBody());
			// messageArrived reads this JMSPayloadType marker back on a bytes payload and
			// deserialises the bytes as type 5 or 4, so both directions must use the same key and
			// values.
			mqttProperties.put("JMSPayloadType", new Byte((byte) 5));
		} else if (payloadType == 4) {
			// Sent as bytes, with the payload type kept as a property
			mqttMessage = new MqttMessage(message.getTrimmedBody());
			mqttProperties.put("JMSPayloadType", new Byte((byte) 4));
		} else {
			mqttMessage = new MqttMessage();
		}
		// QoS and retained flag come straight from the bridge message whatever the payload type.
		mqttMessage.setQos(message.getQoS());
		mqttMessage.setRetained(message.isRetained());
		
		// Extract all other MQTT properties from the messages and set them onto the
		// new MqttMessage.
		Hashtable props = message.getMessageProperties();
		
		// Each MQTT_APP key is removed from the property table as it is turned into a message
		// field, so it is not also sent again as a plain property by putAll below.
		if (props.containsKey("MQTT_APP_CORRELATION_ID")) {
			String correlationId = (String) props.remove("MQTT_APP_CORRELATION_ID"); 
			mqttMessage.setAppCorrelationId(correlationId);
		}
		
		if (props.containsKey("MQTT_APP_MESSAGE_ID")) {
			String bytes = (String) props.remove("MQTT_APP_MESSAGE_ID"); 
			mqttMessage.setAppMessageId(bytes);
		}
		
		if (props.containsKey("MQTT_APP_REPLY_NAME")) {
			String name = (String) props.remove("MQTT_APP_REPLY_NAME");
			// Without an MQTT_APP_REPLY_TYPE property the reply type stays 0, so the reply name is
			// treated as a topic.
			byte type = 0;
			if (props.containsKey("MQTT_APP_REPLY_TYPE")) {
				type = ((Byte) props.remove("MQTT_APP_REPLY_TYPE")).byteValue(); 
			}
			
			// Reply type 1 is a queue, anything else a topic
			MqttDestination dest;
			// Mirrors messageArrived, which writes 1 for a queue reply destination and 0 for a
			// topic.
			if (type == 1) {
				dest = mqttClient.getQueue(name);
			} else {
				dest = mqttClient.getTopic(name);
			}
			
			mqttMessage.setAppReplyToDestination(dest);
		}
		
		// Timestamp and expiry are stored as Long and priority as Byte; a property of another type
		// makes the cast fail with ClassCastException.
		if (props.containsKey("MQTT_APP_TIMESTAMP")) {
			mqttMessage.setAppTimestamp(((Long) props.remove("MQTT_APP_TIMESTAMP")).longValue());
		}
		
		if (props.containsKey("MQTT_EXPIRY")) {
			mqttMessage.setExpiry(((Long) props.remove("MQTT_EXPIRY")).longValue());
		}
		
		if (props.containsKey("MQTT_PRIORITY")) {
			mqttMessage.setPriority(((Byte) props.remove("MQTT_PRIORITY")).intValue());
		}
		
		// Remove the MQTT destination properties from the list of properties (if they exist)
		// before the remaining properties are passed to MQTT
		props.remove("MQTT_DESTINATION_NAME");
		// These two keys describe the destination and are removed so they do not travel as message
		// properties.
		props.remove("MQTT_DESTINATION_TYPE");
		
		// Whatever is still in the table after the removals is passed on unchanged as MQTT
		// properties.
		mqttProperties.putAll(props);
		mqttMessage.setProperties(mqttProperties);
		
		try {
			MqttDestination v5Dest;
			
			BridgeDestination dest = message.getTarget();
			// The target's type picks the destination kind: "QUEUE" gives a queue, any other type
			// a topic.
			if ( dest.getType().equals("QUEUE")) {
				v5Dest = mqttClient.getQueue(message.getTarget().getName());
			} else {
				v5Dest = mqttClient.getTopic(message.getTarget().getName());
			}
			trace.traceThreeArgs((byte) 64,this,(short) 15236,pipeName,String.valueOf(mqttMessage.getQos()),message.getTarget().getName());
			// The returned token is kept so the method can wait for delivery after the broker
			// commit.
			MqttDeliveryToken token = v5Dest.send(mqttMessage);
			try {
				// The broker is committed before waiting on the token; a failed commit throws 2117
				// at once and the wait is skipped.
				pipe.getBroker().commit(true);
			} catch (BrokerComponentException e) {
				BridgeException be = new BridgeException(2117L,new Object[] {pipeName});
			    be.initCause(e);
			    throw be;
			}
			// Wait until the message has fully completed
			token.waitForCompletion();
			trace.traceOneArg((byte) 64,this,(short) 15224,pipeName);
			return true;
		} catch (MqttException e) {
			trace.traceThreeArgs((byte) 1,this,(short) 15206,pipeName,e.getMessage(),String.valueOf(e.getReasonCode()));
			BridgeException be = new BridgeException(2117L,new Object[] {pipeName});
		    be.initCause(e);
		    throw be;
		}
	}
	
	/**
	 * Reads the shared objects from params first because initialise depends on trace, bridgeLog,
	 * pipeName and prefs being set; connectionLost is reset so a re-initialised module starts
	 * clear.
	 */
	public void init(Hashtable params) throws BridgeException {
		
		bridgeLog  = (IComponentLog) params.get("BridgeLog");
		trace = (Trace) params.get("Trace");
		flows = (Vector) params.get(BridgeProperties.FLOW_OBJECTS_KEY);
		pipeName = (String) params.get(BridgeProperties.PIPE_NAME_KEY);
		prefs = (BrokerPreferences) params.get("connPrefs");
		pipe = (Pipe) params.get("pipe");
		connectionLost =false;
		initialise(params);
	}
	
	/**
	 * Validates the parameters, builds the connection string and connect options, picks the client
	 * ID, then creates the client; state only becomes INITIALIZED when every step succeeds.
	 */
	private void initialise(Hashtable params) throws BridgeException {
		
		StringBuffer conStrSB;
		String brokerName;
		ModuleRegistry modRegistry;
		String userName;
		String password;
		String clientID;
        
		//Check if this is to be a clean start - if so then set a marker.
		String purge = (String) params.get("purge");
		boolean cleanStart = false;
		
		// Any non-null "purge" value, whatever its text, turns on purging and a clean start.
		if (purge != null) {
			purging = true;
			cleanStart = true;
		} else {
			cleanStart = false;
		}

		if (trace == null) {
			throw new BridgeException(1102L, new Object[] { NAME, "Trace" });
		}
		
		if (bridgeLog == null) {
			trace.traceOneArg((byte) 1,this,(short) 15208,pipeName);
			throw new BridgeException(1102L, new Object[] { NAME, "BridgeLog" });
		}
		
		trace.traceOneArg((byte) 1,this,(short) 15209,pipeName);
		
		persistance = (MqttClientPersistence) params.get(BridgeProperties.MQTT_PERSISTANCE);
		
		String keepalive = (String) params.get("keepalivesecs");
		
		String islocal = (String) params.get("local");
		// "local" is required; only the exact text "false" selects a network connection, any other
		// value a local one.
		if (islocal == null) {
			throw new BridgeException(2119L, new Object[] {pipeName, "local"});
		}
		
		// An MQTT client connection string in the form of tcp://host:port
		if (islocal.equals("false")) {
			String port = (String) params.get("port");
			if (port == null) {
				throw new BridgeException(2119L, new Object[] {pipeName, "port"});
			}
			
			String host = (String) params.get("host");
			if (host == null) {
				throw new BridgeException(2119L, new Object[] {pipeName, "host"});
			}
			
			if ("true".equals(params.get("secure")))
				conStrSB = new StringBuffer("ssl://");
			else
				conStrSB = new StringBuffer("tcp://");
			conStrSB.append(host);
			conStrSB.append(":");
			conStrSB.append(port);
			
		} else {
			// An MQTT client connection string in the form of local://brokerName
			conStrSB = new StringBuffer("local://");
			brokerName = (String) params.get("broker");
			if (brokerName == null) {
				throw new BridgeException(2119L, new Object[] {pipeName, "broker"});
			}
			conStrSB.append(params.get("broker"));
		}
		
		connOpts = new MqttConnectOptions();
		// The purge flag is fixed into the options here, so connect's purge behaviour is decided
		// at init time.
		connOpts.setPurge(cleanStart);
		if (keepalive != null) {
			// keepalivesecs must parse as a decimal integer; Integer.parseInt throws
			// NumberFormatException otherwise, and the value is left at the client's default when
			// absent.
			connOpts.setKeepAliveInterval(Integer.parseInt(keepalive));
		}
		
		connOpts.setPersistence(persistance);
		
		// Used if a lost will and testament needs to be set on the connection.
		remoteNotification = (NotificationSettings) params.get("outbound");
		
		// The "Name" parameter is only used when the configured client ID is a single space.
		brokerName = (String)params.get("Name");
		clientID = (String)params.get(BridgeProperties.CLIENT_ID_KEY);
		
		// A missing client ID falls back to the pipe name; a single space means derive one and
		// store it in the preferences.
		if (clientID == null) {
			clientID = pipeName;
		} else if (clientID.equals(" ")) {
			
			// If ClientID is blank then it needs to be something unique so create a unique 
			// clientID based on the brokerName and pipeName but max 23 characters
			int i = 0;
			int j = 0;
			// Takes characters alternately from the broker name and the pipe name until both are
			// used up or 23 are taken; for example an 11-character broker name and a 25-character
			// pipe name end at i=11 and j=12, giving all 11 broker characters plus the first 12
			// pipe characters.
			while ((i < brokerName.length() || j < pipeName.length()) && (i+j) < 23) {
				if (i < brokerName.length()) i = i+1;
				if (j < pipeName.length() && (i+j) < 23) j = j+1;
			}
			clientID = new StringBuffer().append(brokerName.substring(0, i)).append(pipeName.substring(0, j)).toString();
			
			// Save off ClientID to replace the blank value
			prefs.put(BridgeProperties.CLIENT_ID_KEY, clientID);
			
			// Write to the prefs file
			try {
				// Only flush is called here, without sync, and a failure is ignored, so the
				// derived ID is still used for this connection.
				prefs.flush();
			} catch (BrokerComponentException e) {
				// Ignore a failure to save the preferences
			}
		}
	
		// Add a username and password if specified
		userName = (String)params.get("username");
		password = (String)params.get("password");
		
		// A password is only applied together with a user name; a password without a user name is
		// ignored.
		if (userName != null) {
			connOpts.setUserName(userName);
			if (password != null) {
				char[] passwd = SSLSocketFactoryFactory.deObfuscate(password);
				connOpts.setPassword(passwd);
			}
		}
		
		// Add Socket Factory Factory if there is one.
		if (params.get("SocketFactoryFactory") != null) {
			// A failure to create the socket factory is both logged and thrown as BridgeException
			// 2123 with the pipe name and the error text.
			SSLSocketFactoryFactory factory = (SSLSocketFactoryFactory ) params.get("SocketFactoryFactory");
			try {
				connOpts.setSocketFactory(factory.createSocketFactory(pipeName));
            } catch (MqttDirectException e) {
    			bridgeLog.error(2123L,new Object[] {pipeName,e.toString() });
            	throw new BridgeException(2123L,new String[] {pipeName,e.toString() });
			}
			
		}
		
		keepalive = null;
		
		// Create the client objects.
		modRegistry = ModuleRegistry.INSTANCE;
		// A factory that is already registered is accepted, so init can run more than once in the
		// same process.
		try {
			modRegistry.registerModuleFactory(new ClientModuleFactory(loadClass("com.ibm.micro.internal.bridge.connection.mqtt.MqttBridgeClientModule")));
		} catch (AlreadyRegisteredException are) {
			// Do nothing - it has already been registered
		}
		try {
			// The callback is set right after the client is built, so this object receives
			// messageArrived and connectionLost for the whole life of the client.
			mqttClient = new MqttClient(conStrSB.toString(),clientID);
			mqttClient.setCallback(this);
		
			topicContext = new BridgeHashtable();
			queueContext = new BridgeHashtable();
			wildcardContext = new BridgeHashtable();
			
			// Set only after the client and all three context tables exist, so INITIALIZED
			// guarantees they are non-null.
			state = INITIALIZED;
			trace.traceTwoArgs((byte) 64,this,(short) 15225,pipeName,conStrSB.toString());
		} catch (MqttException e) {
			trace.traceThreeArgs((byte) 1,this,(short) 15210,pipeName,e.getMessage(),String.valueOf(e.getReasonCode()));
			BridgeException be = new BridgeException(2113L,new Object[] {pipeName});
		    be.initCause(e);
		    throw be;
		}

	}
	
	/**
     * Free up the resources that this module points to allowing them to be free
     * by the JVM's GC.
     */
	private void doCleanUp() {
		// Drops the client, flows and context tables and marks the module TERMINATED; the MQTT
		// connection itself is not closed here, so callers disconnect first where a connection is
		// still open.
		trace.traceOneArg((byte) 1,this,(short) 15219,pipeName);

		flows = null;
		mqttClient = null;
		topicContext = null;
		queueContext = null;
		wildcardContext = null;
		state = TERMINATED;
	}
	
	/**
	 * Returns "clean.disconnect.message" after an orderly shutdown or if already terminated, and
	 * "disconnect.message" when the connection was lost, the client is not connected, or
	 * disconnecting fails with reason code 32104.
	 */
	public String shutdown(NotificationSettings status) throws BridgeException {
		trace.traceFourArgs((byte) 1,this,(short) 15218,pipeName,String.valueOf(connectionLost),String.valueOf(state),(status==null)? "yes":"no");	    	
    	
		try {
			// A second shutdown does nothing and still reports a clean disconnect.
			if (state == TERMINATED) {
				return "clean.disconnect.message";
			} else if (connectionLost) {
				doCleanUp();
				return "disconnect.message";
			} else if (!mqttClient.isConnected()) {
				doCleanUp();
				return "disconnect.message";
			}
			
			// The clean disconnected message is published and waited on before disconnecting, and
			// the broker is committed under the pipe's transaction lock.
			if (status != null) {
				String disconnectMsg = status.getCleanDisconnectedMessage();
				if (disconnectMsg != null) {
					String topic = status.getTopic();
					MqttMessage message = new MqttMessage(disconnectMsg);
					message.setQos(status.getQos());
					message.setRetained(status.getRetain());
					//wrap this is block with transaction lock in case of shutdown
					synchronized (pipe.getBrokerTransactionLock()) {
						// Unlike connect's notification, this publish waits for completion so the
						// message is delivered before the connection closes.
						this.mqttClient.getTopic(topic).publish(message).waitForCompletion();
						try {
							pipe.getBroker().commit(true);
						} catch (BrokerComponentException e) {
							BridgeException be = new BridgeException(2117L,new Object[] {pipeName});
						    be.initCause(e);
						    throw be;
						}
					}
				}
			}
			
			synchronized (moduleSync) {
				// Subscriptions and queue listeners are removed only when the pipe is being
				// deleted; otherwise the durable subscriptions remain for a later connection.
				if (deletePipe) {
					trace.traceOneArg((byte) 1,this,(short) 15220,pipeName);
					unsubscribe();
				}
				
				try {
					disconnect();
				} catch (BridgeException be) {
					if (be.getCause() instanceof MqttException) {
						throw (MqttException) be.getCause();
					}
					throw be;
				}
				doCleanUp();
			}
			
			return "clean.disconnect.message";
			
		} catch (MqttException e) {
			trace.traceOneArg((byte) 1,this,(short) 15211,pipeName);
			// Reason code 32104 is treated like a lost connection: resources are released and a
			// plain disconnect is reported; any other code becomes BridgeException 2107.
			if (e.getReasonCode() == 32104) {
				doCleanUp();
				return "disconnect.message";
			}
			throw new BridgeException(2107L, new Object[] { pipeName, e.getMessage() });
		}
	}
	
	/**
     * Set the flag value for whether this is a delete pipe
     */
    public void setDeletePipe(boolean del) {
    	// Read by shutdown to decide whether to unsubscribe before disconnecting, so it must be
    	// set before shutdown runs.
    	deletePipe = del;
    }
    
    /**
     * Unsubscribe from all topics
     *
     * @throws MqttException
     */
    private void unsubscribe() throws MqttException {
    	   	
		// Need to unsubscribe from each source destination tied to flow
    	// Unsubscribe from topics.
    	Enumeration subs1 = topicContext.keys();
    	// Exact topics and wildcarded sources are combined into one array; for example two topics
    	// and one wildcard give an array of three passed in a single unsubscribe call.
    	Enumeration subs2 = wildcardContext.keys();
    	int totalSubs = topicContext.size() + wildcardContext.size();
    	String[] allSubs = new String[totalSubs];
    	
    	int i = 0;
    	while (subs1.hasMoreElements()) {
    		allSubs[i] = (String)subs1.nextElement();
    		i++;
    	}

    	while (subs2.hasMoreElements()) {
    		allSubs[i] = (String)subs2.nextElement();
    		i++;
    	}
    	
    	// Wildcarded names are unsubscribed as topics even when their flow type was QUEUE, since
    	// initContext filed them only in wildcardContext.
    	mqttClient.unsubscribe(allSubs);
    	
    	// Unsubscribe from queues
		Enumeration qsubs = queueContext.keys();
		// Each exact queue source stops listening on its own, after the topic unsubscribe.
		while (qsubs.hasMoreElements()) {
			String qName = (String)qsubs.nextElement();
			trace.traceTwoArgs((byte) 64,this,(short) 15221,pipeName,qName);
			mqttClient.getQueue(qName).stopListening();
		}	
    }

	/**
	 * Called by the client when the connection drops: the failure is logged, the stack trace is
	 * traced when the 0x40 bit is set, the listening thread is released and the listener is told
	 * the connection closed.
	 */
	public void connectionLost(Throwable cause) {
		trace.traceThreeArgs((byte) 1,this,(short) 15215,pipeName,cause.getMessage(),cause.toString());

		bridgeLog.error(3029L, new Object[] { pipeName, cause.toString() });
		if (cause instanceof MqttException) {
			MqttException reason = (MqttException)cause;
		    trace.traceThreeArgs((byte) 1,this,(short) 15216,pipeName,reason.toString(),String.valueOf(reason.getReasonCode()));
		}
		
		if ((trace.getTraceLevel() & 0x40) > 0) {
			StringWriter sw = new StringWriter(30);
			PrintWriter pw = new PrintWriter(sw,true);
			cause.printStackTrace(pw);
			pw.flush();
			sw.flush();
			trace.traceTwoArgs((byte) 64,this,(short) 15240,pipeName,sw.toString());
		}
		
		// Set before waking the listener thread so that a later shutdown takes the connection-lost
		// path and only cleans up.
		connectionLost = true;
		synchronized (subscriberWaitObject) {
			subscriberWaitObject.notifyAll();
			alreadyNotified = true;
		}
		
		// A lost connection before any listener was added is only logged and traced.
		if (listener != null) {
			listener.connectionClosed();	
		}
		
		trace.traceThreeArgs((byte) 64,this,(short) 15217,pipeName,String.valueOf(connectionLost),(listener==null)? "yes":"no");
	}


	/**
	 * Only traces; outbound sends already wait on their token in handleOutboundBridgeMessage.
	 */
	public void deliveryComplete(MqttDeliveryToken token) {
		trace.traceOneArg((byte) 64,this,(short) 15230,pipeName);
	}

	/**
	 * Converts an arriving MQTT message into a bridge message, finds the owning flow by exact name
	 * or the most specific wildcard, and passes it to the listener; BridgeException and
	 * MqttException are logged as error 2102 rather than thrown to the client.
	 */
	public void messageArrived(MqttDestination destination,
			MqttMessage message) throws Exception {

		if ((trace.getTraceLevel() & 0x40) > 0) {
			trace.traceThreeArgs((byte) 64,this,(short) 15226,pipeName,destination.getName(),message.toString());
		}
		
		// This check is outside the try, so in the TERMINATED state BridgeException 2039 reaches
		// the client instead of being logged.
		if (state == TERMINATED) {
			throw new BridgeException(2039L);
		}
		
		trace.traceTwoArgs((byte) 1,this,(short) 15212,pipeName,destination.getName());
		
		BridgeMessageProvider bridgeMessage = new BridgeMessageProvider();
		
		try {

			// A refusal from the listener is thrown here and caught by the BridgeException handler
			// below, so the message is logged as error 2102 and not passed on.
			if (! listener.sendMessageReceiveEvent()) {
				throw new BridgeException("Transmission control failed");
			}

			Object mp;
			byte payloadType = message.getPayloadType();
			// Payload type 1 is bytes unless the JMSPayloadType marker set by the outbound side is
			// 5 or 4, in which case the bytes are deserialised and the reported type changes to
			// match.
			if (payloadType == 1) {
				// A bytes payload may carry another payload type in its properties
				if (message.getProperties().containsKey("JMSPayloadType")) {
					// The marker is read as a Byte and unboxed; a property of another type fails
					// with ClassCastException.
					byte type = ((Byte)message.getProperties().get("JMSPayloadType"));
					if (type == 5) {
						mp = PayloadFactory.deserializePayload(5, message.getBytesPayload());
						payloadType = 5;
					} else if (type == 4) {
						mp = PayloadFactory.deserializePayload(4, message.getBytesPayload());
						payloadType = 4;
					} else {
						mp = PayloadFactory.createBytesPayload(message.getBytesPayload());
					}
				} else {
					mp = PayloadFactory.createBytesPayload(message.getBytesPayload());
				}
			} else if (payloadType == 2) {
				mp = PayloadFactory.createTextPayload(message.getStringPayload());
			} else if (payloadType == 3) {		
				mp = PayloadFactory.createMapPayload(message.getMapPayload());
			} else {
				mp = PayloadFactory.createEmptyPayload();	
			}
			
			// The source kind follows the destination class: an MqttQueue becomes a bridge queue,
			// anything else a topic.
			bridgeMessage.setMessagePayload((MessagePayload) mp);
			bridgeMessage.setQoS(message.getQos());
			
			// Need to set the destination as a topic or a queue.
			if (destination instanceof MqttQueue) {
				bridgeMessage.setSource(bridgeMessage.createQueue(destination.getName()));
			} else {
				bridgeMessage.setSource(bridgeMessage.createTopic(destination.getName()));
			}
			
			// Get properties from message and add to BridgeMessage
			if (message.getProperties() != null) {
				// MQTT_PAYLOAD_TYPE is only added when the message has properties, and carries the
				// type after any marker adjustment.
				bridgeMessage.setObjectProperties(message.getProperties());
				bridgeMessage.setByteProperty("MQTT_PAYLOAD_TYPE",payloadType);
			}
			
			//Add properties based on MQTT properties
			if (message.getAppCorrelationId() != null) {
				bridgeMessage.setStringProperty("MQTT_APP_CORRELATION_ID", message.getAppCorrelationId());
			}
			
			if (message.getAppMessageId() != null) {
				bridgeMessage.setStringProperty("MQTT_APP_MESSAGE_ID", message.getAppMessageId());
			}
			
			if (message.getAppReplyToDestination() != null) {
				MqttDestination replyToDest = message.getAppReplyToDestination();
				bridgeMessage.setStringProperty("MQTT_APP_REPLY_NAME", replyToDest.getName());
				if (replyToDest instanceof MqttQueue) {
					bridgeMessage.setByteProperty("MQTT_APP_REPLY_TYPE", (byte) 1);
				} else {
					bridgeMessage.setByteProperty("MQTT_APP_REPLY_TYPE", (byte) 0);
				}
			}
			
			// A zero timestamp or expiry is taken to mean absent, so neither property is set for
			// it.
			if (message.getAppTimestamp() != 0L) {
				bridgeMessage.setLongProperty("MQTT_APP_TIMESTAMP", message.getAppTimestamp());
			}
			
			if (message.getExpiry() != 0L) {
				bridgeMessage.setExpiration(message.getExpiry());
				
				// Also set MQTT specific version of this value in case it needs to be put into another MQTT message.
				bridgeMessage.setLongProperty("MQTT_EXPIRY", message.getExpiry());
			}
			
			// Priority is always copied, cast to a byte, whether or not the sender set one.
			bridgeMessage.setByteProperty("JMSPriority", (byte) message.getPriority());
			
			// Get the flow that will receive the message
			String flowName = null;
			// Exact names are looked up first in the table matching the destination kind;
			// wildcards are only tried when that fails.
			if (destination instanceof MqttQueue) {
				flowName = (String)queueContext.get(destination.getName());
			} else {
				flowName = (String) topicContext.get(destination.getName());
			}
			if (flowName == null) {
				
				// Test to see if there is a wc match for the destination.
				Enumeration subscribedTopics = wildcardContext.keys();
				
				boolean match = false;
				String currentMatch = null;
				// Every wildcard key is tested and the most specific match kept, so the result
				// does not depend on the table's iteration order.
				while (subscribedTopics.hasMoreElements()) {
					String wildTopic = (String) subscribedTopics.nextElement();
					match = WildcardMatcher.matches(wildTopic, destination.getName());
					if (match) {
						// Find the most specific wildcard to use.
						currentMatch = getMostSpecificMatch(currentMatch,wildTopic);
					}	
				}
				// With no exact or wildcard match the message is logged as error 2201 and the
				// method returns without passing it on.
				if (currentMatch == null) {
					trace.traceTwoArgs((byte) 1,this,(short) 15213,pipeName,destination.getName());
					bridgeLog.error(2201L,new Object[] {pipeName,destination.getName()});
					return;
				}
				
				// If a wild card then look up the flow for it.
				flowName = (String) wildcardContext.get(currentMatch);
				
			}
			
			Flow flow = null;
			
			// Find the correct Flow object using the name of the Flow as a key
			Iterator i = flows.listIterator();
			// Flows are matched by name, and the loop stops at the first flow whose name equals
			// the one from the context tables.
			boolean notfound = true;
			while (i.hasNext() && notfound) {
				Flow f = (Flow) i.next();
				if (flowName.equals(f.getName())) {
					notfound = false;
					flow = f;
					break;
				}
			}
			
			// Extract the target destination from the Flow object and add it to the BridgeMessage.
			try {
				// If the flow has no target, getTarget throws and the message goes instead to a
				// bridge topic named like the arriving MQTT destination.
				BridgeDestination dest2 = flow.getTarget();
				bridgeMessage.setTarget(dest2);
			} catch (BridgeException e) {
				// No broker destination so add a topic with the same name as the MQTT topic. 
				String target = destination.getName();
				bridgeMessage.setTarget(bridgeMessage.createTopic(target));
			}
			
			// The message ID is read by casting to MqttReceivedMessage, so this relies on the
			// client delivering messages of that class.
			listener.handleInboundBridgeMessage(flow, bridgeMessage, String.valueOf(((MqttReceivedMessage)message).getMessageId()) );
			
			if ((trace.getTraceLevel() & 0x40) > 0) {
				trace.traceOneArg((byte) 64,this,(short) 15227,pipeName);
			}
			
		} catch (BridgeException e2) {
			// Errors during conversion or hand-off are traced with the destination and logged, and
			// the method returns normally to the client.
			trace.traceThreeArgs((byte) 1,this,(short) 15214,pipeName,destination.getName(),e2.getMessage());
			bridgeLog.error(2102L, new Object[] { pipeName });
		} catch (MqttException e) {	
			trace.traceFourArgs((byte) 1,this,(short) 15228,pipeName,destination.getName(),e.getMessage(),String.valueOf(e.getReasonCode()));
			bridgeLog.error(2102L, new Object[] { pipeName });
		}

	}

	/**
     * Return the more specific matching wildcard of the two specified.
     * Used in case there are two wildcards and message could match to either.
     * @param currentTopic
     * @param newTopic
     */
private String getMostSpecificMatch(String currentTopic, String newTopic) {
    // The first match, when currentTopic is still null, is returned as it is; later matches are
    // compared using the first piece each WildcardMatcher.wildcardChop returns.
    if (currentTopic != null) {
	    
	    // wcnCurrent holds the pieces of newTopic and wcnNew those of currentTopic, so the test
	    // below swaps to newTopic when its first piece is longer.
	    String [] wcnCurrent = WildcardMatcher.wildcardChop(newTopic);
	    String [] wcnNew = WildcardMatcher.wildcardChop(currentTopic);
	    
	    // If the new topic has more matching chars then swap over
	    // to the new topic
	    if (wcnCurrent[0].length() > wcnNew[0].length()) {
	        return newTopic;    
	    } else {
	    	
	    	// If same length then # is less specific
	    	if (newTopic.length() == currentTopic.length()) {
	    		// When the first pieces do not favour newTopic and both topics have equal length,
	    		// a trailing "+" beats a trailing "#"; for example "a/+" replaces "a/#", while any
	    		// other tie keeps currentTopic.
	    		if (newTopic.endsWith("+") && currentTopic.endsWith("#")) {
	    			return newTopic; 
	    		} else {
	    			return currentTopic;
	    		}
	    		
	    	// Otherwise keep the existing entry
	    	} else {
	    		return currentTopic;
	    	}    	    	
	    }

    }
    // Reached only for the first match, when there is nothing yet to compare against.
    return newTopic;
	}

	/**
	 * QoS 2 sends need no separate commit here, since handleOutboundBridgeMessage commits the
	 * broker and waits for delivery on each send.
	 */
	public void commitQOS2Send() throws BridgeException {
		// Nothing to do
	}
	
	/**
     * Output the current state data into the given stream at the given level of indentation - as XML.
     * <p>
     *
     * @param stream     The Writer to write the item to.
     * @param indentLevel The starting level of indentation.
     * @param indentString String.
     *                     This is a String to use for each level of indentation.
     *
     * @throws IOException may result from calling these methods in this class.
     *                     This is thrown back to the caller for decision and handling there as appropriate.
     */
	public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException {
        // Writes state, purging, pipe name and the three flags as items under one mqtt-connector
        // element.
        String XML_TAG_NAME_MQTTCONNECTOR_INFO = "mqtt-connector";

        XMLWriter connectorInfoXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_MQTTCONNECTOR_INFO);

        connectorInfoXML.tagStart(); //opens <mqtt-connector>

        // A RuntimeException while writing items is recorded through connectorInfoXML.error, and
        // the closing tag is still written so the snapshot stays well formed.
        try{
            if (state == TERMINATED) {
                connectorInfoXML.item("state","TERMINATED");
            } else if ( state == INITIALIZED ) {
                connectorInfoXML.item("state","INITIALIZED");
            }
            connectorInfoXML.item("purging",String.valueOf(purging));
            connectorInfoXML.item("pipe-name",pipeName);

            connectorInfoXML.item("Already-Notified",String.valueOf(alreadyNotified));
            connectorInfoXML.item("Connection Lost",String.valueOf(connectionLost));
            connectorInfoXML.item("Delete Pipe Flag",String.valueOf(deletePipe));

        } catch (RuntimeException re) {
            // Any IOException from the writer is not caught here and passes to the caller.
            connectorInfoXML.error(re);
        }

        connectorInfoXML.tagEnd(); //closes </mqtt-connector>
    }

	/**
	 * A failed delivery is only traced with the exception's message and reason code; the sender
	 * learns of it through its own token.
	 */
	public void deliveryFailed(MqttDeliveryToken token, MqttException exception) {
		trace.traceThreeArgs((byte) 1,this,(short) 15237,pipeName,exception.getMessage(),String.valueOf(exception.getReasonCode()));
	}

	/**
	 * This connector keeps no sync queue, so it always reports that nothing was removed.
	 */
	public boolean removeSyncQMessage() throws BridgeException {
		return false;
	}
	
	/**
	 * Returns moduleSync, the same monitor connect, startListening and shutdown hold, so the
	 * caller can keep those steps from running while it holds the lock.
	 */
	public Object acquireConnectorLock() {
		return moduleSync;
	}
	
	/**
	 * This connector never pauses, so it always reports false.
	 */
	public boolean isPaused() {
		return false;
	}
	
	/**
	 * Always reports success without touching the pipe or broker.
	 */
	public boolean clearOutstandingOutgoingMessages(Pipe pipe, BrokerConnection broker) throws BridgeException {
		return true;
	}
	
	/**
	 * With no sync queue there is never a message to process, so null is returned.
	 */
	public Object processSyncQMessage() throws BridgeException{
		return null;
	}
	
	public void sendSyncQMessage(Object messageState) throws BridgeException{
		
	}

	public void clearIncomingMessage(BridgeDestination queue, MessageState state) throws BridgeException {
		
	}
	
	/**
	 * Does nothing for this connector.
	 */
	public void handleOutboundBridgeMessage(BridgeMessage message, boolean b)
		throws BridgeException {
		
	}
	
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class fails as an
     * unchecked Error at init or during the connector switch rather than as a BridgeException.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


}
