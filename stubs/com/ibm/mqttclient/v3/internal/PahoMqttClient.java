/*
 * Part of the stand-in for com.ibm.mqttclient, an outside MQTT client library that cannot be had:
 * the MqttClient implementation. It hands the network work to an Eclipse Paho MqttAsyncClient
 * speaking MQTT 3.1 ("MQIsdp"), with the settings of an MqttProperties, and its incoming flows
 * to an MqttClientModule.
 */
package com.ibm.mqttclient.v3.internal;

import com.ibm.mqttclient.MqttAdvancedCallback;
import com.ibm.mqttclient.MqttBrokerUnavailableException;
import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.MqttNotConnectedException;
import com.ibm.mqttclient.MqttPersistence;
import com.ibm.mqttclient.MqttPersistenceException;
import com.ibm.mqttclient.MqttWouldBlockException;
import com.ibm.mqttclient.factory.MqttFactoryException;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT 3.1 client on Eclipse Paho.
 */
public class PahoMqttClient implements MqttClient {

	/** The Paho client doing the network work */
	private MqttAsyncClient paho;

	/** The settings the client was created with, by name */
	private Hashtable properties = new Hashtable();

	/** The module handling incoming flows */
	private MqttClientModule module;

	/**
	 * Creates a client, not yet connected.
	 *
	 * @param clientId the MQTT client id
	 * @param serverURI the server as Paho takes it: "tcp://host:port" or "ssl://host:port"
	 * @param mqttProperties the connection settings
	 * @param persistence the message store, or null; one that is also a Paho
	 * MqttClientPersistence keeps the in-flight messages, otherwise they are kept in memory
	 * @param module the client module that receives the incoming flows
	 * @throws MqttFactoryException if Paho does not take the address or client id
	 */
	public PahoMqttClient(String clientId, String serverURI, MqttProperties mqttProperties,
			MqttPersistence persistence, MqttClientModule module) throws MqttFactoryException {
		mqttProperties.copyProperties(properties);
		MqttClientPersistence store = (persistence instanceof MqttClientPersistence)
				? (MqttClientPersistence) persistence : new MemoryPersistence();
		try {
			paho = new MqttAsyncClient(serverURI, clientId, store);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttFactoryException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new MqttFactoryException(e.getMessage(), e);
		}
		paho.setManualAcks(true);
		this.module = module;
		module.paho = paho;
		paho.setCallback(module);
	}

	/**
	 * @return the module handling this client's incoming flows
	 */
	public MqttClientModule getClientModule() {
		return module;
	}

	/**
	 * @see MqttClient#connect()
	 */
	public void connect() throws MqttException {
		connect(connectOptions());
	}

	/**
	 * @see MqttClient#connect(String, byte, String, boolean)
	 */
	public void connect(String willTopic, byte willQoS, String willMessage, boolean willRetain) throws MqttException {
		MqttConnectOptions options = connectOptions();
		options.setWill(willTopic, willMessage.getBytes(), willQoS, willRetain);
		connect(options);
	}

	/**
	 * Connects and waits for the server's acknowledgement, at most the connection timeout;
	 * a connect that gets no answer in that time is abandoned.
	 */
	private void connect(MqttConnectOptions options) throws MqttException {
		IMqttToken token;
		try {
			token = paho.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
		try {
			token.waitForCompletion(options.getConnectionTimeout() * 1000L);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			if (!token.isComplete()) {
				try {
					paho.disconnectForcibly(0, 0, false);
				} catch (org.eclipse.paho.client.mqttv3.MqttException ignored) {
				}
			}
			throw convert(e);
		}
	}

	/**
	 * Builds the connect options from the settings: MQTT 3.1, then each setting given.
	 */
	private MqttConnectOptions connectOptions() {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		Object value;
		if ((value = properties.get("cleanstart")) != null) {
			options.setCleanSession("true".equals(String.valueOf(value)));
		}
		if ((value = properties.get("keepalivesecs")) != null) {
			options.setKeepAliveInterval(Integer.parseInt(String.valueOf(value)));
		}
		if ((value = properties.get("maxinflight")) != null) {
			options.setMaxInflight(Integer.parseInt(String.valueOf(value)));
		}
		if ((value = properties.get("username")) != null) {
			options.setUserName((String) value);
		}
		if ((value = properties.get("password")) != null) {
			options.setPassword((char[]) value);
		}
		MqttCallback callback = module.callback;
		options.setAutomaticReconnect(callback instanceof MqttAdvancedCallback
				&& ((MqttAdvancedCallback) callback).isAutoReconnected());
		return options;
	}

	/**
	 * @see MqttClient#disconnect()
	 */
	public void disconnect() throws MqttException {
		if (!paho.isConnected()) {
			return;
		}
		try {
			paho.disconnect().waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			// the connection was lost after the check: nothing is left to disconnect
			if (e.getReasonCode() != org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_DISCONNECTING
					&& e.getReasonCode() != org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED) {
				throw convert(e);
			}
		}
	}

	/**
	 * Returns once a QoS 0 message has been written, so a disconnect that follows cannot drop it,
	 * or once the connection is gone; a message the connection's end failed throws;
	 * QoS 1 and 2 are acknowledged later, through the callback's published.
	 *
	 * @see MqttClient#publish(String, MqttPayload, byte, boolean)
	 */
	public int publish(String topic, MqttPayload payload, byte qos, boolean retained) throws MqttException {
		try {
			final CountDownLatch done = new CountDownLatch(1);
			IMqttDeliveryToken token = paho.publish(topic, payload.getTrimmedBuffer(), qos, retained, null,
					new IMqttActionListener() {
						public void onSuccess(IMqttToken token) {
							done.countDown();
						}
						public void onFailure(IMqttToken token, Throwable cause) {
							done.countDown();
						}
					});
			if (qos == 0) {
				// one written as the connection is torn down may never be marked complete; one not
				// written then is failed by the shutdown
				while (!token.isComplete() && token.getException() == null && paho.isConnected()) {
					done.await(10, TimeUnit.MILLISECONDS);
				}
				if (token.getException() != null) {
					throw token.getException();
				}
			}
			return token.getMessageId();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		} catch (InterruptedException e) {
			throw new MqttException(e.getMessage(), e);
		}
	}

	/**
	 * @see MqttClient#subscribe(String[], byte[])
	 */
	public void subscribe(String[] topics, byte[] qos) throws MqttException {
		int[] requested = new int[qos.length];
		for (int i = 0; i < qos.length; i++) {
			requested[i] = qos[i];
		}
		try {
			paho.subscribe(topics, requested, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken token) {
					if (module.callback instanceof MqttAdvancedCallback) {
						int[] granted = token.getGrantedQos();
						byte[] grantedQoS = new byte[granted.length];
						for (int i = 0; i < granted.length; i++) {
							grantedQoS[i] = (byte) granted[i];
						}
						((MqttAdvancedCallback) module.callback).subscribed(token.getMessageId(), grantedQoS);
					}
				}
				public void onFailure(IMqttToken token, Throwable cause) {
				}
			});
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}

	/**
	 * @see MqttClient#unsubscribe(String[])
	 */
	public void unsubscribe(String[] topics) throws MqttException {
		try {
			paho.unsubscribe(topics, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken token) {
					if (module.callback instanceof MqttAdvancedCallback) {
						((MqttAdvancedCallback) module.callback).unsubscribed(token.getMessageId());
					}
				}
				public void onFailure(IMqttToken token, Throwable cause) {
				}
			});
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}

	/**
	 * @see MqttClient#registerCallback(MqttCallback)
	 */
	public void registerCallback(MqttCallback callback) {
		module.callback = callback;
	}

	/**
	 * Turns a Paho failure into this library's exception for it.
	 */
	static MqttException convert(org.eclipse.paho.client.mqttv3.MqttException e) {
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
			return new MqttPersistenceException(e.getMessage(), e);
		}
		switch (e.getReasonCode()) {
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED:
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_DISCONNECTING:
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CONNECTION_LOST:
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_TIMEOUT:
			return new MqttNotConnectedException(e.getMessage(), e);
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_BROKER_UNAVAILABLE:
			return new MqttBrokerUnavailableException(e.getMessage(), e);
		case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_MAX_INFLIGHT:
			return new MqttWouldBlockException(e.getMessage(), e);
		default:
			return new MqttException(e.getMessage(), e);
		}
	}
}
