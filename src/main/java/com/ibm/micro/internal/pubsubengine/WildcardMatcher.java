package com.ibm.micro.internal.pubsubengine;

import com.ibm.micro.internal.util.StringUtils;

import java.util.StringTokenizer;

public class WildcardMatcher {

	public static final String TOPIC_LEVEL_SEPARATOR = "/";
	public static final String SINGLE_LEVEL_WILDCARD = "+";
	public static final String MULTI_LEVEL_WILDCARD = "#";
	
	public static boolean matches(String wildTopic, String topic) {
		// optimisation - if wildTopic is '#' topic always matches
		if (wildTopic.equals(MULTI_LEVEL_WILDCARD)) {
			return true;
		}
		// A leading '#' is matched by reversing both strings, so e.g. "#/b" against "a/b" becomes
		// "b/#" against "b/a" and the wildcard is trailing.
		if (wildTopic.startsWith(MULTI_LEVEL_WILDCARD))
		{
			// flip the topic strings over and treat as 'start' matches ...
			wildTopic = StringUtils.reverse(wildTopic);
			topic = StringUtils.reverse(topic);
		}
		// Separators are returned as tokens, so "a/b" and "a//b" have different token sequences
		// and do not match each other.
		StringTokenizer wild = new StringTokenizer(wildTopic, TOPIC_LEVEL_SEPARATOR, true);
		StringTokenizer match = new StringTokenizer(topic, TOPIC_LEVEL_SEPARATOR, true);
		while (wild.hasMoreTokens()) {			
			String next = wild.nextToken();	
			if (next.equals(MULTI_LEVEL_WILDCARD)) {				
				return true;
			}
			else if (match.hasMoreTokens()) {
				String compare = match.nextToken();
				if (next.equals(SINGLE_LEVEL_WILDCARD) && compare.equals(TOPIC_LEVEL_SEPARATOR)) {
					// '+' matched an empty level, so this separator pairs with the one after '+'
					if (!(wild.hasMoreTokens() && wild.nextToken().equals(TOPIC_LEVEL_SEPARATOR))) {
						return false;
					}
				} else if (!next.equals(SINGLE_LEVEL_WILDCARD) && !next.equals(compare))
				{
					return false;
				}					
			} else {				
				// test if wild string finished with MULTI_LEVEL_WILDCARD
				if (wild.hasMoreTokens()) {
					String next2 = wild.nextToken();
					if (next2.equals(MULTI_LEVEL_WILDCARD)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		
		// Leftover topic levels mean the pattern was shorter, e.g. "a/+" against "a/b/c" fails.
		if (match.hasMoreTokens()) {
			return false;
		}
		
		return true;
	}
	
	public static boolean isValid(String topic) {
		// Can have only one '#' and it must be the first or the last character of the topic string
		int indexHash = topic.indexOf(MULTI_LEVEL_WILDCARD);
		// More than one '#' makes the first and last indexes differ.
		if (indexHash != topic.lastIndexOf(MULTI_LEVEL_WILDCARD)) {
			return false;
		}
		if (indexHash != -1) {
			if (indexHash != 0 && indexHash != topic.length()-1) {
				return false;
			}
		}
		// ...check that each topic level is either on its own, or doesn't contain a wildcard
		StringTokenizer st = new StringTokenizer(topic, TOPIC_LEVEL_SEPARATOR);
		while (st.hasMoreTokens()) {
			String next = st.nextToken();
			if (next.indexOf(MULTI_LEVEL_WILDCARD) != -1) {
				if (!next.equals(MULTI_LEVEL_WILDCARD)) {
					return false;
				}
			}
			if (next.indexOf(SINGLE_LEVEL_WILDCARD) != -1) {
				if (!next.equals(SINGLE_LEVEL_WILDCARD)) {
					return false;
				}
			}
		}		
		return true;
	}	

	/**
	 * Returns a String[] containing two elements - the first is the 'chopped'
	 * string up to, but not including, the first wildcard character in topic
	 * and the character before it, or the whole string if none are found. The
	 * second is the remaining portion of the topic which starts with the first
	 * wildcard (and includes anything following it).
	 * 
	 * @param topic
	 * @return the absolute part and the wildcard part of the topic
	 */
	public static String[] wildcardChop(String topic) {		
		String absolutePart = new String();
		String wildcardPart = new String();
		
		int idxHash = topic.indexOf(MULTI_LEVEL_WILDCARD);	
		int idxPlus = topic.indexOf(SINGLE_LEVEL_WILDCARD);
		if (idxHash == -1 && idxPlus == -1) {
			return new String[]{topic, ""};
		}
		
		// get the first wildcard, whichever type it is
		int firstIdx = idxHash;
		if (idxHash == -1 || (idxPlus != -1 && idxPlus < idxHash)) {
			firstIdx = idxPlus;
		}
		wildcardPart = topic.substring(firstIdx);
		// Also drops the character before the wildcard, normally the separator: "a/b/+" gives
		// "a/b" and "+". A wildcard at index 0 gives an empty absolute part.
		if (firstIdx > 0) {
			--firstIdx;
		}
		absolutePart = topic.substring(0, firstIdx);
	
		return new String[]{absolutePart, wildcardPart};
	}
	
	public static boolean isWildcarded(String topic) {
		// Testing for '#' and '+' characters
		return (topic.indexOf(MULTI_LEVEL_WILDCARD) != -1 || topic.indexOf(SINGLE_LEVEL_WILDCARD) != -1);
	}	
}
