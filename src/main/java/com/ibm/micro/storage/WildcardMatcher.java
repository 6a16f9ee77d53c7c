package com.ibm.micro.storage;

import com.ibm.micro.utils.StringUtils;

import java.util.StringTokenizer;

public class WildcardMatcher {

	public static boolean matches(String wildTopic, String topic) throws WildcardFormatException {
		// Early exit for #
		if(wildTopic.equals("#")) return true;

		// Topics with no wildcard are rejected, so callers must pass only wildcarded patterns.
		if(wildTopic.indexOf('#') == -1 && wildTopic.indexOf('+') == -1) {
			throw new WildcardFormatException(1306L,new Object[] { "Unknown", wildTopic });
		}

		// Reversing both strings moves the leading "#" to the end. "#/a" against "x/a" is compared
		// as "a/#" against "a/x".
		if(wildTopic.startsWith("#")) {
			wildTopic = StringUtils.reverse(wildTopic);
			topic = StringUtils.reverse(topic);
		}
		// Separators come back as tokens and are compared along with the levels.
		StringTokenizer wild = new StringTokenizer(wildTopic, "/", true);
		StringTokenizer match = new StringTokenizer(topic, "/", true);
		while(wild.hasMoreTokens()) {
			String next = wild.nextToken();
			if(next.equals("#")) {
				return true;
			} else {
				if(!match.hasMoreTokens()) {
					// The topic ran out, but a trailing "/#" still matches the parent level, so
					// "a/#" matches "a".
					if(wild.hasMoreTokens() && wild.nextToken().equals("#")) {
						return true;
					} else {
						return false;
					}
				} else {
					String compare = match.nextToken();
					if(next.equals("+") && compare.equals("/")) {
						// "+" matched an empty level, so this separator pairs with the one after "+".
						if(!(wild.hasMoreTokens() && wild.nextToken().equals("/"))) {
							return false;
						}
					} else if(!next.equals("+")) {
						if(!next.equals(compare)) {
							return false;
						}
					}
				}
			}
		}
		// Leftover topic levels mean no match, so "a/+" does not match "a/b/c".
		if(match.hasMoreTokens()) {
			return false;
		}
		return true;
	}

	/**
	 * Determine if the topic string contains any wildcards and if it does then check the 
	 * wildcard is in a valid place.
	 * @param topic The topic String to check.
	 * @return boolean True if the topic is valid or false if not.
	 */
	public static boolean isValid(String topic) {

		// "#" may appear only once and only as the first or last character. "a/b#" passes this
		// check but fails the level check below.
		int hashIndex = topic.indexOf('#');

		// A topic may contain at most one # wildcard.
		if(hashIndex != topic.lastIndexOf('#'))
			return false;

		// Now check to see if the position of the # wildcard, if present, is valid
		if((hashIndex != -1) &&				// If the wildcard is there
				(hashIndex != 0) &&			// But isn't in the 1st position AND
				(hashIndex != topic.length() - 1))	// Isn't in the last position then
			return false;				// This is invalid

		// Check each topic level: a wildcard must take up the whole level.
		StringTokenizer st = new StringTokenizer(topic, "/");
		while(st.hasMoreTokens()) {
			String next = st.nextToken();
			// If # wildcard exists then the whole token must be '#'
			if((next.indexOf('#') != -1) && !next.equals("#"))
				return false;
			if((next.indexOf('+') != -1) && !next.equals("+"))
				return false;
		}

		// Otherwise okay
		return true;
	}

	/**
	 * Does the topic string contain a wildcard, either "+" or "#".
	 * @param topic The topic String to check.
	 * @return boolean True if the topic is wildcarded or false if not.
	 */
	public static boolean isWildcarded(String topic) {
		return ((topic.indexOf('#') != -1) || (topic.indexOf('+') != -1));
	}
}
