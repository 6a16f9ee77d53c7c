/*
 * Makes the client's exceptions from a reason code: a server's nack reason or one of the client's
 * own codes (32000 no ping response, 32001 no free message id, 32102 disconnecting, ...).
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttException;

/**
 * Builds MqttExceptions.
 */
public class ExceptionHelper
{
	private ExceptionHelper()
	{
	}

	public static MqttException createMqttException(int reasonCode)
	{
		return new MqttException(reasonCode);
	}

	/**
	 * The exception for a lower-level failure, such as an IOException that ended the connection.
	 */
	public static MqttException createMqttException(Throwable cause)
	{
		if (cause instanceof MqttException)
		{
			return (MqttException)cause;
		}
		return new MqttException(cause);
	}
}
