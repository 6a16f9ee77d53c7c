package com.ibm.micro.bridge.transformation;

import com.ibm.micro.payloads.MessagePayload;

import java.util.Hashtable;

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

	public void setQoS(int qos);

	public boolean isRetained();

	public void setRetained(boolean retained);

	/** @return the buffer the body is in, from getOffset() on */
	public byte[] getBody();

	public int getOffset();

	/** @return the body from getOffset() on, in an array of its own */
	public byte[] getTrimmedBody();

	/** @return the body read as the payload type the message carries (MQTT_PAYLOAD_TYPE; bytes when none) */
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
