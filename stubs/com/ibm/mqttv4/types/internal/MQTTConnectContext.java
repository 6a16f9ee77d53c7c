/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.types.internal), written from its
 * callers: what a v4 CONNECT says about the client (identity, credentials, protocol, keep-alive,
 * will, and whether an existing connection with the same client ID is to be dropped).
 */
package com.ibm.mqttv4.types.internal;

/**
 * The connect details of a v4 CONNECT. A will is present when isWill() is true.
 */
public class MQTTConnectContext
{
	private String clientId = null;
	private String username = null;
	private String password = null;
	private byte[] protocolName = new byte[0];
	private byte protocolVersion = 4;
	/** Keep-alive interval in milliseconds; 0 for none */
	private int keepAlive = 0;
	private boolean disconnectExisting = false;
	private boolean will = false;
	private String willTopic = null;
	private int willQoS = 0;
	private boolean willRetained = false;
	private String willMessage = null;

	public MQTTConnectContext()
	{
	}

	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	/** The protocol name bytes as sent (by convention "MQIsdp") */
	public byte[] getProtocolName() { return protocolName; }
	public void setProtocolName(byte[] protocolName) { this.protocolName = protocolName; }

	/** The protocol version, 4 for this protocol */
	public byte getProtocolVersion() { return protocolVersion; }
	public void setProtocolVersion(byte protocolVersion) { this.protocolVersion = protocolVersion; }

	/** Keep-alive interval in milliseconds; 0 or less means none */
	public int getKeepAlive() { return keepAlive; }
	public void setKeepAlive(int keepAliveMillis) { this.keepAlive = keepAliveMillis; }

	/** True when an existing connection with the same client ID is to be dropped */
	public boolean isDisconnectExisting() { return disconnectExisting; }
	public void setDisconnectExisting(boolean disconnectExisting) { this.disconnectExisting = disconnectExisting; }

	public boolean isWill() { return will; }

	/**
	 * Sets a will: the message published to the topic when the client goes away without a
	 * disconnect.
	 */
	public void setWill(String topic, int qos, boolean retained, String message)
	{
		this.will = true;
		this.willTopic = topic;
		this.willQoS = qos;
		this.willRetained = retained;
		this.willMessage = message;
	}

	/** Removes the will */
	public void clearWill()
	{
		this.will = false;
		this.willTopic = null;
		this.willQoS = 0;
		this.willRetained = false;
		this.willMessage = null;
	}

	public String getWillTopic() { return willTopic; }
	public int getWillQoS() { return willQoS; }
	public boolean isWillRetained() { return willRetained; }
	public String getWillMessage() { return willMessage; }
}
