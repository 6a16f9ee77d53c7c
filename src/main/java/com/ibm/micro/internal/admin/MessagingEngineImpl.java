package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Broker;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.MessagingEngine;
import com.ibm.micro.admin.Queue;
import com.ibm.micro.admin.QueueDefinition;
import com.ibm.micro.admin.RetainedPublication;
import com.ibm.micro.admin.Subscription;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class MessagingEngineImpl implements MessagingEngine {
    
    private AdminHandler adminHandler;
    
    private Broker broker;
    
    public MessagingEngineImpl(AdminHandler adminHandler, Broker broker) throws AdminException {
        this.setAdminHandler(adminHandler);
        this.broker = broker;
    }
    
    /**
     * @see com.ibm.micro.admin.MessagingEngine#createStaticQueue(com.ibm.micro.admin.QueueDefinition)
     */
    public void createStaticQueue(QueueDefinition definition) throws AdminException {
        AdminRequest request = new AdminRequest((byte) 4,
                                                (byte) 2,
                                                (byte) 10);
        // Only QueueDefinitionImpl is accepted; any other QueueDefinition throws
        // ClassCastException.
        QueueDefinitionImpl impl = (QueueDefinitionImpl)definition;
        impl.addAdminProperties(request);
        adminHandler.processAdminRequest(request);
    }
    
    
    
    
    /**
     * Fetches the queues with the given lifecycle from the broker.
     */
    private Queue[] getQueues(int queueLifecycle) throws AdminException {
            AdminRequest request = new AdminRequest((byte) 4,
                    (byte) 0,
                    (byte) 12);
            
            request.addProperty(new IntAdminProperty("QueueLifecycle", queueLifecycle));
            
            AdminResponse response = adminHandler.processAdminRequest(request);
            
            Iterator iter = response.getProperties();
            Vector queues = new Vector();
            while (iter.hasNext()) {
            	 AdminProperty prop = (AdminProperty)iter.next();
            	 // Only properties of type 3 are read as nested queue properties; other entries in
            	 // the response are skipped.
            	 if (prop.getType() == 3) {
            		 String name = prop.getName();
                     AdminProperties adminProps = ((AdminPropertiesAdminProperty)prop).getAdminProperties();
                     QueueImpl queue = QueueImpl.restoreQueue(name, adminProps);
                     // Restored queues get this engine's handler so that later operations on them
                     // reach the same broker.
                     queue.setAdminHandler(adminHandler);
                     queues.addElement(queue);
            	 }
            }
            
            Queue[] result = new Queue[queues.size()];
            queues.toArray(result);
            return result;
    }
    

    /**
     * @see com.ibm.micro.admin.MessagingEngine#getDynamicQueues()
     */
    public Queue[] getDynamicQueues() throws AdminException {
        // The lifecycle code sent to the broker: 0 is static, 1 is dynamic, 2 is temporary.
        return getQueues(1);
    }

    /**
     * @see com.ibm.micro.admin.MessagingEngine#getStaticQueues()
     */
    public Queue[] getStaticQueues() throws AdminException {
        return getQueues(0);
    }

    /**
     * @see com.ibm.micro.admin.MessagingEngine#getTemporaryQueues()
     */
    public Queue[] getTemporaryQueues() throws AdminException {
        return getQueues(2);
    }

    protected void setAdminHandler(AdminHandler adminHandler) {
        this.adminHandler = adminHandler;
    }

    /**
     * @see com.ibm.micro.admin.MessagingEngine#getRetainedPublications(java.lang.String)
     */
    public RetainedPublication[] getRetainedPublications(String topicSpace)
            throws AdminException 
    {
    	return getRetainedPublications_(topicSpace);
    }

    public RetainedPublication[] getAllRetainedPublications()
    	throws AdminException 
    {
    	return getRetainedPublications_(null); 
    }
   
    private RetainedPublication[] getRetainedPublications_(String topicSpace)
            throws AdminException 
    {
         AdminRequest request = new AdminRequest((byte) 4,
                                                 (byte) 0,
                                                 (byte) 3);
         // A null topic space sends no filter, and getAllRetainedPublications relies on this to
         // return every retained publication.
         if( topicSpace != null )
        	 request.addProperty(new StringAdminProperty("Topic", topicSpace));
        	 
         AdminResponse response = adminHandler.processAdminRequest(request);
         
         int i=0;
         AdminProperties pub;
         ArrayList gotPubs = new ArrayList();
         // Entries are read in order as pub_0, pub_1 and so on. Reading stops at the first missing
         // index, so a gap hides any entries after it.
         while((pub = response.getAdminPropertiesProperty("pub_"+i)) != null)
         {
        	String topic = pub.getStringProperty("Topic");
        	byte[] payload = pub.getByteArrayProperty("Payload");
        	int qos = pub.getIntProperty("QOS");
        	RetainedPublication gotRetained = new RetainedPublicationImpl(adminHandler,topic, payload, qos);
        	gotPubs.add(gotRetained);
            i++;
         }	
       	return (RetainedPublication[])gotPubs.toArray(new RetainedPublication[gotPubs.size()]);
    	
    }
    
    /**
     * Returns a list of all subscriptions held by the broker.
     * <p>
     * This function should be used with caution since the number of Subscriptions could be
     * large. Where possible, applications should use the overloaded function which takes a string
     * filter.
     * </p>
     * 
     * @return An array of Subscription objects
     * 
     * @throws AdminException
     *             if the broker encounters an error during the operation
     * @see com.ibm.micro.admin.MessagingEngine#getAllSubscriptions()
     */
    public Subscription[] getAllSubscriptions() throws AdminException 
    {
    	return getSubscriptions_(null);
    }

    /**
     * Returns a list of subscriptions held by the broker that match the given topic filter.
     * 
     * @param topicFilter
     *            An MQTT topic filter to match the subscriptions against.
     * @return An array of Subscription objects
     * 
     * @throws AdminException
     *             if the broker encounters an error during the operation
     * @see com.ibm.micro.admin.MessagingEngine#getSubscriptions(java.lang.String)
     */
    public Subscription[] getSubscriptions(String topicFilter)
            throws AdminException 
    {
    	return getSubscriptions_(topicFilter);
    }

    /**
     * This follows the same pattern as the retained publication query, but uses the sub_ prefix
     * and a different request code.
     */
    private Subscription[] getSubscriptions_(String topicSpace)
            throws AdminException 
    {
         AdminRequest request = new AdminRequest((byte) 4,
                                                 (byte) 0,
                                                 (byte) 2);
         if( topicSpace != null )
        	 request.addProperty(new StringAdminProperty("Topic", topicSpace));
        	 
         AdminResponse response = adminHandler.processAdminRequest(request);
         
         int i=0;
         AdminProperties sub;
         ArrayList gotSubs = new ArrayList();
         while ((sub = response.getAdminPropertiesProperty("sub_"+i)) != null)
         {
        	String topic = sub.getStringProperty("Topic");
        	String clientID = sub.getStringProperty("ClientId");
        	String context = sub.getStringProperty("Context");
        	// An empty context string is turned into null, so callers see null for both missing
        	// and empty contexts.
        	if( context != null && context.equals("") )
        		context = null;
        	int qos = sub.getIntProperty("QOS");
        	Subscription gotSub = new SubscriptionImpl(adminHandler,topic, clientID, context, qos);
        	gotSubs.add(gotSub);
            i++;
         }	
       	return (Subscription[])gotSubs.toArray(new Subscription[gotSubs.size()]);
    }

    /**
     * Clears the retained publications on the broker that match the specified topic filter.
     * <p>
     * This function should be used with caution since it causes retained
     * publications to be deleted.
     * </p>
     * 
     * @throws AdminException
     *             if the broker encounters an error during the operation
     * @see com.ibm.micro.admin.MessagingEngine#clearRetainedPublications(java.lang.String)
     */
    public void clearRetainedPublications(String topicSpace) throws AdminException
    {
    	 AdminRequest request = new AdminRequest((byte) 4,
                                                 (byte) 3,
                                                 (byte) 3);
         // With a null topic space no filter is sent, and the broker decides what gets cleared.
         if( topicSpace != null )
        	 request.addProperty(new StringAdminProperty("Topic", topicSpace));
         adminHandler.processAdminRequest(request);
    }

    /**
     * Creates a queue definition using the broker's message size and queue depth defaults.
     */
    public QueueDefinition createQueueDefinition(String name) throws AdminException  
    {
        QueueDefinition def = new QueueDefinitionImpl(name);
        
        // The defaults come from the broker's current definition, so each call may query the
        // broker.
        BrokerDefinition brokerDef = broker.getDefinition();
        def.setMaximumMessageSize(brokerDef.getMaximumMessageSize());
        
        def.setMaximumDepth(brokerDef.getQueuingDefinition().getMaximumDepthDefault());
        return def;
    }
}
