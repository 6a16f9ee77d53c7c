/*
 * Stand-in for the MQTT v3 client library's packet handler interface (com.ibm.mqtt), written from
 * the older broker's OnlineClient: one handler per packet type, for double dispatch.
 */
package com.ibm.mqtt;

public interface MqttProcessor {

	public void process(MqttConnect packet);

	public void process(MqttConnack packet);

	public void process(MqttDisconnect packet);

	public void process(MqttPingreq packet);

	public void process(MqttPingresp packet);

	public void process(MqttPublish packet);

	public void process(MqttPuback packet);

	public void process(MqttPubrec packet);

	public void process(MqttPubrel packet);

	public void process(MqttPubcomp packet);

	public void process(MqttSubscribe packet);

	public void process(MqttSuback packet);

	public void process(MqttUnsubscribe packet);

	public void process(MqttUnsuback packet);
}
