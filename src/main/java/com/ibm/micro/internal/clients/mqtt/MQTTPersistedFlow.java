package com.ibm.micro.internal.clients.mqtt;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.Serializable;

/**
 * An MQTT flow kept on a client's queue until it is sent, such as a CONNACK,
 * SUBACK, UNSUBACK or PUBREL. It holds the flow's message id and the bytes
 * that go on the wire: its header followed by its payload, if it has one.
 */
public class MQTTPersistedFlow implements Serializable {
	private static final long serialVersionUID = 200L;

	private int msgId;
	private byte[] header;

	/**
	 * @param msgId the flow's message id, 0 when it has none
	 * @param header the flow's header bytes
	 * @param payload the flow's payload, or null
	 */
	public MQTTPersistedFlow(int msgId, byte[] header, MqttPayload payload) {
		this.msgId = msgId;
		if (payload == null || payload.payload.length <= payload.offset) {
			this.header = header;
		} else {
			int payloadLength = payload.payload.length - payload.offset;
			this.header = new byte[header.length + payloadLength];
			System.arraycopy(header, 0, this.header, 0, header.length);
			System.arraycopy(payload.payload, payload.offset, this.header, header.length, payloadLength);
		}
	}

	public int getMsgId() {
		return msgId;
	}

	/**
	 * @return the whole flow as it is sent: header then payload
	 */
	public byte[] getHeader() {
		return header;
	}
}
