/*
 * Stand-in for com.ibm.mqttclient.v3.internal.MqttClientModule, part of an outside MQTT client
 * library that cannot be had: the client module that takes each client's incoming flows from
 * Eclipse Paho and hands them to the client's callback, acknowledging an arrived message only
 * once the callback has accepted it. Subclasses (set with PredefinedProtocolStacks.setClientModule
 * or given to PahoMqttClient) may add to it.
 */
package com.ibm.mqttclient.v3.internal;

import com.ibm.mqttclient.MqttAdvancedCallback;
import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.utils.MqttPayload;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Handles the flows one client receives.
 */
public class MqttClientModule implements org.eclipse.paho.client.mqttv3.MqttCallback {

	/** The Paho client whose flows this module handles; set by PahoMqttClient */
	MqttAsyncClient paho;

	/** The client's callback, or null */
	MqttCallback callback;

	/**
	 * Creates a client module; PahoMqttClient attaches it to its connection.
	 */
	public MqttClientModule() {
	}

	/**
	 * Hands an arrived message to the callback and acknowledges it if the callback accepts it
	 * (or there is no callback). A refused QoS 1 or 2 message stays unacknowledged, so the
	 * server delivers it again.
	 */
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		boolean accepted = true;
		if (callback != null) {
			accepted = callback.publishArrived(topic, new MqttPayload(message.getPayload(), 0),
					(byte) message.getQos(), message.isRetained(), message.getId());
		}
		if (accepted) {
			paho.messageArrivedComplete(message.getId(), message.getQos());
		}
	}

	/**
	 * Tells an advanced callback that a QoS 1 or 2 publication has been acknowledged.
	 */
	public void deliveryComplete(IMqttDeliveryToken token) {
		if (callback instanceof MqttAdvancedCallback && token.getMessageId() != 0) {
			((MqttAdvancedCallback) callback).published(token.getMessageId());
		}
	}

	/**
	 * Tells the callback that the connection was lost.
	 */
	public void connectionLost(Throwable cause) {
		if (callback != null) {
			callback.connectionLost(cause);
		}
	}
}
