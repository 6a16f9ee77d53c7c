package com.ibm.micro;

import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.diagnostics.ParseException;
import com.ibm.micro.mqisdp.MQIsdpProtocolNode;
import com.ibm.micro.queue.PubSubQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class contains methods for hiding the implementation of how
 * properties are set up (from a properties file, from the MQMonitor
 * applet) - the rest of the broker won't really know or care.
 * It also gives pointers to the various protocols that can be addressed
 * by the SocketListeners
 */
public class BrokerProperties {
    
	// Default comment string to go in properties
    private final String DEFAULT_COMMENT = "microbroker (1.0.2.7 - 200604200843) default properties file" ;
	// This is the rather muddly place we write properties to, & read them from
	public static final String DEFAULT_CONFIG_FILE = "micro." + "cfg";
	
	// Reserved things 
	public static final String SYSTEM_RESERVED = "$SYS" ;
    
    // Translation grid
    public static final String BROKER_NAME_PROPERTY = "BrokerName" ;
    public static final String PERSIST_PROPERTY = "PersistenceInterface" ;
    public static final String MAX_Q_SZ = "MQS";
    public static final String RETRY_INT = "TimeToRetry" ;
	public static final String MAX_MSGLEN = "MaxMsgL" ;
	public static final String MAX_MSGLEN_U = "MaxMsgLength" ;
	public static final String SYS_TOPIC = "SystemTopic" ;
	public static final String RESP_TOPIC = "ResponseTopic" ;	
	public static final String FANCY_TEXT = "FancyText";	
	public static final String DATA_DIR = "DataDir";
	public static final String DUMP_DIR = "DumpDir";
	public static final String TRACE_DIR = "TraceDir";


	// Other stuff
	public static final String LOGIN_KEY ="Login" ;	
	public static final String MAX_CLIENTS = "MaxClients" ;	
	public static final String MAX_JVM_SZ = "MJVM" ;
	public static final String MAX_MEM_U = "Max_Memory" ;
    public static final String CONNECT_WINDOW = "ConnectWindow" ;


	// Properties from properties files
	private Properties params = null ;
	// The config filename (used for save at end)
	private String configFile = null ;
	// The active listeners (Sockets, FastBound, Null pipes)
	private Vector activeListeners = null ;
	// A hashtable that points us to known protocol handlers
	private Hashtable protocols = new Hashtable() ;
	
	// A hashtable that maintains key names against objects
	private Hashtable listenerMap = null ;

	
	// Password details
	private Hashtable passwords = null ;

	// Known protocol handlers
	public static final String WMQTT = "WMQTT" ;
	public static final String WMQTT_LOCAL = "WMQTTLocal" ;
	
	private MicroThreadGroup brokerThreadGroup;
			
	/**
	 * Constructor for the properties. We set up the default properties and
	 * translate them into broker accessible form.
	 */
	public BrokerProperties() {
		
		// Get the defaults ...
		this.params = defaultBrokerProperties(null);
		// Failures from setParams are only logged here, so a bad default still gives an object
		// that can be used.
		try {
			// Post config defaults
			setParams() ;
		} catch (MbException mbe) {
			Microbroker.log.error(mbe.getMsgId(), mbe.getInserts()) ;
		}
	}
	
	/**
	 * Constructor for the properties. We set up the default properties, then
	 * load the given file over them (writing the defaults out if it can't be read).
	 */
	public BrokerProperties(String filename) throws MbException {
		// Get the defaults ...
		this() ;
		// Get the values ...
		try {
			// With an unreadable file the defaults stay in place and are written out to that file
			// name. configFile is still null at this point, so an empty name cannot fall back to
			// it.
			loadProps(filename) ;
		} catch (IOException ioe) {
			Microbroker.log.error(1111L, new Object[] {filename, ioe}) ;
			saveProperties(filename) ;			
		}
		// setParams below keeps this name, so later saves without a name go to this file.
		configFile = filename ;
		// Post config defaults
		setParams() ;
	}
	
	/**
	 * Initialise environment ...
	 */
	public void initEnvironment() throws IOException {
		
		// Set up the WMQ admin protpocol
		PubSubQueue scadaQueue = new PubSubQueue(this, Microbroker.broker, this.getCoreThreadGroup()) ; 
		// The same protocol object serves both WMQTT and WMQTTLocal listeners. It must be
		// registered in protocols before processProperties, because readListeners looks the
		// protocol up there.
		PubSubProtocol scadaProt = MQIsdpProtocolNode.getInstance(this, Microbroker.broker, scadaQueue);
		scadaQueue.setPubPoint(scadaProt);
		protocols.put(this.WMQTT, scadaProt) ;
		protocols.put(this.WMQTT_LOCAL, scadaProt) ;

		// Password details setup
		passwords = new Hashtable() ;
				
		try {
			processProperties() ;
		} catch (MbException pe) {
			Microbroker.log.error(pe.getMsgId(), pe.getInserts()) ;
		}
			
	}
	
	/**
	 * Loads properties pack from its default location
	 */
	public void loadProperties() throws MbException {
		loadProperties(null);
	}
	
	/**
	 * Loads properties pack from a location of your choice
	 */
	public void loadProperties(String filename) throws MbException {
		try {
			loadProps(filename);
			processProperties();
		} catch (IOException ioe) {
			MbException mbe = new MbException(1111L, new Object[] {filename, ioe}) ;
			mbe.initCause(ioe) ;
			Microbroker.log.error(mbe.getMsgId(), mbe.getInserts()) ;
			throw mbe ;
		} catch (MbException mbe) {
			Microbroker.log.error(mbe.getMsgId(), mbe.getInserts()) ;
			throw mbe ;
		}		
	}
	
	/**
	 * Processes the properties - sets them and starts them
 	 * @exception IOException
 	 */
 	 private void processProperties() throws MbException, IOException {

		// We need to know if something bad goes down	
		MbException theError = null ;
			
		// The setParams error is held back, so the listeners and passwords are still rebuilt
		// before it is thrown.
		try {
			setParams();
		} catch (MbException e) {
			theError = e;
		}

		// Old listeners are stopped before the new ones are read, so a restart does not leave two
		// listeners on the same port.
		if (activeListeners != null) {
			Enumeration i = activeListeners.elements();
			// Kill the old (and possibly null) listeners
			while (i.hasMoreElements()) {
				CommsListener sl = (CommsListener) i.nextElement();
				sl.stopSafe();
	        }
			// And tear down the vector
			activeListeners.removeAllElements();
			listenerMap.clear();
		}

		// Get the comms ports
		readListeners();
		// Get the passwords ...
		readPasswords() ;
			
		if (theError != null) {
			throw theError;
		}
 	 }
	 
	/**
	 * Saves the properties back to the default store
	 * @param user is the current user
	 * @return whether the save succeeded
	 */
	public boolean savePropertiesU(String user) {
		return savePropertiesU(null, user);
	}

	/**
	 * Saves the properties to the given file as defaults
	 * @param filename is the file to write to
	 * @return whether the save succeeded
	 */
	private boolean saveProperties(String filename) {
		return savePropertiesU(filename, null);
	}
	
	/**
	 * Saves the properties back to a store of your choice
	 * @param filename is the file to write to
	 * @param user is the current user
	 * @return whether the save succeeded
	 */
	public boolean savePropertiesU(String filename, String user) {
		try {
			saveProps(filename, user) ;
			return true ;
		} catch (IOException ex) {
			Microbroker.log.error(1103L, new Object[] {filename, ex}) ;
			return false ;
		}
	}
	
 	/**
	 * A property from the pack
	 * @param prop the name of the property
	 * @return the string value of the property
	 */
	public String getProperty(String prop) {
		return(params.getProperty(prop));
	}
	
 	/**
	 * Sets a property in the pack
	 * @param prop the name of the property
	 * @param val the value of the property
	 * @return whether the properties were accepted
	 */
	public boolean setProperty(String prop, String val) {
		// The value is kept even when setParams rejects it; a false result only reports that
		// checking failed.
		params.put(prop, val) ;
		try {
			setParams() ;
			return true ;
		} catch (Exception e) { // Mostly trivial errors
		}
		return false ;
	}
		
 	/**
	 * Reset a property from the pack
	 * @param prop the name of the property
	 * @return whether the property was removed
	 */
	public boolean unsetProperty(String prop) {
		// Login entries can't be removed, anything else can
		if (!prop.startsWith(LOGIN_KEY + ".")) {
			// Login.N entries are never removed this way. Any other key is removed without running
			// setParams again.
			return(params.remove(prop) != null);
		} else {
			return(false);
		}
	}
	
	/**
	 * Returns a handle to the in-memory properties
	 * @return a properties object representing all the broker properties.
	 */
	public Properties getProperties() {
		return(params) ;
	}
	
 	/**
	 * Dumps the properties to a string
	 * @return a string representation of the properties
	 */
	public String dump() {
		StringBuffer out = new StringBuffer() ;
		String val ;
		Enumeration i = params.keys() ;
		while (i.hasMoreElements()) {
			String prop = ((String) i.nextElement()) ;
			val = (String) params.get(prop) ;
			// Login entries are shown masked, so the password values never appear in the dump.
			if (prop.startsWith("Login.")) {
				val = "[hidden]" ;
			}
			out.append(prop).append(" = ").append(val).append("\n") ;
		}
		return(out.toString()) ;
	}
	
    
 	/**
	 * Loads the properties
 	 * @exception IOException
	 */
	private void loadProps(String filename) throws IOException {
		InputStream in ;
		if (filename == null || filename.equals("")) {
			filename = configFile ;
		}
 		in = new FileInputStream(filename) ;
		try {
			params.load(in) ;
		} finally {
			in.close() ;
		}
	}	

 	/**
	 * Saves the properties
	 * @param user is the current user
 	 * @exception IOException
	 */
	private void saveProps(String filename, String user) throws IOException {
		if (filename == null || filename.equals("")) {
			filename = configFile ;
		}
		if (user == null || user.equals("")) {
			user = "[Defaults]" ;
		} else {
			user = "Saved by: '" + user + "'" ;
		}
		FileOutputStream out = new FileOutputStream(filename) ;
		try {
			VersionSupport.storeProperties(params, out, "MicroBroker Configuration File - " + user) ;
		} finally {
			out.close() ;
		}
		configFile = filename ;
	}	
               
	/**
	 * And translate them into broker accessible form
	 */
	private void setParams() throws MbException {
		
		// Only the last failing check is kept and thrown, but every check still runs first, so the
		// bad topics are reset to their defaults even when an exception follows.
		MbException theError = null ;
		// Add a default max_q size
		String dataDirectory = getProperty(DATA_DIR) ;
		// The config file name is only derived from DataDir + separator + "micro.cfg" when none
		// is set yet, so a save without a file name still writes to the file that was loaded.
		if (configFile == null) {
			configFile = dataDirectory 
						+ File.separator 
						+ DEFAULT_CONFIG_FILE ;
		}
		// MQS is forced to 400 on every call, so a value loaded from a file or passed to
		// setProperty never lasts.
		params.put(MAX_Q_SZ, "400");
					
		// Todo: More granular error reporting
		try {
			getIntProperty(RETRY_INT) ;
		} catch (NumberFormatException e) {
			theError = new MbException(1100L, 
				new Object[] {RETRY_INT, getProperty(RETRY_INT), e}) ;
			theError.initCause(e) ;
		}
					
		
		// The cast and startsWith assume the property is present; the defaults always hold one, so
		// only an unsetProperty of this key leaves it null.
		if (!params.getProperty(SYS_TOPIC).startsWith(SYSTEM_RESERVED)) {
			theError = new MbException(1100L, 
				new Object[] {SYS_TOPIC, 
				  getProperty(SYS_TOPIC), 
				  "!begin " + SYSTEM_RESERVED}) ;
			params.put(SYS_TOPIC, "$SYS/sys") ;
		}
		if (!params.getProperty(RESP_TOPIC).startsWith(SYSTEM_RESERVED)) {
			theError = new MbException(1100L, 
				new Object[] {RESP_TOPIC, 
				  getProperty(RESP_TOPIC), 
				  "!begin " + SYSTEM_RESERVED}) ;
			params.put(RESP_TOPIC, "$SYS/response") ;
		}
		
		// Max msg len
		try {
			// MaxMsgL holds the byte count parsed from MaxMsgLength; with the default "50kb" it
			// becomes "51200", which is 50 << 10.
			params.put(MAX_MSGLEN, Long.toString(readMemoryString(MAX_MSGLEN_U))) ;
			// MJVM holds the byte count parsed from Max_Memory, or the JVM's maximum heap where it is not set.
			params.put(MAX_JVM_SZ, Long.toString(params.getProperty(MAX_MEM_U) == null
					? Runtime.getRuntime().maxMemory() : readMemoryString(MAX_MEM_U))) ;
		}
		catch (ParseException e) {
			theError = e;
		}

		if (theError != null) {
			throw theError;
		}
	}
	
	/**
	 * Reads the password names
	 */
	public void readPasswords() {
		
		// Clip any old list
		passwords = new Hashtable() ;
		
		int c=1;
		// Each Login.N value is "user:password". Any entry that does not have exactly two parts is
		// skipped, and the scan stops at the first missing index.
		while (params.getProperty(LOGIN_KEY + "." + c)
				!= null) {
			java.util.StringTokenizer st = new java.util.StringTokenizer(
				params.getProperty(LOGIN_KEY + "." + c),		
				":");
			if (st.countTokens() == 2) {
				passwords.put(st.nextToken(), st.nextToken());
			}
			c++;
		}
	}
	
	/**
	 * Reads the socket listeners and attaches protocol listeners
	 */
	private void readListeners() throws IOException {

		// Create the vector and hashtable
		if (activeListeners == null) {
			activeListeners = new Vector();
			listenerMap = new Hashtable() ;
		}

		// Start our listening threads
		int c = 1;
		// Indexes are read from 1 upward and stop at the first gap. An entry after a missing index
		// is never started.
		while (params.getProperty("ServerSocket." + c) != null) {
			String svr = params.getProperty("ServerSocket." + c);	
			
			java.util.StringTokenizer st = new java.util.StringTokenizer(svr,
				":");
			// Only the protocol token is checked here; the full entry is passed on so that each
			// listener type can parse its own fields.
			String protocol = st.nextToken();

			try {

				boolean ok = true ;

				// Pick a protocol and initialise it
				if (protocol.equals(WMQTT)) {
					addSocketListener(svr, true);
				} else if (protocol.equals(WMQTT_LOCAL)) {
					addLocalListener(svr, true);
				} else {
					ok = false ;
					Object[] inserts = 
						{ svr } ;
					Microbroker.log.warning(1031L,
						inserts) ;
				}
					
				if (ok) {
					Object[] inserts = 
						{ protocol, svr } ;
					Microbroker.log.info(1030L,	inserts) ;
				}
					
			} catch (IOException e) {
				Object[] inserts = 
					{ svr, e.toString() } ;
				Microbroker.log.warning(1032L,
					inserts) ;
				// An I/O failure on one listener stops all further listener setup and is passed up
				// to the caller.
				throw e;
			}

			c++;
		}

	}
		
	/**
	 * Add a socket listener - this also appends the protocol to the properties
	 * @param svr is the listener config as "protocol:host:port"
	 * @param brokerStarting is whether it's before the broker is operational
	 * @exception IOException
	 */
	public void addSocketListener(String svr, boolean brokerStarting) 
		throws IOException {
		
		int port = 0 ;
		String addr = new String() ;
		String portnum = new String() ;	
		String proto = new String() ;	
		int c = 1 ;
		// Find the next free server index
		if (!brokerStarting) {
			// When the broker is already running, the new entry goes at the first unused index,
			// which is the end of the list because the list has no gaps.
			while (params.getProperty("ServerSocket." + c)
				!= null) {
				c++ ;
			}
		}
				
		java.util.StringTokenizer st = new java.util.StringTokenizer(svr, ":");
		proto = st.nextToken() ;
		addr = st.nextToken() ;
		portnum = st.nextToken();
		// An entry shorter than "protocol:host:port" throws NoSuchElementException, and a bad port
		// throws NumberFormatException. Neither of these is an IOException.
		port=Integer.parseInt(portnum);
		
		PubSubProtocol prot = (PubSubProtocol) protocols.get(proto) ;
		if (prot != null) {
			// port, nul interface, and protocol object (which will eventually do all the work)
			SocketListener sl = new SocketListener(addr, port, prot, this.getCoreThreadGroup()) ;
			// Set the id of the protocol to be the server config
			sl.setID(svr) ;
			activeListeners.addElement(sl);
			// Socket listeners are keyed by their full entry, which is what listListeners and
			// removeSocket look up.
			listenerMap.put(svr, sl) ;

			if (!brokerStarting) {
				params.put("ServerSocket." + c, svr.trim()) ;
				savePropertiesU("") ;
				sl.start();
				Object[] inserts = 
					{ proto, svr } ;
				Microbroker.log.info(1030L,
					inserts);
			}
		} else {
			Object[] inserts = 
				{ svr } ;
			Microbroker.log.warning(1031L,
				inserts) ;
		}	
	}
	
	/**
	 * Add a local socket listener - this also appends the config to the properties
	 * @param svr is the listener config as "protocol[:fastBound]"
	 * @param brokerStarting is whether it's before the broker is operational
	 * @exception IOException
	 */
	public void addLocalListener(String svr, boolean brokerStarting) 
		throws IOException {
		
		int port = 0 ;
		String brokerName = params.getProperty(BROKER_NAME_PROPERTY) ;	
		String proto = new String() ;	
		int c = 1 ;
		java.util.StringTokenizer st = new java.util.StringTokenizer(svr, ":");
		proto = st.nextToken() ;
		
		boolean fastBound = true ;
		if (st.hasMoreElements()) {
		  // Any token other than "true" (in any case) turns fast binding off. With no token, fast
		  // binding stays on.
		  fastBound = new Boolean(st.nextToken()).booleanValue() ;
		}

		// If we already have one, then we will clash with the old entry
		if (listenerMap.get(proto) != null) {
			throw new BindException("LocalListener") ;
		}

		// Find the next free server index
		if (!brokerStarting) {
			while (params.getProperty("ServerSocket." + c)
				!= null) {
				c++ ;
			}
		}
		
		PubSubProtocol prot = (PubSubProtocol) protocols.get(proto) ;
		if (prot != null) {
			// broker name, fast bound flag, and protocol object (which will eventually do all the work)
			LocalListener ll = new LocalListener(brokerName, fastBound, prot, this
								.getCoreThreadGroup()) ;
			// Set the id of the protocol to be the server config
			ll.setID(svr) ;
			activeListeners.addElement(ll);
			listenerMap.put(proto, ll) ;
			listenerMap.put(svr, ll) ;

			// Add the details to the listeners
			if (!brokerStarting) {
				// Like addSocketListener, this saves the properties and starts the listener.
				params.put("ServerSocket." + c, svr.trim()) ;
				savePropertiesU("") ;
				ll.start();
			}
		} else {
			Object[] inserts = 
				{ svr } ;
			Microbroker.log.warning(1031L,
				inserts) ;
		}
	}
	
	/**
	 * Removes a socket from the vector and re-shuffles and properties
	 * @param num is the list index of the socket
	 * @return whether a socket was removed
	 */
	public boolean removeSocket(int num) throws IllegalStateException {
		String svr = params.getProperty("ServerSocket." + num) ;	
		if (svr != null) {
			// Cannot remove the last one ...
			if (activeListeners.size() < 2) {
				throw new IllegalStateException() ;
			}
			// Trivial find the matching listener
			int c = 0 ; 
			while (c < activeListeners.size()) {
				CommsListener cl = (CommsListener) activeListeners.elementAt(c) ;
				if (cl.getID().equals(svr)) {
					// Then zap
					activeListeners.removeElementAt(c) ;
					listenerMap.remove(svr) ;
					if (cl instanceof LocalListener) {
						listenerMap.remove(new java.util.StringTokenizer(svr, ":").nextToken()) ;
					}
					// Listeners found by this search are removed from the list and the map even if
					// they were already stopped.
					if (cl.running) {
						cl.stopSafe() ;
					}
					break ;
				}
				c++ ;
			}
			// Remove the properties 
			params.remove("ServerSocket." + num) ;
			// List down the properties ...
			int c1 = num ;
			// The entries above the removed index are shifted down by one, so the indexes stay
			// unbroken from 1. For example, removing 2 of 1..4 moves 3 to 2 and 4 to 3.
			while (params.getProperty("ServerSocket." + (c1 + 1)) != null) {
				String socketServer = params.getProperty("ServerSocket." + (c1 + 1)) ;
				params.put("ServerSocket." + c1, socketServer) ;
				params.remove("ServerSocket." + (c1 + 1)) ;
				c1++ ;
			}
			savePropertiesU("") ;
			Microbroker.log.info(1035L, new Object[] {svr}) ;
			return true ;
		}
		return false ;
	}
	
	/**
	 * Stops a socket
	 * @param num is the list index of the socket
	 * @return whether a socket was stopped - used for the Monitor
	 */
	public boolean stopSocket(int num) throws IllegalStateException {
		String svr = params.getProperty("ServerSocket." + num) ;	
		if (svr != null) {
			// Cannot stop the last one ...
			if (activeListeners.size() < 2) {
				throw new IllegalStateException() ;
			}
			// Trivial find the matching listener
			for (int c = 0; c < activeListeners.size(); c++) {
				CommsListener cl = (CommsListener) activeListeners.elementAt(c) ;
				if (cl.getID().equals(svr)) {
					// Then zap
					if (cl.running) {
						cl.stopSafe() ;
						return(true) ;
					} else {
						return(false) ;
					}
				}
			}
		}
		
		return(false) ;
	}
	
	/**
	 * Starts a socket
	 * @param num is the list index of the socket
	 * @return whether a socket was started - used for the Monitor
	 */
	public boolean startSocket(int num) throws IllegalStateException {
		String svr = params.getProperty("ServerSocket." + num) ;	
		if (svr != null) {
			if (activeListeners.size() < 2) {
				throw new IllegalStateException() ;
			}
			// Trivial find the matching listener
			for (int c = 0; c < activeListeners.size(); c++) {
				CommsListener cl = (CommsListener) activeListeners.elementAt(c) ;
				if (cl.getID().equals(svr)) {
					if (!cl.running) {
						cl.start() ;
						return(true) ;
					} else {
						// Starting a listener that is already running counts as a state error, not
						// as a false return.
						throw new IllegalStateException() ;
					}
				}
			}
		}
		return(false) ;
	}
	
	/**
	 * Sets up the default broker properties
	 */
	private Properties defaultBrokerProperties(Properties ourDefs) {
		Properties defaults ;
		if (ourDefs != null) {
			defaults = new Properties(ourDefs);
		} else {
			defaults = new Properties() ;
		}
		// Set up defaults
		defaults.put (BROKER_NAME_PROPERTY, 
			"MicroBroker") ;
		defaults.put (RETRY_INT, "10") ;
		defaults.put (SYS_TOPIC, "$SYS/sys") ;
		defaults.put (RESP_TOPIC, "$SYS/response") ;
		defaults.put (MAX_MSGLEN_U, "50kb") ;
		defaults.put("ServerSocket.1", "WMQTT:ALL:1883") ;
		defaults.put("ServerSocket.2", "WMQTTLocal") ;
		defaults.put(PERSIST_PROPERTY, "LoggingPersistence");
		defaults.put("RDB_URL", "jdbc:db2e:DB2e/MicroBroker");
		defaults.put("RDB_Driver", "com.ibm.db2e.jdbc.DB2eDriver");
		defaults.put(FANCY_TEXT, "FALSE");
		defaults.put("Login.1", "Admin:Admin" );
		
        defaults.put(CONNECT_WINDOW, "10");

		// The default data directory is the working directory plus the broker name, for example
		// <user.dir>/MicroBroker.
		String dataDir = System.getProperty("user.dir")
            				+ File.separator
            				+ defaults.getProperty(BrokerProperties.BROKER_NAME_PROPERTY);
		defaults.put(DATA_DIR, dataDir);
		
		return(defaults) ;
	}
	
	/**
	 * Used to read out potentially incremented memory values
	 */
	private long readMemoryString(String property) throws ParseException {
		String value = null ;
		long val = 0 ;
		try {
			// Plain numbers go straight through; the value is lowercased first, so "50KB" matches
			// the "kb" branch below.
			value = params.getProperty(property).toLowerCase();
			val = Long.parseLong(value) ;
		} catch (Exception e) { // Allow for gb/mb/kb/b suffixed numbers
			try {
				// The multi-letter suffixes are tested before "b", because "kb", "mb" and "gb" all
				// end in "b". For example "2mb" gives 2 << 20 = 2097152.
				if (value.endsWith("gb")) {
					val = Long.parseLong(value.substring(0, value.indexOf("gb"))) << 30 ;
				} else if (value.endsWith("mb")) {
					val = Long.parseLong(value.substring(0, value.indexOf("mb"))) << 20 ;
				} else if (value.endsWith("kb")) {
					val = Long.parseLong(value.substring(0, value.indexOf("kb"))) << 10 ;
				} else if (value.endsWith("b")) {
					val = Long.parseLong(value.substring(0, value.indexOf("b"))) ;
				} else {
					// A ParseException raised here is passed on as it is by the handler below, so
					// it does not get wrapped a second time.
					throw new ParseException(1113, new Object[] {property, value}) ;
				}
			} catch (ParseException pe) {
				throw pe ;
			} catch (Exception ex) {
				// Any other failure, such as an absent property (value is null) or a non-numeric
				// prefix, is reported as the same ParseException, with the original failure set as
				// its cause.
				ParseException pe
					= new ParseException(1113, new Object[] {property, value}) ;
				pe.initCause(ex) ;
				throw pe ;
			}
		}
		return val ;
	}
	
	 public String getCurrentConfigFile() {
	 	return configFile ;
	 }
	
	 /*
	** The following methods simply save repetitive parsing and exception handling downstream
	*/  
	 
	/** 
	 * get an integer property 
	 * @throws NumberFormatException Key not found / not a number
	 */
	public int getIntProperty(String propName)throws NumberFormatException{
		// A missing key gives parseInt a null argument, which throws NumberFormatException like a
		// bad number does.
		return Integer.parseInt(params.getProperty(propName));
	}
	
	/** 
	 * get an long property 
	 * @throws NumberFormatException not a number
	 * @return the value, or -1 if the key is not found
	 */
	public long getLongProperty(String propName)throws NumberFormatException{
		String value = params.getProperty(propName);
		if (value != null) return Long.parseLong(value);
		else return -1;
	}
	
	/** 
	 * get a boolean property - does not error if missing because we want false any way
	 */
	public boolean getBooleanProperty(String propName){
		// A missing key or any text other than "true" (in any case) gives false.
		return Boolean.valueOf(params.getProperty(propName)).booleanValue() ;
	}
		
	/**
	 * @return Returns the activeListeners.
	 */
	public Vector getActiveListeners() {
		return activeListeners;
	}
	
	/**
	 * @return Returns the protocols.
	 */
	public Hashtable getProtocols() {
		return protocols;
	}
	
	public Hashtable getListenerMap() {
		return listenerMap;
	}

	/**
	 * @return Returns the passwords.
	 */
	protected Hashtable getPasswords() {
		return passwords;
	}
			
	public ThreadGroup getCoreThreadGroup() {
		// This fails if setThreadGroup has not been called, and initEnvironment and every listener
		// add depend on it.
		return brokerThreadGroup.getCoreThreadGroup();
	}
	
	public ThreadGroup getPeripheralThreadGroup() {
		return brokerThreadGroup.getPeripheralThreadGroup();
	}	

	/*
	** The following method lists all the current listeners and their status
	*/  	
	public byte[] listListeners()throws IOException{
		String active = "1" ;
		String terminated = "0" ;
		String missing = "2" ;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
		DataOutputStream os = new DataOutputStream(baos);	
		String svr ; 
		int c=1;
		CommsListener cl;
		// Look at the properties first
		while (this.getProperty("ServerSocket." + c) != null){
			svr = this.getProperty("ServerSocket." + c); 
			cl = (CommsListener) this.getListenerMap().get(svr) ;
			String status = active ;
		
			if (cl == null) {
				status = missing ;
			} else if (!cl.running) {
				status = terminated ;
			}
			os.writeUTF(String.valueOf(c));
			os.writeUTF(svr);
			os.writeUTF(status) ;
			c++;
		}
		return(baos.toByteArray());
	}

    public void setThreadGroup(MicroThreadGroup mbThreadGroup) {
        this.brokerThreadGroup = mbThreadGroup;
        
    }    

	
}
