package com.ibm.micro.internal.clients.persistence;

import java.util.Hashtable;

import com.ibm.micro.spi.MessageProperties;

/**
 * The base of the broker's stored message kinds (publication, queued, subscription, properties
 * and object messages). Properties given as a table of objects are kept in their message
 * properties form.
 */
public abstract class AbstractMessage extends ManagedMessage {
	private static final long serialVersionUID = 200L;

	protected AbstractMessage(String originatingId, int qos, int priority, Hashtable properties, ManagedInteger referenceCount) {
		super(originatingId, qos, priority,
				properties == null ? null : MessagePropertiesProvider.createPropertiesFromObjects(properties), referenceCount);
	}

	protected AbstractMessage(String originatingId, int qos, int priority, MessageProperties properties, ManagedInteger referenceCount) {
		super(originatingId, qos, priority, properties, referenceCount);
	}
}
