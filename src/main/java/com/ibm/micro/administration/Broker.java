package com.ibm.micro.administration;

import com.ibm.micro.BrokerProperties;

import java.io.IOException;

/**
 * This class implements the Top-level Pub/Sub control 
 */
public class Broker implements Constants {
	
	/** Broker properties */
	private BrokerProperties brokerProperties = null;
	
	public Broker(BrokerProperties props) {
		brokerProperties = props;
	}
	
	/**
	 * Standardized utility for setting a property.
	 * To be called by the AdminTopic processor
	 * @param key
	 * @param value
	 * @return SUCCESS, FAILURE or INVALID_PROPERTY_VALUE
	 */
	public byte[] setProperty(String key, String value) {
		// Only MaxMsgLength is checked by isValid; every other key is accepted with any value.
		if (isValid(key,value)) {
			boolean succeeded = brokerProperties.setProperty(key,value);
			// The properties are saved whether or not the set succeeded; only the returned code
			// reports the outcome.
			brokerProperties.savePropertiesU("");
			if (succeeded) {
				return SUCCESS;
			}
			return FAILURE;
		}
		return INVALID_PROPERTY_VALUE;
	}
	
	/**
	 * Standardized utility for getting a property.
	 * To be called by the AdminTopic processor
	 * @param key
	 * @return the property value as bytes, or FAILURE if not set
	 */
	public byte[] getProperty(String key) {
		String value = brokerProperties.getProperty(key);
		if (value != null) {
			return value.getBytes();
		}
		return FAILURE;
	}
	
	/**
	 * Standardized utility for listing all properties.
	 * To be called by the AdminTopic processor
	 */
	public byte[] getProperties() {
		return brokerProperties.dump().getBytes();
	}
	
	/**
	 * Standardized utility for collecting all listeners.
	 * To be called by the AdminTopic processor
	 */
	public byte[] getListeners() throws IOException {
		return brokerProperties.listListeners();
	}
	
	/**
	 * Check for permitted values
	 * @param key
	 * @param value
	 * @return true if permitted
	 */
	private boolean isValid(String key, String value) {
		// Compares with key.equals, so a null key throws NullPointerException.
		if (key.equals("MaxMsgLength")) {	
			if (value.endsWith("gb") || 
				value.endsWith("mb") || 
			    value.endsWith("kb") ||
				value.endsWith("b")) {
				try {
					// The unit letters are dropped before parsing, so "512kb" parses
					// "512" and "64b" parses "64".
					int suffixLength = (value.endsWith("gb") || value.endsWith("mb") || value.endsWith("kb")) ? 2 : 1;
					Long.parseLong(value.substring(0,value.length()-suffixLength));
					return true;
				} catch (NumberFormatException nfe){
					return false;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Change login. 
	 * @param newCredentials contents of login line, in the form "userid:passphrase"
	 * @return SUCCESS, FAILURE or INVALID_PROPERTY_VALUE
	 */
	public byte[] changeLogin(String newCredentials){
		// Writes the Login.N key that holds the userid of the new credentials.
		int separatorIndex = newCredentials.indexOf(":");
		String userid = separatorIndex >= 0 ? newCredentials.substring(0,separatorIndex) : newCredentials;
		String loginKey = locateLoginKey(userid);
		return setLogin(loginKey, newCredentials);
	}

	/**
	 * Update an existing login or add one
	 * @param loginKey The key in brokerProperties
	 * @param userCredentials Userid and held passphrase
	 * @return SUCCESS, FAILURE or INVALID_PROPERTY_VALUE
	 */
	private byte[] setLogin(String loginKey, String userCredentials) {
		if (loginKey != null) {
			byte[] result = setProperty(loginKey, userCredentials);

			// re-read the passwords if the change succeeded
			if (result[0] == SUCCESS[0]) {
				brokerProperties.readPasswords();
			}
			return result;
		}
		return FAILURE;
	}

	/**
	 * Locate the login key holding the given userid
	 * @param userid
	 * @return the key, or null if not found
	 */
	private String locateLoginKey(String userid) {

		int loginIDIndex = 1;
		String storedCredentials = "";
		String storedUserid = null;
		String loginKeyIndex = null;
		int separatorIndex;

		// read sequence of Login.N
		while (storedCredentials != null) {
			// Keys are tried as Login.1, Login.2 and so on; the first missing index ends the
			// search, so a gap hides every later login.
			loginKeyIndex = "Login."+loginIDIndex;
			storedCredentials = brokerProperties.getProperty(loginKeyIndex);

			if (storedCredentials == null) return null;

			// Each login has a userid colon passphrase format. Parse out the colon char
			separatorIndex = storedCredentials.indexOf(":");

			// the stored userid is the part before the colon
			storedUserid = storedCredentials.substring(0,separatorIndex);

			if (storedUserid.equals(userid)) {
				return loginKeyIndex;
			}
			loginIDIndex++;
		}

		return null;
	}
}
