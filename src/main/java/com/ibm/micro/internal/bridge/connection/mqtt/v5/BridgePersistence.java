package com.ibm.micro.internal.bridge.connection.mqtt.v5;

import com.ibm.micro.client.MqttClientPersistence;
import com.ibm.micro.client.MqttPersistable;
import com.ibm.micro.client.MqttPersistenceException;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.trace.core.Trace;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The message store of a pipe's client (protocol version 5), named after the pipe (or its client
 * id). It holds the pipe's broker connection and the lock its broker transactions are made under;
 * the client's unfinished exchanges are kept in memory, for as long as the connector that owns
 * this store.
 */
public class BridgePersistence implements MqttClientPersistence {

	private BrokerConnection broker;
	private String name;
	private IComponentLog log;
	private Trace trace;
	private Object lock;

	/** Key (String) to MqttPersistable */
	private Hashtable entries = new Hashtable();

	public BridgePersistence(BrokerConnection broker, String name, IComponentLog log, Trace trace, Object lock) {
		this.broker = broker;
		this.name = name;
		this.log = log;
		this.trace = trace;
		this.lock = lock;
	}

	/**
	 * The entries are kept across the connects of one client, so that it can finish them.
	 */
	public void open(String clientId, String serverURI) throws MqttPersistenceException {
	}

	public void close() throws MqttPersistenceException {
	}

	public void put(String key, MqttPersistable persistable) throws MqttPersistenceException {
		entries.put(key, persistable);
	}

	public MqttPersistable get(String key) throws MqttPersistenceException {
		return (MqttPersistable) entries.get(key);
	}

	public void remove(String key) throws MqttPersistenceException {
		entries.remove(key);
	}

	public Enumeration keys() throws MqttPersistenceException {
		return ((Hashtable) entries.clone()).keys();
	}

	public void clear() throws MqttPersistenceException {
		entries.clear();
	}

	public boolean containsKey(String key) throws MqttPersistenceException {
		return entries.containsKey(key);
	}

	public String toString() {
		return name;
	}
}
