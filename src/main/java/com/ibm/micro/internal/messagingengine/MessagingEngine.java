/*
 * Every queue and publish/subscribe operation of the broker goes through these methods. The three
 * setters hand in the persistence, the client manager and the admin component the engine works
 * with. Each transactional method takes the caller's Transaction to work within.
 */
package com.ibm.micro.internal.messagingengine;

import com.ibm.micro.internal.admin.broker.AdminComponent;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.Transaction;

/**
 * The broker's messaging engine: publish/subscribe and queues, the hub the clients and the
 * admin component reach them through.
 */
public interface MessagingEngine extends MicroBrokerComponent {
	/**
	 * In MessagingEngineProvider, these three setters reach only the publish/subscribe engine.
	 */
	public void setPersistence(Persistence persistence);

	public void setClientManager(ClientManager clientManager);

	public void setAdminComponent(AdminComponent adminComponent);

	/**
	 * The options are of the kind createQueue and openTempQueue take.
	 */
	public CreateOptions createCreateOptions(String queueName);

	public Queue createQueue(CreateOptions options, Transaction transaction) throws BrokerComponentException;

	public Queue getQueue(String queueName, Transaction transaction) throws BrokerComponentException;

	public QueueHandle openQueue(String queueName, OpenOptions options, Transaction transaction) throws BrokerComponentException;

	public QueueHandle openTempQueue(String queueName, OpenOptions options, CreateOptions createOptions, Transaction transaction) throws BrokerComponentException;

	/**
	 * MessagingEngineProvider ignores a handle that names no queue.
	 */
	public void closeQueue(QueueHandle handle, Transaction transaction) throws BrokerComponentException;

	/**
	 * MessagingEngineProvider throws QueueInvalidHandleException, naming the message's
	 * destination, when the handle is not open.
	 */
	public void putMessage(Transaction transaction, QueueHandle handle, QueuedMessage message) throws BrokerComponentException;

	public void publishMessage(Transaction transaction, Publication publication) throws BrokerComponentException;

	/**
	 * QueueFullException is declared apart from BrokerComponentException, so callers can catch it
	 * on its own.
	 */
	public void subscribe(Transaction transaction, Subscription subscription) throws QueueFullException, BrokerComponentException;

	public void unsubscribe(Transaction transaction, Subscription subscription) throws BrokerComponentException;

	/**
	 * Returns the subscriptions the publish/subscribe engine holds for that client id.
	 */
	public Subscription[] getSubscriptionsForClient(Transaction transaction, String clientId) throws BrokerComponentException;

	public void removeTemporarySubscriptionsForClient(Transaction transaction, String clientId) throws BrokerComponentException;

	/**
	 * Puts the publication straight on the client's queue, without a subscription to match.
	 * @return true if it was queued
	 */
	public boolean deliverPublicationDirectly(Transaction transaction, String clientId, Publication publication, Subscription subscription,
			boolean retained, int qos) throws QueueFullException, BrokerComponentException;
}
