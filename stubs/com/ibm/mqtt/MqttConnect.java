/*
 * Stand-in for the MQTT v3 client library's CONNECT packet (com.ibm.mqtt), written from the older
 * broker's callers: the fields of a CONNECT. The broker's subclass decodes the variable header
 * and payload into them; this class reads the fixed header only.
 */
package com.ibm.mqtt;

public class MqttConnect extends MqttPacket {

	public short ProtoVersion;
	public boolean TopicNameCompression;
	public boolean CleanStart;
	public boolean Will;
	public boolean WillRetain;
	public int WillQoS;
	public short KeepAlive;
	public String ClientId;
	public String WillTopic;
	public String WillMessage;

	public MqttConnect(byte[] data) {
		super(data);
	}

	public String getClientId() {
		return ClientId;
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
