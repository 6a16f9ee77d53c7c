/*
 * Connects the broker component lifecycle to a set of stack managers and to a ServerCommsManager
 * that runs protocol stack groups. Stack managers come from predefined registration in the
 * constructor or from registry callbacks, and are kept by name and brought in line with the state
 * field: initialise moves it from UNINITIALISED to STOPPED, start to STARTED, stop through
 * STOPPING back to STOPPED, and terminate back to UNINITIALISED. The ClientCommsManager operations
 * (addStackDescription, startStack, stopStack, removeStack) keep MBStackDescription entries by
 * stack name and drive commsMgr, which reports stopped stacks to stackHasStopped; that method
 * routes them to the owning manager through the StackMgr parameter. The admin methods read and
 * edit the "Listeners" node of the broker config, which holds one child node per stack. initialise
 * must run before start or any stack operation, because those use trace, brokerConfig and
 * commsMgr.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.ClientCommsManager;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.spi.StackManagerFactory;
import com.ibm.micro.spi.StackManagerRegistry;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.server.ServerCommsManager;

import java.io.IOException;
import java.io.Writer;
import java.net.BindException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is a WsComponent implementation of the ClientCommsManager that 
 * uses WsComponent Registry support to register the StackFactories that support the
 * different protocols.
 */
public class ClientCommsManagerProvider implements MicroBrokerComponent, Lifecycle, ClientCommsManager, 
                                                   CommsMgrCallback, ProviderListener {
		
    /**
     * Maps each StackManager's own name to the manager; config StackMgr values and admin
     * namespaces are looked up against this key.
     */
    private Hashtable stackManagers = null;
    /**
     * Maps stack name to its MBStackDescription; addStackDescription fills it and removeStack
     * empties it one stack at a time.
     */
    private Hashtable stackDescriptions = null;
    private ClientManager clientMgr = null;	
    /**
     * Created in initialise and null before that, so terminate, the stack operations and
     * logMqttDirectException all need initialise to have run.
     */
    private ServerCommsManager commsMgr = null;
    private Trace trace = null;
    private FFDC ffdcHandler = null;
    private	String brokerName = null;  
    private BrokerPreferences brokerConfig = null;
    
    private static final byte UNINITIALISED = 1;
    private static final byte STOPPED = 2;
    private static final byte STARTED = 3;
    private static final byte STOPPING = 4;
    
    /**
     * Volatile so every thread reads the latest lifecycle value written by initialise, start, stop
     * or terminate.
     */
    private volatile byte state = UNINITIALISED;
    
    /**
     * Has no admin handler of its own; the handlers of built-in stack managers are registered in
     * initialiseStackManager instead.
     */
    public ComponentAdminHandler getAdminHandler() {
        return null;
    }
    
    /**
     * Registers the predefined stack managers by default.
     */
    public ClientCommsManagerProvider(ClientManager clientManager) {
    	this(clientManager, true);
    }
    /**
     * Create an instance of the clientCommsManagerProvider class. 
     * @param clientManager The ClientManager instance that owns this ClientCommsManagerProvider instance. 
     * @param registerProtocolManagers whether to register the predefined stack managers
     */
    public ClientCommsManagerProvider(ClientManager clientManager, boolean registerProtocolManagers) {
        this.clientMgr = clientManager;
        stackManagers = new Hashtable();
        stackDescriptions = new Hashtable();
        
    	// A registration failure is logged through the client manager instead of thrown, so the
    	// constructor still returns.
    	if(registerProtocolManagers) {
            try {
                PredefinedStackManagers.register(this);
            } catch (BrokerComponentException bce) {
                // Well assuming we have a clientmanager the FFDC should make it's way out.
                clientManager.getClientManagerLog().ffdc(bce, true);
            }
    	}
    }

    /**
     * Returns null for a name with no registered manager.
     */
    public StackManager getstackManager(String name) {
    	return (StackManager) stackManagers.get(name);
    }
    
    /**
     * Callback for Provider services being registered (only of StackManagerFactory service type)
     * 
     * @param service The StackManagerFactory that was register
     */
	public void serviceRegistered(Provider service) {
		StackManagerFactory smf;
		try {
			// A service that is not a StackManagerFactory raises ClassCastException, which the
			// catch below logs.
			smf = (StackManagerFactory) service;
			StackManager manager = smf.getStackManager();	
			// A manager arriving after initialise is brought up to the component's current state:
			// it is initialised unless the component is UNINITIALISED, and is also started when
			// the component is STARTED.
			if (state != UNINITIALISED) {
			    initialiseStackManager(manager);	    
			}
			if (state == STARTED) {
			    manager.start();
			    
			    // Need to scan for any existing stacks that were started manually.
		        // Fetch the children of the Listener branch of the broker config
		        // and call stackManager.addStack for the starting broker component

			    BrokerPreferences listenerNode = brokerConfig.node("Listeners");
			    // Only Listeners children whose StackMgr equals this manager's name are added and
			    // started; for example, a child whose StackMgr is "X" is picked up only when the
			    // manager named "X" registers.
			    String[] stackNames = listenerNode.childrenNames();
			    for(int i=0;i<stackNames.length;++i) {
			        BrokerPreferences stackPrefs = listenerNode.node(stackNames[i]);
			        String stackMgr = stackPrefs.get("StackMgr", null);

			        if (manager.getName().equals(stackMgr)) {
		                addStackFromConfig(manager, stackPrefs);
			        }
			    }
			}
			// Stored last, so a manager whose setup threw above is logged and not kept; a manager
			// with the same name replaces the earlier entry.
			stackManagers.put(manager.getName(), manager);
		} catch (Exception e) {
			clientMgr.getClientManagerLog().ffdc(e, false);
		}
	}

	private void addStackFromConfig(StackManager sm, BrokerPreferences stackPrefs) throws BrokerComponentException {
            // Copies every key of the stack's preferences into the property table handed to the
            // manager.
            String[] keys = stackPrefs.keys();
            Hashtable properties = new Hashtable();
            for(int j = 0;j<keys.length;++j) {
                properties.put(keys[j], stackPrefs.get(keys[j], null));
            }
            // Prepend the name to the stackdescription
            sm.addStack(stackPrefs.name(), stackPrefs.name()+stackPrefs.get("StackDescription", null), properties, false);
            sm.startStack(stackPrefs.name());
	}
	
	/**
	 * Callback for Provider services being unregistered (only of StackManagerFactory service type)
	 */
	public void serviceUnregistered(Provider service) {
        StackManagerFactory smf;
        try {
            smf = (StackManagerFactory) service;                
            // Looks the manager up by the factory's name; an unknown name returns with nothing
            // changed.
            StackManager manager = (StackManager)stackManagers.get(smf.getName());
            if (manager == null) {
                return;
            }
            // Mirrors serviceRegistered: the manager is stopped only while the component is
            // STARTED and terminated only once the component has been initialised.
            if (state == STARTED) {
                manager.stop(false);
            }
            if (state != UNINITIALISED) {
                manager.terminate();
            }
            stackManagers.remove(manager.getName());
        } catch (BrokerComponentException bce) {
            clientMgr.getClientManagerLog().ffdc(bce, false);
        }
	}
	
	/**
	 * A BuiltInStackManager receives the broker config and trace before the common initialise, and
	 * after it its admin handler, if any, is registered with the client manager under its
	 * component id.
	 */
	private void initialiseStackManager(StackManager manager) throws BrokerComponentException {
            boolean builtin = false;
            if (manager instanceof BuiltInStackManager) {
                builtin = true;
                ((BuiltInStackManager) manager).initialise(brokerConfig, trace);
            }
            manager.initialise(brokerName, this, ffdcHandler);

            if(builtin) {
               ComponentAdminHandler adminHandler = ((BuiltInStackManager) manager).getAdminHandler();
               if(adminHandler!=null) {
                  clientMgr.registerAdminHandler(adminHandler.getComponentId(), adminHandler);
               }
            }
	}
	
	/**
	 * Collects stack names from every manager, then writes the running list and then the stopped
	 * list; an IOException abandons the rest of the dump.
	 */
	public void componentFFDC(Writer stream) {
		try {
			Vector startedStacks = new Vector();
			Vector stoppedStacks = new Vector();
			adminListStacks(startedStacks, stoppedStacks);	
	
			stream.write("  Running protocol stacks:\n");
			dumpStacks(startedStacks,stream);
			stream.write("  Stopped protocol stacks:\n");
			dumpStacks(stoppedStacks,stream);
		} catch (IOException ioe) {
			// Write failures are ignored.
		}
	}
	
	/**
	 * Writes each entry on its own line indented four spaces, then one blank line; every entry is
	 * cast to String.
	 */
	private void dumpStacks(List stackMap, Writer stream) throws IOException {
		Iterator mapIterator = stackMap.iterator();
		while(mapIterator.hasNext()) {
		    String stackName = (String)mapIterator.next();
		    stream.write("    ");
		    stream.write(stackName);
		    stream.write('\n');
		}	
		stream.write('\n');
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.internal.interfaces.MicroBrokerComponent#getComponentLifecycle()
	 */
	public Lifecycle getComponentLifecycle() {
		return this;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.internal.interfaces.Lifecycle#initialise(com.ibm.micro.internal.config.BrokerPreferences, com.ibm.micro.trace.core.Trace, com.ibm.micro.eventlog.common.FFDC)
	 */
	public void initialise(BrokerPreferences config, Trace brokerTrace, FFDC ffdcHandler) throws BrokerComponentException {

	    // Assigned first because the trace call on the next line and every later method use it.
	    trace = brokerTrace;
	    trace.traceNoArgs((byte) 1, this, (short) 10024);
	    
	    this.ffdcHandler = ffdcHandler;
	    brokerConfig = config;
	    
	    brokerName = config.get("Name", null);
	    try {
			commsMgr = new ServerCommsManager(ffdcHandler, config.get("Name", null));
			// Set only after the ServerCommsManager is built; if that constructor throws, state
			// stays UNINITIALISED and the error is rethrown wrapped in BrokerComponentException.
			state = STOPPED;
			addDefaultModules();
			Enumeration e = stackManagers.elements();
			while (e.hasMoreElements()) {
				StackManager manager = (StackManager) e.nextElement();
				initialiseStackManager(manager);
			}
		} catch (MqttDirectException mqttde) {
			throw new BrokerComponentException(mqttde);
		}
    }

	/**
	 * Registers six module factories with the shared ModuleRegistry. AlreadyRegisteredException is
	 * ignored, so a second initialise after terminate still succeeds.
	 */
	private void addDefaultModules() throws BrokerComponentException {
        ModuleRegistry modRegistry = ModuleRegistry.INSTANCE;	
			
		// register a default TCP listener module.
		try {
			// Loads the class on first use only and caches it in the static field; the same
			// pattern is repeated for each module below.
			modRegistry.registerModuleFactory(new MBModuleFactory(tcpThreadedListenerClass == null ? (tcpThreadedListenerClass = ClientCommsManagerProvider.classForName("com.ibm.mqttdirect.modules.tcp.server.j2se.TCPThreadedListener")) : tcpThreadedListenerClass));
		} catch (AlreadyRegisteredException e) {
			// Already registered.
		}
		// register a default TCP framing module
		try {
			modRegistry.registerModuleFactory(new MBModuleFactory(streamDeframerClass == null ? (streamDeframerClass = ClientCommsManagerProvider.classForName("com.ibm.mqttdirect.modules.common.StreamDeframer")) : streamDeframerClass));
		} catch (AlreadyRegisteredException e) {
			// Already registered.
		}
		// register the MQTT protocol handler.
		try {
			modRegistry.registerModuleFactory(new MBModuleFactory(mqttProtocolModuleClass == null ? (mqttProtocolModuleClass = ClientCommsManagerProvider.classForName("com.ibm.micro.internal.clients.mqtt.MQTTProtocolModule")) : mqttProtocolModuleClass));
		} catch (AlreadyRegisteredException e) {
			// Already registered.
		}
		// register a default Local listener module.
		try {
			modRegistry.registerModuleFactory(new MBModuleFactory(localListenerClass == null ? (localListenerClass = ClientCommsManagerProvider.classForName("com.ibm.mqttdirect.modules.local.server.j2se.LocalListener")) : localListenerClass));
		} catch (AlreadyRegisteredException e) {
			// Already registered.
		}
		// register a default Local framing module
		try {
			modRegistry.registerModuleFactory(new MBModuleFactory(localDeframerClass == null ? (localDeframerClass = ClientCommsManagerProvider.classForName("com.ibm.mqttdirect.modules.local.j2se.LocalDeframer")) : localDeframerClass));
		} catch (AlreadyRegisteredException e) {
			// Already registered.
		}
		// register a default TLS listener module.
		try {
			modRegistry.registerModuleFactory(new MBModuleFactory(tlsThreadedListenerClass == null ? (tlsThreadedListenerClass = ClientCommsManagerProvider.classForName("com.ibm.mqttdirect.modules.tls.server.j2se.TLSThreadedListener")) : tlsThreadedListenerClass));
		} catch (AlreadyRegisteredException e) {
			// Already registered.
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.internal.interfaces.Lifecycle#terminate()
	 */
	public void terminate() throws BrokerComponentException {
		try {
		    // Terminates every manager, then commsMgr; on MqttDirectException the cause is logged
		    // and rethrown and state is left unchanged.
		    trace.traceNoArgs((byte) 1, this, (short) 10027);
			Enumeration e = stackManagers.elements();
			while (e.hasMoreElements()) {
				((StackManager) e.nextElement()).terminate();
			}
			
			// Free up all of the stacks
			commsMgr.terminate();
		} catch (MqttDirectException mqttde) {
		    Throwable cause = logMqttDirectException(mqttde);
            throw new BrokerComponentException(cause);
		}
		// Reached only when every termination succeeded.
		state = UNINITIALISED;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.internal.interfaces.Lifecycle#start()
	 */
	public void start() throws BrokerComponentException {
		// Managers are started before state becomes STARTED, and the listener is added after, so a
		// manager registering from then on is both initialised and started by serviceRegistered.
		trace.traceNoArgs((byte) 1, this, (short) 10025);
		Enumeration e = stackManagers.elements();
		while (e.hasMoreElements()) {
			((StackManager) e.nextElement()).start();
		}

		state = STARTED;
		
		// Register for changing stackManagers so we can give this the same treatment
		
		StackManagerRegistryImpl smr = (StackManagerRegistryImpl) StackManagerRegistry.INSTANCE;
		// The registry instance must be a StackManagerRegistryImpl, or this cast throws
		// ClassCastException.
		smr.addStackManagerFactoryTypeListener(this);

        // Fetch the children of the Listener branch of the broker config
        // and call stackManager.addStack for each existing stack configuration

		BrokerPreferences listenerNode = brokerConfig.node("Listeners");
		// Stacks with no StackMgr, or whose manager is not registered yet, are skipped here;
		// serviceRegistered adds them if that manager registers while started.
		String[] stackNames = listenerNode.childrenNames();
		for(int i=0;i<stackNames.length;++i) {
		    BrokerPreferences stackPrefs = listenerNode.node(stackNames[i]);
		    String stackMgr = stackPrefs.get("StackMgr", null);
		    if (stackMgr != null) {
		        StackManager sm = (StackManager) stackManagers.get(stackMgr);
		        if (sm != null) {
		            addStackFromConfig(sm, stackPrefs);
		        }
		    }
		}

	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.internal.interfaces.Lifecycle#stop(boolean)
	 */
	public void stop(boolean quiesce) throws BrokerComponentException {
	    trace.traceNoArgs((byte) 1, this, (short) 10026);
	    // Set before the managers stop so that stopStack calls made during this phase wait for a
	    // graceful stop to complete.
	    state = STOPPING;
	    
	    // De-register for changing stackManagers so we can give this the same treatment
        
        StackManagerRegistryImpl smr = (StackManagerRegistryImpl) StackManagerRegistry.INSTANCE;
        // The listener is removed first, so a manager registered during shutdown is not started.
        smr.removeStackManagerFactoryTypeListener(this);

		Enumeration e = stackManagers.elements();
		while (e.hasMoreElements()) {
		    
		    StackManager sm = (StackManager) e.nextElement();
		    // Let the stackmanagers stop their own stacks.
            sm.stop(quiesce);
		}
		// Stack stopping is left to each manager; the component only records the new state.
		state = STOPPED;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.spi.ClientCommsManager#createBrokerConnection(com.ibm.mqttdirect.core.StackParameters)
	 */
	public BrokerConnection createBrokerConnection(StackParameters params) throws BrokerComponentException {
	    // Connections are created by the client manager; this class only forwards the call.
	    return clientMgr.createBrokerConnection(params);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.spi.ClientCommsManager#createBrokerConnection()
	 */
	public BrokerConnection createBrokerConnection() throws BrokerComponentException {
	    return clientMgr.createBrokerConnection();
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.spi.ClientCommsManager#addStackDescription(com.ibm.micro.spi.StackManager, java.lang.String, java.util.Hashtable, boolean)
	 */
	public void addStackDescription(StackManager stackManager, String stackDescription, Hashtable parameters, boolean failIfUnresolved) throws BrokerComponentException {
	    try {
			// Stored under the stack name the description yields, replacing any earlier entry with
			// that name.
			MBStackDescription sd = new MBStackDescription(stackDescription, parameters, failIfUnresolved, stackManager, this);
			stackDescriptions.put(sd.getStackName(), sd);
	        trace.traceOneArg((byte) 1, this, (short) 10028, sd.getStackName());
			StackParameters stackParms = sd.getDefaultStackParameters();
		
			// Tags the parameters with the owning manager's name so stackHasStopped can route the
			// stop back to it.
			stackParms.mergeParams("StackMgr", sd.getStackManager().getName());
			// Merge the MaxMsgSize property, configured in KB, as bytes
			int maxMsgLengthKb = brokerConfig.getInt("MaxMsgSize", 2048);
			stackParms.mergeParams("MaxMsgSize", Integer.toString(maxMsgLengthKb * 1024));
						
			// Scan for additional un-parsed parameters and merge those
			// Should allow people to add extra tcp and tls parameters for instance
			// as this is peeking into the stack descriptions.
			if (parameters != null) {
				Enumeration keys = parameters.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					stackParms.mergeParams(key, parameters.get(key));
				}
			}
			// Registers the stack group with this object as its callback; it is started later
			// through startStack.
			commsMgr.addStackGroup(stackParms, 10, this);
		} catch (MqttDirectException mqttde) {
			Throwable cause = logMqttDirectException(mqttde);
			throw new BrokerComponentException(cause);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.spi.ClientCommsManager#startStack(java.lang.String)
	 */
	public void startStack(String stackName) throws BrokerComponentException {
	    try {
	        trace.traceOneArg((byte) 1, this, (short) 10029, stackName);
			// An unknown name is logged through the client manager and not thrown. A known
			// description is marked started, and only a resolved one is started in commsMgr.
			MBStackDescription sd = (MBStackDescription) stackDescriptions.get(stackName);
			if (sd != null) {
				sd.started();
				if (sd.isResolved()) {
					stackIsResolved(sd);
				}
			}	else {
                Exception e = new Exception("Stack '"+stackName+"' not found");
			    clientMgr.getClientManagerLog().ffdc(e, false);
			}
		} catch (MqttDirectException mqttde) {
			Throwable cause = logMqttDirectException(mqttde);
            // For a BindException the cause has already been logged above, so the thrown exception
            // carries no cause; any other cause is attached.
            if(cause instanceof BindException) {
                throw new BrokerComponentException();
            }
            throw new BrokerComponentException(cause);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.spi.ClientCommsManager#stopStack(java.lang.String, boolean)
	 */
	public void stopStack(String stackName, boolean quiesce) throws BrokerComponentException {
	    try {
			trace.traceOneArg((byte) 1, this, (short) 10030, stackName);
			
			MBStackDescription sd = (MBStackDescription) stackDescriptions.get(stackName);
			// A name with no description is still passed to commsMgr, but no manager is told that
			// it stopped.
			if (sd != null) {
				sd.stopped();
			}
	        // Quiesce requests a graceful stop, which waits for completion only while the whole
	        // component is STOPPING; otherwise the group is stopped at once.
	        if(quiesce) {
                boolean waitComplete = false;
                if(state == STOPPING) {
                    waitComplete = true;
                }
                commsMgr.gracefullyStopStackGroup(stackName, waitComplete);
	        } else {
				commsMgr.stopStackGroup(stackName);
	        }
			if(sd!=null) {
			  sd.getStackManager().stackHasStopped(stackName, null);
			}
        } catch (MqttDirectException mqttde) {
    		Throwable cause = logMqttDirectException(mqttde);
    		throw new BrokerComponentException(cause);
        }
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.micro.spi.ClientCommsManager#removeStack(java.lang.String)
	 */
	public void removeStack(String stackName) throws BrokerComponentException {
	    try {
	        trace.traceOneArg((byte) 1, this, (short) 10031, stackName);
			MBStackDescription sd = (MBStackDescription) stackDescriptions.get(stackName);
			if (sd != null) {
			    // Stops the stack immediately, removes its group from commsMgr using the
			    // description's default parameters, drops the entry, then marks the description
			    // removed; unknown names are ignored.
			    stopStack(stackName, false);
			    
				StackParameters stackParms = sd.getDefaultStackParameters();
				commsMgr.removeStackGroup(stackParms);
				stackDescriptions.remove(stackName);                
                sd.removed();
			}
		} catch (MqttDirectException mqttde) {
			Throwable cause = logMqttDirectException(mqttde);
			throw new BrokerComponentException(cause);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.mqttdirect.core.CommsMgrCallback#stackHasStopped(com.ibm.mqttdirect.core.StackParameters, java.lang.Throwable)
	 */
	public void stackHasStopped(StackParameters stack, Throwable ex) {
		// Get owning stackManager from params						
		String stackMgr = (String) stack.getStackParamValue("StackMgr");
		// Stops of stacks with no StackMgr, or whose manager is no longer registered, are ignored.
		if(stackMgr!=null) {
		   // Ask the stackmanager to deal with this stackhasStopped accordingly.
		   StackManager sm = (StackManager)stackManagers.get(stackMgr);
		   if (sm != null) {
		       sm.stackHasStopped(stack.getStackName(), ex);
		   }
		}
	}

    /**
     * Each manager appends its stack names to the caller's two lists.
     */
    public void adminListStacks(List startedStacks, List stoppedStacks) {
      Enumeration e = stackManagers.elements();
      while (e.hasMoreElements()) {
          ((StackManager) e.nextElement()).listStacks(startedStacks, stoppedStacks);
      }
    }

    /**
     * Returns null when the stack manager is unknown.
     */
    public String[] adminListClients(String stackMgr, String stackName) {
       String[] clientList = null;
       StackManager sm = (StackManager)stackManagers.get(stackMgr);
       if(sm!=null) {
           clientList = sm.listClients(stackName);
       }
       return clientList;
    }

    /**
     * Returns null when the Listeners node has no child with this name.
     */
    public BrokerPreferences adminGetStackPreferences(String stackName) {
        BrokerPreferences stackPrefs = null;
        BrokerPreferences listenerNode = brokerConfig.node("Listeners");
        if(listenerNode.nodeExists(stackName)) {
            stackPrefs = listenerNode.node(stackName);
        }
        return stackPrefs;
    }

    public BrokerPreferences adminGetAllStackPreferences() {
       BrokerPreferences listenerNode = brokerConfig.node("Listeners");
       return listenerNode;
    }

    public void adminStartStack(String stackMgrNamespace, String stackName) throws BrokerComponentException {
        // Only stacks configured under the Listeners node are started.
        StackManager sm = (StackManager)stackManagers.get(stackMgrNamespace);
        if(sm!=null) {
            BrokerPreferences listenerNode = brokerConfig.node("Listeners");
            // A stack absent from the Listeners config is ignored even if the manager knows it.
            if(listenerNode.nodeExists(stackName)) {
                sm.startStack(stackName);
            }
        }
    }

    public void adminStopStack(String stackMgrNamespace, String stackName, boolean quiesce)  
            throws BrokerComponentException {
        // Only stacks configured under the Listeners node are stopped.
        StackManager sm = (StackManager)stackManagers.get(stackMgrNamespace);
        if(sm!=null) {
            BrokerPreferences listenerNode = brokerConfig.node("Listeners");
            if(listenerNode.nodeExists(stackName)) {
                sm.stopStack(stackName, quiesce);
            }
        }
    }
    
    /**
     * The config node is removed even when the manager is unknown; when the manager is known, it
     * removes the stack first.
     */
    public void adminRemoveStack(String stackMgrNamespace, String stackName) 
            throws BrokerComponentException {
        BrokerPreferences listenerNode = brokerConfig.node("Listeners");
        if(listenerNode.nodeExists(stackName)) {
            BrokerPreferences stackPrefs = listenerNode.node(stackName);
            StackManager sm = (StackManager)stackManagers.get(stackMgrNamespace);
            if (sm != null) {
                sm.removeStack(stackName);
            }
            stackPrefs.removeNode();
        }
    }
    
    /**
     * @return 0 when the stack was created, 1 when the stack name is in use,
     * 2 when the stack manager is unknown
     */
    public int adminCreateStack(String stackMgrNamespace, String stackName, 
            Hashtable stackProperties) throws BrokerComponentException {
        // For example, an existing child named stackName returns 1 before the manager is checked;
        // an unknown manager with a free name returns 2.
        BrokerPreferences listenerNode = brokerConfig.node("Listeners");
        if (listenerNode.nodeExists(stackName)) {
           return 1;
        } else {
            StackManager sm = (StackManager)stackManagers.get(stackMgrNamespace);
            if(sm != null) {
                // Save the stack to the configuration as a node then start it up 
                BrokerPreferences stackPrefs = listenerNode.node(stackName);
                Iterator keys = stackProperties.keySet().iterator();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    stackPrefs.put(key, (String)stackProperties.get(key));
                }
                // Persisted before the stack is added; if adding or starting fails, the node is
                // removed and the Listeners node synced, so the config does not keep a stack that
                // could not be created.
                stackPrefs.sync();
                try {
                    // Adds and starts the stack
                    String[] spKeys = stackPrefs.keys();
                    Hashtable properties = new Hashtable();
                    for(int j = 0;j<spKeys.length;++j) {
                        properties.put(spKeys[j], stackPrefs.get(spKeys[j], null));
                    }
                    
                    // Unlike stacks loaded from config, this passes true for the last argument;
                    // the stack starts only while the component is STARTED, otherwise start()
                    // picks it up from config.
                    sm.addStack(stackName, stackPrefs.name()+stackPrefs.get("StackDescription", null), properties, true);
                    if (state == STARTED) {
                        sm.startStack(stackName);
                    }
                    return 0;
                } catch (BrokerComponentException bce) {
                    stackPrefs.removeNode();
                    listenerNode.sync();
                    throw bce;
                }
             }
	     return 2;
         }
    }
    
    /**
     * Unwraps the cause when there is one; an exception with a non-zero message id is logged as an
     * error with its inserts, otherwise the cause goes to ffdc. Returns the cause for the caller
     * to wrap.
     */
    protected Throwable logMqttDirectException(MqttDirectException mqttde) {
		Throwable cause = mqttde;
		if (mqttde.getCause() != null) {
			cause = mqttde.getCause();
		}
		if (mqttde.getMsgId() != 0) {
			commsMgr.getLog().error(mqttde.getMsgId(), mqttde.getInserts());
		} else {
			commsMgr.getLog().ffdc(cause, false);
		}
		return cause;
	}

	protected void stackIsResolved(MBStackDescription stackDesc) throws MqttDirectException {
		
		trace.traceOneArg((byte) 1, this, (short) 10032, stackDesc.getStackName());
		
		try {	
			// Fail if any errors occur during the stack initialisation
			commsMgr.startStack(stackDesc.getStackName());
			stackDesc.getStackManager().stackHasStarted(stackDesc.getStackName());
		} catch (MqttDirectException mqttde) {
			throw mqttde;
		} catch (Throwable t) {
			throw new MqttDirectException(null, t);
		}
	}

	/**
	 * Stops the group and tells the owning manager; a failure is only logged, never thrown.
	 */
	protected void stackIsUnresolved(MBStackDescription stackDesc) {
		try {
	        trace.traceOneArg((byte) 1, this, (short) 10033, stackDesc.getStackName());
			commsMgr.stopStackGroup(stackDesc.getStackName());
			stackDesc.getStackManager().stackHasStopped(stackDesc.getStackName(), null);
		} catch (MqttDirectException mqttde) {
			logMqttDirectException(mqttde);
		}
	}

	/**
	 * Class objects cached across instances, filled lazily by addDefaultModules.
	 */
	static Class tcpThreadedListenerClass;
	static Class streamDeframerClass;
	static Class mqttProtocolModuleClass;
	static Class localListenerClass;
	static Class localDeframerClass;
	static Class tlsThreadedListenerClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError with the original as cause, so
	 * callers need no checked catch.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className); 
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
