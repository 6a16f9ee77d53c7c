/*
 * Stand-in for the outside topic and selector matching library: a message whose values cannot be
 * read while it is matched (thrown by a MatchSpaceKey).
 */
package com.ibm.ws.sib.matchspace;

public class BadMessageFormatMatchingException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadMessageFormatMatchingException() {
		super();
	}

	public BadMessageFormatMatchingException(String message) {
		super(message);
	}
}
