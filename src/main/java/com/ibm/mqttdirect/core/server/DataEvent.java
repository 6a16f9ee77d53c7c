/*
 * Carries one packet to a protocol handler; perform calls handleSend when sendingDirection is true
 * and handleReceive otherwise, passing the source along.
 */
package com.ibm.mqttdirect.core.server;

import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;

/**
 * A packet to hand to a protocol handler, going down (send) or up (receive).
 */
class DataEvent extends BaseEvent {

	public IProtocolHandler source;
	public Packet packet;
	public boolean sendingDirection;

	public DataEvent(IProtocolHandler destination, IProtocolHandler source, Packet packet, boolean sendingDirection) {
		this.destination = destination;
		this.source = source;
		this.packet = packet;
		this.sendingDirection = sendingDirection;
	}

	/**
	 * A handler's MqttDirectException is not caught here but passes out to whoever called perform.
	 */
	public void perform() throws MqttDirectException {
		if (sendingDirection)
			destination.handleSend(source, packet);
		else
			destination.handleReceive(source, packet);
	}
}
