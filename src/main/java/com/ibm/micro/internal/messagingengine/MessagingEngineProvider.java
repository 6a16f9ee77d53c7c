/*
 * Joins a PubSubEngine and a QueueManager into one messaging engine. The constructor gives the
 * publish/subscribe engine the queue manager, queue calls go to the queue manager or to the queue
 * a handle names, and publish and subscribe calls go to the publish/subscribe engine. The
 * lifecycle starts the queue manager before the publish/subscribe engine, and stops and terminates
 * them in the opposite order. One admin handler, set up on the subscription and retain tables, is
 * shared by both.
 */
package com.ibm.micro.internal.messagingengine;

import java.io.Writer;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.AdminComponent;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.admin.MessagingEngineAdminProvider;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.pubsubengine.PubSubEngine;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.internal.queue.QueueManager;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInvalidHandleException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.Transaction;

/**
 * The messaging engine: it wires the publish/subscribe engine to the queue manager, drives the
 * lifecycle of both, and answers the messaging engine admin requests (component 4) through the
 * MessagingEngineAdminProvider it creates.
 */
public class MessagingEngineProvider implements MessagingEngine, Lifecycle {
	private PubSubEngine pubSubEngine;
	private QueueManager queueManager;
	/**
	 * The handler is made with the provider, but it is handed its tables, queue manager and trace
	 * only in initialise.
	 */
	private MessagingEngineAdminProvider adminHandler = new MessagingEngineAdminProvider();

	public MessagingEngineProvider(PubSubEngine pubSubEngine, QueueManager queueManager) {
		this.pubSubEngine = pubSubEngine;
		this.queueManager = queueManager;
		// Done here, so the publish/subscribe engine has its queue manager before any setter or
		// lifecycle call.
		pubSubEngine.setQueueManager(queueManager);
	}

	public Lifecycle getComponentLifecycle() {
		return this;
	}

	public ComponentAdminHandler getAdminHandler() {
		return adminHandler;
	}

	public void componentFFDC(Writer writer) {
		// Both parts write into the same writer, publish/subscribe state first.
		pubSubEngine.componentFFDC(writer);
		queueManager.componentFFDC(writer);
	}

	public void setPersistence(Persistence persistence) {
		// Persistence, the client manager and the admin component go to the publish/subscribe
		// engine only; the queue manager gets none of them here.
		pubSubEngine.setPersistence(persistence);
	}

	public void setClientManager(ClientManager clientManager) {
		pubSubEngine.setClientManager(clientManager);
	}

	public void setAdminComponent(AdminComponent adminComponent) {
		pubSubEngine.setAdminComponent(adminComponent);
	}

	/**
	 * Initialises the queue manager, then the publish/subscribe engine, then the admin handler
	 * on their tables.
	 */
	public void initialise(BrokerPreferences config, Trace trace, FFDC ffdc) throws BrokerComponentException {
		queueManager.getComponentLifecycle().initialise(config, trace, ffdc);
		pubSubEngine.getComponentLifecycle().initialise(config, trace, ffdc);
		// The tables are fetched only after both parts are initialised, and the handler is given
		// to each part right after, so each part receives it already initialised.
		adminHandler.initialise(pubSubEngine.getSubscriptionTable(), pubSubEngine.getRetainTable(), queueManager, trace);
		queueManager.setAdminHandler(adminHandler);
		pubSubEngine.setAdminHandler(adminHandler);
	}

	public void start() throws BrokerComponentException {
		queueManager.getComponentLifecycle().start();
		// The queue manager is started first, so its queues are running before the
		// publish/subscribe engine starts.
		pubSubEngine.getComponentLifecycle().start();
	}

	public void stop(boolean quiesce) throws BrokerComponentException {
		// The reverse of start: publish/subscribe stops before the queue manager, with the same
		// quiesce flag.
		pubSubEngine.getComponentLifecycle().stop(quiesce);
		queueManager.getComponentLifecycle().stop(quiesce);
	}

	public void terminate() throws BrokerComponentException {
		pubSubEngine.getComponentLifecycle().terminate();
		queueManager.getComponentLifecycle().terminate();
		// The admin handler ends last, after both parts it serves.
		adminHandler.terminate();
	}

	public CreateOptions createCreateOptions(String queueName) {
		return queueManager.createCreateOptions(queueName);
	}

	public Queue createQueue(CreateOptions options, Transaction transaction) throws BrokerComponentException {
		return queueManager.createQueue(options, transaction);
	}

	public Queue getQueue(String queueName, Transaction transaction) throws BrokerComponentException {
		return queueManager.getQueue(queueName, transaction);
	}

	public QueueHandle openQueue(String queueName, OpenOptions options, Transaction transaction) throws BrokerComponentException {
		return queueManager.openQueue(queueName, options, transaction);
	}

	public QueueHandle openTempQueue(String queueName, OpenOptions options, CreateOptions createOptions, Transaction transaction)
			throws BrokerComponentException {
		return queueManager.openTempQueue(queueName, options, createOptions, transaction);
	}

	public void closeQueue(QueueHandle handle, Transaction transaction) throws BrokerComponentException {
		Queue queue = handle.getQueue();
		// A handle that names no queue is ignored instead of failing.
		if (queue != null) {
			queue.close(handle, transaction);
		}
	}

	public void putMessage(Transaction transaction, QueueHandle handle, QueuedMessage message) throws BrokerComponentException {
		if (!handle.isOpen()) {
			// This is checked here, before the queue is reached through the handle.
			throw new QueueInvalidHandleException(message.getDestination());
		}
		// No PutOptions are given, so the queue's put receives null.
		handle.getQueue().put(handle, null, message, transaction);
	}

	public void publishMessage(Transaction transaction, Publication publication) throws BrokerComponentException {
		pubSubEngine.publishMessage(transaction, publication);
	}

	public void subscribe(Transaction transaction, Subscription subscription) throws QueueFullException, BrokerComponentException {
		pubSubEngine.subscribe(transaction, subscription);
	}

	public void unsubscribe(Transaction transaction, Subscription subscription) throws BrokerComponentException {
		pubSubEngine.unsubscribe(transaction, subscription);
	}

	public Subscription[] getSubscriptionsForClient(Transaction transaction, String clientId) throws BrokerComponentException {
		return pubSubEngine.getSubscriptionsForClient(transaction, clientId);
	}

	public void removeTemporarySubscriptionsForClient(Transaction transaction, String clientId) throws BrokerComponentException {
		pubSubEngine.removeTemporarySubscriptionsForClient(transaction, clientId);
	}

	public boolean deliverPublicationDirectly(Transaction transaction, String clientId, Publication publication, Subscription subscription,
			boolean retained, int qos) throws QueueFullException, BrokerComponentException {
		// Maps to the publish/subscribe engine's deliverPublication; its boolean is returned
		// unchanged.
		return pubSubEngine.deliverPublication(transaction, clientId, publication, subscription, retained, qos);
	}
}
