package com.ibm.micro.bridge.transformation;

/**
 * A queue as a source or target of a bridge message.
 */
public interface BridgeQueueDestination extends BridgeDestination {

	/** @return whether the pipe opens the queue for its own use only */
	public boolean isExclusive();
}
