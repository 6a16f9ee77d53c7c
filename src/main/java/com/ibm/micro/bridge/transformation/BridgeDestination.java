package com.ibm.micro.bridge.transformation;

/**
 * A source or target of a bridge message: a topic, a queue or a JNDI name.
 */
public interface BridgeDestination {

	/** @return the name of the topic, queue or JNDI entry */
	public String getName();

	/** @return "TOPIC", "QUEUE" or "JNDI" */
	public String getType();
}
