package com.ibm.mqttdirect.core;

/**
 * An SSL listener cannot be set up because its SSL configuration lacks
 * something it needs.
 */
public class MqttSSLInitException extends MqttDirectException {

	/**
	 * @param msgId the number of the message that describes the failure
	 * @param inserts the inserts for that message
	 */
	public MqttSSLInitException(long msgId, Object[] inserts) {
		super(msgId, inserts);
	}
}
