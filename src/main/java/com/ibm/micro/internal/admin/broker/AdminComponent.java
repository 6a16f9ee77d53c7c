package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Publication;
import com.ibm.ws.objectManager.Transaction;

/**
 * This provider handles broker administration messages.
 */
public interface AdminComponent 
   extends MicroBrokerComponent
{

  /**
   * All topic beginning with this string will be subscribed to by the admin 
   * component
   */
  public static final String SYSTEM_TOPIC_PREFIX = "$SYS" ;

  /**
   * The Broker admin plug-in will subscribe to messages on this topic
   */
  public static final String SYSTEM_TOPIC = SYSTEM_TOPIC_PREFIX + "/sys" ;

  /**
   * This admin plug-in will send response to admin messages to this topic.
   */
  public static final String RESPONSE_TOPIC = SYSTEM_TOPIC_PREFIX + "/response" ;
  
  /**
   * Register a component Admin handler. The handlers associated with each component are
   * managed by this admin component. Admin request messages sent to the admin component
   * with a component ID corresponding to a registered handler are delegated to that
   * handler.
   * @param componentId The ID of the component associated with the handler being registered
   * @param handler The handler to register
   */
  void registerComponentAdminHandler(byte componentId, ComponentAdminHandler handler) ;

  /**
   * Unregister a component Admin handler. The handler associated with the component id
   * is removed from the list.
   * @param componentId The ID of the component associated with the handler being removed.
   */
  void unregisterComponentAdminHandler(byte componentId) ;
    
  /**
   * This method is how the PubSubEngine, acting on the behalf of the MessagingEngine 
   * gives the component a ready prepared message (Publication) to handle.
   * 
   * @param transaction This is the object manager transaction that the component can use when 
   * creating transient 
   * objects (eg as a target for reference adds/removes and locks).
   * @param message The message to be processed.
   * 
   * @throws BrokerComponentException If the component throws any Exception type out of this method 
   * the PubSubEngine will interpret the underlying cause as a problem with the component and can
   * take administrative action.
   */
  void handleMessage(Transaction transaction, Publication message)
    throws BrokerComponentException ;

}
