package com.ibm.mqttdirect.core;

/**
 * The first module of a stack description: it owns the stacks made from the
 * rest of the description, one for each connection, and the dispatcher that
 * runs them.
 */
public interface IStackAnchor extends IMQTTDirectModule {

	public boolean isStarted();

	/**
	 * Stops every stack of the group, and the anchor with them.
	 * @throws MqttDirectException
	 */
	public void stopAllStacks() throws MqttDirectException;

	/**
	 * Frees what the anchor holds; it is not started again.
	 * @throws MqttDirectException
	 */
	public void terminate() throws MqttDirectException;

	/**
	 * Called by a stack of this anchor once its connection has ended.
	 * @param stack the stack
	 * @param ex why it ended, or null
	 */
	public void stackStopped(Stack stack, Throwable ex);
}
