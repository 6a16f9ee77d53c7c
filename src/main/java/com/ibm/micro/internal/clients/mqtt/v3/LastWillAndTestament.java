package com.ibm.micro.internal.clients.mqtt.v3;

import com.ibm.micro.spi.PayloadBuffer;

/**
 * The will a client gave in its CONNECT: a message published for it when its
 * connection ends without a DISCONNECT.
 */
public class LastWillAndTestament {

	private String topic;
	private PayloadBuffer message;
	private int qos;
	private boolean retained;

	public LastWillAndTestament(String topic, PayloadBuffer message, int qos, boolean retained) {
		this.topic = topic;
		this.message = message;
		this.qos = qos;
		this.retained = retained;
	}

	public String getTopic() {
		return topic;
	}

	public PayloadBuffer getMessage() {
		return message;
	}

	public int getQos() {
		return qos;
	}

	public boolean isRetained() {
		return retained;
	}
}
