/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTException, part of an outside MQTT 3.1 wire codec
 * that cannot be had, written from the broker's MQTT 3.1 send module: a failure with the number
 * of the message that describes it and that message's inserts.
 */
package com.ibm.mqttv3.internal;

/**
 * A failure to encode an MQTT flow, or one the send module reports with a message number. The
 * send module's failures reach the MQTT 3.1 receive module, which handles them as its own, so
 * this is a kind of the receive side's exception.
 */
public class MQTTException extends com.ibm.mqttcore.internal.MQTTException {

	/**
	 * @param msgId the message number 
	 * @param inserts the message's inserts, or null
	 */
	public MQTTException(long msgId, Object[] inserts) {
		super(msgId, inserts);
	}

	/**
	 * @param msgId the message number
	 * @param inserts the message's inserts, or null
	 * @param cause the failure underneath, or null
	 */
	public MQTTException(long msgId, Object[] inserts, Throwable cause) {
		super(msgId, inserts, cause);
	}
}
