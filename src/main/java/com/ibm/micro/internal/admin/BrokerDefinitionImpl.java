package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.PersistenceDefinition;
import com.ibm.micro.admin.QueuingDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

import java.util.Hashtable;

/**
 * Broker settings; the no-argument path reads system properties, while the AdminProperties path
 * takes every value from a definition returned by a broker.
 */
public class BrokerDefinitionImpl implements BrokerDefinition{

	/**
	 * Resolved once at class load, so a later change to osgi.instance.area does not affect new
	 * definitions.
	 */
	private static final String DEFAULT_DATA_DIR = System.getProperty("osgi.instance.area", ".");
	
	public static final int DEFAULT_LISTENER_PORT = 1883;
	public static final int DEFAULT_TLS_LISTENER_PORT = 1893;
	
	private String name;
	private int port = DEFAULT_LISTENER_PORT;
	private int TLSport = DEFAULT_TLS_LISTENER_PORT;
	private String dataDir;
	private PersistenceDefinition persistence;
	private QueuingDefinition queuing;
	/**
	 * Not converted here; the setter's messages treat this value as kilobytes.
	 */
	private int maxMsgSize = 50;
	/**
	 * -1 is the only value below 1 accepted by the setter and means no limit.
	 */
	private int maxClients = -1;
	private boolean localOptimizationEnabled = false;
	/**
	 * 15552000000 ms is 180 days (180 x 86400000).
	 */
	private long messageExpiryDefault = 15552000000L;
	private String adminUser = "Admin";
	private String adminPassword = "Admin";
	private int mqttV3InFlightWindow = 10;
	private boolean autoStartEnabled = true;
	
	private final Hashtable TLSproperties = new Hashtable();
	
	// TLS Properties
	// CipherSuites - The ciphers that you want to enable
	// KeyPwd - The password associated with the broker key pair in the key store.
	// Keystore - The file name of the keystore you want to use.
	// KeystorePwd - The password of the keystore.
	// KeystoreType - The type of keystore to be used.
	// Protocol - The TLS protocol.
	// WantClientCert - Whether client certificates are required ("true" or "false").
	// Provider - The TLS security provider. 
	// TrustManagerAlg - The trust manager algorithm.
	// Truststore - The file name of the key store in which to store and retrieve TrustedCertificateEntries.
		
	private BrokerDefinitionImpl() {
		// microbroker.data overrides the instance area; a leading "file:" is cut off so a
		// URL-style value becomes a path, e.g. "file:/data/b" gives "/data/b" and
		// "file:/C:/b" gives "C:/b".
		dataDir = System.getProperty("microbroker.data", DEFAULT_DATA_DIR);
		if(dataDir.startsWith("file:/")) {
			if (dataDir.length() > 7 && dataDir.charAt(7) == ':') {
				dataDir = dataDir.substring(6);
			} else {
				dataDir = dataDir.substring(5);
			}
		}
		persistence = new PersistenceDefinitionImpl();
		queuing = new QueuingDefinitionImpl();
		String sPort = System.getProperty("microbroker.port");
		if (sPort != null) {
			// A non-numeric microbroker.port throws NumberFormatException from the constructor.
			port = Integer.parseInt(sPort);
		}
	}
	
	public BrokerDefinitionImpl(String name) {
		this();
		this.name = name;
	}
	
	/**
	 * Does not call this(), so dataDir and the port fields come only from props or field defaults,
	 * not from system properties; port and TLS port keep their defaults here.
	 */
	public BrokerDefinitionImpl(AdminProperties props) throws AdminException {
		this.name  = props.getStringProperty("Name");
		this.maxMsgSize = props.getIntProperty("MaxMsgSize");
		this.maxClients = props.getIntProperty("MaxNumClients");
		this.adminUser = props.getStringProperty("AdminUser");
		this.adminPassword = props.getStringProperty("AdminPwd");
		this.messageExpiryDefault = props.getLongProperty("MsgExpiryDefault");
		
		String brokerDirectory = props.getStringProperty("DataDir");
		// The stored directory ends with the broker name; everything from its last occurrence on
		// is cut, e.g. "/var/mb/B1" with name "B1" gives "/var/mb/". If the name is absent
		// lastIndexOf is -1 and substring throws.
		int position = brokerDirectory.lastIndexOf(this.name);
		this.dataDir =  brokerDirectory.substring(0, position);
			
		// One trailing separator of either style is removed so the result is the parent directory,
		// e.g. "/var/mb/" becomes "/var/mb".
		if (this.dataDir.endsWith("\\")){
				this.dataDir = this.dataDir.substring(0,this.dataDir.lastIndexOf("\\"));
		}
		else if (this.dataDir.endsWith("/")){
				this.dataDir = this.dataDir.substring(0,this.dataDir.lastIndexOf("/"));
		}
		
		this.persistence = new PersistenceDefinitionImpl(props.getAdminPropertiesProperty("Persistence"));
		this.queuing = new QueuingDefinitionImpl(props.getAdminPropertiesProperty("Queuing"));
		this.localOptimizationEnabled = props.getBooleanProperty("LocalOptimizationEnabled");
		this.autoStartEnabled = props.getBooleanProperty("AutoStartEnabled");
	}

	/**
	 * @see BrokerDefinition#getName()
	 */	
	public String getName() {
		return name;
	}

	/**
	 * @see BrokerDefinition#setName(String)
	 */
	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null.");
		}
		if (name.length() == 0) {
			throw new IllegalArgumentException("name cannot be of zero length.");
		}
		this.name = name;
	}

	/**
	 * @see BrokerDefinition#getPort()
	 */	
	public int getPort() {
		return port;
	}
	
	/**
	 * @see BrokerDefinition#getTLSPort()
	 */	
	public int getTLSPort() {
		return TLSport;
	}
	
	/**
	 * @see BrokerDefinition#setPort(int)
	 */	
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * @see BrokerDefinition#setTLSPort(int)
	 */	
	public void setTLSPort(int port) {
		this.TLSport = port;
	}

	/**
	 * @see BrokerDefinition#getAdminPassword()
	 */	
	public String getAdminPassword() {
		return adminPassword;
	}
	
	/**
	 * @see BrokerDefinition#setAdminPassword(String)
	 */	
	public void setAdminPassword(String adminPassword) {
		if (adminPassword == null) {
			throw new IllegalArgumentException("adminPassword cannot be null.");
		}
		this.adminPassword = adminPassword;
	}

	/**
	 * @see BrokerDefinition#getAdminUser()
	 */	
	public String getAdminUser() {
		return adminUser;
	}
	
	/**
	 * @see BrokerDefinition#setAdminUser(String)
	 */
	public void setAdminUser(String adminUser) {
		if (adminUser == null) {
			throw new IllegalArgumentException("adminUser cannot be null.");
		}
		this.adminUser = adminUser;
	}

	/**
	 * @see BrokerDefinition#getMaxNumberOfClients()
	 */	
	public int getMaxNumberOfClients() {
		return maxClients;
	}
	
	/**
	 * @see BrokerDefinition#setMaxNumberOfClients(int)
	 */
	public void setMaxNumberOfClients(int total) {
		// Accepts -1 or any positive count; 0 and other negatives are rejected.
		if (total != -1 && total < 1) {
			throw new IllegalArgumentException("maximum number of clients can be either -1 (unlimited) or greater than 0");
		}
		this.maxClients = total;
	}

	/**
	 * @see BrokerDefinition#getDataDirectory()
	 */	
	public String getDataDirectory() {
		return dataDir;
	}
	
	/**
	 * @see BrokerDefinition#setDataDirectory(String)
	 */	
	public void setDataDirectory(String dataDir) {
		if (dataDir == null) {
			throw new IllegalArgumentException("dataDir cannot be null.");
		}
		this.dataDir = dataDir;
	}

	/**
	 * @see BrokerDefinition#getPersistenceDefinition()
	 */	
	public PersistenceDefinition getPersistenceDefinition() {
		return persistence;
	}
	
	/**
	 * @see BrokerDefinition#setPersistenceDefinition(PersistenceDefinition)
	 */
	public void setPersistenceDefinition(PersistenceDefinition persistenceDefinition) {
		if (persistenceDefinition == null) {
			throw new IllegalArgumentException("persistenceDefinition cannot be null.");
		}
		persistence = persistenceDefinition;
	}

	/**
	 * @see BrokerDefinition#getMaximumMessageSize()
	 */	
	public int getMaximumMessageSize() {
		return maxMsgSize;
	}
	
	/**
	 * @see BrokerDefinition#setMaximumMessageSize(int)
	 */	
	public void setMaximumMessageSize(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("size cannot be less than 1KB");
		}
		// Valid range is 1 to 2097151 inclusive.
		if (size >= 2097152) {
			throw new IllegalArgumentException("size cannot be greater than or equal to 2097152KB");
		}	
		maxMsgSize = size;
	}
	
	/**
	 * @see BrokerDefinition#setLocalOptimizationEnabled(boolean)
	 */
	public void setLocalOptimizationEnabled(boolean enabled) {
		localOptimizationEnabled = enabled;
	}
	
	/**
	 * @see BrokerDefinition#isLocalOptimizationEnabled()
	 */
	public boolean isLocalOptimizationEnabled() {
		return localOptimizationEnabled;
	}

	/**
	 * @see BrokerDefinition#getMessageExpiryDefault()
	 */	
	public long getMessageExpiryDefault() {
		return messageExpiryDefault;
	}
	
	/**
	 * @see BrokerDefinition#setMessageExpiryDefault(long)
	 */	
	public void setMessageExpiryDefault(long ms) {
		if (ms < 0) {
			throw new IllegalArgumentException("ms cannot be less than zero.");
		}
		messageExpiryDefault = ms;
	}

	/**
	 * @see BrokerDefinition#getQueuingDefinition()
	 */
	public QueuingDefinition getQueuingDefinition() {
		return queuing;			
	}

	/**
	 * @see BrokerDefinition#setQueuingDefinition(QueuingDefinition)
	 */
	public void setQueuingDefinition(QueuingDefinition definition) {
		if (definition == null) {
			throw new IllegalArgumentException("definition cannot be null.");
		}
		queuing = definition;		
	}

	/**
	 * @see BrokerDefinition#setMQTTV3InFlightWindow(int)
	 */
	public void setMQTTV3InFlightWindow(int window) {
		// Any value other than 1 or 10 is silently ignored and the previous window is kept.
		if (window == 1 || window == 10) {
			mqttV3InFlightWindow = window;
		}
	}

	/**
	 * @see BrokerDefinition#getMQTTV3InFlightWindow()
	 */
	public int getMQTTV3InFlightWindow() {
		return mqttV3InFlightWindow;
	}
	
	/**
	 * @see BrokerDefinition#isAutoStartEnabled()
	 */
	public boolean isAutoStartEnabled() {
		return autoStartEnabled;
	}

	/**
	 * @see BrokerDefinition#setAutoStartEnabled(boolean)
	 */
	public void setAutoStartEnabled(boolean enabled) {
		autoStartEnabled = enabled;		
	}
	
	/**
	 * @return TLS properties
	 */
	public java.util.Hashtable getTLSproperties(){
		// Returns the live table, so changes made by the caller alter this definition.
		return this.TLSproperties;
	}
	
  	/**
  	 * Set the TLS cipher suites.
  	 * @param cipers
  	 */
	public void setTLSCipherSuites(String cipers){
		// Hashtable rejects null, so passing null to this or any string TLS setter throws
		// NullPointerException.
		TLSproperties.put("CipherSuites", cipers);
	}
	
	/**
  	 * Set the TLS key pasword.
  	 * @param keyPassword
  	 */
	public void setTLSKeyPassword(String keyPassword){
		TLSproperties.put("KeyPwd", keyPassword);
	}
	
	/**
  	 * Set the TLS keystore.
  	 * @param keystore
  	 */
	public void setTLSKeystore(String keystore){
		TLSproperties.put("Keystore", keystore);
	}
	/**
  	 * Set the TLS broker keystore password.
  	 * @param keystorePassword
  	 */
	public void setTLSKeystorePassword(String keystorePassword){
		TLSproperties.put("KeystorePwd", keystorePassword);
	}
	
	/**
  	 * Set the TLS keystore type.
  	 * @param keystoreType
  	 */
	public void setTLSKeystoreType(String keystoreType){
		TLSproperties.put("KeystoreType", keystoreType);
	}
	
	/**
  	 * Set the TLS protocol version.
  	 * @param protocol
  	 */
	public void setTLSProtocol(String protocol){
		TLSproperties.put("Protocol", protocol);
	}
	
	/**
  	 * Set whether client certificates are required.
  	 * @param wantClientCert
  	 */
	public void setTLSRequireClientCertificate(boolean wantClientCert){
		// Stored as text so all TLS entries are strings; the getter treats only "true" as set.
		TLSproperties.put("WantClientCert", wantClientCert?"true":"false");
	}
	
	/**
  	 * Set the TLS security provider.
  	 * @param provider
  	 */
	public void setTLSSecurityProvider(String provider){
		TLSproperties.put("Provider", provider);
	}
	
	/**
  	 * Set the trust manager algorithm.
  	 * @param trustMgrAlgo
  	 */
	public void setTLSTrustManagerAlgorithm(String trustMgrAlgo){
		TLSproperties.put("TrustManagerAlg", trustMgrAlgo);
	}
	
	/**
  	 * Set the TLS trustStore.
  	 * @param truststore
  	 */
	public void setTLSTruststore(String truststore){
		TLSproperties.put("Truststore", truststore);
	}
	
	/**
  	 * Return the cipher suites in use.
  	 * @return cipher suites
  	 */
	public String getTLSCipherSuites(){
		return (String)TLSproperties.get("CipherSuites");
	}
	
	/**
  	 * Return the TLS keystore.
  	 * @return TLS keystore
  	 */
	public String getTLSKeystore(){
		return (String)TLSproperties.get("Keystore");
	}
	
	/**
  	 * Return the TLS keystore type.
  	 * @return TLS keystore type
  	 */
	public String getTLSKeystoreType(){
		return (String)TLSproperties.get("KeystoreType");
	}
	
	/**
  	 * Return the TLS protocol in use.
  	 * @return TLS protocol in use.
  	 */
	public String getTLSProtocol(){
		return (String)TLSproperties.get("Protocol");
	}
	
	/**
  	 * Return true if client certificates are required.
  	 * @return client certificates required
  	 */
	public boolean getTLSRequireClientCertificate(){
		String wantCert=(String)TLSproperties.get("WantClientCert");
		if ((wantCert != null) && 
			(wantCert.equals("true"))){
			return true;
		}
		return false;
	}
	
	/**
  	 * Return the TLS security provider in use.
  	 * @return TLS security provider in use
  	 */
	public String getTLSSecurityProvider(){
		return (String)TLSproperties.get("Provider");
	}
	
	/**
  	 * Return the TLS trust manager algorithm in use.
  	 * @return trust manager algorithm
  	 */
	public String getTLSTrustManagerAlgorithm(){
		return (String)TLSproperties.get("TrustManagerAlg");
	}
	
	/**
  	 * Return the TLS trust store.
  	 * @return TLS trust store
  	 */
	public String getTLSTruststore(){
		return (String)TLSproperties.get("Truststore");
	}
}
