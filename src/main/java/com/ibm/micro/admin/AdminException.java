package com.ibm.micro.admin;

/**
 * An administration request could not be carried out.
 */
public class AdminException extends Exception {
	private static final long serialVersionUID = 200L;

	public AdminException(String message) {
		super(message);
	}

	public AdminException(String message, Throwable cause) {
		super(message, cause);
	}
}
