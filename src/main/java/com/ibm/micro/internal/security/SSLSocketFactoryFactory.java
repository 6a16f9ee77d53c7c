package com.ibm.micro.internal.security;

import com.ibm.mqttdirect.core.MqttDirectException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes SSL socket factories from named SSL configurations. A configuration is
 * a set of properties with the names the TLS listener takes as stack
 * parameters: <code>Keystore</code>, <code>KeystorePwd</code>,
 * <code>KeyPwd</code>, <code>KeystoreType</code>, <code>Truststore</code>,
 * <code>TruststorePwd</code>, <code>Protocol</code>, <code>Provider</code>,
 * <code>TrustManagerAlg</code>, <code>CipherSuites</code> (names separated by
 * ';') and <code>ClientAuthentication</code> ("true" or "false"). The
 * configuration with a null ID is the default one: a value a named
 * configuration does not hold is taken from it.
 * <p>
 * Passwords may be held as given or as made by {@link #obfuscate(char[])}.
 */
public class SSLSocketFactoryFactory {

	public static final String KEYSTORE = "Keystore";
	public static final String KEYSTOREPWD = "KeystorePwd";
	public static final String KEYPWD = "KeyPwd";
	public static final String KEYSTORETYPE = "KeystoreType";
	public static final String TRUSTSTORE = "Truststore";
	public static final String TRUSTSTOREPWD = "TruststorePwd";
	public static final String PROTOCOL = "Protocol";
	public static final String PROVIDER = "Provider";
	public static final String TRUSTMANAGERALG = "TrustManagerAlg";
	public static final String CIPHERSUITES = "CipherSuites";
	public static final String CLIENTAUTH = "ClientAuthentication";

	/** The protocol used when a configuration names none */
	private static final String DEFAULT_PROTOCOL = "TLS";
	/** Marks a password made by obfuscate */
	private static final String OBFUSCATED = "{b64}";
	/** The key of the default configuration in the table */
	private static final String DEFAULT_CONFIG = "";

	/** Configuration ID to its Properties */
	private Hashtable configs = new Hashtable();

	/**
	 * Sets a configuration, replacing what it held.
	 * @param props the configuration's properties
	 * @param configID the configuration's ID, or null for the default one
	 */
	public synchronized void initialize(Properties props, String configID) {
		Properties p = new Properties();
		p.putAll(props);
		configs.put(key(configID), p);
	}

	/**
	 * Adds properties to a configuration, replacing those of the same names;
	 * the configuration is made if it does not exist.
	 * @param props the properties
	 * @param configID the configuration's ID, or null for the default one
	 */
	public synchronized void merge(Properties props, String configID) {
		Properties p = (Properties) configs.get(key(configID));
		if (p == null) {
			p = new Properties();
			configs.put(key(configID), p);
		}
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			Object v = props.get(k);
			if (v != null)
				p.put(k, v);
		}
	}

	/**
	 * Forgets a configuration.
	 * @param configID the configuration's ID
	 */
	public synchronized void remove(String configID) {
		configs.remove(key(configID));
	}

	/**
	 * @return the cipher suites to enable, or null to keep the default ones
	 */
	public String[] getEnabledCipherSuites(String configID) {
		String ciphers = getProperty(configID, CIPHERSUITES);
		if (ciphers == null || ciphers.trim().length() == 0)
			return null;
		return ciphers.split(";");
	}

	/**
	 * @return the name of the key store, or null if none is set
	 */
	public String getKeyStore(String configID) {
		return getProperty(configID, KEYSTORE);
	}

	/**
	 * @return true if clients must send a certificate
	 */
	public boolean getClientAuthentication(String configID) {
		String value = getProperty(configID, CLIENTAUTH);
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * @return a server socket factory made from the configuration
	 * @throws MqttDirectException 3016 the configuration cannot be used
	 */
	public SSLServerSocketFactory createServerSocketFactory(String configID) throws MqttDirectException {
		return createContext(configID).getServerSocketFactory();
	}

	/**
	 * @return a client socket factory made from the configuration
	 * @throws MqttDirectException 3016 the configuration cannot be used
	 */
	public SSLSocketFactory createSocketFactory(String configID) throws MqttDirectException {
		return createContext(configID).getSocketFactory();
	}

	/**
	 * @param password a password
	 * @return the password in a form that does not show it to the eye
	 */
	public static String obfuscate(char[] password) {
		try {
			return OBFUSCATED + Base64.getEncoder().encodeToString(new String(password).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * @param password a password as made by obfuscate, or as given
	 * @return the password
	 */
	public static char[] deObfuscate(String password) {
		if (!password.startsWith(OBFUSCATED))
			return password.toCharArray();
		try {
			byte[] b = Base64.getDecoder().decode(password.substring(OBFUSCATED.length()));
			return new String(b, "UTF-8").toCharArray();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static String key(String configID) {
		return (configID == null) ? DEFAULT_CONFIG : configID;
	}

	/**
	 * @return the configuration's value, else the default configuration's, else null
	 */
	private synchronized String getProperty(String configID, String name) {
		String value = null;
		Properties p = (Properties) configs.get(key(configID));
		if (p != null)
			value = p.getProperty(name);
		if (value == null) {
			p = (Properties) configs.get(DEFAULT_CONFIG);
			if (p != null)
				value = p.getProperty(name);
		}
		return value;
	}

	private char[] getPassword(String configID, String name) {
		String value = getProperty(configID, name);
		return (value == null) ? null : deObfuscate(value);
	}

	/**
	 * Loads a key store from a file.
	 */
	private KeyStore loadStore(String fileName, String type, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(fileName);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * Makes an SSL context from the configuration: the key store gives the
	 * keys, the trust store (or the JVM's default) the trusted certificates.
	 */
	private SSLContext createContext(String configID) throws MqttDirectException {
		try {
			String type = getProperty(configID, KEYSTORETYPE);
			if (type == null)
				type = KeyStore.getDefaultType();

			KeyManager[] keyManagers = null;
			String keyStore = getProperty(configID, KEYSTORE);
			if (keyStore != null) {
				char[] storePwd = getPassword(configID, KEYSTOREPWD);
				char[] keyPwd = getPassword(configID, KEYPWD);
				KeyStore ks = loadStore(keyStore, type, storePwd);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, (keyPwd != null) ? keyPwd : storePwd);
				keyManagers = kmf.getKeyManagers();
			}

			String trustAlg = getProperty(configID, TRUSTMANAGERALG);
			if (trustAlg == null)
				trustAlg = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustAlg);
			String trustStore = getProperty(configID, TRUSTSTORE);
			tmf.init((trustStore == null) ? null : loadStore(trustStore, type, getPassword(configID, TRUSTSTOREPWD)));

			String protocol = getProperty(configID, PROTOCOL);
			if (protocol == null)
				protocol = DEFAULT_PROTOCOL;
			String provider = getProperty(configID, PROVIDER);
			SSLContext context = (provider == null) ? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, provider);
			context.init(keyManagers, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			Object[] inserts = new Object[] { String.valueOf(configID), e.toString() };
			throw new MqttDirectException(3016L, inserts, e);
		}
	}
}
