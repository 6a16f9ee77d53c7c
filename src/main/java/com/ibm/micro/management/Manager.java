/*
 * Parses the command line, checks that a broker name and an operation were given, then creates,
 * starts or deletes a broker through the shared MicrobrokerManagerProvider. main gathers the flags
 * into locals and builds a Manager. The constructor sets up the event log, hands it to the
 * provider and keeps the provider as mbManager. Nothing runs unless validateParameters accepts the
 * input. Create fills in defaults for persistence and autostart and may go on to start. Start and
 * delete first register the broker's settings with the provider, because the provider only acts on
 * names in its table.
 */
package com.ibm.micro.management;

import com.ibm.micro.eventlog.ComponentLog;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Commandline driver for the Microbroker manager. Logs a usage message if a
 * required parameter is missing.
 * 
 *         Operation options
 *                             -create
 *                             -start
 *                             -delete
 * 
 *         Broker name
 *                             -name=<name>
 * 
 *         Optional, broker specific
 *                             -persistence=MEMORY
 *                             -persistence=LOGGING
 *                             -persistence=RDB
 * 
 *                             -datadir=
 * 
 *                             -autostart=true
 *                             -autostart=false
 * 
 * Usage:
 *         Operation -name=<brokername> [ -persistence=? ] [ -datadir=? ] [ -autostart=? ]
 * 
 * Any required parameters not specified will result in a user error message and
 * usage information. Optional parameters not specified will cause a message
 * indicating that the default is used.
 */

public class Manager  {

    public static final String copyright =
        "Licensed Materials - Property of Example Corp. " +
        "(C) Copyright Example Corp. 2004, 2005. All Rights Reserved. " +
        "Example is a registered trademark of Example Corp.";

    private String operation = null;                // contains the operation requested by the user
    private String brokerName = null;
	/**
	 * Holds the translated class name, not the raw -persistence value; null means none was given
	 * or the value was not recognised.
	 */
	private String persistenceInterface = null;
	private static final String LOGGING_PERSISTENCE_IDENTIFIER = "LOGGING";
	private static final String RDB_PERSISTENCE_IDENTIFIER = "RDB";
	private static final String MEM_PERSISTENCE_IDENTIFIER = "MEMORY";
	private String dataDir = null;
	/**
	 * A Boolean, not a boolean, so that null can mark the flag as absent; validateParameters
	 * reports that and createBroker turns it into true.
	 */
	private Boolean autostart;
	
	/** Primary interface to the microbroker instance manager */
	private MicrobrokerManager mbManager = null;
	
    private ComponentLog log = null;

    public static final String RDB_PERSISTENCE = "rdb.RDBPersistence";

	public Manager(String operation, String brokerName, String persistenceInterface, String dataDir, Boolean autostart) {
	    super();

	    this.operation = operation;
	    this.brokerName = brokerName;
	    this.persistenceInterface = persistenceInterface;
	    this.dataDir = dataDir;
	    this.autostart = autostart;
	    
	    // initLog must run before setLog, because setLog hands this log to the provider and the
	    // provider's error paths write to it.
	    initLog();

	    MicrobrokerManagerProvider.getInstance().setLog(log);
	    this.mbManager = MicrobrokerManagerProvider.getInstance();
	}
	

    /**
     * Create an instance of the microbroker manager and use this to create, start or delete a broker. 
     */
	public static void main(String[] args) {
	    Manager launcher = null;
		String operation = null;
		String brokerName = null;
		String persistenceInterface = null;
		Boolean autostart = null;
		String dataDir = null;
	        
		String argument = null;	           					// Contains an argument passed by the user of this manager application
		// Flags match regardless of case, the last occurrence of each wins, and arguments that
		// match nothing are ignored.
		int argsCount = args.length;	        
		for ( int index = 0; index < argsCount; index++) {        
			argument = args[index];
	        
			if ( (argument.equalsIgnoreCase("-create")) || 
					(argument.equalsIgnoreCase("-delete")) || 
					(argument.equalsIgnoreCase("-start")) ) {
				operation = argument;
			}
			else if (argument.toLowerCase().startsWith("-name=")) {
				// 6 is the length of -name=; the value after it keeps its original case, because
				// only the prefix test lowercases.
				brokerName = argument.substring(6);
				
			}
			else if (argument.toLowerCase().startsWith("-persistence=")) {
				
				String persistenceInterfaceArgument = argument.substring(13);
				// An unrecognised value, e.g. -persistence=DISK, translates to null, so create
				// later falls back to LoggingPersistence.
				persistenceInterface = translatePersistenceInterfaceName(persistenceInterfaceArgument);
			}
			else if (argument.toLowerCase().startsWith("-datadir=")) {
				
				dataDir = argument.substring(9);
			}
			else if (argument.toLowerCase().startsWith("-autostart=")) {
				
				String autostartString = argument.substring(11);
				
				if ((autostartString.equalsIgnoreCase("true")) || 
						(autostartString.equalsIgnoreCase("false"))) {
					// Any other value leaves autostart null, as if the flag had not been given.
					autostart = Boolean.valueOf(autostartString);
				}
			}
		}
	    
		// Construct an appliction launcher
	    launcher = new Manager(operation, brokerName, persistenceInterface, dataDir, autostart);

	    // Parameter validation stage - log user errors (warnings) and exit if any errors detected.
		boolean paramsAreValid = launcher.validateParameters();
		// A true result means operation is non-null, so the equalsIgnoreCase calls below cannot be
		// made on null.
		if (paramsAreValid) {
    		
		    // Find out which manager operation was requested to allow execution to continue.
	    	if (operation.equalsIgnoreCase("-create") ) {
	    		launcher.createBroker();
	    	}
	    	else if (operation.equalsIgnoreCase("-start") ) {
	    		launcher.startBroker();
	    	}
	    	else if (operation.equalsIgnoreCase("-delete") ) {
	    		launcher.deleteBroker();
	    	}
		}
		else {
		    // The missing parameter and the usage text have already been logged by
		    // validateParameters.
		    System.exit(0);
		}
	}

    /**
     * Validate commandline parameters and log warnings accordingly.
     * @return true if the parameters are acceptable, false if a required one is missing
     */
    private boolean validateParameters() {

        // The name is checked before the operation, so when both are missing only the name error
        // and the usage text are logged.
        if (brokerName == null) {
            logNoBrokerNameMsg();
            LogUsageMsg();
            return false;
        }
        
        if (operation == null) {
            logNoOperationMsg();
            LogUsageMsg();
            return false;
        }
        else { 
        	// We have a valid operation. Check each operation for it's parameters and
        	// report on defaults
        	if (operation.equalsIgnoreCase("-create")) {
        		// Missing persistence and autostart matter only for create, and they draw only
        		// warnings; createBroker fills in both defaults later.
        		if (persistenceInterface == null) {
        			logNoPersistenceSpecifiedMsg();
        		}
        		if (autostart == null) {
        			logNoAutostartSpecifiedMsg();
        		}
        	}
        }
        
        // A missing data directory is a warning for every operation; broker paths are then
        // relative to the working directory.
        if (dataDir == null) {
        	logNoDataDirectorySpecifiedMsg();
        }
        return true;
    }
    
    private void logNoAutostartSpecifiedMsg() {
    	log.warning(28L);    	
	}

	private void logNoBrokerNameMsg() {
        log.error(10L);
    }

    private void logNoOperationMsg() {
        log.error(11L);
    }
    
    private void logNoPersistenceSpecifiedMsg() {
        log.warning(12L);
    }

    private void logNoDataDirectorySpecifiedMsg() {
        log.warning(29L);
    }

    
    /**
     * Use the microbroker manager to create an instance, and start it if
     * autostart is set.
     */
    private void createBroker() {
    	
    	// If the persistence interface was not specified use default
    	if (persistenceInterface == null) {
    		// Same class name that -persistence=LOGGING translates to.
    		persistenceInterface = "LoggingPersistence";
    	}
    	
    	// If the autostart instance was not specified use default
    	if (autostart == null) {
    		autostart = Boolean.TRUE;
    	}
    	
        Object[] inserts = new Object[1];
        inserts[0] = brokerName;
        
    	try {
			// The provider registers the broker and writes its config file. Each of its failure
			// paths shown logs its own error before throwing, and this catch then logs message 13
			// as well.
			mbManager.createBroker(brokerName, persistenceInterface, dataDir, autostart.booleanValue());
		    log.info(100L, inserts);
			
			if (autostart.booleanValue()) {
				// Starting goes through startBroker, which checks again that the config file just
				// written exists.
				startBroker();
			}
		} catch (ManagementException me) {
			log.error(13L, inserts);
		}
	
    }
    
    
    /**
     * Start the broker if its config file exists.
     */
    private void startBroker() {

        // Builds the path with this class's getBrokerNameDirPath from dataDir, not the provider's,
        // so the config file must be found under the directory named on the command line.
        File brokerConfigFile = new File(getBrokerNameDirPath(brokerName), MicrobrokerManagerProvider.CONFIG_FILE);
        if (!brokerConfigFile.exists()) {
            log.info(18L, new Object[] { brokerName });
        } else {
    	
            // The cast holds because mbManager came from MicrobrokerManagerProvider.getInstance.
            // Registering the name first is needed: provider.startBroker only acts on names in its
            // table, and a run with -start alone has never called create.
            try {                
            	((MicrobrokerManagerProvider)mbManager).setCurrentBroker(brokerName, persistenceInterface, dataDir, true);
            	mbManager.startBroker(brokerName);
            } catch (ManagementException me) {
                // Provider errors are logged, with the exception as the second insert, and are not
                // rethrown.
                log.error(15L, new Object[] { brokerName, me });
            }
        }
    }
    
    /**
     * Delete the broker.
     */
    private void deleteBroker() {
    	
        Object[] inserts = new Object[1];
        inserts[0] = brokerName;
    	      
		// As with start, the broker is registered first so the provider can find it. With no
		// running instance, the provider then drops the entry again and renames the broker
		// directory.
		try {
		    ((MicrobrokerManagerProvider)mbManager).setCurrentBroker(brokerName, persistenceInterface, dataDir, true);
		    mbManager.deleteBroker(brokerName);
		    log.info(101L, inserts);
			
		} catch (ManagementException me) {
			log.error(16L, inserts);
		}
    }
    

    
    
    /**
     * Log the usage message, when a required parameter is missing. 
     */
    private void LogUsageMsg() {
        log.info(1000L);
    }
    
    
    /**
     * Create the logging infrastructure.
     */
    private void initLog() {

        // The bundle is looked up by name on the classpath; if it is absent, getBundle throws
        // MissingResourceException before any log exists.
        ResourceBundle messageCatalog = ResourceBundle.getBundle("com.ibm.micro.management.mgrmsgs");
        log = new ComponentLog(messageCatalog, "MicrobrokerMgr");
        
    }
    
    
    /**
     * Create the full path name for the given broker name.
     * Will construct a full or relative path based on <dataDir> if this
     * parameter has been specified by the user. 
     */
    private String getBrokerNameDirPath(String name) {
    	String brokerPath = null;
    	
		if (dataDir != null) {
		    // A data directory of a bare slash or backslash means the filesystem root, so name b1
		    // gives the separator followed by b1. Any other value is joined as given: data and b1
		    // give data/b1 where the separator is /.
		    if ( (dataDir.equals("\\")) || (dataDir.equals("/"))) {
				brokerPath = File.separator + name;
	    	}
		    else {
		    	brokerPath = dataDir+File.separator+name;
		    }
		}
		else {
	    	// With no data directory, the path is the bare name, relative to the working
	    	// directory.
	    	brokerPath = name;
	    }

		return brokerPath;
	}

    
	/**
	 * Maps the three case-insensitive -persistence keywords to persistence class names and returns
	 * null for anything else.
	 */
	private static String translatePersistenceInterfaceName(
			String persistenceArgument) {
		String persistenceInterfaceName = null;
		
		if (persistenceArgument.equalsIgnoreCase(LOGGING_PERSISTENCE_IDENTIFIER) ) {
			
			persistenceInterfaceName = "LoggingPersistence";
		}
		else if (persistenceArgument.equalsIgnoreCase(RDB_PERSISTENCE_IDENTIFIER) ) {
			
			persistenceInterfaceName = RDB_PERSISTENCE;
		}
		else if (persistenceArgument.equalsIgnoreCase(MEM_PERSISTENCE_IDENTIFIER) ) {
			
			persistenceInterfaceName = "MemPersistence";
		}
		
		return persistenceInterfaceName;
	}	
	
}
