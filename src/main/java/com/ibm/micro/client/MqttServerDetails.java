/*
 * What a client knows about the server it connected to: its version, the largest message it
 * takes and its type. The broker's v4 protocol has no flow that reports them and its connect
 * acknowledgement carries none, so against it each is unknown (null, -1, -1).
 */
package com.ibm.micro.client;

/**
 * Details of the server, as far as it reported them on connect.
 */
public class MqttServerDetails
{
	private byte[] serverVersion;
	private int maxMessageSize;
	private int serverType;

	public MqttServerDetails(byte[] serverVersion, int maxMessageSize, int serverType)
	{
		this.serverVersion = serverVersion;
		this.maxMessageSize = maxMessageSize;
		this.serverType = serverType;
	}

	/**
	 * The server's version, one number a byte, or null when it reported none.
	 */
	public byte[] getServerVersion()
	{
		return serverVersion;
	}

	/**
	 * The largest message the server takes in bytes, or -1 when it reported none.
	 */
	public int getMaxMessageSize()
	{
		return maxMessageSize;
	}

	/**
	 * The server's type, or -1 when it reported none.
	 */
	public int getServerType()
	{
		return serverType;
	}
}
