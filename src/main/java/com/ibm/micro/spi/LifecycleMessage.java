package com.ibm.micro.spi;

import java.io.Serializable;

/**
 * A message the broker publishes for a client at a point of its lifecycle, such as its will,
 * published when its connection is lost.
 */
public class LifecycleMessage implements Serializable {
	private static final long serialVersionUID = 200L;

	private String topic;
	private byte type;
	private int qos;
	private boolean retained;
	private byte[] payload;
	private int offset;

	public LifecycleMessage(String topic, byte type, int qos, boolean retained, byte[] payload, int offset) {
		this.topic = topic;
		this.type = type;
		this.qos = qos;
		this.retained = retained;
		this.payload = payload;
		this.offset = offset;
	}

	public String getTopic() {
		return topic;
	}

	public byte getType() {
		return type;
	}

	public int getQos() {
		return qos;
	}

	public boolean isRetained() {
		return retained;
	}

	public PayloadBuffer getPayload() {
		return new PayloadBuffer(payload, offset);
	}
}
