/*
 * Declares the outgoing side of one client's connection: its ID, expiry, clean-start flag, will
 * and connection state, plus methods that return each reply or publish packet type, with
 * sendPacket to transmit any MqttPacket.
 */
package com.ibm.micro.mqisdp;

import com.ibm.micro.storage.Publication;
import com.ibm.mqtt.MqttPacket;
import com.ibm.mqtt.MqttPuback;
import com.ibm.mqtt.MqttPubcomp;
import com.ibm.mqtt.MqttPublish;
import com.ibm.mqtt.MqttPubrec;
import com.ibm.mqtt.MqttPubrel;
import com.ibm.mqtt.MqttSuback;
import com.ibm.mqtt.MqttUnsuback;

import java.util.Vector;

/**
 * Outgoing flow in the protocol.
 */

public interface MQIsdpOutFlow {

	public String getClientID();
	public long getExpiry();
	
	/**
	 * Takes a raw Vector, so the signature does not fix the element type of the message IDs.
	 */
	public void initialiseOutMsgIds(Vector msgIds);

	public boolean isConnected();
	public void stopSafe();

	public boolean isCleanStart();
	public boolean hasWill();
	public Publication getWill();
	
	public void sendPacket(MqttPacket mp);
	
	public void initialiseClient(MqttPacket mp);
	
	public MqttPublish publishOut(int msgId, String topic, byte[] payload, int qos, boolean retained, boolean outgoing, boolean dup);
	public MqttPuback pubInAck(int msgId);
	public MqttPubrec pubInRec(int msgId);
	public MqttPubcomp pubInComp(int msgId);
	public MqttPubrel pubOutRel(int msgId, boolean prepareOnly);
	public MqttSuback subAck(int msgId, byte[] grantedQos);
	public MqttUnsuback unSubAck(int msgId);
}
