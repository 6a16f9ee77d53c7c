package com.ibm.micro.spi;

/**
 * Sends the broker's replies and messages back to one client connection, and runs the timers
 * of its consumers' waiting gets.
 */
public interface MessageDispatcher {
	/** Replies to the client's request msgId, with nothing more to send. */
	public void sendReply(int msgId);

	/** Replies to the client's request msgId in the session with no messages. */
	public void sendReply(int sessionId, int msgId);

	/** Replies to the client's request msgId in the session with the messages got, under their ids. */
	public void sendReply(int sessionId, int msgId, Message[] messages, int[] messageIds);

	/** Sends one message, under its id, to the consumer of the session. */
	public void sendReply(Message message, int messageId, int sessionId, int consumerId);

	/** @return the id of a timer that calls the consumer's dispatchTimedOut after timeout ms */
	public int addTimer(MessageConsumer consumer, long timeout);

	public void removeTimer(int timerId);

	/** Has the consumer's timed out get finished on the dispatcher's thread. */
	public void callbackMessageConsumer(MessageConsumer consumer);
}
