/*
 * The store the client keeps unfinished exchanges in (messages sent at QoS 1 or 2 and not yet
 * completed, the confirms of QoS 2 sends, messages received at QoS 2 not yet delivered), so that
 * a client connecting again with the same client id can finish them. The client opens it on
 * connect and closes it on disconnect.
 */
package com.ibm.micro.client;

import java.util.Enumeration;

/**
 * A keyed store of {@link MqttPersistable} entries for one client.
 */
public interface MqttClientPersistence
{
	/**
	 * Opens the store for a client connecting to a server; called on every connect.
	 */
	public void open(String clientId, String serverURI) throws MqttPersistenceException;

	public void close() throws MqttPersistenceException;

	public void put(String key, MqttPersistable persistable) throws MqttPersistenceException;

	/**
	 * The entry under the key, or null.
	 */
	public MqttPersistable get(String key) throws MqttPersistenceException;

	public void remove(String key) throws MqttPersistenceException;

	/**
	 * The keys (Strings) of all entries.
	 */
	public Enumeration keys() throws MqttPersistenceException;

	/**
	 * Removes every entry.
	 */
	public void clear() throws MqttPersistenceException;

	public boolean containsKey(String key) throws MqttPersistenceException;
}
