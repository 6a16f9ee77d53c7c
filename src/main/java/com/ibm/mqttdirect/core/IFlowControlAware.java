package com.ibm.mqttdirect.core;

/**
 * A source of work that holds off when a dispatcher reports it is overloaded,
 * and goes on when told the overload has cleared.
 */
public interface IFlowControlAware {

	/**
	 * The dispatcher can take more work again.
	 */
	public void overloadCleared();
}
