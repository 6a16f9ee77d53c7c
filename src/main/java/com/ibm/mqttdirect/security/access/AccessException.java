package com.ibm.mqttdirect.security.access;

/**
 * Access Exception
 * 
 */
public class AccessException extends Exception {
	private static final long serialVersionUID = 1;

	/**
	 * Class constructor.
	 * 
	 * @param message
	 *            Some message to record the reason for the exception
	 *            occurring.
	 */
	AccessException(String message) {
		super(message);
	}

}
