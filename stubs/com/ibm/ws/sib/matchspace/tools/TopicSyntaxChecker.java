/*
 * Stand-in for the outside topic and selector matching library: checks topics against the topic
 * syntax. Levels are split by "/"; a subscription's topic may hold the wildcards "+" (one level)
 * and "#" (any number of levels), each as a whole level, with at most one "#", first or last; a
 * published (event) topic holds no wildcard. A topic is never empty.
 */
package com.ibm.ws.sib.matchspace.tools;

import com.ibm.ws.sib.matchspace.InvalidTopicSyntaxException;

public class TopicSyntaxChecker {

	/**
	 * Checks the topic of a subscription.
	 * @throws InvalidTopicSyntaxException if it breaks the syntax
	 */
	public void checkTopicSyntax(String topic) throws InvalidTopicSyntaxException {
		if (topic == null || topic.length() == 0) {
			throw new InvalidTopicSyntaxException("empty topic");
		}
		int hash = topic.indexOf('#');
		if (hash != topic.lastIndexOf('#')) {
			throw new InvalidTopicSyntaxException("more than one '#': " + topic);
		}
		if (hash > 0 && hash != topic.length() - 1) {
			throw new InvalidTopicSyntaxException("'#' not first or last: " + topic);
		}
		String[] levels = topic.split("/", -1);
		for (int i = 0; i < levels.length; i++) {
			String level = levels[i];
			if ((level.indexOf('#') >= 0 || level.indexOf('+') >= 0) && level.length() != 1) {
				throw new InvalidTopicSyntaxException("wildcard not a whole level: " + topic);
			}
		}
	}

	/**
	 * Checks the topic of a publication.
	 * @throws InvalidTopicSyntaxException if it breaks the syntax
	 */
	public void checkEventTopicSyntax(String topic) throws InvalidTopicSyntaxException {
		if (topic == null || topic.length() == 0) {
			throw new InvalidTopicSyntaxException("empty topic");
		}
		if (topic.indexOf('#') >= 0 || topic.indexOf('+') >= 0) {
			throw new InvalidTopicSyntaxException("wildcard in a published topic: " + topic);
		}
	}
}
