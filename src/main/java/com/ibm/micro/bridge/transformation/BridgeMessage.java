package com.ibm.micro.bridge.transformation;

import java.util.Hashtable;

import com.ibm.micro.payloads.MessagePayload;

/**
 * A message on its way through a pipe, as transformations see and change it.
 */
public interface BridgeMessage {

	public BridgeDestination getSource();

	public BridgeDestination getTarget();

	public void setTarget(BridgeDestination target);

	public BridgeDestination createTopic(String name);

	public BridgeDestination createQueue(String name);

	public BridgeDestination createJNDIDestination(String name);

	/** @throws BridgeException if no quality of service is set */
	public int getQoS() throws BridgeException;

	public void setQoS(int qos) throws BridgeException;

	public boolean isRetained();

	public void setRetained(boolean retained);

	/** @return the buffer the body is in, from getOffset() on */
	public byte[] getBody();

	public int getOffset();

	/** @return the body from getOffset() on, in an array of its own */
	public byte[] getTrimmedBody();

	/**
	 * @return the body in its typed form (bytes, text, map, stream, object or empty)
	 * @throws BridgeException if the body cannot be read as its type
	 */
	public MessagePayload getMessagePayload() throws BridgeException;

	/** @return the message properties, plain values by name */
	public Hashtable getMessageProperties();

	public long getExpiration();

	public int getPriority();

	/** @return the transformation property, or null */
	public String getTransformationProperty(String name) throws BridgeException;

	/** @return the transformation property, or def */
	public String getTransformationProperty(String name, String def) throws BridgeException;
}
