package com.ibm.micro.internal.clients.persistence;

import java.util.Hashtable;

import com.ibm.micro.internal.interfaces.QueueHandle;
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
		return new Unsubscription(clientId, topic, context);
	}

	private static class Unsubscription extends ManagedSubscription {
		private static final long serialVersionUID = 200L;
		private String topic;
		private String context;

		Unsubscription(String clientId, String topic, String context) {
			super(clientId, 0, 0, (Hashtable) null, null);
			this.topic = topic;
			this.context = context;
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
			return false;
		}

		public boolean isNoLocal() {
			return false;
		}

		public String getQueueName() {
			return null;
		}

		public QueueHandle getQueueHandle() {
			return null;
		}

		public void setQueueHandle(QueueHandle queueHandle) {
		}
	}
}
