/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTException, part of an outside MQTT 3.1 wire codec
 * that cannot be had, written from the broker's MQTT 3.1 send module: a failure with the number
 * of the message that describes it and that message's inserts.
 */
package com.ibm.mqttv3.internal;

/**
 * A failure to decode or encode an MQTT flow, or one the protocol module reports with a message
 * number. The cause given to the constructor is kept apart from Throwable's own, so callers may
 * still set that with initCause.
 */
public class MQTTException extends Exception {

	private long msgId;
	private Object[] inserts;
	private Throwable linked = null;

	/**
	 * @param msgId the message number 
	 * @param inserts the message's inserts, or null
	 */
	public MQTTException(long msgId, Object[] inserts) {
		super("MQTTException " + msgId);
		this.msgId = msgId;
		this.inserts = inserts;
	}

	/**
	 * @param msgId the message number
	 * @param inserts the message's inserts, or null
	 * @param cause the failure underneath, or null
	 */
	public MQTTException(long msgId, Object[] inserts, Throwable cause) {
		this(msgId, inserts);
		this.linked = cause;
	}

	public long getMsgId() {
		return msgId;
	}

	public Object[] getInserts() {
		return inserts;
	}

	/**
	 * @return the cause set with initCause, else the one given to the constructor
	 */
	public Throwable getCause() {
		Throwable cause = super.getCause();
		return (cause != null) ? cause : linked;
	}
}
