package com.ibm.mqttdirect.core;

import com.ibm.micro.eventlog.ComponentLog;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the communications managers: holds the log that they and the
 * modules they start write to.
 */
public class CommsManager {

	/** The message catalogue of the communications framework */
	public static final String CATALOG = "com.ibm.mqttdirect.core.comms";

	protected ComponentLog log = null;

	public CommsManager() {
	}

	/**
	 * Creates the log on the framework's message catalogue.
	 * @param logName the name each logged line carries, such as the broker's name
	 * @throws MqttDirectException the catalogue cannot be loaded
	 */
	protected void initLog(String logName) throws MqttDirectException {
		try {
			log = new ComponentLog(ResourceBundle.getBundle(CATALOG), logName);
		} catch (MissingResourceException mre) {
			throw new MqttDirectException(CATALOG, mre);
		}
	}

	public ComponentLog getLog() {
		return log;
	}
}
