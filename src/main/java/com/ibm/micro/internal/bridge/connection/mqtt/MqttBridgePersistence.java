package com.ibm.micro.internal.bridge.connection.mqtt;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttclient.MqttPersistence;

/**
 * The message store of a pipe's MQTT client, named after the pipe (or its client id). It holds
 * the pipe's broker connection and the lock its broker transactions are made under; the client
 * keeps its in-flight messages in memory (see the client's MqttPersistence).
 */
public class MqttBridgePersistence implements MqttPersistence {

	private BrokerConnection broker;
	private String name;
	private IComponentLog log;
	private Trace trace;
	private Object lock;

	public MqttBridgePersistence(BrokerConnection broker, String name, IComponentLog log, Trace trace, Object lock) {
		this.broker = broker;
		this.name = name;
		this.log = log;
		this.trace = trace;
		this.lock = lock;
	}

	public String toString() {
		return name;
	}
}
