/*
 * Runs a Microbroker built from one broker's preference node inside the current JVM and exposes it
 * through the admin handler inherited from BrokerImpl. The constructor builds the Microbroker and
 * wires a BrokerAdminHandler to its admin component. start claims LocalBrokerFactory's
 * single-broker slot before starting, and stop releases that slot after stopping. Most getters
 * delegate to the superclass only while the broker is started and throw otherwise, but
 * getDefinition rebuilds a definition from the stored preferences. delete removes the data
 * directory and the preference node, and refuses while the broker runs.
 */
package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.Persistence;
import com.ibm.micro.admin.PublishSubscribeEngine;
import com.ibm.micro.admin.ResourceInUseException;
import com.ibm.micro.admin.Trace;
import com.ibm.micro.internal.admin.BrokerDefinitionImpl;
import com.ibm.micro.internal.admin.BrokerImpl;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.entrypoint.Microbroker;
import com.ibm.micro.spi.BrokerComponentException;

import java.io.File;

/**
 * A broker run within the current jvm, configured from its broker preferences.
 */
public class LocalBrokerImpl extends BrokerImpl implements LocalBroker {
	
	/**
	 * The broker's own preference node; its node name is the broker name and its DataDir key
	 * locates the files that delete removes.
	 */
	private BrokerPreferences prefs = null;
	private Microbroker broker = null;
	private String name = null;
	
	protected LocalBrokerImpl(BrokerPreferences prefs) throws AdminException {
		super();		
		this.prefs = prefs;
		// Cached so delete can name the broker in ResourceInUseException.
		name = prefs.name();
		try {
			broker = new Microbroker(prefs);
			createAndSetHandler();
		} catch (BrokerComponentException e) {
			// The BrokerComponentException is kept as the cause, so callers see the underlying
			// failure.
			AdminException ex = new AdminException("Unable to create broker");
			ex.initCause(e);
			throw ex;
		}		
	}
	
	// create AdminHandler for the broker
	private void createAndSetHandler() throws AdminException {

		// handler is inherited from BrokerImpl; restart casts it back to BrokerAdminHandler, so it
		// must stay that type.
		handler = new BrokerAdminHandler();
		((BrokerAdminHandler)handler).setAdminComponent(broker.getAdminComponent());
		setHandler(handler);
	}
		
	/* (non-Javadoc)
	 * @see com.ibm.micro.admin.LocalBroker#start()
	 */
	public void start() throws AdminException {
		try {
			// Called before starting, so a second running broker in this JVM is refused before
			// Microbroker.start runs. If start then fails, this instance stays in the slot, but
			// setBroker still accepts a replacement because isRunning is false.
			LocalBrokerFactory.setBroker(this);
			broker.start();  // Run broker within current jvm
		} catch (BrokerComponentException e) {
			Throwable cause = e.getCause();
			// An IllegalStateException cause has only its message surfaced; any other failure is
			// wrapped with the original exception attached.
			if (cause!=null && cause instanceof IllegalStateException) {
				throw new AdminException(cause.getMessage());
			} else 
			throw new AdminException("Error starting broker", e);
		}
	}

	public boolean isRunning() throws AdminException {
		return broker.isStarted();
	}
	
	// Can't delete a broker that is running; deletes the data directory and the broker preferences
	// Fails if broker is running in another jvm on the same machine
	protected void delete() throws AdminException {
		// Checked first, so nothing on disk or in preferences is touched for a broker running
		// here.
		if ( isRunning() ) {
			throw new ResourceInUseException(name);
		}

		String dataDir = prefs.get("DataDir", null);
		if (dataDir!=null) {				
			
			File brokerDataDir = new File(dataDir);
			if (brokerDataDir.exists()) {
				
				File logFile = new File(new StringBuffer().append(brokerDataDir.getAbsolutePath()).append(File.separator).append("MBLog").toString());
				if (logFile.exists()) {
					// Deleting the log first works as a lock probe: if it fails, the method throws
					// before the directory or preferences are changed.
					boolean success = logFile.delete();   // cant delete if it's locked by a running broker
					if (!success) {
						throw new ResourceInUseException("Unable to delete broker store, broker possibly running within another jvm");
					}
				}		 				
				// Failures of individual file deletes in the recursion are ignored, so leftovers
				// are possible without an error.
				deleteDataDir(brokerDataDir);	
			}
		}
		
		try {  // clean up broker prefs
			// The children written at creation (Persistence, Queuing, Listeners) are removed one
			// by one with a flush after each. Then the node's own keys are cleared, flushed and
			// synced before the node itself is removed.
			String[] names = prefs.childrenNames();   
			for (int i = 0; i<names.length; i++) {			
			
				prefs.node(names[i]).removeNode();			
				prefs.flush();
				
			}
			prefs.clear();
			prefs.flush();
			prefs.sync();								
			prefs.removeNode();
		} catch (BrokerComponentException e) {
			throw new AdminException("Error deleting broker preferences", e);
		}			
	}
	
	private void deleteDataDir(File dataDir) {

		// Depth-first: each subdirectory is emptied by recursion before its own delete, because
		// File.delete fails on a non-empty directory.
		String[] files = dataDir.list();
		for (int i = 0; i < files.length; i++) {  // Delete store and log files
			File theFile = new File(new StringBuffer().append(dataDir.getAbsolutePath()).append(File.separator).append(files[i]).toString());
			if (theFile.isDirectory()) {
				deleteDataDir(theFile);
			}
			if (theFile.exists()) {
				theFile.delete();					
			}
		}
		dataDir.delete(); // delete the dir itself
	}		
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.admin.LocalBroker#stop(boolean)
	 */
	public void stop(boolean quiesce) throws AdminException {
		try {
			// Stopping a broker that is not running does nothing, and the single-broker slot is
			// cleared only after broker.stop returns without throwing.
			if (isRunning()) {
				broker.stop(quiesce);
				LocalBrokerFactory.setBroker(null);
			}
		} catch (BrokerComponentException e) {
			throw new AdminException("Error stopping broker", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.admin.LocalBroker#restart()
	 */
	public void restart() throws AdminException {
		try {
			((BrokerAdminHandler)handler).setAdminComponent(null);  // hide the admin component whilst restarting
			// If restart throws, the reset on the next line is skipped, so the handler is left
			// with no admin component.
			broker.restart();
			((BrokerAdminHandler)handler).setAdminComponent(broker.getAdminComponent());  // wait till started before setting				
		} catch (BrokerComponentException e) {
			throw new AdminException("Error restarting broker", e);
		}
	}  
	
	
    // Duplicate methods to handle the broker not being started
	public String getVersion() throws AdminException {
		
		String version = null;
		// All getters below except getDefinition follow this pattern: check isRunning, delegate to
		// the superclass, otherwise throw "Broker not running". The initial value is never
		// returned.
		if (isRunning()) {
			version = super.getVersion();
		} else { throw new AdminException("Broker not running"); }
		return version;
	}
	
	public String getName() throws AdminException {
		
		String name = null;
		if (isRunning()) {
			name = super.getName();
		} else { throw new AdminException("Broker not running"); }
		return name;
	}	
	
	public long getBytesReceived() throws AdminException {
		
		long bytesReceived = 0;
		if (isRunning()) {
			bytesReceived = super.getBytesReceived();
		} else { throw new AdminException("Broker not running"); }
		return bytesReceived;
	}	
	
	public long getBytesSent() throws AdminException {
		
		long bytesSent = 0;
		if (isRunning()) {
			bytesSent = super.getBytesSent();
		} else { throw new AdminException("Broker not running"); }
		return bytesSent;
	}	
	
	public BrokerDefinition getDefinition() throws AdminException {
		
		BrokerDefinition definition = null;
		// A running broker reports its live definition from the superclass.
		if (isRunning()) {
			definition = super.getDefinition();
		} else { // must read properties from preferences for broker not running
			// Persistence
			AdminProperties persistProps = new AdminProperties();        
	        // When stopped, the Persistence and Queuing child nodes are read into their own
	        // AdminProperties. These are attached under those keys to the broker-level properties,
	        // mirroring the node layout written at creation, and BrokerDefinitionImpl is built
	        // from the result.
	        BrokerPreferences persistPrefs = broker.getPreferences().node("Persistence");
	        BrokerPreferences.setPersistenceAdminProperties(persistPrefs, persistProps);
	        // Queuing
			AdminProperties queuingProps = new AdminProperties();        
	        BrokerPreferences queuingPrefs = broker.getPreferences().node("Queuing");
	        BrokerPreferences.setQueuingAdminProperties(queuingPrefs, queuingProps);
	        // Broker
	        AdminProperties brokerProps = new AdminProperties();
	        BrokerPreferences.setBrokerAdminProperties(broker.getPreferences(), brokerProps);
	        brokerProps.addProperty(new AdminPropertiesAdminProperty("Persistence", persistProps));
	        brokerProps.addProperty(new AdminPropertiesAdminProperty("Queuing", queuingProps));
			definition = new BrokerDefinitionImpl(brokerProps);
		}
		return definition;
	}	
	
	public long getMessagesReceived() throws AdminException {
		
		long messagesReceived = 0;
		if (isRunning()) {
			messagesReceived = super.getMessagesReceived();
		} else { throw new AdminException("Broker not running"); }
		return messagesReceived;
	}	
	
	public long getMessagesSent() throws AdminException {
		
		long messagesSent = 0;
		if (isRunning()) {
			messagesSent = super.getMessagesSent();
		} else { throw new AdminException("Broker not running"); }
		return messagesSent;
	}	
	
	public Persistence getPersistence() throws AdminException {
		
		Persistence persistence = null;
		if (isRunning()) {
			persistence = super.getPersistence();
		} else { throw new AdminException("Broker not running"); }
		return persistence;
	}				
	
	public PublishSubscribeEngine getPublishSubscribeEngine() throws AdminException {
		
		PublishSubscribeEngine pubsub = null;
		if (isRunning()) {
			pubsub = super.getPublishSubscribeEngine();
		} else { throw new AdminException("Broker not running"); }
		return pubsub;
	}	
	
	public Trace getTrace() throws AdminException {
		
		Trace trace = null;
		if (isRunning()) {
			trace = super.getTrace();
		} else { throw new AdminException("Broker not running"); }
		return trace;
	}	
	
	public long getUptime() throws AdminException {
		
		long upTime = 0;
		if (isRunning()) {
			// Like the other getters, uptime throws for a stopped broker instead of reporting
			// zero.
			upTime = super.getUptime();
		} else { throw new AdminException("Broker not running"); }
		return upTime;
	}		
}
