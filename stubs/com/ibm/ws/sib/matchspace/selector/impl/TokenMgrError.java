/*
 * Stand-in for the outside topic and selector matching library: the error of a selector text that
 * holds something that is no token. Callers recognise an invalid selector by this class's name.
 */
package com.ibm.ws.sib.matchspace.selector.impl;

public class TokenMgrError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TokenMgrError(String message) {
		super(message);
	}
}
