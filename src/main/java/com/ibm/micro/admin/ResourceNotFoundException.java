package com.ibm.micro.admin;

/**
 * The broker, queue, client, listener or other resource named does not exist.
 */
public class ResourceNotFoundException extends AdminException {
	private static final long serialVersionUID = 200L;

	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
