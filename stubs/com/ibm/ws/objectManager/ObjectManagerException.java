/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the checked exception of every store operation.
 */
package com.ibm.ws.objectManager;

/**
 * Thrown when an object store operation fails: a transaction in the wrong state, an object locked by
 * another transaction, or a store or log file that cannot be read or written.
 */
public class ObjectManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectManagerException(String message) {
		super(message);
	}

	public ObjectManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
