/*
 * Stand-in for com.ibm.mqttclient.MqttPersistence, part of an outside MQTT client library that
 * cannot be had: the store a client keeps its in-flight messages in. A store that also
 * implements Paho's org.eclipse.paho.client.mqttv3.MqttClientPersistence is used by the client
 * for that; otherwise the client keeps them in memory.
 */
package com.ibm.mqttclient;

/**
 * Marks an object as a client's message store.
 */
public interface MqttPersistence {
}
