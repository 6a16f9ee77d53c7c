package com.ibm.mqttdirect.core;

/**
 * Told when a stack group (a listener and the connections it accepted) has
 * stopped by itself.
 */
public interface CommsMgrCallback {

	/**
	 * @param stack the parameters of the stack group that stopped
	 * @param ex what stopped it, or null for a normal stop
	 */
	public void stackHasStopped(StackParameters stack, Throwable ex);
}
