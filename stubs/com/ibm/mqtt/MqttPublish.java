/*
 * Stand-in for the MQTT v3 client library's PUBLISH packet (com.ibm.mqtt), written from the older
 * broker's callers: topic, message id (QoS 1 and 2 only) and payload.
 */
package com.ibm.mqtt;

public class MqttPublish extends MqttPacket {

	public String topicName;

	public MqttPublish() {
		super();
		setMsgType((short) 3);
	}

	/**
	 * Decodes the topic, the message id when the QoS is above 0, and the payload, which is the
	 * rest of the packet.
	 */
	public MqttPublish(byte[] data, int offset) {
		super(data);
		topicName = MqttUtils.UTFToString(data, offset);
		int pos = offset + 2 + (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
		if (getQos() > 0) {
			readMsgId(data, pos);
			pos += 2;
		}
		setPayload(MqttUtils.SliceByteArray(data, pos, data.length - pos));
	}

	/**
	 * Topic name compression is never agreed with the client, so the topic is sent as it is.
	 */
	public void compressTopic() {
	}

	protected byte[] getVariableHeader() {
		byte[] topic = MqttUtils.StringToUTF(topicName);
		if (getQos() == 0) {
			return topic;
		}
		byte[] ret = new byte[topic.length + 2];
		System.arraycopy(topic, 0, ret, 0, topic.length);
		System.arraycopy(msgIdBytes(), 0, ret, topic.length, 2);
		return ret;
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
