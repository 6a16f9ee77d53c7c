package com.ibm.mqttdirect.core;

/**
 * A module that a dispatcher hands work to: packets travelling up a stack
 * (receive) or down it (send), the end of either direction, and timers.
 * A dispatcher never runs two pieces of work for the same handler at once.
 */
public interface IProtocolHandler {

	/**
	 * A packet travelling up the stack, from the network towards the application.
	 * @param source the module that passed it on
	 * @param packet the packet
	 * @throws MqttDirectException
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException;

	/**
	 * A packet travelling down the stack, from the application towards the network.
	 * @param source the module that passed it on
	 * @param packet the packet
	 * @throws MqttDirectException
	 */
	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException;

	/**
	 * Nothing more will be sent down through this module.
	 * @param source the module above that ended the send direction
	 * @param ex why, or null for a normal end
	 */
	public void shutdownSend(IProtocolHandler source, Throwable ex);

	/**
	 * Nothing more will be received up through this module.
	 * @param source the module below that ended the receive direction
	 * @param ex why, or null for a normal end
	 */
	public void shutdownReceive(IProtocolHandler source, Throwable ex);

	/**
	 * A timer set through <code>IDispatcher.addTimer</code> has fired.
	 * @param time when it was due, in milliseconds
	 * @param timerID the id addTimer returned
	 * @param completionToken the token given to addTimer
	 * @throws MqttDirectException
	 */
	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException;

	/**
	 * @return the module's name
	 */
	public String getName();
}
