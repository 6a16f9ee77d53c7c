/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTConnect, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes a CONNECT.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * CONNECT (type 1). Variable header: protocol name ("MQIsdp"), protocol version (3), connect flags
 * (bit 7 user name, bit 6 password, bit 5 will retain, bits 4-3 will QoS, bit 2 will, bit 1 clean
 * session) and the keep-alive interval in seconds. Payload: client identifier, then the will topic
 * and will message when the will flag is set (a user name and password may follow; they are not
 * read).
 */
public class MQTTConnect extends MQTTMessage {

	private String protocolName;
	private byte protocolVersion;
	private boolean cleanSession;
	private boolean hasWill;
	private int willQoS;
	private boolean willRetained;
	private int keepaliveInterval;
	private String clientId;
	private String willTopic = null;
	private MqttPayload willMessage = null;

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame is not a well-formed CONNECT
	 */
	public MQTTConnect(MqttPayload buffer) throws MQTTException {
		super(buffer);
		protocolName = decodeUTF();
		protocolVersion = (byte) decodeByte();
		int flags = decodeByte();
		cleanSession = (flags & 0x02) != 0;
		hasWill = (flags & 0x04) != 0;
		willQoS = (flags >>> 3) & 0x03;
		willRetained = (flags & 0x20) != 0;
		keepaliveInterval = decodeShort();
		clientId = decodeUTF();
		if (hasWill) {
			willTopic = decodeUTF();
			byte[] message = decodeBytes();
			willMessage = new MqttPayload(message, 0);
		}
	}

	public String getProtocolName() {
		return protocolName;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	/**
	 * @return the keep-alive interval in seconds; 0 for none
	 */
	public int getKeepaliveInterval() {
		return keepaliveInterval;
	}

	public String getClientId() {
		return clientId;
	}

	public boolean hasWill() {
		return hasWill;
	}

	/**
	 * @return the will topic, or null when there is no will
	 */
	public String getWillTopic() {
		return willTopic;
	}

	/**
	 * @return the will message, or null when there is no will
	 */
	public MqttPayload getWillMessage() {
		return willMessage;
	}

	public int getWillQoS() {
		return willQoS;
	}

	public boolean isWillRetained() {
		return willRetained;
	}
}
