/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTAck, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes PUBACK and PUBCOMP, and encodes PUBACK, PUBCOMP and UNSUBACK.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * An acknowledgement that carries only a message id: PUBACK (4), PUBCOMP (7) or UNSUBACK (11).
 */
public class MQTTAck extends MQTTMessage {

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame has no message id
	 */
	public MQTTAck(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
	}

	/**
	 * @param msgType 4, 7 or 11
	 * @param msgId the id of the flow acknowledged
	 */
	public MQTTAck(byte msgType, int msgId) {
		super(msgType);
		this.msgId = msgId;
	}

	protected byte[] encodeVariableHeader() {
		return new byte[] {(byte) (msgId >>> 8), (byte) msgId};
	}
}
