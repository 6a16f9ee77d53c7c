/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.encoding.internal), written from its
 * callers: the exception the v4 flows and the broker's v4 receive module throw. It carries a
 * message ID (a broker message number, or a nack reason code for a decode failure) and the inserts
 * for that message.
 */
package com.ibm.mqttv4.encoding.internal;

/**
 * A failure to decode a v4 flow, or a v4 protocol error. A decode failure has message ID 202 (the
 * nack reason "connect or decode failure") and the low-level exception as its cause.
 */
public class MQTTException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Message ID given to an exception that only wraps another one (the generic v4 error) */
	public static final long GENERIC_ERROR = 1765L;

	/** Message ID: a broker message number or a nack reason code */
	private long msgId;

	/** Inserts for the message, may be null */
	private Object[] inserts;

	/** Cause given to a constructor; Throwable's own cause stays free for initCause */
	private Throwable linked = null;

	public MQTTException(long msgId, Object[] inserts)
	{
		super("MQTT v4 error " + msgId);
		this.msgId = msgId;
		this.inserts = inserts;
	}

	public MQTTException(long msgId, Object[] inserts, Throwable cause)
	{
		this(msgId, inserts);
		this.linked = cause;
	}

	/**
	 * Wraps another exception under the generic v4 error message ID.
	 */
	public MQTTException(Throwable cause)
	{
		this(GENERIC_ERROR, null, cause);
	}

	public long getMsgId()
	{
		return msgId;
	}

	/**
	 * The inserts array itself (not a copy), or null.
	 */
	public Object[] getInserts()
	{
		return inserts;
	}

	/**
	 * The cause given to the constructor, else the one set by initCause, else null.
	 */
	public Throwable getCause()
	{
		if (linked != null)
		{
			return linked;
		}
		return super.getCause();
	}
}
