/*
 * Stand-in for the MQTT v3 client library's UNSUBSCRIBE packet (com.ibm.mqtt), written from the
 * older broker's callers: a message id, then the topics.
 */
package com.ibm.mqtt;

import java.util.Vector;

public class MqttUnsubscribe extends MqttPacket {

	public String[] topics;

	/**
	 * Decodes the message id and the topics up to the end of the packet.
	 */
	public MqttUnsubscribe(byte[] data, int offset) {
		super(data);
		readMsgId(data, offset);
		Vector names = new Vector();
		int pos = offset + 2;
		while (pos < data.length) {
			names.addElement(MqttUtils.UTFToString(data, pos));
			pos += 2 + (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
		}
		topics = new String[names.size()];
		names.copyInto(topics);
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
