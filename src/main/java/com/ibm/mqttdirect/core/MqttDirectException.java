package com.ibm.mqttdirect.core;

/**
 * A failure in the communications framework. It carries the number of the
 * message that describes it in the framework's message catalogue and the
 * inserts for that message; a message number of 0 means the failure has no
 * message of its own and is described by its cause.
 */
public class MqttDirectException extends Exception {

	private long msgId = 0;
	private Object[] inserts = null;

	/**
	 * @param msgId the number of the message that describes the failure
	 * @param inserts the inserts for that message
	 */
	public MqttDirectException(long msgId, Object[] inserts) {
		super("MqttDirectException " + msgId);
		this.msgId = msgId;
		this.inserts = inserts;
	}

	/**
	 * @param msgId the number of the message that describes the failure
	 * @param inserts the inserts for that message
	 * @param cause the failure underneath
	 */
	public MqttDirectException(long msgId, Object[] inserts, Throwable cause) {
		this(msgId, inserts);
		initCause(cause);
	}

	/**
	 * A failure without a message number, described by its text and cause.
	 * @param message the text, or null
	 * @param cause the failure underneath
	 */
	public MqttDirectException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return the message number, or 0 when there is none
	 */
	public long getMsgId() {
		return msgId;
	}

	/**
	 * @return the inserts for the message, or null
	 */
	public Object[] getInserts() {
		return inserts;
	}
}
