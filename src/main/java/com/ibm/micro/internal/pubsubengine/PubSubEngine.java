/*
 * Declares the broker's publish/subscribe component, which is also a MicroBrokerComponent with a
 * Lifecycle. Setters hand it the client manager, queue manager, admin component, admin handler and
 * persistence it works with. The remaining operations subscribe, unsubscribe, publish, deliver and
 * look up subscriptions, and each of them takes the ObjectManager Transaction the work belongs to.
 * It also exposes the SubscriptionTable and RetainTable declared in this package.
 */
package com.ibm.micro.internal.pubsubengine;

import com.ibm.micro.internal.admin.broker.AdminComponent;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.internal.messagingengine.admin.MessagingEngineAdminProvider;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.internal.queue.QueueManager;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.Transaction;

public interface PubSubEngine extends MicroBrokerComponent, Lifecycle {
	public void setClientManager(ClientManager clientManager);	
	public void setQueueManager(QueueManager queueManager);	
	public void setAdminComponent(AdminComponent adminComponent);	
	public void setAdminHandler(MessagingEngineAdminProvider adminHandler);	
	public void setPersistence(Persistence persistence);
	
	/**
	 * Of the subscription operations, only subscribe and deliverPublication declare
	 * QueueFullException.
	 */
	public void subscribe(Transaction transaction, Subscription subscription) throws QueueFullException, BrokerComponentException;
	public void unsubscribe(Transaction transaction, Subscription subscription) throws BrokerComponentException;	
	public void publishMessage(Transaction transaction, Publication publication) throws BrokerComponentException;
	public void removeTemporarySubscriptionsForClient(Transaction transaction, String clientID) throws BrokerComponentException;
	public Subscription[] getSubscriptionsForClient(Transaction transaction, String clientID) throws BrokerComponentException;
	/**
	 * The caller passes the target client, the subscription it matched, a duplicate flag and a
	 * minimum retain sequence.
	 */
	public boolean deliverPublication(Transaction transaction, String clientID, Publication publication, Subscription subscription, boolean duplicate, int minRetainSequence) throws QueueFullException, BrokerComponentException;
	/**
	 * These two getters return the tables without taking a Transaction.
	 */
	public SubscriptionTable getSubscriptionTable();
	public RetainTable getRetainTable();
}
