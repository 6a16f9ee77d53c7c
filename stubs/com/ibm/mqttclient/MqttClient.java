/*
 * Stand-in for com.ibm.mqttclient.MqttClient, part of an outside MQTT client library that
 * cannot be had: the client a caller connects, publishes and subscribes with. The working
 * implementation (v3.internal.PahoMqttClient) hands on to Eclipse Paho.
 */
package com.ibm.mqttclient;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * An MQTT client connection to one server.
 */
public interface MqttClient {

	/**
	 * Connects to the server and waits for its acknowledgement.
	 */
	public void connect() throws MqttException;

	/**
	 * Connects to the server with a will message that the server publishes if this
	 * client goes away without disconnecting.
	 *
	 * @param willTopic topic of the will message
	 * @param willQoS quality of service of the will message
	 * @param willMessage text of the will message
	 * @param willRetain whether the server retains the will message
	 */
	public void connect(String willTopic, byte willQoS, String willMessage, boolean willRetain) throws MqttException;

	/**
	 * Disconnects from the server. Nothing is done if the client is not connected.
	 */
	public void disconnect() throws MqttException;

	/**
	 * Publishes a message. The call returns once the message is handed to the client;
	 * for QoS 1 and 2 the callback's published(msgId) follows when the server has it.
	 *
	 * @return the message id, 0 for QoS 0
	 */
	public int publish(String topic, MqttPayload payload, byte qos, boolean retained) throws MqttException;

	/**
	 * Subscribes to the topics, topics[i] at qos[i]. The callback's subscribed
	 * follows when the server has acknowledged.
	 */
	public void subscribe(String[] topics, byte[] qos) throws MqttException;

	/**
	 * Unsubscribes from the topics. The callback's unsubscribed follows when the
	 * server has acknowledged.
	 */
	public void unsubscribe(String[] topics) throws MqttException;

	/**
	 * Sets the callback that receives arriving messages and connection loss (and, for an
	 * MqttAdvancedCallback, the acknowledgements).
	 */
	public void registerCallback(MqttCallback callback);
}
