/*
 * The exception a client persistence store throws when it cannot keep, read or drop an entry.
 */
package com.ibm.micro.client;

/**
 * A failure of a {@link MqttClientPersistence}.
 */
public class MqttPersistenceException extends MqttException
{
	private static final long serialVersionUID = 1L;

	/** Reason code of a persistence failure */
	public static final short REASON_CODE_PERSISTENCE_FAILED = 32200;

	public MqttPersistenceException()
	{
		super(REASON_CODE_PERSISTENCE_FAILED);
	}

	public MqttPersistenceException(Throwable cause)
	{
		super(REASON_CODE_PERSISTENCE_FAILED, cause);
	}
}
