package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.admin.broker.AdminComponent;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.admin.shared.LongAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.internal.admin.shared.StringArrayAdminProperty;
import com.ibm.micro.internal.clients.persistence.ClientInformationProvider;
import com.ibm.micro.internal.clients.persistence.ClientInformationTableProvider;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.ClientCommsManager;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 *				
 * <p>Maintains state on client connections

 * <p>Each client must connect with a clientid.
 * Persistent information is kept whilst a durable client is disconnected.
 * This includes the client information (clientid, durability, protocol,
 * connection time) and the client's default queue.
 * 
 */
public class ClientManagerProvider implements ClientManager, ComponentAdminHandler, Lifecycle {

	protected static final String CLIENTMGR_MSG_CAT_NAME = "com.ibm.micro.internal.clients.clientmgr";

	// State
	private static final byte UNINITIALISED = 1;
	/**
	 * STOPPED means initialised but not accepting connections; start() refuses to run from
	 * UNINITIALISED and terminate() returns the manager to it.
	 */
	private static final byte STOPPED = 2;
	private static final byte STARTED = 3;

	// keep track of connected clients
	private Hashtable connectedClients;
	// maximum number of clients the client manager will allow to be connected
	private int maxClients = -1;

	// the protocol/network subsystem (MQTT, TCP)
	private ClientCommsManagerProvider commsSubsystem = null;
	// information about clients, including temporary clients
	private ClientInformationTable clientInfoTable = null;
	// persistence subsystem
	protected Persistence persistence = null;
	// messaging engine subsystem (queueing/routing)
	protected MessagingEngine messagingEngine = null;
	// admin component
	private AdminComponent adminComponent = null;

	// the logger/trace output
	protected ComponentLog log = null;
	protected Trace trace = null;
	
	// the lifecycle state of the clientmanager
	private volatile byte state = UNINITIALISED;

	// *****************************************************************
	// Implementation of ClientManager interface
	// *****************************************************************

	public Lifecycle getComponentLifecycle() {
		return this;
	}
	
	public ClientCommsManager getClientCommsManager() {
		return commsSubsystem;
	}
	
	public void componentFFDC(Writer stream) {
		try {
			stream.write("\nCommunications subcomponent:\n");
			if (commsSubsystem != null) {
				commsSubsystem.componentFFDC(stream);

				stream.write( "  Connected clients:\n");
				Enumeration clients = connectedClients.keys();
				while(clients.hasMoreElements()) {
					String clientId = (String)clients.nextElement();
					stream.write( "  ");
					stream.write(clientId);
					stream.write('\n');
				}

				stream.write( "\n  Clients for which state is held:\n");			
				clientInfoTable.dumpTable(stream);
				stream.write("\n\n");
				
			}
		} catch(IOException ioe) {
			log.error(1007, null, ioe);
		}
	}

	/**
	 * Initialise the client manager
	 * @param config
	 * @param brokerTrace
	 * @param ffdcHandler
	 */
	public void initialise(BrokerPreferences config, Trace brokerTrace, FFDC ffdcHandler) throws BrokerComponentException {

		trace = brokerTrace;
		
		// The numeric trace and log identifiers are keys into message catalogues and must stay
		// aligned with them.
		trace.traceNoArgs((byte) 1, this, (short) 20000);
		
		BrokerComponentException bcException = null;
		
		connectedClients = new Hashtable();

		// Initialise logging
		ResourceBundle messageCatalog = ResourceBundle.getBundle(CLIENTMGR_MSG_CAT_NAME);
		log = new ComponentLog(messageCatalog, config.get("Name", null));
		log.setFfdc(ffdcHandler);

		// All three collaborators must be injected through the setters before initialise is
		// called; each missing one is reported by FFDC with its class name and aborts
		// initialisation.
		if (persistence == null) {
			log.ffdc(new Exception(Persistence.class.getName()), false);
			throw new BrokerComponentException();
		}
		
		if (messagingEngine == null) {
			log.ffdc(new Exception(MessagingEngine.class.getName()), false);	
			throw new BrokerComponentException();
		}
		
		if (adminComponent == null) {
			log.ffdc(new Exception(AdminComponent.class.getName()), false);
			throw new BrokerComponentException();
		}
		
		// is there a limit on the number of clients that can be connected at the same time?
		maxClients = config.getInt("MaxNumClients", -1);
		
		// The client information table is loaded or created inside its own transaction, which is
		// committed on success and backed out on any failure before the exception is rethrown.
		Transaction transaction = null;
		try {
			transaction = persistence.createTransaction();
			clientInfoTable = ClientInformationTableProvider.getClientInformationTable(transaction, persistence, log, messagingEngine);
			transaction.commit(false);
		} catch(BrokerComponentException bce) {
			bcException = bce;
		} catch (ObjectManagerException ome) {
			bcException = new BrokerComponentException(ome);
		}
		// If any exceptions were thrown manage them here.
		if (bcException != null) {
			if (transaction != null) {
				try {
					transaction.backout(false);
				} catch (ObjectManagerException ome) {
					log.ffdc(ome, true);
				}
			}
			// The cause is logged rather than the wrapper, so for a BrokerComponentException
			// thrown without a cause the log entry carries null.
			log.ffdc(1000, new Object[] { bcException.getCause() }, bcException.getCause(), false);
			throw bcException;
		}
		
		// create the protocol subsystem
		commsSubsystem = new ClientCommsManagerProvider(this);
		commsSubsystem.initialise(config, brokerTrace, ffdcHandler);
		
		// The state becomes STOPPED only after every step succeeded; a failure leaves it
		// UNINITIALISED, so start() will keep throwing.
		state = STOPPED;

	}

	public void start() throws BrokerComponentException {
		
		// Starting before initialise is an error, while a second start is silently ignored.
		if (state == UNINITIALISED) throw new BrokerComponentException();
		if (state == STARTED) return;
		
		trace.traceNoArgs((byte) 1, this, (short) 20001);
		
		commsSubsystem.start();
		state = STARTED;
	}

	public void stop(boolean quiesce) throws BrokerComponentException {
		
		// Stopping an uninitialised manager is a no-op, so stop() is safe to call during failed
		// start-up.
		if (state == UNINITIALISED) return;
		
		trace.traceNoArgs((byte) 1, this, (short) 20002);
				
		commsSubsystem.stop(quiesce);
		state = STOPPED;
	}

	public void terminate() throws BrokerComponentException {

		trace.traceNoArgs((byte) 1, this, (short) 20003);
		
		// terminate stops a started manager without quiescing, and tolerates a missing comms
		// subsystem if initialise failed before creating it.
		if (state == STARTED) stop(false);
		if (commsSubsystem != null) commsSubsystem.terminate();
				
		state = UNINITIALISED;
	}
	
	public boolean isStarted() {
		boolean result = false;

		// STOPPED and UNINITIALISED both report false.
		if (state == STARTED) result = true;

		return result;
	}

	public void setPersistence(Persistence persistence) {
		this.persistence = persistence;
	}

	public void setAdminComponent(AdminComponent adminComponent) {
		this.adminComponent = adminComponent;
	}

	public void setMessagingEngine(MessagingEngine messagingEngine) {
		this.messagingEngine = messagingEngine;
	}

	public ComponentAdminHandler getAdminHandler() {
		return this;
	}

	public BrokerConnection createBrokerConnection(StackParameters stackParameters)
			throws BrokerComponentException {
		// The stack parameters are not used; both overloads build an identical connection.
		return new BrokerConnectionImpl(this, messagingEngine, persistence, log, trace);
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.internal.clients.ClientManager#createBrokerConnection()
	 */
	public BrokerConnection createBrokerConnection() throws BrokerComponentException {
		return new BrokerConnectionImpl(this, messagingEngine, persistence, log, trace);
	}

	/**
	 * Disconnect a client
	 * @param clientId
	 */
	protected void disconnectClient(String clientId)
	{
		// The lock on connectedClients is the same one clientConnected and
		// internalClientDisconnected hold while changing the map, so the lookup and the disconnect
		// see a consistent entry.
		synchronized (connectedClients) {
			StackManager clientSM = (StackManager)connectedClients.get(clientId);
			if (clientSM != null) {
				clientSM.disconnectClient(clientId);
			}
		}
	}
	
	/**
	 * Called when a client makes an MQTT CONNECT.
	 *
	 * Register the client information as required.
	 * @param transaction The current transaction.
	 * @param clientId The client unique ID
	 * @param stackManager The stack manager through which the client has connected
	 * @param protocolName The name of the protocol used by the client
	 * @param protocolVersion The version of the protocol used by the client
	 * @param durable True if the client has requested that the MQTT connection remains resumable
	 * @param disconnectDuplicate True to disconnect an already connected client with the same id,
	 * false to reject the new connection instead
	 */
	public ClientInformation clientConnected(Transaction transaction, String clientId, StackManager stackManager, 
			String protocolName, String protocolVersion, boolean durable, boolean disconnectDuplicate)
	throws BrokerComponentException {
		
		ClientInformation cInfo = null;
		
		try {
			
			// If there's a client with this id already connected, either disconnect it or reject the new connection
			StackManager dupClientSM = null;
			// The duplicate check runs before the synchronized block, so two simultaneous connects
			// with the same id can both pass it; the later put then replaces the earlier stack
			// manager.
			dupClientSM = (StackManager)connectedClients.get(clientId);
			if (dupClientSM != null) {
				if (disconnectDuplicate) {
					log.warning(1006, new Object[]{ clientId });
					// The old connection is asked to disconnect but its entry is not removed here;
					// it is removed when that disconnect reaches internalClientDisconnected.
					dupClientSM.disconnectClient(clientId);
				} else {
					log.warning(1005, new Object[]{ clientId });
					throw new BrokerComponentException();
				}
			}
			
			synchronized (connectedClients) {
				trace.traceThreeArgs((byte) 1, this, (short) 20004, clientId, protocolName, protocolVersion);
								
				
				// Look up any state held for the client
				cInfo = clientInfoTable.getClientInformation(transaction, clientId);
				
				// If there's existing state for the client that does not fit this connection, remove it
				if ( cInfo != null) {
					
					// Existing connection
					boolean mismatch = false;
					
					// A non-durable connection, or a change of durability, discards existing state
					if (!durable || durable != cInfo.isDurable()) {
						// Stored state is resumed only when both the old and new connections are
						// durable and arrived through a stack manager of the same name; anything
						// else purges it.
						mismatch = true;
					}
					
					// Check that the connection arrived in through the same stack manager as it did before
					// (a client inside the broker, such as a bridge pipe, connects with no stack manager)
					String stackManagerName = stackManager == null ? null : stackManager.getName();
					if (stackManagerName == null ? cInfo.getStackManagerName() != null : !stackManagerName.equals(cInfo.getStackManagerName())) {
						mismatch = true;
					}
					
					if (mismatch) {
						// Mismatch combination detected. Purge any existing state.
						
						// A previously durable client now connecting non-durably: remove its subscriptions,
						// except those whose context marks them as durable subscriptions
						if(!durable) {
							if (cInfo.isDurable()) {
								//Get all of the subscriptions for the client
								Subscription[] clientSubs = messagingEngine.getSubscriptionsForClient(transaction, cInfo.getClientId());
			
								if (clientSubs.length > 0) {
									trace.traceTwoArgs((byte) 16, this, (short) 20025, clientId, new Integer(clientSubs.length));
									for (int i=0; i<clientSubs.length; i++) {
										// Check if the subscription is a durable subscription
										boolean removeSub = true;
										// Subscriptions whose context starts with "DURABLE."
										// survive a durable client reconnecting non-durably; all
										// others are unsubscribed before the purge below.
										if (clientSubs[i].getContext() != null && clientSubs[i].getContext().startsWith("DURABLE.")) {
											removeSub = false;
										} 
										
										if (removeSub) {
											messagingEngine.unsubscribe(transaction, clientSubs[i]);
										} 
									}
								} 
							}
						}
						
						// Purging removes the client's table entry and queues in this same
						// transaction, so cInfo is reset to null and a fresh default queue and
						// record are built further on.
						internalClientDisconnected(transaction, clientId, true);
						// Act as if there was no existing state.
						cInfo = null;
					}
				}
				
				// Check that the maximum number of clients will not be exceeded.
				if (maxClients > 0) {
					// The limit counts clients already registered, so with maxClients 10 and 10
					// connected the eleventh connect is rejected; zero or a negative value means
					// no limit.
					if (connectedClients.size() >= maxClients) {
						log.warning(1008, new Object[]{ Integer.toString(maxClients) });
						throw new BrokerComponentException();
					}
				}
				
				OpenOptions oOptions = new OpenOptions(clientId, null, 3);
				// Every client's default queue is named "$SYS." followed by its client id, e.g.
				// "$SYS.sensor1"; reconnects rely on reopening it by this same name.
				String defaultQName = new StringBuffer().append("$SYS.").append(clientId).toString();
				QueueHandle defaultQHandle;
				
				if (cInfo == null) {
					trace.traceOneArg((byte) 16, this, (short) 20005, clientId);
					// The client does not have any previous state.
					
					// Create a default queue for the client.
					CreateOptions cOptions = messagingEngine.createCreateOptions(defaultQName);
					cOptions.setSystemQueue(true);
					// Protocol version "4" gets 10 priority levels and every other version gets 2.
					if (protocolVersion.equals("4")) {
						cOptions.setNumPriorities(10);	
					} else {
						cOptions.setNumPriorities(2);	
					}
					
					// A non-durable client gets a temporary queue, while a durable client gets a
					// persistent queue that is created and then opened so it outlives the
					// connection.
					if (!durable)
					{
						// Create a temporary queue for the client.
						defaultQHandle = messagingEngine.openTempQueue(defaultQName, oOptions, cOptions, transaction);
					} else {
						// Create a durable queue for the client.
						messagingEngine.createQueue(cOptions, transaction);
						defaultQHandle = messagingEngine.openQueue(defaultQName, oOptions, transaction);
					}
					
					cInfo = ClientInformationProvider.createClientInformation(clientId, stackManager, null, durable, protocolName, protocolVersion, cOptions.getQueueName(), 0, 0, transaction, persistence, log);
					// The new record is stored under the client id in the same transaction as the
					// queue, so the caller's commit or backout covers both together.
					clientInfoTable.putClientInformation(transaction, clientId, cInfo);
				} else {
					// Reconnect an existing durable client, allowing it to resume.
					
					trace.traceOneArg((byte) 16, this, (short) 20006, clientId);
										
					// If the protocol name or version has changed, update ClientInformation
					cInfo.reconnected(transaction, protocolName, protocolVersion);
				
					// Load the client's default queue
					cInfo.getDefaultQueue(transaction);
					
					// The resumed client's existing queue is reopened by name rather than
					// recreated, keeping messages queued while it was away.
					defaultQHandle = messagingEngine.openQueue(defaultQName, oOptions, transaction);
										
				}
				
				// Register the new queue handle with the client information.
				cInfo.addQueueHandle(defaultQName, defaultQHandle);
				
				// Register the stack manager through which the client has connected
				if (stackManager != null) {
					connectedClients.put(clientId, stackManager);
				}
								
			}
		} catch(BrokerComponentException bce) {
			log.error(1002, new Object[] { clientId });
			throw bce;
		} catch(BrokerException be) {
			// Write the BrokerException to the log. This occurs if FFDC is not needed
			if (be.getMsgId() != 0) {
				// A message id of 0 means the exception carries no catalogue message of its own.
				log.error(be.getMsgId(), be.getInserts());
			}
			
			if (be.getCause() != null) {
				log.ffdc(1002, new Object[] { clientId }, be.getCause(), false);
			} else {
				log.warning(1002, new Object[] { clientId });
			}
			// Every failure reaches the caller as a BrokerComponentException; the original detail
			// is only in the log.
			throw new BrokerComponentException();
		} catch (ObjectManagerException ome) {
			log.ffdc(1002, new Object[] { clientId }, ome, false);
			throw new BrokerComponentException();
		}
		
		return cInfo;
	} 

	/**
	 * Called when a client disconnects
	 * @param transaction
	 * @param clientId
	 * @throws BrokerComponentException 
	 */
	public void clientDisconnected(Transaction transaction, String clientId)
	throws BrokerComponentException 
	{
		internalClientDisconnected(transaction, clientId, false);
	}
	
	/**
	 * Retrieve the ClientInformation from the ClientInformationTable.
	 * @param transaction The current transaction.
	 * @param clientId The unique id of the client
	 * @return ClientInformation for the client or null if no information exists.
	 * @throws ObjectManagerException
	 */
	public ClientInformation getClientInformation(Transaction transaction, String clientId)
	throws ObjectManagerException {
		return clientInfoTable.getClientInformation(transaction, clientId);
	}
	
	public IComponentLog getClientManagerLog() {
		return log;
	}
	
	// *****************************************************************
	// Internal stuff
	// *****************************************************************

	/**
	 * Internal method for managing disconnection.
	 * @param transaction
	 * @param clientId
	 * @param purgeState If true, purge the state of the client
	 * @throws BrokerComponentException 
	 */
	private void internalClientDisconnected(Transaction transaction, String clientId, boolean purgeState)
	throws BrokerComponentException 
	{
		trace.traceOneArg((byte) 1, this, (short) 20007, clientId);
		
		synchronized (connectedClients) {
			// The client is removed from the connected map first, so even if cleaning up its state
			// fails it will not be reported as connected.
			connectedClients.remove(clientId);
			
			try { 
				ClientInformation cInfo = clientInfoTable.getClientInformation(transaction, clientId);
				
				// Client exists in the ClientInformationTable, remove information relating to session
				if(cInfo != null) {
					
					// Locking cInfo keeps other users of the same record from seeing it half torn
					// down.
					synchronized (cInfo) {
						// Remove any temporary subscriptions created for the client
						messagingEngine.removeTemporarySubscriptionsForClient(transaction, clientId);
						
						// For a non-durable client, or when purging, remove the client's non-durable subscriptions
						if(!cInfo.isDurable() || purgeState) {
							//Get all of the subscriptions for the client
							Subscription[] clientSubs = messagingEngine.getSubscriptionsForClient(transaction, clientId);
		
							//If there are subscriptions, attempt to remove the subscription
							if (clientSubs.length > 0) {
								for (int i=0; i<clientSubs.length; i++) {
									// The Message Engine will return any durable subscriptions.
									// Only remove the ones that are not durable
									if (!clientSubs[i].isDurable()) {
										messagingEngine.unsubscribe(transaction, clientSubs[i]);
									}
								}
							} 
						}
											
						Iterator qhi = cInfo.getAllQueueHandles();
						
						// Close the queues and remove all queue handles
						while(qhi.hasNext()) {
							QueueHandle qh = (QueueHandle)qhi.next();
							// Each handle is removed from the record before its queue is closed,
							// so a failure while closing does not leave that handle registered.
							qhi.remove();
							Queue q = qh.getQueue();
							if (q != null) {
								q.close(qh, transaction);
							} 
						}
						
						// Only non-durable clients, or a purge, lose their record and session
						// state; a durable client keeps both and is just marked disconnected.
						if (!cInfo.isDurable() || purgeState) {
							trace.traceOneArg((byte) 16, this, (short) 20008, clientId);
							// Remove the connection from ClientInformationTable.
							transaction.lock((ClientInformationProvider)cInfo);
							clientInfoTable.removeClientInformation(transaction, clientId);
							// Remove any commit/rollback or publication/subscription state for the client.
							BrokerConnectionImpl.clearClientState(transaction, cInfo);
							// Delete the client information from the table
							cInfo.delete(transaction);
						}
								
						// Mark the client as disconnected
						cInfo.setDisconnected(transaction);
					}
				}
			} catch(BrokerComponentException bce) {
				log.error(1003, new Object[] { clientId });
				if (bce.getCause() != null) {
					log.ffdc(bce.getCause(), false);
				}
				throw bce;
			} catch(BrokerException be) {
				// Write the BrokerException to the log. This occurs if FFDC is not needed
				if (be.getMsgId() != 0) {
					log.error(be.getMsgId(), be.getInserts());
				}
				if (be.getCause() != null) {
					log.ffdc(1003, new Object[] { clientId }, be.getCause(), false);
				} else {
					log.warning(1003, new Object[] { clientId });
				}
				throw new BrokerComponentException();
			} catch(ObjectManagerException ome) {
				log.error(1003, new Object[] { clientId }, ome);
				throw new BrokerComponentException();
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.internal.admin.broker.ComponentAdminHandler#getComponentId()
	 */
	public byte getComponentId() {
		return 3;
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.internal.admin.broker.ComponentAdminHandler#handleAdminRequest(com.ibm.ws.objectManager.Transaction, com.ibm.micro.internal.admin.shared.AdminRequest)
	 */
	public AdminResponse handleAdminRequest(Transaction transaction, AdminRequest request) {
		
		// Failures are reported through the response rather than thrown; a response that was never
		// failed has reason 0.
		AdminResponse response = new AdminResponse();
		Transaction txn = null;
		try {
			// What sort of action has been requested
			switch(request.getAction()) {
			case 0: {
				String clientId = request.getStringProperty("ClientId");
				ClientInformation cInfo = null;
				if (clientId != null) {
					// A transaction is opened only when a client id was supplied, so requests
					// without one run with txn still null.
					txn = persistence.createTransaction();
					cInfo = clientInfoTable.getClientInformation(txn, clientId);
				}
				switch(request.getType()) {
					case 1: {
						int numClients = connectedClients.size();
						response.addProperty(new IntAdminProperty("NumClients", numClients));
						break;
					}
					case 2:
						response.addProperty(new IntAdminProperty("MaxClients", maxClients));
						break;
					case 5:
						if (cInfo != null) {
							response.addProperty(new LongAdminProperty("Time", cInfo.getConnectionTime()));
						} else {
							// Reason 4 is used for an unknown client or stack name; reason 3 for
							// an unsupported type and reason 2 for an unsupported action.
							response.fail(4);
						}
						break;
					case 6:
						if (cInfo != null) {
							response.addProperty(new LongAdminProperty("Time", cInfo.getLastActive()));
						} else {
							response.fail(4);
						}
						break;
					case 7:
						if (cInfo != null) {
							response.addProperty(new StringAdminProperty("Protocol", cInfo.getProtocolName()));
							response.addProperty(new StringAdminProperty("Version", cInfo.getProtocolVersion()));
						} else {
							response.fail(4);
						}
						break;
					case 8:
						if (cInfo != null) {
							response.addProperty(new LongAdminProperty("RcvdInDoubt", cInfo.getStateSize((byte) 0, txn)));
							response.addProperty(new LongAdminProperty("SendInDoubt", cInfo.getStateSize((byte) 1, txn)));
						} else {
							response.fail(4);
						}
						break;
					case 9:
						if (cInfo != null) {
							response.addProperty(new LongAdminProperty("Depth", cInfo.getDefaultQueue(txn).getDepth(txn)));
						} else {
							response.fail(4);
						}
						break;
					case 10:
						if (cInfo != null) {
							// This property carries the negation of isDurable(), and true when
							// there is no record for the client.
							response.addProperty(new BooleanAdminProperty("Durable", !cInfo.isDurable()));
						} else {
							response.addProperty(new BooleanAdminProperty("Durable", true));
						}
						break;
					case 11:
						if (cInfo != null) {
							response.addProperty(new BooleanAdminProperty("Connected", cInfo.isConnected()));
						} else {
							response.addProperty(new BooleanAdminProperty("Connected", false));
						}
						break;
					case 14: {
						// Status of a specific stack
						Vector startedStacks = new Vector();
						Vector stoppedStacks = new Vector();
						// If the request has no "ListenerName" property, stackNameProp is null and
						// the call below throws, which the outer catch turns into a failed
						// response.
						commsSubsystem.adminListStacks(startedStacks, stoppedStacks);
						StringAdminProperty stackNameProp = 
							(StringAdminProperty)request.getProperty("ListenerName");
						AdminProperty isStarted = 
							new BooleanAdminProperty("IsStarted", startedStacks.contains(stackNameProp.getString()));
						response.addProperty(isStarted);
						break;
					}
					default:
						response.fail(3);
						break;
				}
				break;
			}
			case 1:
				response.fail(3);
				break;
			case 2:
				switch(request.getType()) {
				case 19: {
					
					String stackName = request.getStringProperty("ListenerName");
					String stackMgr = request.getStringProperty("StackMgr");
					String stackDescription = request.getStringProperty("StackDescription");
					
					Hashtable stackProperties = new Hashtable();
					stackProperties.put("StackMgr", stackMgr);
					stackProperties.put("StackDescription", stackDescription);
					
					Iterator paramIterator = request.getProperties();
					while(paramIterator.hasNext()) {
						AdminProperty iterProp = (AdminProperty)paramIterator.next();
						// Only properties of type 1 (string properties) are copied into the stack
						// settings, and they can overwrite the "StackMgr" and "StackDescription"
						// entries set above.
						if (iterProp.getType() == 1) {
							StringAdminProperty curProp = (StringAdminProperty)iterProp;
							stackProperties.put(curProp.getName(), curProp.getString());
						} 
					}
					
					try {
						switch(commsSubsystem.adminCreateStack(stackMgr, stackName, stackProperties)) {
							case 1:
								response.fail(8);
								break;
							case 2:
								response.fail(4, "Stack Manager not found:"+stackMgr);
								break;
							default:
								break;
						}
					} catch(BrokerComponentException bce) {
						// A missing module class becomes a reason-4 failure naming the class; any
						// other cause is rethrown to the outer handler.
						if (bce.getCause() instanceof ClassNotFoundException) {
							response.fail(4, "Module not found:"+bce.getCause().getMessage());
						} else {
							throw bce;
						}
					}
					break;
				}
				default:
					response.fail(3);
					break;
				}
				break;
				
			case 3:
				switch(request.getType()) {
					case 4: {
						String clientToFlush = request.getStringProperty("ClientId");
						// only allow the call if the client is disconnected to avoid concurrency issues
						synchronized (connectedClients) {
							if (connectedClients.containsKey(clientToFlush)) {
								response.fail(5, clientToFlush);
							} else {
								txn = persistence.createTransaction();
								internalClientDisconnected(txn, clientToFlush, true);
							}
						}
						break;
					}
					case 18: {
						String stackName = request.getStringProperty("ListenerName");
						String stackMgr = request.getStringProperty("StackMgr");
		
						commsSubsystem.adminRemoveStack(stackMgr, stackName);
						break;
					}
					default:
						response.fail(3);
						break;
				}
				break;
			case 4:
				switch(request.getType()) {
					case 15: {
						String stackName = request.getStringProperty("ListenerName");
						String stackMgr = request.getStringProperty("StackMgr");

						commsSubsystem.adminStartStack(stackMgr, stackName);
						break;
					}
					default:
						response.fail(3);
						break;
				}
				break;
			case 5:
				switch(request.getType()) {
					case 3: {
						String discClient = request.getStringProperty("ClientId");
						// disconnectClient only asks the stack manager to disconnect, so the flush
						// below can run before that disconnect has removed the client from
						// connectedClients.
						disconnectClient(discClient);
						boolean flush = request.getBooleanProperty("Flush");
						if (flush) {
							synchronized (connectedClients) {
								txn = persistence.createTransaction();
								internalClientDisconnected(txn, discClient, true);								
							}
						}
						
						break;
					}
					case 16: {
						String stackName = request.getStringProperty("ListenerName");
						String stackMgr = request.getStringProperty("StackMgr");
						boolean quiesce = request.getBooleanProperty("Quiesce");

						commsSubsystem.adminStopStack(stackMgr, stackName, quiesce);
						break;
					}
					default:
						response.fail(3);
						break;
				}
				break;
				
			case 6:
				switch(request.getType()) {
					case 17: {
						String stackName = request.getStringProperty("ListenerName");
						String stackMgr = request.getStringProperty("StackMgr");

						commsSubsystem.adminStopStack(stackMgr, stackName, false);
						commsSubsystem.adminStartStack(stackMgr, stackName);
						break;
					}
					default:
						response.fail(3);
						break;
				}
				break;
			case 7:
				switch(request.getType()) {
					case 0: {
						String [] clients = null;
						synchronized (connectedClients) {

							// Precedence is a client id, then a listener name with its stack
							// manager, then every client with stored state; a listener name
							// without a stack manager fails with reason 6.
							if (request.getProperty("ClientId") != null) {
								txn = persistence.createTransaction();
								String clientId = request.getStringProperty("ClientId");
								if (clientInfoTable.getClientInformation(txn, clientId) != null) {
									clients = new String[]{clientId};
								} else {
									response.fail(4);
								}
							} else if (request.getProperty("ListenerName") != null) {
								String listenerName = request.getStringProperty("ListenerName");
								String stackMgrName = request.getStringProperty("StackMgr");
								if (listenerName != null && stackMgrName != null) {
									clients = commsSubsystem.adminListClients(stackMgrName, listenerName);
								} else {
									response.fail(6);
								}
							} else {
								clients = clientInfoTable.listClients();
							}
						}
						// The list is added only when nothing above has failed the response.
						if (response.getReason() == 0) {
							StringArrayAdminProperty clientList = new 
								StringArrayAdminProperty("ClientList", clients);
							
							response.addProperty(clientList);
						}
						break;
					}
					
					case 12: {
						// Listing listener on a specific stack
						StringAdminProperty stackNameProp = 
							(StringAdminProperty)request.getProperty("ListenerName");
						
						if (stackNameProp != null) {
							AdminProperties stackProps = adminBuildStackAdminProperties(stackNameProp.getString());
							if (stackProps != null) {
								response.addProperty(new AdminPropertiesAdminProperty(stackNameProp.getString(), stackProps));							
							} else {
								response.fail(4);
							}
						} else {
							// Listing all listeners
							BrokerPreferences listenerNode = commsSubsystem.adminGetAllStackPreferences();
							
							String [] stackNames = listenerNode.childrenNames();
							for (int i=0;i<stackNames.length;i++) {
								String stackName = stackNames[i];
							
								AdminProperties stackProps = adminBuildStackAdminProperties(stackName);
								// Listeners whose preferences cannot be read are left out of the
								// full list instead of failing the request.
								if (stackProps != null) {
									response.addProperty(new AdminPropertiesAdminProperty(stackName, stackProps));
								}
							}							
						}
						break;
					}
						
					default:
						response.fail(3);
						break;
				}
				break;
			default:
				response.fail(2);
				break;
			}  
			
			// The request's own transaction is committed only after the whole action succeeded;
			// the passed-in transaction is never used.
			if (txn != null) {
				txn.commit(false);
			}
		} catch (Exception e){
			// Any exception, including runtime ones, backs out the request's transaction and is
			// returned as a failed response rather than thrown.
			log.ffdc(1700, null, e, false);
			try {
				if (txn != null) {
					txn.backout(false);
				}
			} catch (ObjectManagerException ome) {
				log.ffdc(ome, false);
			}
			response.fail(e);
		}
		
		return response;
	}

	private AdminProperties adminBuildStackAdminProperties(
			String stackName) throws BrokerComponentException {
		AdminProperties adminProps = null;
		// Returns null when the stack has no stored preferences; otherwise one string property per
		// preference key.
		BrokerPreferences stackPrefs = commsSubsystem.adminGetStackPreferences(stackName);
		if (stackPrefs != null) {

			adminProps = new AdminProperties();
			String [] keys = stackPrefs.keys();
			for(int i=0;i<keys.length;i++) {
				adminProps.addProperty(new StringAdminProperty(keys[i], stackPrefs.get(keys[i], null)));
			}
						
		}
		return adminProps;
	}
	
	public void registerAdminHandler(byte componentId, ComponentAdminHandler adminHandler) {
		adminComponent.registerComponentAdminHandler(componentId, adminHandler);
	}
	
	public void unregisterAdminHandler(byte componentId) {
		adminComponent.unregisterComponentAdminHandler(componentId);
	}
	
}
