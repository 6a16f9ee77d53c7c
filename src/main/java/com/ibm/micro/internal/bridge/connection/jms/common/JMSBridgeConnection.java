/*
 * Abstract base for a link between a broker pipe and a JMS provider. Subclasses supply the
 * connection factory, the sync-queue and dead-letter destinations, destination creation and
 * shutdown. This class does the rest: it opens one connection, a transacted and a non-transacted
 * sending session, and a producer and selective consumer on the sync queue. It also creates one
 * JMSBridgeMessageListener per inbound flow. Outbound BridgeMessages are turned into JMS messages
 * and sent on the session their QoS selects, while inbound JMS messages are turned back into
 * BridgeMessages for the BridgeConnectionListener. A boolean flag kept on a sync-queue message
 * lets restart recovery decide whether an interrupted QoS 2 send must be republished. Calls go
 * init, then connect, then startListening, then shutdown or disconnect, with the state field
 * rejecting calls made out of that order.
 */
package com.ibm.micro.internal.bridge.connection.jms.common;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.bridge.BridgeConnection;
import com.ibm.micro.internal.bridge.BridgeConnectionListener;
import com.ibm.micro.internal.bridge.BridgeMessageProvider;
import com.ibm.micro.internal.bridge.Flow;
import com.ibm.micro.internal.bridge.NotificationSettings;
import com.ibm.micro.internal.bridge.Pipe;
import com.ibm.micro.internal.bridge.State;
import com.ibm.micro.internal.bridge.config.BridgeProperties;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.payloads.MapPayload;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.payloads.ObjectPayload;
import com.ibm.micro.payloads.PayloadFactory;
import com.ibm.micro.payloads.StreamPayload;
import com.ibm.micro.payloads.TextPayload;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.MqttDirectException;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * An instance of an JMSBridgeConnection is the means for an application to
 * communicate over a JMS connection.
 * <p>
 * This implementation will need to know about the JMS provider environment 
 */
public abstract class JMSBridgeConnection 
					  implements BridgeConnection, ExceptionListener {
		
	/**
	 * Name of the boolean property on the sync-queue message that carries the alternating state
	 * flag which recovery compares against the broker's stored JMSState.
	 */
	protected static final String MESSAGE_STATE = "msgState";
	public static final String PROPERTY_JMS_SELECTOR = "jmsSelector";
	protected static final String PROPERTY_SYNC_Q_NAME = "syncQName";
	protected static final String PROPERTY_DEAD_LTR_DEST = "deadLetterQueue";
	/**
	 * Used both as the property key for the JMS message id header and as the field name in the
	 * selector built by clearIncomingMessage.
	 */
	private static final String JMS_MSG_ID = "JMSMessageID";
	
	/**
	 * These four fields are not assigned in this class; writeStateSnapshot reports whatever values
	 * they hold.
	 */
	protected String syncQName;
	protected String dldName;
	protected boolean initialised = false;
	protected String errorConnecting = null;
	
	/**
	 * Lifecycle values: TERMINATED until initialise obtains a factory, INITIALIZED afterwards,
	 * DISCONNECTING once disconnect starts, and TERMINATED again after shutdown; connect rejects
	 * TERMINATED and startListening also rejects DISCONNECTING.
	 */
	private static volatile int TERMINATED = 0;
	private static int INITIALIZED = 1;
	private static int DISCONNECTING = 2;
	
	private int state = TERMINATED;

	protected IComponentLog bridgeLog = null;
	protected Trace trace = null;
	protected String brokerName = null;
	
	protected ConnectionFactory connectionFactory;
	protected BridgeConnectionListener listener;
	protected String pipeName;
	
	/**
	 * Flow list taken from the init parameters; startListening builds listeners only for its
	 * inbound entries and findFlow searches it by name.
	 */
	Vector flows = null;
	/**
	 * Last flow returned by findFlow, checked first so repeated lookups of the same name skip the
	 * scan.
	 */
	Flow cachedFlow = null;
	
	/**
	 * QoS 2 messages, the sync-queue producer and consumer, recovery commits and
	 * clearIncomingMessage all share this one session, so one commit covers every pending
	 * operation on it.
	 */
	protected Session sendingTransactedSession = null;
	private Session sendingNonTransactedSession = null;
	
	/**
	 * Producer cache for the transacted session keyed by "type:name"; a new empty table is created
	 * on every connect.
	 */
	private Hashtable sendingTransactedMessages = null;
	private MessageProducer sendingSyncQMessages = null;
	private MessageProducer sendingDeadLetterMessages = null;

	/**
	 * Consumer on the sync queue filtered by getSyncQSelector, so each pipe and broker pair reads
	 * only its own state message.
	 */
	protected MessageConsumer receivingSyncQMessages = null;
		
	protected Destination syncQDestination = null;
	/**
	 * Set only briefly while testTransactedDLDestinationExists probes the dead-letter destination,
	 * then cleared again.
	 */
	private Destination deadLetterDestination = null;
	private Hashtable sendingNonTransactedMessages = null;
	private Connection connection = null;

	private String clientID = null;
	private String username = null;
	private String password = null;	
	/**
	 * Maps flow name to its JMSBridgeMessageListener; it is null whenever the connection is not
	 * listening, and lookupListener then fails.
	 */
	private Hashtable listenerTable = null;
	/**
	 * When true, QoS 2 sends, sync-queue processing and QoS 2 recovery are refused with an error
	 * instead of being attempted.
	 */
	protected boolean closeIfQoS2Unsupported = false;
	
	/**
	 * subscriberWaitObject parks startListening until stopListening or onException wakes it;
	 * stopObject keeps startListening and shutdown from interleaving; callbackObject keeps inbound
	 * delivery and the stopping of listeners in disconnect from overlapping.
	 */
	private Object subscriberWaitObject = new Object();
	private Object stopObject = new Object();
	private Object callbackObject = new Object();
	
	/**
	 * Set by stopListening so that a startListening reaching its wait afterwards returns at once
	 * instead of blocking on a notify that has already happened.
	 */
	private boolean alreadyNotified = false;
	/**
	 * Set by onException and reset by init; when set, shutdown disconnects quietly and skips
	 * internalShutdown.
	 */
	private boolean connectionLost = false;
	private boolean deletePipe = false;
	
	/**
	 * Message created or reused by processSyncQMessage and sent by sendSyncQMessage, so
	 * processSyncQMessage must run first; disconnect drops it.
	 */
	private javax.jms.Message syncQMsg;

	/**
	 * Throttle state for validateJmsPropertyKey: the number of rejected keys since the last log
	 * line and the time of that line.
	 */
	private short numInvalidJmsKeys = 0;
	private long timeOfLastInvalidJmsKeyLog = 0L;

	/**
	 * When true, a JMS failure converted by convertJMSException also tells the listener the
	 * connection closed; it stays at the last value passed to handleOutboundBridgeMessage.
	 */
	private boolean reconnectOnFailure = true;

	/**
	 * Reads logging, trace, broker name, credentials and the flow list from the parameters, then
	 * lets initialise create the factory; connect fails until this has succeeded.
	 */
	public void init(Hashtable params) throws BridgeException {
		
		this.bridgeLog = (IComponentLog)params.get("BridgeLog");
		this.trace = (Trace)params.get("Trace");	
		this.brokerName = (String)params.get("Name");
		clientID = (String)params.get(BridgeProperties.CLIENT_ID_KEY);
		username = (String)params.get("username");
		password = (String)params.get("password");
		flows = (Vector)params.get(BridgeProperties.FLOW_OBJECTS_KEY);
		
		// Cleared so that a re-initialised connection takes the normal shutdown path again.
		connectionLost = false;
		
		initialise(params);
	}
	
	/**
	 * Overrides BridgeConnection method
	 */
	public void generateCorrelationID(Pipe pipe)    throws BrokerComponentException, MqttDirectException{
	}

	/**
	 * state moves to INITIALIZED only when the subclass returns a factory; a JMSException leaves
	 * it unchanged and is rethrown as a BridgeException that carries the full cause chain.
	 */
	protected void initialise(Hashtable params) throws BridgeException {
		this.pipeName = (String)params.get(BridgeProperties.PIPE_NAME_KEY);

		try {
			this.connectionFactory = initialiseConnectionFactory(params);	
			state = INITIALIZED;
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15503, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			// Recursive, so every linked cause appears in the error text, not just the first.
			appendCauseMessages(buf, jmsException, true);
			BridgeException be = new BridgeException(3011L, new Object[] {pipeName, buf.toString()});
			be.initCause(jmsException);
			throw be;
		}
	}

	protected abstract ConnectionFactory initialiseConnectionFactory(Hashtable params) throws JMSException, BridgeException;

	/**
	 * Add a listener to this connection
	 */
	public void addBridgeConnectionListener(BridgeConnectionListener newListener) throws BridgeException {
		// The listener is stored before generateCorrelationID runs, and it must also be a Pipe or
		// the cast fails.
		this.listener = newListener;
		
		try {
			generateCorrelationID((Pipe)listener);
		} catch (BrokerComponentException e) {
			throw new BridgeException(3016L, new Object[] {e});
		} catch (MqttDirectException e) {
			throw new BridgeException(3016L, new Object[] {e});
		}
		
	}
		
	/**
	 * Connect to the JMS provider and create the sessions, producers and
	 * consumers used by this connection.
	 */
	public void connect() throws BridgeException {
		// Rejects a connection that init never initialised, or one that shutdown has terminated.
		if (state == TERMINATED)
			throw new BridgeException(2118L);
		
		trace.traceOneArg((byte) 1, this, (short) 15504, pipeName);
		// Fresh producer caches so that producers bound to sessions of an earlier connection are
		// not reused.
		sendingTransactedMessages = new Hashtable();
		sendingNonTransactedMessages = new Hashtable();

		try {
	
			// With no credentials the default connection is used; with both, an authenticated one;
			// supplying only one of the two is rejected.
			if (username == null && password == null) {
				this.connection = connectionFactory.createConnection();
			} else if (username == null) {
				throw new BridgeException(3110L, new Object[] { pipeName });
			} else if (password == null) {
				throw new BridgeException(3111L, new Object[] { pipeName });
			} else { 
				this.connection = connectionFactory.createConnection(username, password);
			}			
			
			// Without a provider-assigned client ID the name is the broker name followed by the
			// pipe name, for example broker "B1" and pipe "P1" give "B1P1".
			if (connection.getClientID() == null) {
				connection.setClientID(new StringBuffer().append(brokerName).append(pipeName).toString());
			}
			
			// Registers this object so provider-side failures reach onException.
			connection.setExceptionListener(this);
		
			trace.traceOneArg((byte) 16, this, (short) 15505, pipeName);
			// Sessions come first because the sync-queue destination, its producer and consumer,
			// and the dead-letter probe all need the transacted session.
			createTransactedSessionForSending();
			trace.traceOneArg((byte) 16, this, (short) 15506, pipeName);
			createNonTransactedSessionForSending();
			trace.traceOneArg((byte) 16, this, (short) 15507, pipeName);
			createTransactedSyncQDestination();
			trace.traceOneArg((byte) 16, this, (short) 15508, pipeName);
			createTransactedSyncQProducer();
			trace.traceOneArg((byte) 16, this, (short) 15509, pipeName);
			createTransactedSyncQConsumer();
			trace.traceOneArg((byte) 16, this, (short) 15510, pipeName);
			testTransactedDLDestinationExists();
			
			// Delivery starts only after every session, producer and consumer exists.
			connection.start();
			
			trace.traceOneArg((byte) 1, this, (short) 15511, pipeName);
		} catch (BridgeException bridgeException) {
			closeJMSObjects();
			throw bridgeException;
		} catch (JMSException jmsException) {

			// Releases whatever was created before the failure so a retry starts from nothing.
			closeJMSObjects();
			
			trace.traceTwoArgs((byte) 1, this, (short) 15512, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			// Non-recursive, so only the first linked cause is appended to the message.
			appendCauseMessages(buf, jmsException, false);
			BridgeException be = new BridgeException(3016L, new Object[] {pipeName, buf.toString()});
			be.initCause(jmsException);
			be.setMessage(bridgeLog);
			throw be;			
		}
	}

	private void createTransactedSessionForSending() throws JMSException {
		if (connection != null) {
			// Transacted sending session; sends on it take effect only on commit, and JMS ignores
			// the acknowledge mode for transacted sessions.
			sendingTransactedSession = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
		}
	}

	private void createNonTransactedSessionForSending() throws JMSException {
		if (connection != null) {
			sendingNonTransactedSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		}
	}

	/**
	 * If the subclass returns no sync-queue destination, syncQDestination stays null, so the
	 * producer and consumer steps that follow skip themselves.
	 */
	private void createTransactedSyncQDestination() throws JMSException, BridgeException {
		if (sendingTransactedSession != null) {
			
			BridgeDestination qp = getSyncQDestination();
			if (qp == null) {
				return;
			}
		
			try {
				syncQDestination = createDestination(sendingTransactedSession, qp);
			} catch (InvalidDestinationException ide) {
				trace.traceTwoArgs((byte) 1, this, (short) 15513, pipeName, ide);
				BridgeException be = new BridgeException(3007L, new Object[] {pipeName, qp.getName(), ide});
				be.initCause(ide);
				be.setMessage(bridgeLog);
				throw be;
			}
		}
	}
	
	/**
	 * Probes the dead-letter destination by creating a producer for it and closing it at once,
	 * clearing the fields again; an invalid destination becomes a logged BridgeException that
	 * aborts connect.
	 */
	protected void testTransactedDLDestinationExists() throws JMSException, BridgeException {
		if (sendingTransactedSession != null) {
			
			BridgeDestination dld = getDeadLetterDestination();
			
			try {
				deadLetterDestination = createDestination(sendingTransactedSession, dld);
				if (sendingTransactedSession != null && deadLetterDestination != null) {
					
					sendingDeadLetterMessages = sendingTransactedSession.createProducer(deadLetterDestination);
					sendingDeadLetterMessages.close();
				}
				sendingDeadLetterMessages = null;
				deadLetterDestination = null;
			} catch (InvalidDestinationException ide) {
				trace.traceTwoArgs((byte) 1, this, (short) 15514, pipeName, ide);
				BridgeException be = new BridgeException(3036L, new Object[] {pipeName, dld.getName(), ide});
				be.initCause(ide);
				be.setMessage(bridgeLog);
				throw be;
			}
		}
	}

	protected abstract BridgeDestination getSyncQDestination() throws BridgeException;

	protected abstract BridgeDestination getDeadLetterDestination() throws BridgeException;

	protected abstract Destination createDestination(Session session,
			BridgeDestination bridgeDestination) throws JMSException,
			BridgeException;

	/**
	 * Producer used by sendSyncQMessage; it is created only when both the session and the
	 * sync-queue destination exist.
	 */
	private void createTransactedSyncQProducer() throws JMSException {
		if (sendingTransactedSession != null & syncQDestination != null) {
			sendingSyncQMessages = sendingTransactedSession.createProducer(syncQDestination);
		}
	}

	private void createTransactedSyncQConsumer() throws JMSException {
		if (sendingTransactedSession != null & syncQDestination != null) {
			String selector = null;

			try {
				// A selector failure is logged with ffdc and leaves the selector null, so the
				// consumer then receives every message on the sync queue.
				selector = getSyncQSelector();
			} catch (BrokerComponentException e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15702, pipeName, e);
				bridgeLog.ffdc(e, true);
			}
			
			// Bit 0x40 of the trace level gates this trace so the selector string is not passed
			// when that level is off.
			if ((trace.getTraceLevel() & 0x40) > 0)
				trace.traceTwoArgs((byte) 64, this, (short) 15674, pipeName, selector);
			
			this.receivingSyncQMessages = sendingTransactedSession.createConsumer(syncQDestination, selector);
		} else
			trace.traceOneArg((byte) 1, this, (short) 15626, pipeName);
	}

	/**
	 * Creates a message listener for every inbound flow.
	 * 
	 * @param purging
	 */
	private void startListening(boolean purging) throws BridgeException {
		
		// Replaces any earlier table; the purging flag is passed unchanged to every listener, and
		// unsubscribe passes true.
		this.listenerTable = new Hashtable();
		Enumeration sourceQueuesEnum = flows.elements();
		Flow flow = null;
		
		try {
			// Stop the connection to avoid having to start and stop each
			// listener individually
			connection.stop();
			
			// Outbound flows are skipped, so the table holds only flows that receive from JMS.
			while (sourceQueuesEnum.hasMoreElements()) {

				flow = (Flow) sourceQueuesEnum.nextElement();
				if (!flow.isInbound())
					continue;
				
				JMSBridgeMessageListener listener = new JMSBridgeMessageListener(flow, connection, this, purging);
				listenerTable.put(flow.getName(), listener);
				trace.traceTwoArgs((byte) 16, this, (short) 15515, pipeName, flow.getName());
			}
			
			connection.start();
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15516, pipeName, e);
			bridgeLog.error(e.getMsgId(), e.getInserts(), e.getCause());
			throw new BridgeException(3105L, new Object[] { pipeName, flow.getName()});
		} catch (JMSException jmsException) {
			trace.traceThreeArgs((byte) 1, this, (short) 15516, pipeName, jmsException, jmsException.getLinkedException());
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			throw new BridgeException(3105L, new Object[] { pipeName, (flow == null) ? "" : flow.getName(), buf.toString()});
		}
	}
	
	/**
	 * Closes in dependency order: consumer and producer, then sessions, then connection. Each
	 * close failure is traced and ignored, and each field is nulled so later null checks skip it.
	 */
	private void closeJMSObjects() {
		if (sendingSyncQMessages != null) {
			try {
				sendingSyncQMessages.close();
			} catch (JMSException jmse) {
				trace.traceTwoArgs((byte) 1, this, (short) 15693, pipeName, jmse);
			}
			sendingSyncQMessages = null;
		}
		
		if (receivingSyncQMessages != null) {
			try {
				receivingSyncQMessages.close();
			} catch (JMSException jmse) {
				trace.traceTwoArgs((byte) 1, this, (short) 15690, pipeName, jmse);
			}
			receivingSyncQMessages = null;
		}
		
		if (sendingTransactedSession != null) {
			try {
				sendingTransactedSession.close();
			} catch (JMSException jmse) {
				trace.traceTwoArgs((byte) 1, this, (short) 15691, pipeName, jmse);
			}
			sendingTransactedSession = null;
		}
		
		if (sendingNonTransactedSession != null) {
			try {
				sendingNonTransactedSession.close();
			} catch (JMSException jmse) {
				trace.traceTwoArgs((byte) 1, this, (short) 15692, pipeName, jmse);
			}
			sendingNonTransactedSession = null;
		}
		
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException jmse) {
				trace.traceTwoArgs((byte) 1, this, (short) 15675, pipeName, jmse);			
			}
			connection = null;
		}
	}
	
	/**
	 * Start listening for broker events
	 */
	public void startListening() throws BridgeException {
		// Holds stopObject so a concurrent shutdown cannot run between creating the listeners and
		// attaching their message listeners.
		synchronized (stopObject) {
			if (state == DISCONNECTING || state == TERMINATED)
				throw new BridgeException(2118L);		
			
			// Creates the per-flow listener objects while the connection is stopped; they are not
			// yet receiving.
			startListening(false);
			
			try
			{
				// Outstanding messages are cleared before any message listener is attached; on
				// failure the listeners are stopped, JMS objects closed and the original exception
				// rethrown.
				listener.clearOutstandingMessages();
			}
			catch(BridgeException bridgeException)
			{
				stopListening();
				closeJMSObjects();
				
				bridgeLog.info(2603L, new Object[]{pipeName});
				
				throw bridgeException;
			}
			
			try {
							
				// Stopping the connection while attaching means no flow receives until every
				// flow's message listener is in place.
				connection.stop();
				
				Enumeration listeners = listenerTable.elements();
				while (listeners.hasMoreElements()) {
					JMSBridgeMessageListener listener = (JMSBridgeMessageListener)listeners.nextElement();
					listener.createMessageListeners();
				}
	
				connection.start();
				
			} catch (JMSException jmsException) {
				trace.traceOneArg((byte) 1, this, (short) 15706, jmsException.toString());
	
				StringBuffer buf = new StringBuffer();
				appendCauseMessages(buf, jmsException, true);
				BridgeException be = new BridgeException(3101L, new Object[] { pipeName, buf.toString() });
				be.initCause(jmsException);
				throw be;
			}
			
			// Tells the pipe that the connection is up only after all listeners are attached.
			this.listener.notifyConnected();
		}
		
		// Blocks the calling thread after connecting until stopListening or onException notifies;
		// an interrupt also ends the wait silently.
		synchronized (subscriberWaitObject) {
			try {
				if (!alreadyNotified)
					subscriberWaitObject.wait();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Stop listening for broker events
	 */
	public void stopListening() throws BridgeException {
		
		// Stops each flow's listener; the first failure throws at once, so the remaining listeners
		// stay active and the table is not cleared.
		if (listenerTable != null) {
			Enumeration listeners = listenerTable.elements();
			while (listeners.hasMoreElements()) {
				
				JMSBridgeMessageListener listener = (JMSBridgeMessageListener)listeners.nextElement();
				try {
					listener.stopListening();
				} catch (JMSException e) {
					trace.traceTwoArgs((byte) 1, this, (short) 15541, pipeName, e);
					if (e.getLinkedException() != null) {
						trace.traceTwoArgs((byte) 1, this, (short) 15744, pipeName, e.getLinkedException().getMessage());				
					}
					BridgeException be = new BridgeException(3106L, new Object[] { pipeName, listener.getFlowName(), e });
					be.initCause(e);
					throw be;
				}
			}
		}
		
		listenerTable = null;
		
		// Sets alreadyNotified as well as notifying, so a startListening that has not yet reached
		// its wait does not block afterwards.
		synchronized(subscriberWaitObject)
		{
			subscriberWaitObject.notifyAll();
			alreadyNotified = true;
		}
	}

	/**
	 * Unsubscribe from all subscriptions
	 */
	public void unsubscribe() throws BridgeException {
		
		// When not listening, listeners are first created in purging mode so every flow can be
		// unsubscribed. A failure to stop the connection is held and thrown after all
		// unsubscribes, while an unsubscribe failure throws immediately.
		JMSException lastException = null;
		
		if (listenerTable == null)
			startListening(true);
			
		try {
			if (connection != null)
				connection.stop();
		} catch (JMSException e) {
			lastException = e;
			
			trace.traceTwoArgs((byte) 1, this, (short) 15746, pipeName, e);
			if (e.getLinkedException() != null) {
				trace.traceTwoArgs((byte) 1, this, (short) 15753, pipeName, e.getLinkedException().getMessage());
			}
		}
		
		Enumeration listeners = listenerTable.elements();
		while (listeners.hasMoreElements()) {
			
			JMSBridgeMessageListener listener = (JMSBridgeMessageListener)listeners.nextElement();
			try {
				listener.unsubscribe();
			} catch (JMSException e) {
				if (e.getLinkedException() == null) {
					trace.traceTwoArgs((byte) 1, this, (short) 15542, pipeName, e);	
				} else {
					trace.traceThreeArgs((byte) 1, this, (short) 15570, pipeName, e, e.getLinkedException().getMessage());							
				}
				
				BridgeException be = new BridgeException(3107L, new Object[] {pipeName, listener.getFlowName(), e});
				be.initCause(e);
				throw be;
			}
		}
		
		listenerTable = null;

		if (lastException != null) {
			BridgeException be = new BridgeException(3107L, new Object[] {pipeName, lastException});
			be.initCause(lastException);
			throw be;
		}	
	}
	
	/**
	 * Disconnect from the JMS provider
	 */
	public void disconnect() throws BridgeException {
		// Delegates with error logging on for session close failures.
		disconnect(true);
	}
	
	/**
	 * Disconnect from the JMS provider
	 */
	public void disconnect(boolean displayErrorMessages) throws BridgeException {		
		// Marks DISCONNECTING first so startListening refuses from here on. Failures from each
		// close step are kept in lastException, the last one wins, and it is thrown only after
		// every step has been tried.
		if (state == TERMINATED)
			throw new BridgeException(2118L);
		
		state = DISCONNECTING;
		
		JMSException lastException = null;
		
		try {
			//stop the connection
			if (connection != null)
				connection.stop();
		} catch (JMSException e) {
			lastException = e;
			
			trace.traceTwoArgs((byte) 1, this, (short) 15742, pipeName, e);
			if (e.getLinkedException() != null) {
				trace.traceTwoArgs((byte) 1, this, (short) 15743, pipeName, e.getLinkedException().getMessage());
			}
		}
		
		// stop all listeners 
		try
		{
			// Holding callbackObject waits for any incomingMessageArrived in progress to finish
			// before listeners stop.
			synchronized (callbackObject)
			{
				stopListening();
			}
		}
		catch(BridgeException e)
		{
			// A listener stop failure caused by JMS is only recorded so the closes still run; any
			// other BridgeException aborts the disconnect here.
			if(e.getCause() instanceof JMSException)
				lastException = (JMSException)e.getCause();
			else
				throw e;
		}

		try {
			// The held sync message belongs to the transacted session about to be closed, so it is
			// dropped.
			syncQMsg = null;

			if (sendingSyncQMessages != null) {
			
				try {
					// close the producer for the sync q
					sendingSyncQMessages.close();
								
				} catch (JMSException e) {
					lastException = e;
					
					trace.traceTwoArgs((byte) 1, this, (short) 15750, pipeName, e);
					if (e.getLinkedException() != null) {
						trace.traceTwoArgs((byte) 1, this, (short) 15749, pipeName, e.getLinkedException().getMessage());
					}
				}
			}
						
			if (receivingSyncQMessages != null) {
				try {
					// close the consumer for the sync q
					receivingSyncQMessages.close();
	
				} catch (JMSException e) {
					lastException = e;
					
					trace.traceTwoArgs((byte) 1, this, (short) 15748, pipeName, e);
					if (e.getLinkedException() != null) {
						trace.traceTwoArgs((byte) 1, this, (short) 15747, pipeName, e.getLinkedException());
					}
				}
			}
			
			try {
				if (sendingNonTransactedSession != null)
					// close the non-transacted session
					sendingNonTransactedSession.close();

			} catch (JMSException e) {
				lastException = e;
				
				trace.traceTwoArgs((byte) 1, this, (short) 15755, pipeName, e);
				if (e.getLinkedException() != null) {
					trace.traceTwoArgs((byte) 1, this, (short) 15756, pipeName, e.getLinkedException().getMessage());
				}
				
				// shutdown passes false after a lost connection, where close errors are expected,
				// so they are traced but not logged.
				if (displayErrorMessages) {
					bridgeLog.error(3006L, new Object[]{pipeName, e});
				}
			}
			
			try {
				if (sendingTransactedSession != null)
					// close the transacted session
					sendingTransactedSession.close();
			
			} catch (JMSException e) {
				lastException = e;
				
				trace.traceTwoArgs((byte) 1, this, (short) 15757, pipeName, e);
				if (e.getLinkedException() != null) {
					trace.traceTwoArgs((byte) 1, this, (short) 15758, pipeName, e.getLinkedException().getMessage());
				}
				
				if (displayErrorMessages) {
					bridgeLog.error(3006L, new Object[]{pipeName, e});
				}

			}
			
			// A failure here is not deferred and is thrown at once, replacing any earlier recorded
			// failure.
			if (connection != null)
				// close the connection
				connection.close();
			
		} catch (JMSException e) {
			if (e.getLinkedException() == null) {
				trace.traceTwoArgs((byte) 1, this, (short) 15568, pipeName, e);	
			} else {
				trace.traceThreeArgs((byte) 1, this, (short) 15569, pipeName, e, e.getLinkedException().getMessage());							
			}
			throw new BridgeException(2098L, new Object[] {pipeName, e.getMessage()});
		}

		if (lastException != null) {
			throw new BridgeException(2098L, new Object[] {pipeName, lastException.getMessage()});
		}
	}	
	

	/**
	 * This is called from the broker component when the broker has data to pass
	 * to the bridge. In this case we have received data from the broker
	 * component and are passing it on to JMS component. It may be transacted
	 * JMS.
	 * 
	 * @param message
	 * @return boolean returns true indicate happy with message false to say no.
	 */
	public boolean handleOutboundBridgeMessage(BridgeMessage message) 
				throws BridgeException {
		
		// QoS values outside 0 to 2 are rejected before any conversion or send.
		int qos = message.getQoS();
		switch (qos)
		{
			case 0:
				return handleQoS0Send(message);
			case 1:
				return handleQoS1Send(message);
			case 2:
				return handleQoS2Send(message);
			default:
				throw new BridgeException(3013L, new String[] {pipeName, String.valueOf(qos)});
		}	
	}
	


	/**
	 * QoS 0 is best effort: a conversion or send failure is logged and reported as false instead
	 * of thrown.
	 */
	private boolean handleQoS0Send(BridgeMessage outboundMessage)
			throws BridgeException {
		
		try {
			sendMessageToJMS(outboundMessage);
		} catch (BridgeException e) {
			// need to cope with failure
			trace.traceTwoArgs((byte) 16, this, (short) 15500, pipeName, e.toString());
			bridgeLog.error(e.getMsgId(), e.getInserts());
			return false;
		}
		
		return true;
	}

	/**
	 * QoS 1 failures propagate as the BridgeException raised by convertJMSException.
	 */
	private boolean handleQoS1Send(BridgeMessage outboundMessage) throws BridgeException {
		return sendMessageToJMS(outboundMessage);	
	}

	
	/**
	 * QoS 2 is refused when closeIfQoS2Unsupported is set; otherwise any send failure propagates
	 * as an exception and success returns true.
	 */
	private boolean handleQoS2Send(BridgeMessage outboundMessage)
			throws BridgeException {
		
		if (closeIfQoS2Unsupported) {
			bridgeLog.error(3023L, new Object[]{pipeName});
			return false;
		}
				
		sendMessageToJMS(outboundMessage);
		return true;
	}
	
	/** {@inheritDoc}
	 * Overrides {@link BridgeConnection#handleOutboundBridgeMessage(BridgeMessage, boolean)}
	 */
	public void handleOutboundBridgeMessage(BridgeMessage message, boolean reconnectOnFailure)	throws BridgeException {
		// The flag stays set for later calls too, not just this message.
		this.reconnectOnFailure = reconnectOnFailure;
		handleOutboundBridgeMessage(message);
	}

	/**
	 * There are three paths. Already terminated: only internalShutdown. Connection lost: optional
	 * unsubscribe, quiet disconnect with errors swallowed, and no internalShutdown. Normal:
	 * optional unsubscribe, then disconnect, where errors abort before the state changes, then
	 * internalShutdown.
	 */
	public String shutdown(NotificationSettings status) throws BridgeException {
		synchronized(stopObject) {
			if (state == TERMINATED) {
				return internalShutdown(status);
			} else if (connectionLost) {
				if (deletePipe)
					unsubscribe();
				
				try {
					disconnect(false);
				} catch (BridgeException e) {
					
				}
				state = TERMINATED;
				return "disconnect.message";
			} else {
				if (deletePipe)
					unsubscribe();
				
				disconnect();
				state = TERMINATED;
				return internalShutdown(status);
			}
		
		}
	}

	/**
	 * When set before shutdown, shutdown unsubscribes every flow before disconnecting.
	 */
	public void setDeletePipe(boolean del) {
		deletePipe = del;
	}

	/**
	 * Called on shutdown of a connection to JMS
	 */
	protected abstract String internalShutdown(NotificationSettings status);

	/**
	 * Marks the connection as lost, wakes a blocked startListening, then lets handleOnException
	 * log and tell the listener; subclasses can override that last step.
	 */
	public void onException(JMSException exception) {
		trace.traceTwoArgs((byte) 1, this, (short) 15598, pipeName, exception.getMessage());

		connectionLost = true;
		
		synchronized(subscriberWaitObject) {
			subscriberWaitObject.notifyAll();
		}
				
		handleOnException(exception);
	}

	/**
	 * Ends by throwing a BridgeException built from the full cause chain; the listener is told the
	 * connection closed first only when reconnectOnFailure is set.
	 */
	protected void convertJMSException(JMSException jmsException) throws BridgeException {
		
		if (jmsException.getLinkedException() != null) {
			trace.traceOneArg((byte) 1, this, (short) 15669, jmsException.getLinkedException().getMessage());
		}
	
		if (reconnectOnFailure) {
			listener.connectionClosed();
		}
		
		StringBuffer buf = new StringBuffer();
		appendCauseMessages(buf, jmsException, true);
		throw new BridgeException(3029L, new Object[] { pipeName, buf.toString() });
	}
	
	/**
	 * Convert the message from our internal format into the external format and
	 * send it to the JMS component.
	 * 
	 * @param retrievedMessage
	 */
	public boolean sendMessageToJMS(BridgeMessage retrievedMessage)
			throws BridgeException {

		// Conversion picks the session by the same QoS as the producer chosen below, so the
		// message and its producer belong to the same session.
		Message jmsMessage = convertToJMS(retrievedMessage);
		int qos = retrievedMessage.getQoS();
		BridgeDestination dest = retrievedMessage.getTarget();
	
		try {
			
			// The time-to-live comes from the copied header values, and a negative result becomes
			// 0, which JMS treats as no expiry. For example, expiration 5000 and timestamp 2000
			// give 3000 ms, while expiration 0 and timestamp 2000 give -2000, clamped to 0.
			long ttl = jmsMessage.getJMSExpiration()-jmsMessage.getJMSTimestamp();
			ttl = ((ttl < 0) ? 0 : ttl);
			
			MessageProducer targetMsgProducer;
			
			// A QoS outside 0 to 2 sends nothing and still returns true;
			// handleOutboundBridgeMessage rejects such values earlier.
			switch (qos) {
			case 0:

				// QoS 0: non-transacted producer and a non-persistent delivery mode.
				targetMsgProducer = getNonTransactedMessageProducerFor(dest);
				jmsMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				targetMsgProducer.send(jmsMessage,
									   jmsMessage.getJMSDeliveryMode(), 
									   jmsMessage.getJMSPriority(),
									   ttl);
				break;
			case 1:
				// QoS 1: non-transacted producer and a persistent delivery mode, with no commit
				// needed.
				targetMsgProducer = getNonTransactedMessageProducerFor(dest);
				// Set the delivery mode to persistent
				jmsMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
				targetMsgProducer.send(jmsMessage,
						   			   jmsMessage.getJMSDeliveryMode(), 
						   			   jmsMessage.getJMSPriority(),
						   			   ttl);
				break;
			case 2:
				targetMsgProducer = getTransactedMessageProducerFor(dest);
				jmsMessage.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
				targetMsgProducer.send(jmsMessage,
						   			   jmsMessage.getJMSDeliveryMode(), 
						   			   jmsMessage.getJMSPriority(),
						   			   ttl);

				// Commits every send pending on the transacted session, including any sync-queue
				// state message that sendSyncQMessage sent since the last commit, so both take
				// effect together.
				sendingTransactedSession.commit();
				break;
			}
		} catch (JMSException exception) {
			trace.traceTwoArgs((byte) 1, this, (short) 15531, pipeName, exception);
			bridgeLog.error(3001L, new Object[] {pipeName, retrievedMessage.getTarget().getName()});
			convertJMSException(exception);
			return false;
		}

		return true;
	}

	/**
	 * Builds the JMS message on the session that sendMessageToJMS will send on; if the payload
	 * cannot be read, the trimmed body is sent as bytes and a warning is logged.
	 */
	private Message convertToJMS(BridgeMessage retrievedMessage)
			throws BridgeException {

		Message jmsMessage = null;
		MessagePayload payload = null;
		
		try {
			payload = retrievedMessage.getMessagePayload();
		}
		catch(BridgeException ex) {
			trace.traceTwoArgs((byte) 1, this, (short) 15560, pipeName, ex);
			bridgeLog.error(ex.getMsgId(), ex.getInserts());
			payload = PayloadFactory.createBytesPayload(retrievedMessage.getTrimmedBody());
			bridgeLog.warning(2701L, new Object[] { retrievedMessage.getTarget().getName(),  pipeName });
		}
		
		// Check to see whether this messages is an QoS of 2. If it is then we
		// will
		// need to send the message on a transacted JMS session. If not then
		// we send on a non transacted queue
		Session createMsgSession = null;
		if (retrievedMessage.getQoS() == 2)
			createMsgSession = sendingTransactedSession;
		else
			createMsgSession = sendingNonTransactedSession;

		// A null session means connect has not created it or it has been closed.
		if (createMsgSession == null) {
			throw new BridgeException(3109L, new Object[] {pipeName});
		}

		try {	
			// Bytes written to a bytes message, counted from the offset: a 100-byte body at offset
			// 20 gives 80 bytes starting at index 20.
			int dataLength = (retrievedMessage.getBody().length - retrievedMessage.getOffset());

			int payLoadType = payload.getType();

			// 2 = text, 4 = stream, 3 = map, 0 = no payload, 5 = object, otherwise bytes
			if (payLoadType == 2) {
				jmsMessage = (Message) createMsgSession.createTextMessage();
				((TextMessage) jmsMessage).setText(((TextPayload)payload).getText());
			}
			else if (payLoadType == 4) {
				jmsMessage = (Message) createMsgSession.createStreamMessage();
				StreamPayload sp = (StreamPayload)payload;
				StreamMessage jmsStreamMessage = (StreamMessage)jmsMessage;
				List stream = sp.getStream();
				int streamSize = stream.size();
				// Each element is written separately, so a type JMS rejects is logged and skipped
				// while the rest are still written.
				for(int i = 0; i < streamSize; i++){
					Object streamObject = stream.get(i);
					try{
						jmsStreamMessage.writeObject(streamObject);
					}
					catch(MessageFormatException mfe){
						trace.traceTwoArgs((byte) 1, this, (short) 15561, pipeName, mfe);
						bridgeLog.error(2702L, 
								new Object[] {streamObject.getClass().getName(), "Stream"});
					}
				}
			}
			else if (payLoadType == 3) {
				jmsMessage = (Message) createMsgSession.createMapMessage();
				MapPayload mp = (MapPayload)payload;
				MapMessage jmsMapMessage = (MapMessage)jmsMessage;
				// Entries are set one by one; an entry whose value type JMS rejects is logged and
				// left out of the map.
				Enumeration mapKeys = mp.keys();
				while(mapKeys.hasMoreElements()){
					String mapKey = (String)mapKeys.nextElement();
					Object mapObject = mp.get(mapKey);
					try{
						jmsMapMessage.setObject(mapKey,mapObject);
					}
					catch(MessageFormatException mfe){
						trace.traceTwoArgs((byte) 1, this, (short) 15562, pipeName, mfe);
						bridgeLog.error(2702L, 
								new Object[] {mapObject.getClass().getName(), "Map"});
					}
				}
				
			}
			else if (payLoadType == 0) {
				jmsMessage = createMsgSession.createMessage();
			}
			else if (payLoadType == 5) {
				ObjectPayload op = (ObjectPayload)retrievedMessage.getMessagePayload();
				jmsMessage = (Message) createMsgSession.createObjectMessage(op.getObject());
			}			
			else {
				// Any other payload type, including the bytes fallback above, becomes a bytes
				// message built from the raw body.
				jmsMessage = (Message) createMsgSession.createBytesMessage();
				((BytesMessage) jmsMessage).writeBytes(retrievedMessage.getBody(),
						retrievedMessage.getOffset(), dataLength);
			}
	
			// Values are read through BridgeMessageProvider, so the message must be of that class
			// or the cast fails.
			Hashtable properties = retrievedMessage.getMessageProperties();
			
			Enumeration keys = properties.keys();
			
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Names matching JMS header fields are applied with the header setters; other
				// names starting with "JMS" are dropped, and the rest become user properties if
				// their names are valid.
				Object value = ((BridgeMessageProvider) retrievedMessage).getObjectProperty(key);
	
				// if its a property that we recognise as a "real" JMS header,
				// then make the appropriate call to the "setJMSXxxx" method
	
				if (key.equals("JMSCorrelationID"))
					jmsMessage.setJMSCorrelationID((String) value);
				else if (key.equals("JMSDeliveryMode"))
					jmsMessage.setJMSDeliveryMode(((Integer) value)
							.intValue());
				else if (key.equals("JMSExpiration"))
					jmsMessage.setJMSExpiration(((Long) value).longValue());
				else if (key.equals(JMS_MSG_ID))
					jmsMessage.setJMSMessageID((String) value);
				else if (key.equals("JMSPriority"))
					jmsMessage.setJMSPriority(((Number) value).intValue());
				else if (key.equals("JMSRedelivered"))
					jmsMessage.setJMSRedelivered(((Boolean) value)
							.booleanValue());
				else if (key.equals("JMSTimestamp"))
					jmsMessage.setJMSTimestamp(((Long) value).longValue());
				else if (key.equals("JMSType"))
					jmsMessage.setJMSType((String) value);
				else if (key.equals("JMSReplyTo")) {
					Object replyDestination;
	
					if (((String) value).startsWith("topic://"))
						replyDestination = (Object) createMsgSession.createTopic(((String) value).substring(8));
					else
						replyDestination = (Object) createMsgSession.createQueue(((String) value).substring(8));
					
					jmsMessage.setJMSReplyTo((Destination) replyDestination);
				}
				else if(key.equals("JMS_IBM_PAYLOAD_NULL"))	{
					// Check if it is a text message with a null body
					boolean nullVal = ((Boolean)value).booleanValue();			
					// Restores a null text body that buildBridgeMessage recorded with this
					// property, because the text payload alone does not carry it.
					if (nullVal && jmsMessage instanceof TextMessage)
						((TextMessage)jmsMessage).setText(null);
				}
				else if (!key.startsWith("JMS")) {
					// if not part of the JMS group of properties and its key
					// is valid, add it in
					// Validation is done as some keys are not allowed
					// as JMS property names by the JMS specification.
					// Examples include "/123" and "abc/def"
					if(validateJmsPropertyKey(key)) {
						jmsMessage.setObjectProperty(key, value);
					}
				}
			}
	
			// Retained messages are marked with the int property set to 1; a provider that rejects
			// the property is ignored.
			if (retrievedMessage.isRetained())
				try {
					jmsMessage.setIntProperty("JMS_IBM_Retain",
							1);
				} catch (JMSException jmse) {
					// ignored
				}
			
		} catch (JMSException jmsException) {
			// convertJMSException always throws, so a half-built message is not returned.
			trace.traceTwoArgs((byte) 1, this, (short) 15564, pipeName, jmsException);
			bridgeLog.error(3001L, new Object[] {pipeName, retrievedMessage.getTarget().getName()}, jmsException);
	
			convertJMSException(jmsException);
		}

		return jmsMessage;
	}
	
	/**
	 * Accepts a key only when it follows Java identifier rules, as JMS property names must.
	 * Rejections are logged at most once a minute, plus once per 500 rejections, with a summary of
	 * how many occurred.
	 */
	private boolean validateJmsPropertyKey(String key){
		boolean isValid = true;
		
		// Check that the key is a valid identifier
		if(key.length()>0 && !Character.isJavaIdentifierStart(key.charAt(0)))
			isValid = false;
		else if(key.length()>1) {
			for(int i = 1; i < key.length(); ++i) {
				if(!Character.isJavaIdentifierPart(key.charAt(i))) {
					isValid = false;
					break;
				}
			}
		}
		
		// Example: three bad keys in the first minute log only the first, leaving the count at 3.
		// A fourth key after 60 seconds logs that key plus a summary of 3 since the earlier log
		// time, and the count restarts at 1.
		if(!isValid) {
			long timeOfProperty = System.currentTimeMillis();
			if((timeOfProperty > timeOfLastInvalidJmsKeyLog + 60000) ){

				bridgeLog.error(3052L, 
								new Object[] { pipeName,  
											   key});
				
				if(numInvalidJmsKeys > 1) {	
					bridgeLog.error(3053L, 
									new Object[] { pipeName,
							   					   Integer.toString(numInvalidJmsKeys),
							   					   DateFormat.getDateTimeInstance(DateFormat.SHORT,
							   					   DateFormat.SHORT)
							   					   .format(new Date(timeOfLastInvalidJmsKeyLog))});
				}
				

				// Reset the logging after 60 seconds
				timeOfLastInvalidJmsKeyLog = timeOfProperty;
				numInvalidJmsKeys = 0;
				
			}
			else {
				// Within one minute the count is capped at 500: reaching it forces a key log and a
				// summary, then resets the window.
				if(numInvalidJmsKeys == (short)500) {
					bridgeLog.error(3052L, 
									new Object[] { pipeName,  
												   key});
					bridgeLog.error(3053L, 
							new Object[] { pipeName,
					   					   Integer.toString(numInvalidJmsKeys),
					   					   DateFormat.getDateTimeInstance(DateFormat.SHORT,
					   					   DateFormat.SHORT)
					   					   .format(new Date(timeOfLastInvalidJmsKeyLog))});				
					timeOfLastInvalidJmsKeyLog = timeOfProperty;
					numInvalidJmsKeys = 0;	
				}	
			}
			
			numInvalidJmsKeys++;
		}
		
		return isValid;
	}

	/**
	 * Returns the cached flow when the name matches, otherwise scans the flow list and caches the
	 * match; returns null when no flow has that name.
	 */
	private Flow findFlow(String seachFlowName) {
				
		if (cachedFlow != null && cachedFlow.getName().equals(seachFlowName)) {
			return cachedFlow;
		}
		
		Enumeration enumFlow = flows.elements();
		
		while (enumFlow.hasMoreElements())
		{
			Flow currFlow = (Flow) enumFlow.nextElement();
		
			if (currFlow.getName().equals(seachFlowName)) {
				cachedFlow = currFlow;
				return currFlow;
			}
		}
		
		return null;
	}

	/**
	 * Lazily creates one producer per destination on the transacted session, keyed by type and
	 * name; type "QUEUE" with name "Q1" gives key "QUEUE:Q1". Entries last until connect replaces
	 * the table.
	 */
	private MessageProducer getTransactedMessageProducerFor(BridgeDestination destination) throws JMSException, BridgeException {

		StringBuffer key = new StringBuffer(destination.getType());
		key.append(":").append(destination.getName());
		MessageProducer targetMsgProducer = (MessageProducer) sendingTransactedMessages
				.get(key.toString());
		if (targetMsgProducer == null) {
			targetMsgProducer = sendingTransactedSession
					.createProducer(createDestination(sendingTransactedSession,destination));
			sendingTransactedMessages.put(key.toString(), targetMsgProducer);
			
		}
		
		return targetMsgProducer;
	}

	/**
	 * Same caching as the transacted variant but on the non-transacted session, with its own
	 * table, so one destination can have a producer in each.
	 */
	private MessageProducer getNonTransactedMessageProducerFor(BridgeDestination destination) throws JMSException, BridgeException {
		StringBuffer key = new StringBuffer(destination.getType());
		key.append(":").append(destination.getName());
		MessageProducer targetMsgProducer = (MessageProducer) sendingNonTransactedMessages
				.get(key.toString());
		if (targetMsgProducer == null) {
			targetMsgProducer = sendingNonTransactedSession.createProducer(createDestination(sendingNonTransactedSession, destination));
			sendingNonTransactedMessages.put(key.toString(), targetMsgProducer);
		}
		
		return targetMsgProducer;
	}
	
	public String getPipeName() {
		return pipeName;
	}		

	public String getBrokerName() {
		return brokerName;
	}
	
	/**
	 * @return the trace
	 */
	public Trace getTrace() {
		return trace;
	}		

	
	/**
	 * Commits the receiving listener's session only if that listener is transacted. A commit
	 * failure is logged and converted, which also tells the listener the connection closed when
	 * reconnectOnFailure is set, and the method then returns false.
	 */
	public boolean commitMsgFromListener(BridgeMessage msg)
			throws BridgeException {
		JMSBridgeMessageListener listener = lookupListener(msg);
		
		try {
			if (listener.isTransacted()) {
				listener.getSession().commit();
				trace.traceOneArg((byte) 16, this, (short) 15587, pipeName);
			}
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15543, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			bridgeLog.error(3108L, new Object[] {pipeName, msg.getSource().getName(), buf.toString()});
			
			try
			{
				convertJMSException(jmsException);
			}
			catch (Exception ex)
			{
				if(ex instanceof BridgeException)
				{
					bridgeLog.error(((BridgeException)ex).getMsgId(), ((BridgeException)ex).getInserts());
					return false;
				}
			}
		}
		
		return true;
		
	}

	/**
	 * Rolls back the receiving listener's session so its messages can be received again; a failure
	 * is logged and rethrown through convertJMSException.
	 */
	public void rollbackMsgFromListener(BridgeMessage msg)
			throws BridgeException {
		
		trace.traceOneArg((byte) 1, this, (short) 15599, pipeName);
		JMSBridgeMessageListener listener = lookupListener(msg);
		
		try {
			listener.getSession().rollback();
			trace.traceOneArg((byte) 16, this, (short) 15586, pipeName);
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15544, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, false);
			bridgeLog.error(3019L, new Object[] {pipeName, msg.getSource(), buf.toString()});
			convertJMSException(jmsException);
		}
	}

	private JMSBridgeMessageListener lookupListener(BridgeMessage msg)
			throws BridgeException {
		
		JMSBridgeMessageListener listener = null;
		if(listenerTable != null) {
			// The listener is found through the message's "flow" transformation property; with no
			// listener table or no entry, the error carries the message's JMS id, or an empty id
			// if that cannot be read.
			listener = (JMSBridgeMessageListener)listenerTable.get(msg.getTransformationProperty("flow", null));
		}
		
		if(listener != null) 
			return listener;
		else{
			// No listener for the message's flow; report the message id.
			String msgID;
			try {
				msgID = msg.getTransformationProperty(JMS_MSG_ID, "");
			}
			catch (BridgeException e) {
				msgID = "";
			}
			throw new BridgeException(3018L, new Object[] { pipeName, msgID});
		}
	}

	public void incomingMessageArrived(Flow flow, BridgeDestination source,
			Message message) {
		// Converts and forwards one received message while holding callbackObject so disconnect
		// cannot stop listeners mid-delivery. Expected failures are logged and the message is
		// dropped, while anything else is sent to ffdc and rethrown unchecked.
		synchronized (callbackObject) {
			BridgeMessage bm;
			try {
				bm = buildBridgeMessage(source, message, flow);
				listener.handleInboundBridgeMessage(flow, bm, message.getJMSMessageID());
			} catch (BridgeException e) {
				bridgeLog.error(3009L, new Object[]{pipeName, e.getMessage()});
			}
			catch (IOException e) {
				bridgeLog.error(3009L, new Object[]{pipeName, e.getMessage()});
			} catch (JMSException e) {
				bridgeLog.error(3009L, new Object[]{pipeName, e.getMessage()});
			}	
			catch (Exception e) {
				trace.traceTwoArgs((byte) 1, this, (short) 15604, pipeName, e);
				bridgeLog.ffdc(e, false);
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * This method is called to convert messages from the JMS space back into
	 * our internal format.
	 * 
	 * @param jmsMessage
	 * @throws IOException 
	 */
	private BridgeMessage buildBridgeMessage(BridgeDestination sourceDestination, Message jmsMessage, Flow flow) throws BridgeException, IOException {
		MessagePayload messagePayload = null;

		//Determine what type the received message is, and add the payload
		//to the bridge message
		boolean nullText = false;
		// The payload type follows the JMS message interface; a message of none of the listed
		// interfaces becomes an empty payload.
		try {
			if (jmsMessage instanceof BytesMessage) {
				BytesMessage jmsBytesMessage = (BytesMessage)jmsMessage;
				 // Reads the whole body at once; the length is narrowed to int for the array size.
				 byte[] messageBytes = new byte[(int)((BytesMessage)jmsMessage).getBodyLength()];
				jmsBytesMessage.readBytes(messageBytes);
				messagePayload = PayloadFactory.createBytesPayload(messageBytes);
			}
			else if (jmsMessage instanceof TextMessage){
				TextMessage jmsTextMessage = (TextMessage)jmsMessage;
				// Flags a null text body so convertToJMS can restore null rather than empty text
				// on the way back out.
				if(jmsTextMessage.getText()==null) {
					nullText = true;
				}
				messagePayload = PayloadFactory.createTextPayload(jmsTextMessage.getText());
			}
			else if (jmsMessage instanceof ObjectMessage){
				ObjectMessage jmsObjectMessage = (ObjectMessage)jmsMessage;
				messagePayload = PayloadFactory.createObjectPayload(jmsObjectMessage.getObject());
			}
			else if (jmsMessage instanceof MapMessage){
				MapMessage jmsMapMessage = (MapMessage)jmsMessage;
				Enumeration e = jmsMapMessage.getMapNames();
				messagePayload = PayloadFactory.createMapPayload(new Hashtable());
				while (e.hasMoreElements()){
					String key = (String)e.nextElement();
					((MapPayload)messagePayload).put(key,  jmsMapMessage.getObject(key));
				}
			}
			else if (jmsMessage instanceof StreamMessage){
				StreamMessage jmsStreamMessage = (StreamMessage)jmsMessage;
				// reset puts the message into read mode; objects are then read until
				// MessageEOFException marks the end of the stream.
				jmsStreamMessage.reset();//Put it in read mode
				boolean moreObjects=true;
				LinkedList objectList = new LinkedList();
				while(moreObjects){
					try{
						Object nextObject = jmsStreamMessage.readObject();
						objectList.add(nextObject);
					}
					catch(MessageEOFException ex){
						moreObjects=false;
					}
					
				}
				messagePayload = PayloadFactory.createStreamPayload(objectList);
			}
			else{
				messagePayload = PayloadFactory.createEmptyPayload();
			}
			
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15527, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			BridgeException be = new BridgeException(3010L, new String[] {pipeName, buf.toString()});
			be.initCause(jmsException);
			throw be;
		}
		
		BridgeMessageProvider message = new BridgeMessageProvider();
		message.setMessagePayload(messagePayload);
		if(jmsMessage instanceof TextMessage && nullText==true){
			message.setBooleanProperty("JMS_IBM_PAYLOAD_NULL",true);
		}

		try {
			// User properties are copied first; a failure here only logs a warning, and the
			// message is still built.
			Enumeration props = jmsMessage.getPropertyNames();
			while (props.hasMoreElements()) {
				String key = (String) props.nextElement();
				Object value = jmsMessage.getObjectProperty(key);
				message.setObjectProperty(key, value);
			}
			props = null;
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15528, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			bridgeLog.warning(3050L, new String[] {pipeName, buf.toString()});
		}

		// first establish source

		Destination sourceJMSDestination = null;

		try {
			// The source comes from the message's own destination when present, otherwise from the
			// flow's configured source by type. Queue sources also set the destination-type byte
			// to 1, and unknown types fail.
			sourceJMSDestination = jmsMessage.getJMSDestination();
			
			if (sourceJMSDestination != null) {
				if (sourceJMSDestination instanceof Topic) {
					message.setSource(message.createTopic(((Topic) sourceJMSDestination).getTopicName()));
				} else if (sourceJMSDestination instanceof Queue) {
					message.setByteProperty("MQTT_DESTINATION_TYPE", (byte) 1);
					message.setSource(message.createQueue(((Queue) sourceJMSDestination).getQueueName()));
				} else {
					throw new BridgeException(2503L, new Object[] {sourceJMSDestination});
				}
	 		} else {
	 			if (sourceDestination.getType().equalsIgnoreCase("QUEUE")) {
	 				message.setByteProperty("MQTT_DESTINATION_TYPE", (byte) 1);
	 				message.setSource(message.createQueue(sourceDestination.getName()));
				} else if (sourceDestination.getType().equalsIgnoreCase("TOPIC")) {
	 				message.setSource(message.createTopic(sourceDestination.getName()));
				} else if (sourceDestination.getType().equalsIgnoreCase("JNDI")) {
					message.setSource(message.createJNDIDestination(sourceDestination.getName()));
				} else {
					throw new BridgeException(2503L, new Object[] {sourceDestination.getType()});
				}
			}
	 			
	 		Destination replyTo = jmsMessage.getJMSReplyTo();
	 		if (replyTo != null) {
	 			String replyToString = null;
	 			if (replyTo instanceof Topic) {
	 				replyToString = new StringBuffer().append("topic://").append(((Topic)replyTo).getTopicName()).toString();
	 			} else {
	 				replyToString = new StringBuffer().append("queue://").append(((Queue)replyTo).getQueueName()).toString(); 					
	 			}
	 			
	 			if (replyToString != null) {
		 			message.setStringProperty("JMSReplyTo", replyToString);
	 			}
	 		}
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15529, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			BridgeException be = new BridgeException(3009L, new Object[] {pipeName, buf.toString()});
			be.initCause(jmsException);
			
			throw be;
		}

		try {
			// A non-persistent message maps to QoS 0 and anything else to QoS 2; if either step
			// fails, the message keeps its default QoS.
			if (jmsMessage.getJMSDeliveryMode() == DeliveryMode.NON_PERSISTENT)
				message.setQoS(0);
			else
				message.setQoS(2);
			} catch (JMSException jmsException) {
				// ignore if we cant retrieve the delivery mode
			} catch (BridgeException e) {
				// dont fail if we cant set it
			}
		
			try {
				// If the header copy fails part-way, a warning is logged and the message is
				// returned with the headers copied so far.
				return copyJMSProperties(jmsMessage, message);
			} catch (JMSException jmsException) {
				trace.traceTwoArgs((byte) 1, this, (short) 15530, pipeName, jmsException);
				StringBuffer buf = new StringBuffer();
				appendCauseMessages(buf, jmsException, true);
				bridgeLog.warning(3050L, new String[] {pipeName, buf.toString()});
			}
		
		return message;
	}

	/**
	 * Copies the JMS header fields into the bridge message
	 * 
	 * @param jmsMessage
	 * @param bridgeMsg
	 * @throws JMSException
	 */
	private BridgeMessageProvider copyJMSProperties(Message jmsMessage,
			BridgeMessageProvider bridgeMsg) throws JMSException {		

		// Copies JMS header fields as properties under their JMS names, the same names
		// convertToJMS maps back to headers. Optional string headers are copied only when present,
		// and a value the bridge message rejects is skipped.
		if (jmsMessage.getJMSCorrelationID() != null)		
		{
			try {
			bridgeMsg.setStringProperty("JMSCorrelationID", jmsMessage.getJMSCorrelationID());
			}
			catch(BridgeException e) {
				//Not a valid correl id
			}
		}
		bridgeMsg.setIntProperty("JMSDeliveryMode", jmsMessage.getJMSDeliveryMode());
		bridgeMsg.setLongProperty("JMSExpiration", jmsMessage.getJMSExpiration());		
	
		if(jmsMessage.getJMSMessageID() != null)
		{
			try {
			bridgeMsg.setStringProperty(JMS_MSG_ID, jmsMessage.getJMSMessageID());
			}
			catch(BridgeException e) {
				//Not a valid message id
			}
		}

		// Narrowed to byte; JMS priorities 0 to 9 fit.
		bridgeMsg.setByteProperty("JMSPriority", (byte)jmsMessage.getJMSPriority());
		bridgeMsg.setBooleanProperty("JMSRedelivered", jmsMessage.getJMSRedelivered());
		bridgeMsg.setLongProperty("JMSTimestamp", jmsMessage.getJMSTimestamp());
	
		if (jmsMessage.getJMSType() != null)
		{			
			try
			{
			bridgeMsg.setStringProperty("JMSType", jmsMessage.getJMSType());
			}
			catch(BridgeException e)
			{
				// ignored
			}
		}
		
		return bridgeMsg;
	}
	

	/**
	 * Creates a snapshot of the internal state of the object and represents
	 * this in XML format for the state dump
	 */
	public void writeStateSnapshot(Writer stream, int indentLevel,
			String indentString) throws IOException {
		
		// Writes the connector's fields and then the provider section one level deeper; a runtime
		// failure is recorded inside the element, and the closing tag is still written.
		String XML_TAG_NAME_JMSCONNECTOR_INFO = "JMSCONNECTOR";
		XMLWriter connectorInfoXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_JMSCONNECTOR_INFO);
		connectorInfoXML.tagStart();
		
		try{
		
		connectorInfoXML.item("close-if-qos2-unsupported", String.valueOf(closeIfQoS2Unsupported));
		connectorInfoXML.item("client-id", clientID);
		connectorInfoXML.item("pipe-name", pipeName);
		connectorInfoXML.item("broker-name", brokerName);
		connectorInfoXML.item("error-connecting", errorConnecting);
		connectorInfoXML.item("initialised", String.valueOf(initialised));
		connectorInfoXML.item("dead-letter-destination-name", dldName);
		connectorInfoXML.item("sync-queue-name", syncQName);
		connectorInfoXML.item("reconnectOnFailure", String.valueOf(reconnectOnFailure));
		
		writeStateSnapshotJMSProvider(stream, indentLevel+1, indentString);
		
		}catch(RuntimeException re){
			connectorInfoXML.error(re);
		}
		
		connectorInfoXML.tagEnd();

		
	}

	/**
	 * Creates a snapshot of the internal state of the jms provider and
	 * represents this in XML format for the state dump
	 */
	protected abstract void writeStateSnapshotJMSProvider(Writer stream, int indentLevel,
			String indentString) throws IOException;

	/**
	 * The sync-queue message is kept; nothing is removed.
	 */
	public boolean removeSyncQMessage() throws BridgeException {
		return false;
	}

	/**
	 * No op: a QoS 2 send is committed with its sync-queue message in sendMessageToJMS.
	 */
	public void commitQOS2Send() throws BridgeException {
	}

	/**
	 * No lock object is provided for this connector.
	 */
	public Object acquireConnectorLock() {
		return null;
	}

	public boolean isPaused() {
		return false;
	}	

	/**
	 * Appends the message and its causes joined by " ==> ", preferring a JMS linked exception over
	 * getCause. For example, A linked to B, whose cause is C, gives "A ==> B ==> C" when recursive
	 * and "A ==> B" when not.
	 */
	protected void appendCauseMessages(StringBuffer buf, Throwable throwable, boolean recursive)
	{
		buf.append(throwable.getLocalizedMessage());
		Throwable cause = null;
				
		if(throwable instanceof JMSException)
			cause = ((JMSException)throwable).getLinkedException();
		
		if(null == cause)
			cause = throwable.getCause();
		
		if(null != cause) {
			buf.append(" ==> ");
			if(!recursive)
				buf.append(cause.getLocalizedMessage());
			else
				appendCauseMessages(buf, cause, recursive);
		}
			
	}
	
	/**
	 * A null exception still logs the error, with empty cause text, and the listener is always
	 * told the connection closed.
	 */
	protected void handleOnException(JMSException jmsException)
	{
		StringBuffer buf = new StringBuffer();
		if(null != jmsException)
			appendCauseMessages(buf, jmsException, true);
		
		bridgeLog.error(3030L, new Object[] { pipeName, buf.toString() });
		listener.connectionClosed();
	}

	/**
	 * Recovers a QoS 2 send left in the broker's send state. If the sync-queue message is missing,
	 * or its flag differs from the stored flag, the stored message is republished; a matching flag
	 * means the send completed. Either way the stored state is removed and the broker committed,
	 * and with no stored state there is nothing to do.
	 */
	public boolean clearOutstandingOutgoingMessages(Pipe pipe, BrokerConnection broker) throws BridgeException {
		try {
			MessageState state = broker.getSendState(pipeName);	
			if (state != null) {
	
				if(closeIfQoS2Unsupported){
					trace.traceOneArg((byte) 1, this, (short) 15672, pipeName);
					bridgeLog.error(3023L, new Object[]{pipeName});
					return false;
				}
				
				trace.traceOneArg((byte) 1, this, (short) 15251, pipeName);
				
				// Old-style state carries no flag, so only the presence of a sync-queue message
				// decides whether to republish.
				if (state.getMessageState() instanceof State) { // old style state
					Message syncQMsg = null;
	
					syncQMsg = receivingSyncQMessages.receiveNoWait();
	
					if (syncQMsg == null) {
						ManagedMessage retrievedMessage = (ManagedMessage) state.getMessage();
						if(retrievedMessage.getMessageType() == 1){
							// Type 1 messages are republished to "$SYS." plus their originating
							// id, for example originating id "X" gives "$SYS.X"; all other types
							// go back to their own destination.
							pipe.handleQoS2JMSRecoveredMessage(new StringBuffer().append("$SYS.")
												.append(retrievedMessage.getOriginatingId()).toString(), retrievedMessage);

							pipe.refreshQueuePriorityTable(new StringBuffer().append("$SYS.")
												.append(retrievedMessage.getOriginatingId()).toString());
						}
						else {
							pipe.handleQoS2JMSRecoveredMessage(retrievedMessage.getDestination(),retrievedMessage);
							pipe.refreshQueuePriorityTable(retrievedMessage.getDestination());
						}
					} else {
						// Commits the transacted session so the sync-queue message just received
						// is consumed.
						sendingTransactedSession.commit();
					}
	
					broker.removeSendState(pipeName);
					broker.commit(true);
					return true;				
				}
	
				// new style state
				JMSState jmsState = (JMSState) state.getMessageState();
				boolean currentState = jmsState.getMsgState();
				Message syncQMsg = null;
	
				syncQMsg = receivingSyncQMessages.receiveNoWait();
				
				if (syncQMsg == null) {
					// there is no message in the sync Q, we do not know what occured previously. Therefore we should republish the message.
					ManagedMessage retrievedMessage = (ManagedMessage) state.getMessage();
										
					if(retrievedMessage.getMessageType() == 1){
						pipe.handleQoS2JMSRecoveredMessage(new StringBuffer().append("$SYS.")
											.append(retrievedMessage.getOriginatingId()).toString(), retrievedMessage);

						pipe.refreshQueuePriorityTable(new StringBuffer().append("$SYS.")
											.append(retrievedMessage.getOriginatingId()).toString());
					}
					else {
						pipe.handleQoS2JMSRecoveredMessage(retrievedMessage.getDestination(),retrievedMessage);
						pipe.refreshQueuePriorityTable(retrievedMessage.getDestination());
					}
	
					broker.removeSendState(pipeName);
					broker.commit(true);
					return true;				
				}
				
				// The flag matches the stored state, so the send committed with its state message
				// and only the broker's record has to be dropped.
				if (syncQMsg.getBooleanProperty(MESSAGE_STATE) == currentState) {
	
					broker.removeSendState(pipeName);
					broker.commit(true);
	
				} else {
					// the stored state differs from the sync queue state,
					// so the outgoing message needs to be resent.
					ManagedMessage retrievedMessage = (ManagedMessage) state.getMessage();
	
					if(retrievedMessage.getMessageType() == 1){
						pipe.handleQoS2JMSRecoveredMessage(new StringBuffer().append("$SYS.")
											.append(retrievedMessage.getOriginatingId()).toString(), retrievedMessage);

						pipe.refreshQueuePriorityTable(new StringBuffer().append("$SYS.")
											.append(retrievedMessage.getOriginatingId()).toString());
					}
					else {
						pipe.handleQoS2JMSRecoveredMessage(retrievedMessage.getDestination(),retrievedMessage);
						pipe.refreshQueuePriorityTable(retrievedMessage.getDestination());
					}
	
					broker.removeSendState(pipeName);
					broker.commit(true);
				}
			}
			
			trace.traceOneArg((byte) 1, this, (short) 15595, pipeName);
			return true;
		} catch (BridgeException e) {
			trace.traceTwoArgs((byte) 1, this, (short) 15596, pipeName, e);
			// A message id of 0 is not logged; the exception is rethrown either way.
			if (e.getMsgId() != 0)
				if (e.getInserts() != null)
					bridgeLog.error(e.getMsgId(), e.getInserts());
				else 
					bridgeLog.error(e.getMsgId());
			throw e;
		} catch (BrokerComponentException bce) {
			trace.traceTwoArgs((byte) 1, this, (short) 15555, pipeName, bce);
			bridgeLog.ffdc(bce, false);
			throw new BridgeException(3043L, new Object[]{pipeName, bce});	
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15556, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			throw new BridgeException(3043L, new Object[]{pipeName, buf.toString()});	
		}	
	}

	/**
	 * Sends the state produced by processSyncQMessage, which must have run first. The pipe and
	 * broker name properties match getSyncQSelector so this pipe's consumer finds the message
	 * again, and nothing is committed here; the next commit of the transacted session completes
	 * it.
	 */
	public void sendSyncQMessage(Object messageState) throws BridgeException {
		
		JMSState state = (JMSState)messageState;
		try {
			syncQMsg.setBooleanProperty(MESSAGE_STATE, 
							    state.getMsgState());
			
			syncQMsg.setStringProperty("pipe", pipeName);
			syncQMsg.setStringProperty("Name", brokerName);
			setSyncQSelector(syncQMsg);
			
			// receive any pending sync queue message before sending the new state
			receivingSyncQMessages.receiveNoWait();
			
			sendingSyncQMessages.send(syncQMsg);
			
			trace.traceTwoArgs((byte) 16, this, (short) 15579, pipeName, syncQMsg.getJMSMessageID());
		} catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15553, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, false);
			throw new BridgeException(3022L, new Object[]{pipeName, buf.toString()});
		}
	}
		
	/**
	 * @param syncQMsg2
	 * @throws JMSException 
	 */
	protected void setSyncQSelector(Message syncQMsg2) throws JMSException {
		// no action for defaults unless overridden
	}

	/**
	 * With pipe "P1" and broker "B1" this gives "pipe = 'P1' AND Name = 'B1'", which matches the
	 * properties sendSyncQMessage sets.
	 */
	protected String getSyncQSelector() throws BrokerComponentException {
		// build the selector from the pipe and broker names
		return new StringBuffer().append("pipe = '").append(pipeName).append("' AND ").append("Name").append(" = '").append(brokerName).append("'").toString();
	}
	
	/**
	 * Reads the current sync message without waiting, or creates a new one if none exists. It
	 * returns the opposite flag as the new state; the message is consumed only within the
	 * uncommitted transaction.
	 */
	public Object processSyncQMessage() throws BridgeException {
		
		boolean currentMsgState = true;
		
		try {
		
			if (closeIfQoS2Unsupported)
				throw new BridgeException(3023L, new Object[]{pipeName});
	
			syncQMsg = receivingSyncQMessages.receiveNoWait();
			if (syncQMsg == null) {
				if((trace.getTraceLevel() & 0x40)>0){
				    trace.traceOneArg((byte) 64,this,(short) 15605,pipeName);
                }

				// With no earlier message the current flag stays true, so the first state handed
				// out is false.
				syncQMsg = sendingTransactedSession.createMessage();
			} else {
			    currentMsgState = syncQMsg.getBooleanProperty(MESSAGE_STATE);
			    if((trace.getTraceLevel() & 0x40)>0){
				    Object[] traceObj = new Object[4];
				    traceObj[0] = pipeName;
				    traceObj[1] = syncQMsg.getJMSMessageID();
				    traceObj[2]= syncQMsg.getJMSCorrelationID();
				    traceObj[3] = new Boolean(currentMsgState);
				    trace.traceManyArgs((byte) 64,this,(short) 15592,traceObj);
                }
				
				// remove all properties from last transaction
				syncQMsg.clearProperties();
			}
			
			// Flips the flag: current true gives a new state of false, and false gives true, so
			// successive sends alternate.
			JMSState newState = new JMSState(currentMsgState ^= true);

			return newState;
		} 

		catch (JMSException jmsException) {
			trace.traceTwoArgs((byte) 1, this, (short) 15252, pipeName, jmsException);
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, false);
			throw new BridgeException(3022L, new Object[]{pipeName, buf.toString()});
		}

	}

	/**
	 * Removes one already-processed message from the source queue by selecting on its JMS message
	 * id and committing the transacted session if the message is found; a message that is not
	 * there is not an error.
	 */
	public void clearIncomingMessage(BridgeDestination queue, MessageState state) throws BridgeException {
		String jmsMsgID = state.getKey();
		// quotes inside a selector string literal are escaped by doubling them
		String selectorMsgID = (jmsMsgID == null) ? null : jmsMsgID.replace("'", "''");

		try {
			Destination srcQueueDestination = createDestination(sendingTransactedSession, queue);
		
			// For example, id ID:a'b gives the selector JMSMessageID = 'ID:a''b'.
			MessageConsumer sourceConsumer = sendingTransactedSession.createConsumer(
					srcQueueDestination, new StringBuffer().append(JMS_MSG_ID).append(" = '").append(selectorMsgID).append("'").toString());
		
			try {
				Message receivedMessage = sourceConsumer.receiveNoWait();	
				
				if (receivedMessage != null) {
					trace.traceOneArg((byte) 1, this, (short) 15677, pipeName);
					sendingTransactedSession.commit();
				}
			} finally {
				sourceConsumer.close();
			}
		} catch (JMSException jmsException) {
			StringBuffer buf = new StringBuffer();
			appendCauseMessages(buf, jmsException, true);
			throw new BridgeException(3046L, new Object[]{pipeName, buf.toString()});
		}
	}
}
