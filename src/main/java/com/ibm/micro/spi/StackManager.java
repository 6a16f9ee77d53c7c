package com.ibm.micro.spi;

/**
 * Manages the protocol stacks of one kind (listeners and their connections) for the broker.
 */
public interface StackManager {
	public String getName();
}
