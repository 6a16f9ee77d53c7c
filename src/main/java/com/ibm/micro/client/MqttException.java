/*
 * The exception of the client library. It carries a reason code: a nack reason the server sent
 * (for example 6 not authorised, 204 login failed, 302 queue not found) or one of the client's own
 * codes (32000 and up), and optionally the cause, such as the IOException that ended a connection.
 */
package com.ibm.micro.client;

/**
 * Thrown by the client when an operation fails; getReasonCode() tells why.
 */
public class MqttException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The server does not speak this client's protocol (it answered as an MQTT 3.1 server) */
	public static final short REASON_CODE_PROTOCOL_REFUSED = 6;
	/** The server gave no ping response within the keep-alive interval */
	public static final short REASON_CODE_CLIENT_TIMEOUT = 32000;
	/** Every message id is in use */
	public static final short REASON_CODE_NO_MESSAGE_IDS_AVAILABLE = 32001;
	/** The client is already connected */
	public static final short REASON_CODE_CLIENT_CONNECTED = 32100;
	/** The server URI is not one the client understands */
	public static final short REASON_CODE_INVALID_URI = 32101;
	/** The client is disconnecting or quiescing and takes no new work */
	public static final short REASON_CODE_CLIENT_DISCONNECTING = 32102;
	/** The network connection to the server could not be made */
	public static final short REASON_CODE_SERVER_CONNECT_ERROR = 32103;
	/** The client is not connected */
	public static final short REASON_CODE_CLIENT_NOT_CONNECTED = 32104;
	/** An arrived message cannot be read */
	public static final short REASON_CODE_INVALID_MESSAGE = 32108;
	/** The connection to the server was lost */
	public static final short REASON_CODE_CONNECTION_LOST = 32109;

	private int reasonCode;
	private Throwable cause;

	public MqttException(int reasonCode)
	{
		super();
		this.reasonCode = reasonCode;
	}

	/**
	 * An exception for a lower-level failure; the reason code is that of a lost connection.
	 */
	public MqttException(Throwable cause)
	{
		this(REASON_CODE_CONNECTION_LOST, cause);
	}

	public MqttException(int reasonCode, Throwable cause)
	{
		super();
		this.reasonCode = reasonCode;
		this.cause = cause;
	}

	public int getReasonCode()
	{
		return reasonCode;
	}

	public Throwable getCause()
	{
		return cause;
	}

	public String getMessage()
	{
		String text;
		switch (reasonCode)
		{
		case REASON_CODE_CLIENT_TIMEOUT: text = "No response from the server within the keep-alive interval"; break;
		case REASON_CODE_NO_MESSAGE_IDS_AVAILABLE: text = "No message id is free"; break;
		case REASON_CODE_CLIENT_CONNECTED: text = "The client is already connected"; break;
		case REASON_CODE_INVALID_URI: text = "Server URI not supported"; break;
		case REASON_CODE_CLIENT_DISCONNECTING: text = "The client is disconnecting"; break;
		case REASON_CODE_SERVER_CONNECT_ERROR: text = "Cannot connect to the server"; break;
		case REASON_CODE_CLIENT_NOT_CONNECTED: text = "The client is not connected"; break;
		case REASON_CODE_INVALID_MESSAGE: text = "The message cannot be read"; break;
		case REASON_CODE_CONNECTION_LOST: text = "Connection lost"; break;
		default: text = "Refused by the server"; break;
		}
		text = text + " (" + reasonCode + ")";
		if (cause != null)
		{
			text = text + ": " + cause;
		}
		return text;
	}
}
