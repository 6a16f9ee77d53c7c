/*
 * Keeps one in-process manager, reached through getInstance, that records broker settings in a
 * table and owns at most one Microbroker. createBroker checks for clashes, registers the settings
 * through setCurrentBroker and writes a default config file into the broker's directory.
 * startBroker builds and starts the Microbroker for a registered name whose config file exists;
 * stopBroker and stop shut it down. Every broker path is resolved against baseDataDir, which is
 * replaced whenever a broker is created, registered or deleted, so it must be set before paths are
 * built. setLog must supply the event log before any error path runs.
 */
package com.ibm.micro.management;

import com.ibm.micro.MicroThreadGroup;
import com.ibm.micro.MicroThreadGroupListener;
import com.ibm.micro.Microbroker;
import com.ibm.micro.VersionSupport;
import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.eventlog.ComponentLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Creates and manages the instances of the microbroker. 
 * 
 */

public class MicrobrokerManagerProvider implements MicrobrokerManager,  MicroThreadGroupListener {

	/** Singleton instance of this class */
	private static MicrobrokerManagerProvider singleton = null;
	
	/** Table of the Broker instances */
	private Hashtable brokerInstanceTable = null;
	
	/** Event log */
	private ComponentLog log = null;
	
	/** Instance of the microbroker */
	private Microbroker microbrokerInstance = null;
	
	/** Directory within which all broker directories will be stored */
	private File baseDataDir;
	/**
	 * Name of the broker config file inside each broker directory; it is used both to test whether
	 * a broker exists and to write its defaults, and Manager reads it from the same package.
	 */
	protected static String CONFIG_FILE = "micro.cfg";

	/** 
	 * Private constructor; instances are obtained through getInstance(). 
	 */
	private MicrobrokerManagerProvider() {
		super();
		
		// Maps broker name to its BrokerSettings. The table lives only in memory, so a new
		// provider knows no broker until setCurrentBroker is called.
		brokerInstanceTable = new Hashtable();
	}
	
	/**
	 * @see com.ibm.micro.management.MicrobrokerManager#createBroker(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public void createBroker(String name, String persistenceInterfaceName, String dataDirectory, boolean autostart) throws ManagementException {

		File brokerConfigFile = null;

		// The base directory is set first so the config path below resolves under it; a missing
		// directory is created here even if a later check rejects the call.
		setDataDirectory(dataDirectory);
		brokerConfigFile = new File(getBrokerNameDirPath(name), CONFIG_FILE);

		if (brokerInstanceTable.containsKey(name)) {

			log.error(17L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_ALREADY_EXISTS);
		}
		
		if (brokerConfigFile.exists() ) {
			log.error(26L, new Object[] { name });
			throw new ManagementException(ManagementException.CONFIG_DIR_ALREADY_EXISTS);
		}		
		
		// The table holds at most one broker: once the same-name check above has passed, a size of
		// one means a different broker is already registered.
		if (brokerInstanceTable.size() == 1) {

			log.error(19L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_INSTANCE_ALREADY_EXISTS);
		}
		
		// Registration comes before the file is written; setCurrentBroker also sets the data
		// directory again with the same value.
		setCurrentBroker(name, persistenceInterfaceName, dataDirectory, autostart);
		
		createDefaultPropsFileForBroker(name, persistenceInterfaceName);
	}



	/**
	 * Delete the specified instance of the microbroker, if it is not running.
	 * 
	 * @see com.ibm.micro.management.MicrobrokerManager#deleteBroker(java.lang.String)
	 */
	public void deleteBroker(String name) throws ManagementException {

		// Broker data directories are stored in a subdirectory of the data directory
		String brokerNameDirectory = getBrokerNameDirPath(name);

		File directoryToDelete = new File(brokerNameDirectory);
		
			// This test pairs with the else at the end: a missing directory means the broker does
			// not exist, whatever the table held.
			if (directoryToDelete.exists()) {
				
				if (microbrokerInstance != null) {
				    log.error(20L, new Object[] { name });
				    throw new ManagementException(ManagementException.BROKER_INSTANCE_IS_RUNNING); 
				}
				else {
					
				//	If the diretory already exists, rename it with a timestamp
					String backupDirName = brokerNameDirectory + "-" + System.currentTimeMillis();
					
					// After this, baseDataDir is null, so later path lookups in this provider use
					// the bare broker name until a directory is set again.
					setDataDirectory(null); // move out of the directory being renamed before doing this!
					File backupDirectory = new File(backupDirName);
						
					// renameTo reports failure by returning false instead of throwing, so the
					// result has to be checked.
					boolean renamed = directoryToDelete.renameTo(backupDirectory);
					
					if (!renamed) {
					    log.error(21L, new Object[] { name });
					    throw new ManagementException(ManagementException.CONFIG_DIR_RENAMING_ERR);
					}
					// The entry is dropped only once the directory has been renamed.
					brokerInstanceTable.remove(name);
				}

		} else {
			// No directory means no broker, so an entry left without a running broker is dropped.
			if (microbrokerInstance == null) {
				brokerInstanceTable.remove(name);
			}
		    log.error(18L, new Object[] { name });
			throw new ManagementException(ManagementException.BROKER_DOES_NOT_EXISTS);			
		}
	}

	/**
	 * Start an instance of the microbroker, if one does not exist an error is logged.
	 * If the instance is already running an exception is thrown.
	 * 
	 * @see com.ibm.micro.management.MicrobrokerManager#startBroker(java.lang.String)
	 */
	public void startBroker(String name) throws ManagementException {
	
	    File brokerConfigFile = new File(getBrokerNameDirPath(name), CONFIG_FILE);
	    
	    // Both the table entry and the config file are required; otherwise an error is logged and
	    // nothing is thrown.
	    if (brokerInstanceTable.containsKey(name) && brokerConfigFile.exists() ) {
	        if (microbrokerInstance == null) {
	            
				// The Microbroker is built once and reused by later starts. Setting this provider
				// as the thread group's listener routes failures reported by that group to
				// exceptionOccured.
				microbrokerInstance = new Microbroker(name);
				MicroThreadGroup.getInstance(name).setListener(this);
	        }

	        if (microbrokerInstance.isRunning()) {
			    log.error(20L);
			    throw new ManagementException(ManagementException.BROKER_INSTANCE_IS_RUNNING);   
	        }
	        else {
				try {		
					// startup gets the broker directory, the same one that holds the config file.
					microbrokerInstance.startup(getBrokerNameDirPath(name));
			
				} catch (MbException mbe) {
				    
					log.error(15L, new Object[] { name, mbe.getCause() });
					
					// The instance is shut down and the field cleared, so a later start
					// builds a new Microbroker.
					microbrokerInstance.shutdown(false);
					microbrokerInstance = null;
					throw new ManagementException(ManagementException.BROKER_START_ERROR);
				}
				catch (Throwable throwable) {
					log.error(15L, new Object[] {name, throwable }, throwable);
					microbrokerInstance.shutdown(false);
					microbrokerInstance = null;
					throw new ManagementException(ManagementException.BROKER_START_ERROR);
				}
	        	
	        }
		} else {
		    log.error(18L, new Object[] { name });
		}
	}

	/**
	 * @see com.ibm.micro.management.MicrobrokerManager#stopBroker(java.lang.String)
	 */
	public void stopBroker(String name) throws ManagementException {

		// Stops only a registered, running instance; clearing the field makes the next start build
		// a new Microbroker.
		if (brokerInstanceTable.containsKey(name) && microbrokerInstance != null && microbrokerInstance.isRunning()) {
			microbrokerInstance.shutdown(false);
			microbrokerInstance = null;
		} else {
			if (!brokerInstanceTable.containsKey(name)) {
			    log.error(18L, new Object[] { name });
				throw new ManagementException(ManagementException.BROKER_DOES_NOT_EXISTS);
			} else if (microbrokerInstance == null) {
			    log.error(25L, new Object[] { name });
				throw new ManagementException(ManagementException.BROKER_INSTANCE_IS_NOT_RUNNING);
			}
		}
	}

	/**
	 * @see com.ibm.micro.management.MicrobrokerManager#stop()
	 */
	public void stop() {
		if (microbrokerInstance != null && microbrokerInstance.isRunning()) {
			microbrokerInstance.shutdown(false);
			microbrokerInstance = null;
		}
		// Clearing the singleton makes the next getInstance build a fresh provider, with an empty
		// table and no log.
		singleton = null;
	}

	public void setCurrentBroker(String name, String persistenceInterface, String dataDir, boolean autostart) throws ManagementException {
		
	    // Replaces any earlier settings for the same name, then makes dataDir the base directory
	    // and creates it if needed; a null dataDir clears the base.
	    BrokerSettings settings = new BrokerSettings(name, persistenceInterface, dataDir, autostart);
	    
		
		brokerInstanceTable.put(name, settings);
		setDataDirectory(dataDir);
		
	}

	public static MicrobrokerManagerProvider getInstance() {
		
		if (singleton == null) {
		    singleton = new MicrobrokerManagerProvider();
		}
		
		return singleton;
	}

	public void setAutomaticStart(boolean newAutostart) throws ManagementException {
	}

	/**
	 * Creates the config directory and the config file, if it does not exist
	 * for this broker and persistence that is required
	 * 
	 * @throws ManagementException if directory cannot be create or file can't be 
	 * opened or saved. 
	 */
	private void createDefaultPropsFileForBroker(String name, String persistenceInterfaceName) throws ManagementException {		

		try {
		    
        	// Defaults written into the new config file; only BrokerName, PersistenceInterface and
        	// DataDir depend on the call.
        	Properties defaults = new Properties();
        	defaults.put("BrokerName", name);
			defaults.put("TimeToRetry", "10");
			defaults.put("SystemTopic", "$SYS/sys");
			defaults.put("ResponseTopic", "$SYS/response");
			defaults.put("MaxMsgLength", "50kb");
			defaults.put("ServerSocket.1", "WMQTT:ALL:1883:MQTT-1883");
			defaults.put("ServerSocket.2", "WMQTTLocal:MQTT-LOCAL");
			defaults.put("PersistenceInterface", persistenceInterfaceName);
			defaults.put("FancyText", "FALSE");			
			defaults.put("Login.1", "Admin:Admin");			
			defaults.put("LogDestination", "com.ibm.micro.diagnostics.LogConsole");			

			// The data directory will be inserted into the properties file, so that
			// we always have an explicit setting in the config file.

			defaults.put("DataDir", getBrokerNameDirPath(name));
			
	        String defaultComment = "Microbroker default properties file";

	        File brokerDirectory = new File(getBrokerNameDirPath(name));
			// An existing directory only draws a warning and is reused; mkdirs returning false
			// means the directory could not be created.
			if (brokerDirectory.exists()) {
			    log.warning(27L, new Object[] { name });
		    }
	        else {
	            boolean created = brokerDirectory.mkdirs();
	        
				if (!created) {
				    log.error(22L, new Object[] { name });
					throw new ManagementException(ManagementException.CONFIG_DIR_CREATION_ERR);
				}
	        }
            
            File configFile = new File(getBrokerNameDirPath(name), CONFIG_FILE);

            // Opening the stream creates or truncates the file; if it cannot be opened,
            // FileNotFoundException leads to FILE_NOT_FOUND_ERR below.
            OutputStream out = new FileOutputStream(configFile);

			try {
				VersionSupport.storeProperties(defaults, out, defaultComment);
			} finally {
				out.close();
			}

        
		} catch (FileNotFoundException fnfe) {
			
		    log.error(23L, new Object[] { name, CONFIG_FILE });
				throw new ManagementException(ManagementException.FILE_NOT_FOUND_ERR);
		} catch (IOException ioe) {
		    log.error(24L, new Object[] { name, CONFIG_FILE });
			throw new ManagementException(ManagementException.IO_EXCEPTION);
		}

	
	}

	/**
	 * Replaces baseDataDir on every call. A non-null name becomes a File and is created along with
	 * any missing parents. Null clears the base, so paths fall back to the bare broker name.
	 */
	private void setDataDirectory(String dirName) throws ManagementException {

		File dir = null;
		
		if (dirName != null) {

			dir = new File(dirName);
			if (!dir.exists()) {
				boolean success = dir.mkdirs();

				if (!success) {
					log.error(22L, new Object[] { dirName });
					throw new ManagementException(ManagementException.CONFIG_DIR_CREATION_ERR);
				}
			}
		}
		baseDataDir = dir;
	}

	public boolean isBrokerCreated() {
		
		// True once any name has been registered, whether or not a broker is running.
		return brokerInstanceTable.size() > 0;
	}
	
	/**
	 * Returns the config filename 
	 * @param brokerName
	 * @return the config filename
	 */
	private String getConfigFileName(String brokerName) {
		
		String pathSeparator = File.separator;

		StringBuffer buffer = new StringBuffer();
		buffer.append( brokerName );
		buffer.append( pathSeparator );
		buffer.append( CONFIG_FILE );

		return buffer.toString();
	}
	
	/**
	 * Allows a log agent to be passed through to the provider.
	 * 
	 * @param log The component log to use 
	 */
	public void setLog (ComponentLog log) {
		this.log = log;
	}
	
	/**
	 * Create the full path name for the given broker name.
	 * Will construct a full path based on the base data directory if one
	 * has been set. 
	 */
    private String getBrokerNameDirPath(String name) {
    	String brokerPath = null;
    	
		if (baseDataDir != null) {
		    // Uses the absolute form of the base directory, so a relative data directory such as
		    // data gives the working directory, then data, then b1.
		    String baseDataDirName = baseDataDir.getAbsolutePath();
			brokerPath = baseDataDirName + File.separator + name;
		}
		else {
	    	brokerPath = name;
	    }

		return brokerPath;
	}

	public boolean isBrokerRunning() {
		return microbrokerInstance != null && microbrokerInstance.isRunning();
	}
	
	
	public void exceptionOccured(String theBrokerName, Thread theThread, Throwable theProblem) {
		
		// Any failure the broker's thread group reports here shuts the broker down, passing true
		// where every other shutdown call passes false.
		microbrokerInstance.shutdown(true);
		
	}	
}
