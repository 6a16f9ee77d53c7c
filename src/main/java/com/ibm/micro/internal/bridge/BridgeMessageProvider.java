package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;

import com.ibm.micro.payloads.BytesPayload;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.payloads.MessagePayloadBuffer;
import com.ibm.micro.payloads.MessagePayloadDeSerialisationException;
import com.ibm.micro.payloads.MessagePayloadException;
import com.ibm.micro.payloads.PayloadFactory;

import java.util.Hashtable;

/**
 * The message a pipe and its connector pass along: body, quality of service, retain flag,
 * source and target, message properties (plain values by name) and the transformation
 * properties the pipe keeps with it (such as the flow it travels on).
 */
public class BridgeMessageProvider implements BridgeMessage {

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
	/** The typed body, once set or read */
	private MessagePayload payload = null;
	/** The message property that holds the payload type */
	private static final String PAYLOAD_TYPE = "MQTT_PAYLOAD_TYPE";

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

	public void setQoS(int qos) throws BridgeException {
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
		this.payload = null;
	}

	public byte[] getTrimmedBody() {
		byte[] trimmed = new byte[body.length - offset];
		System.arraycopy(body, offset, trimmed, 0, trimmed.length);
		return trimmed;
	}

	/**
	 * The payload set, else the body read as the type in the MQTT_PAYLOAD_TYPE property (plain
	 * bytes without it).
	 */
	public MessagePayload getMessagePayload() throws BridgeException {
		if (payload == null) {
			Object type = messageProperties.get(PAYLOAD_TYPE);
			try {
				payload = PayloadFactory.deSerialisePayload(type == null ? BytesPayload.TYPE : ((Number) type).intValue(),
						new MessagePayloadBuffer(body, offset));
			} catch (MessagePayloadDeSerialisationException e) {
				BridgeException be = new BridgeException(3010L, new Object[] {getTransformationProperty("flow"), e.getMessage()});
				be.initCause(e);
				throw be;
			}
		}
		return payload;
	}

	/**
	 * Sets the payload, its serialized form as the body and its type as the MQTT_PAYLOAD_TYPE
	 * property, so the type travels with the body through the broker.
	 */
	public void setMessagePayload(MessagePayload payload) throws BridgeException {
		try {
			MessagePayloadBuffer buffer = payload.serialize();
			setBody(buffer.payload, buffer.offset);
		} catch (MessagePayloadException e) {
			BridgeException be = new BridgeException(3010L, new Object[] {getTransformationProperty("flow"), e.getMessage()});
			be.initCause(e);
			throw be;
		}
		this.payload = payload;
		messageProperties.put(PAYLOAD_TYPE, new Byte((byte) payload.getType()));
	}

	public Object getObjectProperty(String name) {
		return messageProperties.get(name);
	}

	/**
	 * Sets a message property; a null value removes it.
	 */
	public void setObjectProperty(String name, Object value) throws BridgeException {
		if (value == null) {
			messageProperties.remove(name);
		} else {
			messageProperties.put(name, value);
		}
	}

	public void setStringProperty(String name, String value) throws BridgeException {
		setObjectProperty(name, value);
	}

	public void setByteProperty(String name, byte value) {
		messageProperties.put(name, new Byte(value));
	}

	public void setIntProperty(String name, int value) {
		messageProperties.put(name, new Integer(value));
	}

	public void setLongProperty(String name, long value) {
		messageProperties.put(name, new Long(value));
	}

	public void setBooleanProperty(String name, boolean value) {
		messageProperties.put(name, Boolean.valueOf(value));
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
