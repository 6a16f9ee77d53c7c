package com.ibm.micro.internal.queue;

import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.internal.interfaces.Queue;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.messagingengine.admin.MessagingEngineAdminProvider;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.QueueExistsException;
import com.ibm.ws.objectManager.Transaction;

/**
 * QueueManager 
 * 
 *The interface for the queueManager component of the broker.
 *This component manages all queues
 *
 */
public interface QueueManager 
	extends MicroBrokerComponent, Lifecycle
{
	/**
	 * Defaults are used by createCreateOptions and the housekeeping logic; time values are in
	 * milliseconds.
	 */
	public final int    DEFAULT_MAX_QUEUE_DEPTH       = 1000;
	/**
	 * 28 days in milliseconds: 28*24*60*60*1000 = 2419200000.
	 */
	public final long   DEFAULT_QUEUE_EXPIRY          = 28 * 24 * 60 * 60 * 1000L; //28 days
	/**
	 * 180 days in milliseconds is 15552000000, which needs long arithmetic, hence the L suffix.
	 */
	public final long   DEFAULT_MESSAGE_EXPIRY        = 180 * 24 * 60 * 60 * 1000L; //180 days
	public final boolean DEFAULT_DYNAMIC_QUEUES_ENABLED = true;
	public final boolean DEFAULT_QUEUE_EXPIRY_ENABLED = true;
	public final int	DEFAULT_MAX_MESSAGE_LENGTH    = 50;
	public final long   DEFAULT_HOUSEKEEPING_INTERVAL = 12 * 60 * 60 * 1000L; //12 hours
	/**
	 * This matches the 10 lists that migrateQueue widens older queues to.
	 */
	public final int    DEFAULT_NUM_PRIORITIES        = 10;

	/**
	 * getQueue
	 * 
	 * @param qName
	 */
	public Queue getQueue(String qName, Transaction tran) throws BrokerComponentException;
	
	/**
	 * createQueue
	 * 
	 * @param qOpts
	 */
	public Queue createQueue(CreateOptions qOpts, Transaction tran)
	throws BrokerComponentException, QueueExistsException;
	
	/**
	 * openQueue
	 * May or may not have the transaction
	 * @param qName
	 * @param qOpts
	 */
	public QueueHandle openQueue(String qName, OpenOptions qOpts, Transaction tran)throws BrokerComponentException;
	
	/**
	 * Opens a temporary queue, with cOpts used if the queue has to be created.
	 */
	public QueueHandle openTempQueue(String qName, OpenOptions qOpts, CreateOptions cOpts, Transaction tran)throws BrokerComponentException;
	
	/**
	 * Returns a copy of all queues being managed by this QueueManager.
	 * 
	 * @param tran May be null
	 * @return Queues
	 * @throws BrokerComponentException
	 */
	public Queue[] getAllQueues(Transaction tran) throws BrokerComponentException;
	
	/**
	 * returns a copy of all the queues there are of the search type
	 */
	public Queue[] getApplicationQueues(int qType, Transaction tran) throws BrokerComponentException;
	
	/**
	 * Create a new CreateOptions with the default values set
	 * @param endPointName
	 */
	public CreateOptions createCreateOptions(String endPointName);
	
	/**
	 * setAdminHandler
	 * Sets the admin handler used for the queue statistics
	 * @param handler
	 */
	public void setAdminHandler (MessagingEngineAdminProvider handler);
	
	/**
	 * the default queue expiry
	 */
	public long getQueueExpiryDefault();
	
}
