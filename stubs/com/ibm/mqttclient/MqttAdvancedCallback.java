/*
 * Stand-in for com.ibm.mqttclient.MqttAdvancedCallback, part of an outside MQTT client library
 * that cannot be had: a callback that also hears the server's acknowledgements.
 */
package com.ibm.mqttclient;

/**
 * A callback that is also told of acknowledged publications, subscriptions and unsubscriptions.
 */
public interface MqttAdvancedCallback extends MqttCallback {

	/**
	 * A QoS 1 or 2 publication has been acknowledged by the server.
	 *
	 * @param msgId the id publish returned
	 */
	public void published(int msgId);

	/**
	 * A subscription has been acknowledged by the server.
	 *
	 * @param msgId the message id of the subscribe
	 * @param grantedQoS the QoS granted for each topic
	 */
	public void subscribed(int msgId, byte[] grantedQoS);

	/**
	 * An unsubscription has been acknowledged by the server.
	 *
	 * @param msgId the message id of the unsubscribe
	 */
	public void unsubscribed(int msgId);

	/**
	 * Asked at each connect: true lets the client reconnect by itself after the
	 * connection is lost.
	 */
	public boolean isAutoReconnected();
}
