package com.ibm.micro.internal.clients;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.security.access.AccessCtrlHandle;
import com.ibm.micro.internal.security.access.DecisionRequest;
import com.ibm.micro.internal.security.access.Environment;
import com.ibm.micro.spi.AccessController;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageConsumer;
import com.ibm.micro.spi.MessageDestination;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProducer;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.trace.core.Trace;

/**
 * Specialized implementation of the {@link SessionProvider} class
 * supporting enhanced security features associated with a session; e.g. the
 * identification of the current session for access control checking. 
 */
public class SecureSessionProvider extends SessionProvider
{
	private final AccessCtrlHandle[] accessCtrlHandle;
	private final DecisionRequest req;
    private final AccessController controller;
    
    // Protected topic space. Clients are not permitted to subscribe or
    // publish to topics starting with this prefix.
    private final static String SYSTEM_TOPIC_PREFIX = "$SYS";
        
	public SecureSessionProvider(int sessionId,
			BrokerServiceProvider brokerServiceProvider, boolean transacted,
			MessageDispatcher dispatcher, BrokerConnection connection,
			IComponentLog inLog, Trace trace, AccessController controller, AccessCtrlHandle[] accessCtrlHandles, Environment env, String clientID)
	{
		super(sessionId,brokerServiceProvider,transacted,dispatcher,connection,clientID,inLog, trace);
		accessCtrlHandle = accessCtrlHandles;
        this.controller = controller;
		req = new DecisionRequest(null, 3, null, 16, env);
	}
	
    
	/**
	 * Take all the cached access control handles and check them to see if any of them allow access to the particular resource
	 * @return allowed, true if any of the access control rules allow access
	 */
	private final boolean checkAllAccessHandles() 
	{
		int res = 0;
		for (int i = 0; i < accessCtrlHandle.length; i++) 
		{
			res = controller.checkAccess(accessCtrlHandle[i],req);
			if (res == 1)
				break;
		}
		return res == 1;
	}
    
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.micro.internal.clients.SessionProvider#createConsumer(int, int, com.ibm.micro.spi.MessageDestination, boolean)
	 */
	public MessageConsumer createConsumer(int messageConsumerId,
			int proxyConsumerId, MessageDestination dest, boolean exclusive)
			throws QueueFullException, BrokerComponentException 
	{
		// Check Subscription permission on the destination
		if (dest.getName() != null)
		{
			boolean denied = false; 
			
			// Cannot subscribe to the system topic space explicitly.
			if (dest.getName().startsWith(SYSTEM_TOPIC_PREFIX))			
				denied = true;
			else
			// Choose action and resource type by destination type
			{	
				if (dest.getDestinationType() == 1)
				{		
					req.action = 8;
					req.resourceType = 2;
				} else
				{
					req.action = 2;
					req.resourceType = 1;
				}
			}
			req.resourceName = dest.getName();			
			// now check Access to this topic or queue is allowed or not 
			try
			{
				if (!denied)
					denied = !checkAllAccessHandles();
			} catch (IllegalArgumentException e)
			{
				denied = true;
			}
			
			if(denied)
			{	
				throw new BrokerComponentException(new IllegalAccessError(log.formatMessage(1155L,null)));
			}
		}

		// pass on consumer creation
		return super.createConsumer(messageConsumerId, proxyConsumerId, dest, exclusive);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.micro.internal.clients.SessionProvider#createProducer(int, int, com.ibm.micro.spi.MessageDestination, boolean)
	 */
	public MessageProducer createProducer(int messageProducerId,
			int proxyProducerId, MessageDestination dest, boolean exclusive)
			throws BrokerComponentException 
	{
		// Check publishing permission on the destination
		if (dest.getName() != null)
		{		
			boolean denied = false;
				
			// Cannot publish to the system topic space explicitly.
			if (dest.getName().startsWith(SYSTEM_TOPIC_PREFIX))			
				denied = true;
			else 
			if (dest.getDestinationType() == 1)
			{			
				req.action = 4;
				req.resourceType = 2;
			} else
			{
				req.action = 1;
				req.resourceType = 1;
			}				
			req.resourceName = dest.getName();	
		
			// now check Access to this topic or queue is allowed or not
			if(denied || !checkAllAccessHandles())	
			{	
				throw new BrokerComponentException(new IllegalAccessError(log.formatMessage(1156L,null)));
			}
		}

		// pass on producer creation
		return super.createProducer(messageProducerId, proxyProducerId, dest, exclusive);
	}

}
