/*
 * Stand-in for the MQTT v3 client library's SUBSCRIBE packet (com.ibm.mqtt), written from the
 * older broker's callers: a message id, then pairs of topic and requested QoS.
 */
package com.ibm.mqtt;

import java.util.Vector;

public class MqttSubscribe extends MqttPacket {

	public String[] topics;
	public byte[] topicsQoS;

	/**
	 * Decodes the message id and the (topic, QoS) pairs up to the end of the packet.
	 */
	public MqttSubscribe(byte[] data, int offset) {
		super(data);
		readMsgId(data, offset);
		Vector names = new Vector();
		Vector qos = new Vector();
		int pos = offset + 2;
		while (pos < data.length) {
			names.addElement(MqttUtils.UTFToString(data, pos));
			pos += 2 + (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
			qos.addElement(new Byte(data[pos]));
			pos++;
		}
		topics = new String[names.size()];
		names.copyInto(topics);
		topicsQoS = new byte[qos.size()];
		for (int i = 0; i < topicsQoS.length; i++) {
			topicsQoS[i] = ((Byte) qos.elementAt(i)).byteValue();
		}
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
