package com.ibm.mqttdirect.core.server;

import com.ibm.mqttdirect.core.IProtocolHandler;

/**
 * The end of the send or receive direction, to tell a protocol handler.
 */
class ControlEvent extends BaseEvent {

	public IProtocolHandler source;
	public boolean sendingDirection;
	public Throwable exception;

	public ControlEvent(IProtocolHandler mod, IProtocolHandler source, boolean sendingDirection, Throwable ex) {
		this.destination = mod;
		this.source = source;
		this.sendingDirection = sendingDirection;
		this.exception = ex;
	}

	public void perform() {
		if (sendingDirection)
			destination.shutdownSend(source, exception);
		else
			destination.shutdownReceive(source, exception);
	}
}
