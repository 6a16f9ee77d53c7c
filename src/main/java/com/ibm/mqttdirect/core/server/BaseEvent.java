package com.ibm.mqttdirect.core.server;

import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;

/**
 * A piece of work for one protocol handler, done by a worker thread.
 */
abstract class BaseEvent {

	/** The handler the work is for */
	IProtocolHandler destination;

	public IProtocolHandler getDestination() {
		return destination;
	}

	/**
	 * Does the work.
	 * @throws MqttDirectException
	 */
	public abstract void perform() throws MqttDirectException;
}
