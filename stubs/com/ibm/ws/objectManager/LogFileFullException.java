/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the failure of a commit whose log record does not
 * fit in the log file.
 */
package com.ibm.ws.objectManager;

/**
 * Thrown by a commit when the log file has no room for the transaction's changes even after a
 * checkpoint has emptied it. The transaction is left in the failed state and must be backed out.
 */
public class LogFileFullException extends ObjectManagerException {

	private static final long serialVersionUID = 1L;

	public LogFileFullException(String message) {
		super(message);
	}
}
