package com.ibm.micro.internal.pubsubengine.matchspace;

import java.util.StringTokenizer;

public class TemporaryTopicsUtils {
	
	/** Define the start of our temporary topic schema: "$TEMP/clientID/<unique ID>" */
	public static final String TEMPORARY_TOPIC_STEM = "$TEMP/";
	
	/** Number of digits of timestamp produced by call to System.currentTimeMillis() */
	public static final int FIXED_TIMESTAMP_LENGTH = 13;
		
	/**
	 * Check to see if the specified topic is compatible with format requirements associated
	 * with the creation of temporary topics, i.e. that it has the form
	 * "$TEMP/clientID/<timestamp>" for the given clientID.
	 * @param topic The subscription topic being checked
	 * @param clientID The clientID of the client trying to subscribe to <topic>
	 * @return <code>true</code> or <code>false</code> depending on whether we have a correctly
	 * formatted temporary topic
	 */
	public static boolean isCorrectTemporaryFormatForSubscribe(String topic, String clientID) {
		
		// Break temporary topic down into constituent parts
		StringTokenizer topicTokenizer = new StringTokenizer(topic, "/");
		
		// If we don't have 3 tokens it's wrong
		if(topicTokenizer.countTokens() != 3) return false;
		
		// Else, let's check further. Carry on validating the string by breaking it down into its 
		// 3 expected tokens
		
		// check that we start with the correct stem
		String stem = topicTokenizer.nextToken() + "/";
		// StringTokenizer drops empty tokens, so "$TEMP//c//123/" still yields three tokens and
		// passes. A clientID containing "/" can never pass, because it adds tokens.
		if(!stem.equals(TEMPORARY_TOPIC_STEM)) {
			// our cached string doesn't match our expected string, so fail it
			return false;
		}
		
		// check that we have the correct clientID in the second element
		String clientIDPortion = topicTokenizer.nextToken();
		if(!clientIDPortion.equals(clientID)) {
			// the supplied clientID doesn't match the expected clientID, so fail it
			return false;
		}
			
		// check that the third part of the topic is a numeric time stamp
		String timestampPortion = topicTokenizer.nextToken();
		// Any string Long.parseLong accepts passes here, including a leading minus sign or a
		// length other than FIXED_TIMESTAMP_LENGTH.
		try {
			@SuppressWarnings("unused")
			long value = Long.parseLong(timestampPortion);
			return true;
		} catch (NumberFormatException nfe) {
			// if we got this far and we haven't got a timestamp, we have to fail it
			return false;
		}
		
	}

	/**
	 * Check to see if the specified topic is compatible with format requirements associated
	 * with the deletion of temporary topics, i.e. that it starts with "$TEMP/clientID/"
	 * for the given clientID.
	 * @param topic The topic being deleted
	 * @param clientID The clientID of the client trying to delete <topic>
	 * @return <code>true</code> or <code>false</code> depending on whether the supplied clientID
	 * matches that associated with the supplied topic.
	 */
	public static boolean isCorrectTemporaryFormatForUnsubscribe(String topic, String clientID) {
		
		// The trailing "/" prevents prefix collisions: for clientID "ab" the prefix "$TEMP/ab/"
		// does not match "$TEMP/abc/123". Anything at all may follow the prefix.
		return topic.startsWith(TEMPORARY_TOPIC_STEM + clientID + "/");
				
	}
	
	/**
	 * Generate the next unique topic name following the stem $TEMP/clientID/<timestamp>
	 * 
	 * @param clientID The client creating this temporary destination
	 * @return The new topic name
	 */
	public static String generateTemporaryTopic(String clientID) {
		// Each call takes a strictly increasing timestamp, so two calls in the same millisecond
		// still return different topics.
		String timestamp = Long.toString(nextTimestamp());
		return TEMPORARY_TOPIC_STEM + clientID + "/" + timestamp;
	}
	
	/** Last timestamp handed out by nextTimestamp() */
	private static long lastTimestamp = 0;
	
	private static synchronized long nextTimestamp() {
		long now = System.currentTimeMillis();
		if (now <= lastTimestamp) now = lastTimestamp + 1;
		lastTimestamp = now;
		return now;
	}
	
}
