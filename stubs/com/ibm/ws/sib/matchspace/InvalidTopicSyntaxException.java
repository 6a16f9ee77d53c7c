/*
 * Stand-in for the outside topic and selector matching library: a topic that breaks the topic
 * syntax (see tools.TopicSyntaxChecker).
 */
package com.ibm.ws.sib.matchspace;

public class InvalidTopicSyntaxException extends MatchingException {

	private static final long serialVersionUID = 1L;

	public InvalidTopicSyntaxException(String message) {
		super(message);
	}
}
