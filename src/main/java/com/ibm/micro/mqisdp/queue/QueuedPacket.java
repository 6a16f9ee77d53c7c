package com.ibm.micro.mqisdp.queue;

import com.ibm.micro.mqisdp.MQIsdpOutFlow;
import com.ibm.mqtt.MqttPacket;

/**
 * Contains information about a queued packet, and other useful information for rescheduling
 */
public class QueuedPacket {
	public MqttPacket packet = null;
	public MQIsdpOutFlow handler = null;
	
	/**
	 * Create a new queued packet
	 * 
	 * @param packet [Reference to packet]
	 * @param handler [Reference to handling class outflow]
	 */
	public QueuedPacket(MqttPacket packet, MQIsdpOutFlow handler) {
		this.packet = packet;
		this.handler = handler;
	}
}
