/*
 * Stand-in for the outside topic and selector matching library: a message selector that cannot
 * be parsed or resolved.
 */
package com.ibm.ws.sib.matchspace;

public class QuerySyntaxException extends MatchingException {

	private static final long serialVersionUID = 1L;

	public QuerySyntaxException(String message) {
		super(message);
	}
}
