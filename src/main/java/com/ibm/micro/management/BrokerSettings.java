package com.ibm.micro.management;

/**
 * structure to hold all the relevant info required by the Broker, which are
 * required to be listed/added/removed from the configuration file.
 */

public class BrokerSettings{
	/**
	 * Name of the broker
	 */
	private String name = null;      
	/**
	 * peristence Interface used by the broker
	 */
	private String persistenceInterface = null;
	/**
	 * Path of the root directory of this broker
	 */
	private String dataDirectory = null;
	/**
	 * Is this broker started when serive starts?
	 */
	private boolean autostart;

	/**
	 * Constructor
	 * @param name Name of the broker
	 * @param persistenceInterface Persistance impl used by the broker
	 * @param dataDirectory Root directory of the broker
	 * @param autostart True if the broker should start automatically
	 */
	protected BrokerSettings(String name, String persistenceInterface, String dataDirectory, boolean autostart){
		// Values are stored as given, with no checks, so any of the strings may be null.
		this.name = name;
		this.persistenceInterface = persistenceInterface;
		this.dataDirectory = dataDirectory;
		this.autostart = autostart;
	}

	/**
	 * Ssto get the autostart property
	 * @return true if this broker is to be started when service start
	 */
	public boolean isAutostartable() {
		// Reports the flag as given to the constructor or the last setAutostart call.
		return autostart;
	}

	/**
	 * Gets broker's data dir which represents helps us locating the other files related to the broker.
	 */
	public String getDataDirectory() {
		return dataDirectory;
	}

	/**
	 * Gets broker name
	 */
	public String getName() {
		return name;
	}

	/**
	 * returns the persistence interface name that this broker uses
	 */
	public String getPersistenceInterface() {
		return persistenceInterface;
	}

	/**
	 * Sets autostart property
	 * @param b
	 */
	public void setAutostart(boolean b) {
		// Changes only this object's field.
		autostart = b;
	}

	/**
	 * Sets datadirectory of this broker.
	 * @param string
	 */
	public void setDataDirectory(String string) {
		dataDirectory = string;
	}

	/**
	 * Sets name of this broker.
	 * @param string
	 */
	public void setName(String string) {
		name = string;
	}

	/**
	 * Sets persistence interface of this broker.
	 * @param string
	 */
	public void setPersistenceInterface(String string) {
		persistenceInterface = string;
	}

}
