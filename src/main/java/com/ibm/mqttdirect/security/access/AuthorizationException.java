package com.ibm.mqttdirect.security.access;

/**
 * Authorization Exception
 * 
 */
public class AuthorizationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor.
	 * 
	 * @param message
	 *            Some message to record the reason for the exception
	 *            occurring.
	 */
	public AuthorizationException(String message) {
		super(message);
	}

}
