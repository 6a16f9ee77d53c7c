/*
 * The persistence store a client uses when its connect options give none: entries are kept in
 * memory, so they survive a reconnect of the same client object but not the end of the program.
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttClientPersistence;
import com.ibm.micro.client.MqttPersistable;
import com.ibm.micro.client.MqttPersistenceException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A client persistence store in memory.
 */
public class MemoryPersistence implements MqttClientPersistence
{
	private Hashtable entries = new Hashtable();

	public void open(String clientId, String serverURI) throws MqttPersistenceException
	{
	}

	public void close() throws MqttPersistenceException
	{
	}

	public void put(String key, MqttPersistable persistable) throws MqttPersistenceException
	{
		entries.put(key, persistable);
	}

	public MqttPersistable get(String key) throws MqttPersistenceException
	{
		return (MqttPersistable)entries.get(key);
	}

	public void remove(String key) throws MqttPersistenceException
	{
		entries.remove(key);
	}

	public Enumeration keys() throws MqttPersistenceException
	{
		return ((Hashtable)entries.clone()).keys();
	}

	public void clear() throws MqttPersistenceException
	{
		entries.clear();
	}

	public boolean containsKey(String key) throws MqttPersistenceException
	{
		return entries.containsKey(key);
	}
}
