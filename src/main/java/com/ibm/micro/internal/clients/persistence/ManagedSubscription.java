package com.ibm.micro.internal.clients.persistence;

import java.util.Hashtable;

import com.ibm.micro.internal.clients.UnsubscribeMessageImpl;
import com.ibm.micro.spi.Subscription;

/**
 * A subscription as the publish/subscribe engine keeps it; also the form of a request to
 * remove a subscription, which names the client, the topic and the context.
 */
public abstract class ManagedSubscription extends AbstractMessage implements Subscription {
	private static final long serialVersionUID = 200L;

	protected ManagedSubscription(String originatingId, int qos, int priority, Hashtable properties, ManagedInteger referenceCount) {
		super(originatingId, qos, priority, properties, referenceCount);
	}

	/**
	 * @return a request, not kept in any store, to remove the client's subscription to the topic
	 */
	public static ManagedSubscription createUnsubscribe(String clientId, String topic, String context) {
		return UnsubscribeMessageImpl.createUnsubscribe(clientId, topic, context);
	}
}
