package com.ibm.micro.internal.clients.persistence;

import java.io.Serializable;
import java.util.Hashtable;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.MessageInternal;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

/**
 * A message kept in an object store: the state every broker message has (originator, quality
 * of service, priority, expiry, properties and the reference count shared by its copies) and
 * what the publish/subscribe engine and the queues change on the copy they deliver (quality of
 * service, retained flag, consumer context, durable match). Publications, queued messages,
 * subscriptions and object messages all are managed messages.
 */
public abstract class ManagedMessage extends ManagedObject implements Publication, MessageInternal {
	private static final long serialVersionUID = 200L;

	private String originatingId;
	private int qos;
	private int priority;
	/** -1 until an expiry is given; a queue then gives the message its default expiry. */
	private long expiry = -1;
	private MessageProperties properties;
	/** The reference count, or null when the message has one owner. */
	private Token referenceCount;
	/** The retained flag set for delivery; null until set, when the original flag holds. */
	private Boolean retained = null;
	private boolean durableSubMatch = false;
	private String consumerContext = null;

	protected ManagedMessage(String originatingId, int qos, int priority, MessageProperties properties, ManagedInteger referenceCount) {
		this.originatingId = originatingId;
		this.qos = qos;
		this.priority = priority;
		this.properties = properties;
		this.referenceCount = referenceCount == null ? null : referenceCount.getToken();
	}

	/**
	 * Creates a publication in the store, within the transaction.
	 */
	public static ManagedMessage createPublication(String originatingId, String topic, int qos, boolean retained, int priority, long expiry,
			Hashtable properties, byte[] payload, int offset, Transaction transaction, ObjectStore store) throws BrokerComponentException {
		try {
			ManagedMessage message = (ManagedMessage) PublicationMessageImpl.createPublication(originatingId, topic, qos, retained, priority,
					properties, new PayloadBuffer(payload, offset), transaction, store);
			message.expiry = expiry;
			return message;
		} catch (BrokerException be) {
			throw new BrokerComponentException(be);
		}
	}

	/**
	 * Creates a message for one client's queue in the store, within the transaction.
	 */
	public static ManagedMessage createQueuedMessage(String originatingId, String destination, int qos, int priority, long expiry,
			Hashtable properties, byte[] payload, int offset, Transaction transaction, ObjectStore store) throws BrokerComponentException {
		try {
			MessageProperties props = properties == null ? null : MessagePropertiesProvider.createPropertiesFromObjects(properties);
			ManagedMessage message = (ManagedMessage) QueuedMessageImpl.createQueuedMessage(originatingId, destination, qos, priority, props,
					new PayloadBuffer(payload, offset), transaction, store);
			message.expiry = expiry;
			return message;
		} catch (BrokerException be) {
			throw new BrokerComponentException(be);
		}
	}

	public String getOriginatingId() {
		return originatingId;
	}

	public int getQos() {
		return qos;
	}

	public int getPriority() {
		return priority;
	}

	public long getExpiry() {
		return expiry;
	}

	public MessageProperties getProperties() {
		return properties;
	}

	public void setProperties(MessageProperties properties) {
		this.properties = properties;
	}

	/** @return the topic of a publication or subscription, null for other messages */
	public String getTopic() {
		return null;
	}

	/** @return the topic of a publication, the client of a queued message */
	public String getDestination() {
		return getTopic();
	}

	/** @return true if the publisher asked for the message to be retained */
	public boolean isOriginalRetained() {
		return false;
	}

	/** @return the retained flag the message is delivered with */
	public boolean isRetained() {
		return retained == null ? isOriginalRetained() : retained.booleanValue();
	}

	public PayloadBuffer getPayload() throws BrokerComponentException {
		return null;
	}

	public Serializable getObjectPayload() throws BrokerComponentException {
		return null;
	}

	public void setObjectPayload(Serializable object) {
	}

	/** @return true if the payload is held as an object not yet turned into bytes */
	public boolean isPayloadObject() {
		try {
			return getObjectPayload() != null;
		} catch (BrokerComponentException bce) {
			return false;
		}
	}

	/** @return the number of payload bytes */
	public int getPayloadLength() throws BrokerComponentException {
		PayloadBuffer buffer = getPayload();
		if (buffer == null || buffer.payload == null) {
			return 0;
		}
		return buffer.payload.length - buffer.offset;
	}

	public boolean isDurableSubMatch() {
		return durableSubMatch;
	}

	public String getConsumerContext() {
		return consumerContext;
	}

	/**
	 * @return a copy of the message in the given store, with its own reference count of 1
	 */
	public Message copy(ObjectStore objectStore, Transaction transaction) throws BrokerComponentException {
		throw new BrokerComponentException(new UnsupportedOperationException(getClass().getName()));
	}

	public void setQos(int qos, Transaction transaction) throws BrokerComponentException {
		lock(transaction);
		this.qos = qos;
		replace(transaction);
	}

	public void setRetained(boolean retained, Transaction transaction) throws BrokerComponentException {
		lock(transaction);
		this.retained = Boolean.valueOf(retained);
		replace(transaction);
	}

	public void setExpiry(long expiry, Transaction transaction) throws BrokerComponentException {
		lock(transaction);
		this.expiry = expiry;
		replace(transaction);
	}

	public void setDurableSubMatch(boolean durableSubMatch, Transaction transaction) throws BrokerComponentException {
		lock(transaction);
		this.durableSubMatch = durableSubMatch;
		replace(transaction);
	}

	public void setConsumerContext(String context, Transaction transaction) throws BrokerComponentException {
		lock(transaction);
		this.consumerContext = context;
		replace(transaction);
	}

	/**
	 * Drops this holder's reference; the message and its counter are deleted when none is left.
	 * @return the references left
	 */
	public int decrementReferenceCount(Transaction transaction) throws BrokerComponentException {
		try {
			int left = 0;
			ManagedInteger count = referenceCount == null ? null : (ManagedInteger) referenceCount.getManagedObject();
			if (count != null) {
				left = count.add(-1, transaction);
				if (left <= 0) {
					transaction.delete(count);
				}
			}
			if (left <= 0) {
				transaction.delete(this);
			}
			return left;
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
	}

	/**
	 * Adds a reference to a message that has a reference count.
	 */
	public void incrementReferenceCount(Transaction transaction) throws BrokerComponentException {
		try {
			ManagedInteger count = referenceCount == null ? null : (ManagedInteger) referenceCount.getManagedObject();
			if (count == null) {
				throw new BrokerComponentException(new IllegalStateException("no reference count: " + getToken()));
			}
			count.add(1, transaction);
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
	}

	/**
	 * Deletes the message: drops the reference this holder has.
	 */
	public void delete(Transaction transaction) throws BrokerComponentException {
		decrementReferenceCount(transaction);
	}

	public void becomeCloneOf(ManagedObject other) {
		ManagedMessage message = (ManagedMessage) other;
		originatingId = message.originatingId;
		qos = message.qos;
		priority = message.priority;
		expiry = message.expiry;
		properties = message.properties;
		referenceCount = message.referenceCount;
		retained = message.retained;
		durableSubMatch = message.durableSubMatch;
		consumerContext = message.consumerContext;
	}

	private void lock(Transaction transaction) throws BrokerComponentException {
		try {
			transaction.lock(this);
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
	}

	private void replace(Transaction transaction) throws BrokerComponentException {
		try {
			transaction.replace(this);
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
	}
}
