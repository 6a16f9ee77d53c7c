package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;

import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.payloads.MessagePayloadBuffer;
import com.ibm.micro.payloads.MessagePayloadException;
import com.ibm.micro.payloads.PayloadFactory;

import java.util.Hashtable;

/**
 * The message a pipe and its connector pass along: body, quality of service, retain flag,
 * source and target, message properties (plain values by name) and the transformation
 * properties the pipe keeps with it (such as the flow it travels on).
 */
public class BridgeMessageProvider implements BridgeMessage {

	/** The property that holds the payload type (a Byte) */
	private static final String PAYLOAD_TYPE = "MQTT_PAYLOAD_TYPE";

	private byte[] body = null;
	private int offset = 0;
	/** -1 until set */
	private int qos = -1;
	private boolean retained = false;
	private BridgeDestination source = null;
	private BridgeDestination target = null;
	private Hashtable messageProperties = new Hashtable();
	private Hashtable transformationProperties = new Hashtable();
	private long expiration = -1;
	private int priority = 0;
	private boolean targetQueueChanged = false;

	public BridgeMessageProvider() {
	}

	public BridgeDestination getSource() {
		return source;
	}

	public void setSource(BridgeDestination source) {
		this.source = source;
	}

	public BridgeDestination getTarget() {
		return target;
	}

	public void setTarget(BridgeDestination target) {
		this.target = target;
	}

	public BridgeDestination createTopic(String name) {
		return Flow.createDestination(name, "TOPIC", false);
	}

	public BridgeDestination createQueue(String name) {
		return Flow.createDestination(name, "QUEUE", false);
	}

	public BridgeDestination createJNDIDestination(String name) {
		return Flow.createDestination(name, "JNDI", false);
	}

	public int getQoS() throws BridgeException {
		if (qos == -1) {
			throw new BridgeException(3013L, new Object[] {getTransformationProperty("flow"), new Integer(qos)});
		}
		return qos;
	}

	public void setQoS(int qos) {
		this.qos = qos;
	}

	public boolean isRetained() {
		return retained;
	}

	public void setRetained(boolean retained) {
		this.retained = retained;
	}

	public byte[] getBody() {
		return body;
	}

	public int getOffset() {
		return offset;
	}

	public void setBody(byte[] body, int offset) {
		this.body = body;
		this.offset = offset;
	}

	public byte[] getTrimmedBody() {
		if (body == null) {
			return new byte[0];
		}
		byte[] trimmed = new byte[body.length - offset];
		System.arraycopy(body, offset, trimmed, 0, trimmed.length);
		return trimmed;
	}

	public MessagePayload getMessagePayload() throws BridgeException {
		Object type = messageProperties.get(PAYLOAD_TYPE);
		try {
			return PayloadFactory.deSerialisePayload((type instanceof Number) ? ((Number) type).intValue() : 1,
					new MessagePayloadBuffer(body, offset));
		} catch (MessagePayloadException e) {
			BridgeException be = new BridgeException(e.toString());
			be.initCause(e);
			throw be;
		}
	}

	/** Sets the body to the payload's bytes and the property MQTT_PAYLOAD_TYPE to its type */
	public void setMessagePayload(MessagePayload payload) throws BridgeException {
		try {
			MessagePayloadBuffer buffer = payload.serialize();
			setBody(buffer.payload, buffer.offset);
		} catch (MessagePayloadException e) {
			BridgeException be = new BridgeException(e.toString());
			be.initCause(e);
			throw be;
		}
		setByteProperty(PAYLOAD_TYPE, (byte) payload.getType());
	}

	public void setByteProperty(String name, byte value) {
		messageProperties.put(name, new Byte(value));
	}

	public void setStringProperty(String name, String value) {
		messageProperties.put(name, value);
	}

	public void setLongProperty(String name, long value) {
		messageProperties.put(name, new Long(value));
	}

	public Hashtable getMessageProperties() {
		return messageProperties;
	}

	/** Replaces the message properties; null leaves none */
	public void setMessageProperties(Hashtable properties) {
		messageProperties = properties == null ? new Hashtable() : properties;
	}

	/** Replaces the message properties with the plain values given */
	public void setObjectProperties(Hashtable properties) {
		setMessageProperties(properties);
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public int getPriority() {
		return priority;
	}

	public String getTransformationProperty(String name) {
		return (String) transformationProperties.get(name);
	}

	public String getTransformationProperty(String name, String def) {
		String value = getTransformationProperty(name);
		return value == null ? def : value;
	}

	public void setInternalTransformationProperty(String name, String value) {
		if (value == null) {
			transformationProperties.remove(name);
		} else {
			transformationProperties.put(name, value);
		}
	}

	/** Records the flow the message travels on, as the transformation property "flow" */
	public void setFlow(String flowName) {
		setInternalTransformationProperty("flow", flowName);
	}

	public boolean isTargetQueueChanged() {
		return targetQueueChanged;
	}

	public void setTargetQueueChanged(boolean changed) {
		this.targetQueueChanged = changed;
	}
}
