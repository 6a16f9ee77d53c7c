/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.types.internal), written from its
 * callers: the destination a v4 CREATE or DELETE names for a consumer or producer (topic or
 * queue, name, selector, durable subscription, QoS, no-local).
 */
package com.ibm.mqttv4.types.internal;

import java.io.Serializable;

/**
 * A topic (type 0) or queue (type 1) with the options of a consumer or producer on it.
 */
public class MQTTDestination implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final byte TOPIC = 0;
	public static final byte QUEUE = 1;

	private byte destinationType = TOPIC;
	private String name = null;
	private String messageSelector = null;
	private String durableSubscription = null;
	private byte qos = 0;
	private boolean durable = false;
	private boolean noLocal = false;

	public MQTTDestination()
	{
	}

	/** 0 topic, 1 queue */
	public byte getDestinationType() { return destinationType; }
	public void setDestinationType(byte destinationType) { this.destinationType = destinationType; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** The message selector, or null */
	public String getMessageSelector() { return messageSelector; }
	public void setMessageSelector(String messageSelector) { this.messageSelector = messageSelector; }

	/** The durable subscription name, or null */
	public String getDurableSubscription() { return durableSubscription; }
	public void setDurableSubscription(String durableSubscription) { this.durableSubscription = durableSubscription; }

	public byte getQoS() { return qos; }
	public void setQoS(byte qos) { this.qos = qos; }

	public boolean isDurable() { return durable; }
	public void setDurable(boolean durable) { this.durable = durable; }

	public boolean isNoLocal() { return noLocal; }
	public void setNoLocal(boolean noLocal) { this.noLocal = noLocal; }

	public String toString()
	{
		return (destinationType == QUEUE ? "queue:" : "topic:") + name;
	}
}
