package com.ibm.micro.internal.clients;

import java.util.Hashtable;

import com.ibm.micro.internal.clients.persistence.ManagedSubscription;
import com.ibm.micro.internal.interfaces.QueueHandle;

/**
 * A request to remove a client's subscription: the client, the topic, the queue the
 * subscription delivers to and its context. It is not kept in any store.
 */
public class UnsubscribeMessageImpl extends ManagedSubscription {
	private static final long serialVersionUID = 200L;

	private String topic;
	private String deliverTo;
	private String context;
	private boolean durable;

	/**
	 * For a subscription that delivers to the client's default queue, "$SYS." followed by its id.
	 */
	public static ManagedSubscription createUnsubscribe(String originatingId, String topic, String context) {
		return new UnsubscribeMessageImpl(originatingId, topic, "$SYS." + originatingId, context, false);
	}

	public static ManagedSubscription createUnsubscribe(String originatingId, String topic, String deliverTo, String context) {
		return new UnsubscribeMessageImpl(originatingId, topic, deliverTo, context, false);
	}

	public static ManagedSubscription createUnsubscribe(String originatingId, String topic, String deliverTo, String context, boolean durable) {
		return new UnsubscribeMessageImpl(originatingId, topic, deliverTo, context, durable);
	}

	private UnsubscribeMessageImpl(String originatingId, String topic, String deliverTo, String context, boolean durable) {
		super(originatingId, 0, 0, (Hashtable) null, null);
		this.topic = topic;
		this.deliverTo = deliverTo;
		this.context = context;
		this.durable = durable;
	}

	public int getMessageType() {
		return 2;
	}

	public String getTopic() {
		return topic;
	}

	public String getContext() {
		return context;
	}

	public String getSelector() {
		return null;
	}

	public boolean isDurable() {
		return durable;
	}

	public boolean isNoLocal() {
		return false;
	}

	public String getQueueName() {
		return deliverTo;
	}

	public QueueHandle getQueueHandle() {
		return null;
	}

	public void setQueueHandle(QueueHandle queueHandle) {
	}
}
