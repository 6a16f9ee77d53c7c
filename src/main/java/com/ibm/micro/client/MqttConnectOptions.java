/*
 * How a client connects: keep-alive interval, credentials, a will (the message the server sends
 * for the client when its connection ends without a disconnect), whether to purge the state of an
 * earlier connection, the persistence store and, for ssl:// servers, the socket factory.
 */
package com.ibm.micro.client;

import javax.net.SocketFactory;

/**
 * Options for MqttClient.connect.
 */
public class MqttConnectOptions
{
	/** Keep-alive interval in seconds when none is set */
	public static final int KEEP_ALIVE_INTERVAL_DEFAULT = 60;

	private int keepAliveInterval = KEEP_ALIVE_INTERVAL_DEFAULT;
	private String userName = null;
	private char[] password = null;
	private MqttTopic willDestination = null;
	private String willMessage = null;
	private int willQos = 0;
	private boolean willRetained = false;
	private boolean purge = false;
	private boolean queryServerDetails = false;
	private MqttClientPersistence persistence = null;
	private SocketFactory socketFactory = null;

	public MqttConnectOptions()
	{
	}

	/**
	 * Seconds without traffic from the server before the client pings it; 0 for no pings.
	 */
	public int getKeepAliveInterval()
	{
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(int seconds)
	{
		if (seconds < 0)
		{
			throw new IllegalArgumentException("Keep alive " + seconds);
		}
		this.keepAliveInterval = seconds;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public char[] getPassword()
	{
		return password;
	}

	public void setPassword(char[] password)
	{
		this.password = password;
	}

	/**
	 * Sets the will: the message the server publishes on the topic when this client's connection
	 * ends without a disconnect.
	 */
	public void setWill(MqttTopic topic, String message, byte qos, boolean retained)
	{
		if (topic == null || message == null)
		{
			throw new IllegalArgumentException("Will topic and message are required");
		}
		this.willDestination = topic;
		this.willMessage = message;
		this.willQos = qos;
		this.willRetained = retained;
	}

	/**
	 * The will topic, or null when no will is set.
	 */
	public MqttTopic getWillDestination()
	{
		return willDestination;
	}

	public String getWillMessage()
	{
		return willMessage;
	}

	public int getWillQos()
	{
		return willQos;
	}

	public boolean isWillRetained()
	{
		return willRetained;
	}

	/**
	 * True to drop, on connect, what the persistence store holds of an earlier connection
	 * instead of finishing it.
	 */
	public boolean isPurge()
	{
		return purge;
	}

	public void setPurge(boolean purge)
	{
		this.purge = purge;
	}

	public boolean isQueryServerDetails()
	{
		return queryServerDetails;
	}

	/**
	 * Asks for the server's details to be kept for MqttClient.getServerDetails.
	 */
	public void setQueryServerDetails(boolean queryServerDetails)
	{
		this.queryServerDetails = queryServerDetails;
	}

	/**
	 * The persistence store, or null for one in memory.
	 */
	public MqttClientPersistence getPersistence()
	{
		return persistence;
	}

	public void setPersistence(MqttClientPersistence persistence)
	{
		this.persistence = persistence;
	}

	/**
	 * The factory for the connection's socket, or null for the default of the URI's scheme.
	 */
	public SocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	public void setSocketFactory(SocketFactory socketFactory)
	{
		this.socketFactory = socketFactory;
	}
}
