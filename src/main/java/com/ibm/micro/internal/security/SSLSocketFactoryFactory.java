package com.ibm.micro.internal.security;

import com.ibm.micro.logging.Logger;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The broker's SSL settings, kept by configuration id (null for the broker's own), from which
 * secure connections are made.
 */
public class SSLSocketFactoryFactory {

	/** configuration id ("" for null) to Properties */
	private Hashtable configurations = new Hashtable();

	private Logger logger;

	public SSLSocketFactoryFactory(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Adds the settings to those of the configuration, replacing settings of the same name.
	 */
	public synchronized void merge(Properties properties, String configID) {
		String key = configID == null ? "" : configID;
		Properties existing = (Properties) configurations.get(key);
		if (existing == null) {
			existing = new Properties();
			configurations.put(key, existing);
		}
		existing.putAll(properties);
	}

	/**
	 * Forgets the configuration.
	 */
	public synchronized void remove(String configID) {
		configurations.remove(configID == null ? "" : configID);
	}

	/**
	 * A password as kept in the preferences. Nothing in this build stores passwords in another
	 * form, so the stored text is the password.
	 */
	public static char[] deObfuscate(String password) {
		return password.toCharArray();
	}
}
