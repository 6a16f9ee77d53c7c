/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.types.internal), written from its
 * callers: the options of a v4 GET (browse copy or remove, how many messages, how long to wait,
 * all available).
 */
package com.ibm.mqttv4.types.internal;

/**
 * Options of a GET. The message count is optional (isMessagesToRetrieveSet).
 */
public class MQTTGetContext
{
	private boolean copy = false;
	private int messagesToRetrieve = 1;
	private boolean messagesToRetrieveSet = false;
	/** Milliseconds to wait: 0 none, -1 for ever */
	private long timeout = 0;
	private boolean all = false;

	public MQTTGetContext()
	{
	}

	/** True to browse (leave the messages on the queue) */
	public boolean isCopy() { return copy; }
	public void setCopy(boolean copy) { this.copy = copy; }

	public int getMessagesToRetrieve() { return messagesToRetrieve; }
	public boolean isMessagesToRetrieveSet() { return messagesToRetrieveSet; }
	public void setMessagesToRetrieve(int messagesToRetrieve)
	{
		this.messagesToRetrieve = messagesToRetrieve;
		this.messagesToRetrieveSet = true;
	}

	/** Milliseconds to wait for a message: 0 none, -1 for ever */
	public long getTimeout() { return timeout; }
	public void setTimeout(long timeout) { this.timeout = timeout; }

	/** True to take all the messages available */
	public boolean isAll() { return all; }
	public void setAll(boolean all) { this.all = all; }
}
