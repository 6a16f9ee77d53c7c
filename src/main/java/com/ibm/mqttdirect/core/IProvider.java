package com.ibm.mqttdirect.core;

import com.ibm.micro.eventlog.common.IComponentLog;

/**
 * A module of a connection's stack. The stack creates one of each module
 * class named after the anchor in the stack description, bottom (network)
 * first, and links them: each module hands packets up to its consumer with
 * <code>IDispatcher.dispatchReceive</code> and down to its provider with
 * <code>IDispatcher.dispatchSend</code>. The bottom module (the stack's net
 * module) has no provider and the top module no consumer.
 * <p>
 * Ending a connection: the net module passes the end of the receive direction
 * up (<code>dispatchShutdownReceive</code>), and each module that will send
 * no more passes the end of the send direction down
 * (<code>dispatchShutdownSend</code>). The connection is closed, and the stack
 * stopped, when the net module has had both.
 */
public interface IProvider extends IProtocolHandler {

	/**
	 * Links the module into its stack; called once, before start.
	 * @param stack the stack the module belongs to
	 * @param dispatcher the dispatcher that runs the stack
	 * @param provider the module below, or null for the net module
	 * @param consumer the module above, or null for the top module
	 * @param log where the module logs
	 * @throws MqttDirectException
	 */
	public void initialise(Stack stack, IDispatcher dispatcher, IProvider provider, IProvider consumer, IComponentLog log) throws MqttDirectException;

	/**
	 * Starts the module. Modules are started top first, so the net module,
	 * which starts the traffic, is started last.
	 * @param startArgument the module's element of the stack's start arguments, or null
	 * @throws MqttDirectException
	 */
	public void start(Object startArgument) throws MqttDirectException;
}
