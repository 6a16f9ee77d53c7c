package com.ibm.micro.spi;

/**
 * Where a producer sends or a consumer receives: a topic or a queue, with the settings of a
 * consumer's subscription.
 */
public interface MessageDestination {
	public static final byte TOPIC = 0;
	public static final byte QUEUE = 1;

	/** @return TOPIC or QUEUE */
	public byte getDestinationType();

	public String getName();

	public void setName(String name);

	public String getMessageSelector();

	/** @return the name of the durable subscription, or null */
	public String getDurableSubscription();

	public byte getQoS();

	public boolean isDurable();

	public boolean isNoLocal();
}
