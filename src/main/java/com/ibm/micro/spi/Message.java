package com.ibm.micro.spi;

/**
 * A message held by the broker: a publication, a queued message, a subscription request or
 * an object handed between the broker's own components.
 */
public interface Message {
	/** @return the id of the client or component the message came from */
	public String getOriginatingId();

	/** @return the quality of service, 0, 1 or 2 */
	public int getQos();

	/** @return the priority, 0 (lowest) to 9 */
	public int getPriority();

	/** @return the time (ms since 1970) after which the message is not delivered, 0 for never */
	public long getExpiry();

	/** @return the message properties, or null */
	public MessageProperties getProperties();

	/** @return 1 publication or queued message, 2 subscription, 4 properties, 5 object */
	public int getMessageType();
}
