/*
 * Stand-in for the outside topic and selector matching library: the failure of a match space
 * operation (a target that cannot be added or found, a search that cannot be made).
 */
package com.ibm.ws.sib.matchspace;

public class MatchingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MatchingException() {
		super();
	}

	public MatchingException(String message) {
		super(message);
	}
}
