package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.DuplicateResourceException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.PersistenceDefinition;
import com.ibm.micro.admin.QueuingDefinition;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.admin.BrokerDefinitionImpl;
import com.ibm.micro.internal.admin.MQTTLocalListenerDefinitionImpl;
import com.ibm.micro.internal.admin.MQTTTCPListenerDefinitionImpl;
import com.ibm.micro.internal.admin.MQTTTLSListenerDefinitionImpl;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.BrokerComponentException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Creates and manages broker instances
 *
 */
public class LocalBrokerFactory {
									
   ComponentLog log;   
   BrokerPreferences prefs;
   private static final String MSG_CAT_NAME = "com.ibm.micro.internal.admin.broker.adminmsgs";
   
	private Hashtable brokerInstanceTable;
	private static LocalBroker theSingleBroker = null;  // Only one broker allowed per jvm
   
	/**
	 * Order matters: the log must exist before anything can report errors, and the preferences
	 * root must be loaded before the table of existing brokers is built from its children.
	 */
	public LocalBrokerFactory() throws AdminException {
	   initLog();
	   prefs = BrokerPreferences.getPreferences();		   
	   brokerInstanceTable = getBrokers();
	}
   
   private void initLog() {
	   ResourceBundle messageCatalog = ResourceBundle.getBundle(MSG_CAT_NAME);	   
	   log = new ComponentLog(messageCatalog, "BrokerFactory");
   }
   
   //Populate table with existing broker objects
	private Hashtable getBrokers() throws AdminException {
		
		// Keys are broker names, which are the child node names under the root preferences; values
		// are LocalBrokerImpl instances.
		Hashtable brokerInstanceTable = new Hashtable();
		String[] brokers;

		try {  // See if any exist
			// Each child node of the root preferences is taken to be one previously created
			// broker.
			brokers = prefs.childrenNames();
		} catch (BrokerComponentException e) {
			throw new AdminException("Error within BrokerPreferences");
		}

		//Only populates the in memory collection of brokers
		
		for (int i = 0; i < brokers.length; i++) {
			// This builds a LocalBrokerImpl, and so a Microbroker, for every stored broker, but
			// starts none of them.
			brokerInstanceTable.put(brokers[i], new LocalBrokerImpl(prefs.node(brokers[i])));
		}
		return brokerInstanceTable;
	}

   /**
    * Create a broker
    * @param config
    * @param secure
    * @throws AdminException
    */
   public LocalBroker createBroker(BrokerDefinition config, boolean secure)  throws AdminException, InvalidParameterException {
   	
   	// Names must be unique within this factory; a second create with the same name fails before
   	// anything is written to disk or preferences.
   	String name = config.getName();
   	if (brokerInstanceTable.containsKey(name))
   		throw new DuplicateResourceException(name);

   	// Need to check for existing persistence data files to handle case 
   	//   when re-creating a broker
   	String brokerDataDirectory = config.getDataDirectory();
   	int preferredPersistenceInterfaceName = config.getPersistenceDefinition().getPersistenceType();
   	File specifiedDirectory = new File(brokerDataDirectory);
   	// The data directory actually used is the given directory plus the broker name, e.g. "data"
   	// and "b1" give "<absolute path of data>/b1", so brokers sharing a data directory get separate
   	// subdirectories.
   	String realDirectory = new StringBuffer().append(specifiedDirectory.getAbsolutePath()).append(File.separator).append(config.getName()).toString();
   	
   	// Files left by an earlier broker of the same name decide the persistence type, so the
   	// definition passed in is changed to match before preferences are written.
   	int persistence = checkForExistingPersistence(realDirectory, preferredPersistenceInterfaceName);
   	config.getPersistenceDefinition().setPersistenceType(persistence);	   	

   	// Preferences are written only after the persistence type has been settled, so the stored
   	// "Type" agrees with any files already on disk.
   	BrokerPreferences brokerPrefs = createPreferencesForBroker(config, realDirectory, secure);
   	LocalBrokerImpl broker = new LocalBrokerImpl(brokerPrefs);      
      
            // The broker is added to the table before the flush, so if flushing fails the name is
            // still taken in this factory.
            brokerInstanceTable.put(name, broker);
            
            try {  // flush cached changes to the persistent store
                  brokerPrefs.flush();
                  brokerPrefs.sync();                  
                } catch (BrokerComponentException e) {
               	  throw new AdminException("Error setting broker preferences", e);
               	}
                      

        return broker;
   }
   
   public boolean exists(String name) {
   	return brokerInstanceTable.containsKey(name);
   }
   
   /**
    * Hashtable enumeration order is unspecified, so callers must not rely on the order of names
    * returned.
    */
   public String[] list() {
      String[] brokers = new String[brokerInstanceTable.size()];
      Enumeration keys = brokerInstanceTable.keys();
      int i = 0;
      while (keys.hasMoreElements()) {
         String element = (String)keys.nextElement();
         brokers[i++] = element;
      }

      return brokers;
   }

   public LocalBroker getByName(String name) throws AdminException {
      if (brokerInstanceTable.containsKey(name)) {
      	 LocalBroker broker = (LocalBroker)brokerInstanceTable.get(name);
        return broker;		
      } else {
         throw new ResourceNotFoundException(name);
      }
   }
   
   public void delete(String name) throws AdminException {
      if (brokerInstanceTable.containsKey(name)) {
         // The table only ever holds LocalBrokerImpl instances, so this cast holds; the entry is
         // removed only if broker.delete() does not throw.
         LocalBrokerImpl broker = (LocalBrokerImpl)brokerInstanceTable.get(name);
         broker.delete();
         brokerInstanceTable.remove(name);
      } else {
         throw new ResourceNotFoundException(name);
      }
   }

    private BrokerPreferences createPreferencesForBroker(BrokerDefinition config, String realDirectory, boolean secure) throws InvalidParameterException {   	
    	
        // The node name is the broker name, which getBrokers later reads back as the table key.
        BrokerPreferences brokerprefs = prefs.node(config.getName());

        try {
        	brokerprefs.put("Name", config.getName());
        	brokerprefs.putInt("MaxMsgSize", config.getMaximumMessageSize());
        	brokerprefs.putInt("MaxNumClients", config.getMaxNumberOfClients());
        	brokerprefs.put("DataDir", realDirectory);
        	
        	// Always stored as the string "3"; it is not taken from the definition.
        	brokerprefs.put("MaxFFDCRestarts", "3");
        	
        	brokerprefs.putBoolean("LocalOptimizationEnabled", config.isLocalOptimizationEnabled());
        	brokerprefs.putLong("MsgExpiryDefault", config.getMessageExpiryDefault());        	        	
            
            brokerprefs.putBoolean("AutoStartEnabled", config.isAutoStartEnabled());
            // The secure flag turns on authentication and also picks which network listener is
            // created below.
            brokerprefs.putBoolean("AuthenticationEnabled", secure);            
            
            createPersistencePreferences(config, brokerprefs);
            createAdminPreferences(config, brokerprefs);
            createQueuingPreferences(config, brokerprefs);
            // Only one network listener is written: plain TCP on getPort() or TLS on getTLSPort(),
            // never both. The cast requires the definition to be a BrokerDefinitionImpl.
            if (!secure) {
            	createTCPListener(config, brokerprefs, ((BrokerDefinitionImpl)config).getPort());            	
            } else {
            	createTLSListener(config, brokerprefs, ((BrokerDefinitionImpl)config).getTLSPort());            	
            }

            // always create local listener too
            createLocalListener(config, brokerprefs, config.getName());            
            
        } catch (IllegalArgumentException iae) {
        	// Invalid values rejected by the preferences are rethrown as
        	// InvalidParameterException, with the original exception kept as the cause.
        	InvalidParameterException ipe = new InvalidParameterException(iae.getMessage());
        	ipe.initCause(iae);
        	throw ipe;        	
        }

        return brokerprefs;
    }


    private void createTCPListener(BrokerDefinition brokerDef, BrokerPreferences prefs, int port) {
    	
    	MQTTTCPListenerDefinitionImpl tcpListener = new MQTTTCPListenerDefinitionImpl(port);
    	tcpListener.setMQTTV3InFlightWindow(brokerDef.getMQTTV3InFlightWindow());        
        
        BrokerPreferences listenerNode = prefs.node("Listeners");
        // Each listener gets its own child node under "Listeners", named by the listener
        // definition, holding its parameters as strings.
        BrokerPreferences stackNode = listenerNode.node(tcpListener.getName());
        Enumeration stackParams = tcpListener.getParameters();
        while (stackParams.hasMoreElements()) {
        	String element = (String)stackParams.nextElement();
        	stackNode.put(element, tcpListener.getParameter(element));
        }

    }
    
    private void createTLSListener(BrokerDefinition brokerDef, BrokerPreferences prefs, int port) {
    	
    	MQTTTLSListenerDefinitionImpl tlsListener = new MQTTTLSListenerDefinitionImpl(port);
    	tlsListener.setMQTTV3InFlightWindow(brokerDef.getMQTTV3InFlightWindow());        
        
        BrokerPreferences listenerNode = prefs.node("Listeners");
        BrokerPreferences stackNode = listenerNode.node(tlsListener.getName());
        Enumeration stackParams = tlsListener.getParameters();
        while (stackParams.hasMoreElements()) {
        	String element = (String)stackParams.nextElement();
        	stackNode.put(element, tlsListener.getParameter(element));
        }
        
        // TLS properties are optional. When present they are written into the same node as the
        // listener parameters, so a key with the same name overwrites that parameter.
        Hashtable TLSproperties = brokerDef.getTLSproperties();
        if (TLSproperties != null) {
        	stackParams = TLSproperties.keys();
        	while (stackParams.hasMoreElements()) {
        		String element = (String)stackParams.nextElement();
        		stackNode.put(element, (String)TLSproperties.get(element));
        	}
        }

    }   

    // Always create these as defaults
    private void createLocalListener(BrokerDefinition brokerDef, BrokerPreferences prefs, String brokerName) {
    	
    	// The local listener is added for every broker whatever the secure flag, and it is told
    	// the broker name.
    	MQTTLocalListenerDefinitionImpl localListener = new MQTTLocalListenerDefinitionImpl();
    	localListener.setMQTTV3InFlightWindow(brokerDef.getMQTTV3InFlightWindow());    
    	localListener.setBrokerName(brokerName);
        
        BrokerPreferences listenerNode = prefs.node("Listeners");
        BrokerPreferences stackNode = listenerNode.node(localListener.getName());
        Enumeration stackParams = localListener.getParameters();
        while (stackParams.hasMoreElements()) {
        	String element = (String)stackParams.nextElement();
        	stackNode.put(element, localListener.getParameter(element));
        }
    } 
    
	private void createAdminPreferences(BrokerDefinition config, BrokerPreferences prefs) {
		prefs.put("AdminUser", config.getAdminUser());
		prefs.put("AdminPwd", config.getAdminPassword());
	}   
    
    /**
     * Creates preferences for the persistence configuration of the broker definition.
     * @param config BrokerDefinition the definition holding the persistence configuration.
     * @param prefs BrokerPreferences the preferences to add the persistence preferences to.
     */
    private void createPersistencePreferences(BrokerDefinition config, BrokerPreferences prefs) {
        PersistenceDefinition definition = config.getPersistenceDefinition();
        BrokerPreferences brokerprefs = prefs.node("Persistence");
        brokerprefs.putInt("Type", definition.getPersistenceType());
        brokerprefs.putLong("LogSize", definition.getMaxLogSize());
        brokerprefs.putLong("MaxObjectStoreSize", definition.getMaxObjectStoreSize());
        // The key is stored as "MimObjectStoreSize"; readers must use that exact spelling.
        brokerprefs.putLong("MimObjectStoreSize", definition.getMinObjectStoreSize());
    }

    /**
     * Creates preferences for the queuing configuration of the broker definition.
     * @param config BrokerDefinition the definition holding the queuing configuration.
     * @param prefs BrokerPreferences the preferences to add the queuing preferences to.
     */
    private void createQueuingPreferences(BrokerDefinition config, BrokerPreferences prefs) {
        QueuingDefinition definition = config.getQueuingDefinition();
        BrokerPreferences brokerprefs = prefs.node("Queuing");
        brokerprefs.putBoolean("ExpiryEnabled", definition.isQueueExpiryEnabled());
        brokerprefs.putLong("ExpiryDefault", definition.getDynamicQueueExpiryDefault());
        brokerprefs.putBoolean("DynamicQueuesEnabled", definition.isDynamicQueueCreationEnabled());
        brokerprefs.putInt("MaxDepthDefault", definition.getMaximumDepthDefault());
    }
    
    // Examine dataDirectoryName for existing persistence files
    // if found, but are not compatible with prefferedPersistence
    // log a warning that the persistence type is being changed
    //  - however if the files match no known persistence type throw error
	private int checkForExistingPersistence(String dataDirectoryName, int prefferedPersistence) throws AdminException {
		
		// The preferred type is returned unchanged when the directory is new or holds no
		// persistence files.
		int persistence = prefferedPersistence;		
		
		File dataDirectory = new File(dataDirectoryName);		
		if (dataDirectory.exists()) {
		
			int existingPersistence=-1;
			
			// The persistence type is inferred from two files: an empty MBLog alone gives type 0,
			// an empty MBLog with MBStore gives 1, and a non-empty MBLog with MBStore gives 2.
			File objectMgrLogFile = new File(dataDirectory, "MBLog");
			File objectStoreFile = new File(dataDirectory, "MBStore");
			if (objectMgrLogFile.exists() && (objectMgrLogFile.length() == 0) && (!objectStoreFile.exists())) {
				existingPersistence = 0;     
			} else if (objectMgrLogFile.exists() && (objectMgrLogFile.length() == 0) && (objectStoreFile.exists())) {
				existingPersistence = 1;								        
			} else if ((objectMgrLogFile.length() > 0) && (objectStoreFile.exists())) {
				existingPersistence = 2;
			} else if (!objectMgrLogFile.exists() && !objectStoreFile.exists())	{
				// No persistence files exist, so use the preferred persistence
				log.info(150L, new String[]{dataDirectoryName});
				return prefferedPersistence;   // no point in continuing
			}
		
			// Any other combination, such as MBStore without MBLog or a non-empty MBLog without
			// MBStore, matches no type and aborts the create.
			if (existingPersistence==-1) {
				log.error(152L, new String[]{dataDirectoryName, "MBStore", "MBLog"});			
				throw new AdminException("Incompatible persistence files exist in existing data directory");					 				
			}

			if (existingPersistence == prefferedPersistence) {
				// log that the existing data directory was being used for the broker
				log.info(150L, new String[]{dataDirectoryName});
			} else {
				// log a warning that the persistence type is being changed
				
				String sExistPersist = PersistenceDefinition.PERSISTENCE_NAMES[existingPersistence];
				// Both types are used as indexes into PERSISTENCE_NAMES, so they must be valid
				// indexes into that array.
				String sPrefPersist   = PersistenceDefinition.PERSISTENCE_NAMES[prefferedPersistence];
				log.warning(151L, new String[]{dataDirectoryName, sExistPersist, sPrefPersist});			

				// The existing files take precedence over the requested type; a warning is logged
				// instead of an error.
				persistence = existingPersistence;
			}	
		} else {
			// It doesnt already exist, so create it
			dataDirectory.mkdir();
		}			

		return persistence;		
	}   
	
	/**
	 * Passing null always clears the held broker. A non-null broker is accepted only when none is
	 * held or the held one is not running (stopped remotely, or its start failed), so a second
	 * running broker in this JVM is refused.
	 */
	protected static void setBroker(LocalBroker broker) throws AdminException {
		// Only one broker allowed per jvm.
		if (theSingleBroker == null || broker == null || !theSingleBroker.isRunning()) {
			theSingleBroker = broker;  // keep hold of the singleton 
		}
		else {
			throw new AdminException("Only allowed to run one broker per jvm");
		}
	}
   
}
