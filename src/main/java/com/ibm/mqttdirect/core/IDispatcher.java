package com.ibm.mqttdirect.core;

/**
 * Hands work to protocol handlers on the dispatcher's own threads: packets,
 * the end of a direction, and timers. Work for one handler is done in the
 * order it was posted and never two at once.
 */
public interface IDispatcher {

	public void startDispatcher() throws MqttDirectException;

	public boolean isStarted();

	public void stopDispatcher() throws MqttDirectException;

	/**
	 * Posts a packet going down the stack to <code>destination.handleSend</code>.
	 */
	public void dispatchSend(IProtocolHandler destination, IProtocolHandler source, Packet p);

	/**
	 * Posts a packet going up the stack to <code>destination.handleReceive</code>.
	 */
	public void dispatchReceive(IProtocolHandler destination, IProtocolHandler source, Packet p);

	/**
	 * As dispatchSend.
	 * @return false when the dispatcher is overloaded: the caller should post no more
	 * until <code>fcHandler.overloadCleared</code> is called
	 */
	public boolean dispatchSendFC(IProtocolHandler destination, IProtocolHandler source, IFlowControlAware fcHandler, Packet p);

	/**
	 * As dispatchReceive.
	 * @return false when the dispatcher is overloaded: the caller should post no more
	 * until <code>fcHandler.overloadCleared</code> is called
	 */
	public boolean dispatchReceiveFC(IProtocolHandler destination, IProtocolHandler source, IFlowControlAware fcHandler, Packet p);

	/**
	 * Forgets a handler that was held off, so it is not called once it has ended.
	 */
	public void unregisterFlowControlModule(IFlowControlAware fcHandler);

	/**
	 * Posts the end of the send direction to <code>mod.shutdownSend</code>.
	 */
	public void dispatchShutdownSend(IProtocolHandler mod, IProtocolHandler source, Throwable ex);

	/**
	 * Posts the end of the receive direction to <code>mod.shutdownReceive</code>.
	 */
	public void dispatchShutdownReceive(IProtocolHandler mod, IProtocolHandler source, Throwable ex);

	/**
	 * Sets a timer that calls <code>mod.handleTimeOut</code>.
	 * @param timeout milliseconds until it fires (and between firings when periodic)
	 * @param periodic true to fire again every timeout milliseconds
	 * @param mod the handler to call
	 * @param completionToken handed back to the handler
	 * @return the timer's id, for removeTimer
	 */
	public int addTimer(int timeout, boolean periodic, IProtocolHandler mod, Object completionToken);

	public void removeTimer(int timerID);
}
