package com.ibm.micro.internal.admin.broker;

import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.security.access.AccessCtrlHandle;
import com.ibm.micro.internal.security.access.Environment;
import com.ibm.micro.admin.AdminException;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.clients.persistence.PublicationMessageImpl;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.messagingengine.MessagingEngine;
import com.ibm.micro.internal.persistence.Persistence;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Transaction;

import java.io.Writer;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This provider handles broker administration messages.
 */
public class AdminProvider
  implements AdminComponent, Admin, Lifecycle, Runnable {

  private static final String          MSG_CAT_NAME   = "com.ibm.micro.internal.admin.broker.logmsgs";

  private static final int             COMMAND        = 0 ;
  private static final int             ADMIN_CLIENT   = 1 ;
  private static final int             REPLY_TOPIC    = 2 ;

  private boolean running = false ;

  private Object lock = new Object() ;
  private Object randLock = new Object() ;
  private SecureRandom random = new SecureRandom() ;
  private Vector workQueue = new Vector() ;
  private boolean lockNotified = false ;
  private Hashtable clientChannels = new Hashtable() ;
  private Hashtable clientAuths = new Hashtable() ;
  private Hashtable componentAdminHandlers = new Hashtable(6);
  private BrokerPreferences config = null;
  private Persistence persistence = null;
  private ComponentLog log           = null;
  private Trace trace = null;
  private MessagingEngine messagingEngine = null ;
  private String adminUser = null;
  private String adminPwd = null;
  private boolean allowRemoteAdmin = true;
  private boolean requireLocalLogon = true;
  private Thread providerThread = null;

  /**
   * Register a component Admin handler. The handlers associated with each component are
   * managed by this admin component. Admin request messages sent to the admin component
   * with a component ID corresponding to a registered handler are delegated to that
   * handler.
   * @param componentId The ID of the component associated with the handler being registered
   * @param handler The handler to register
   */
  public void registerComponentAdminHandler(byte componentId, ComponentAdminHandler handler)
  {
    if (handler == null)
    {
      log.error(1602L, new Object[] { new Byte(componentId) }) ;
    }
    else
    {
      componentAdminHandlers.put(new Byte(componentId), handler) ;
    }
  }

  /**
   * Unregister a component Admin handler. The handler associated with the component id
   * is removed from the list.
   * @param componentId The ID of the component associated with the handler being removed.
   */
  public void unregisterComponentAdminHandler(byte componentId)
  {
    componentAdminHandlers.remove(new Byte(componentId)) ;
  }

  /**
   * This method is how the PubSubEngine, acting on the behalf of the MessagingEngine 
   * gives the component a ready prepared message (Publication) to handle.
   * 
   * @param transaction This is the object manager transaction that the component can use when 
   * creating transient 
   * objects (eg as a target for reference adds/removes and locks).
   * @param adminMessage The message to be processed.
   * 
   * @throws BrokerComponentException If the component throws any Exception type out of this method 
   * the PubSubEngine will interpret the underlying cause as a problem with the component and will
   * take administrative action.
   */

  /**
   * The publish/subscribe engine's form of handleMessage; access control is not used here.
   */
  public void handleMessage(Transaction transaction, ManagedMessage adminMessage, AccessCtrlHandle[] accessCtrlHandles, Environment environment)
    throws BrokerComponentException
  {
    handleMessage(transaction, (Publication)adminMessage);
  }

  public void handleMessage(Transaction transaction, Publication adminMessage)
    throws BrokerComponentException
  {
    try
    {    
      // The copy runs from offset to the end of the backing array, so any bytes after the
      // payload's offset, even past the message's own content, become part of the command.
      int length = 
        adminMessage.getPayload().payload.length -
          adminMessage.getPayload().offset ;
      byte[] adminCommandBytes = new byte[length] ;
  
      System.arraycopy(
        adminMessage.getPayload().payload, 
        adminMessage.getPayload().offset, 
        adminCommandBytes, 0, length) ;
  
      String topic = adminMessage.getTopic();
      String clientID = adminMessage.getOriginatingId() ;
  
      // If message was sent to SYSTEM_TOPIC, then this is a request to open a channel.
      if (topic.equals(AdminProvider.SYSTEM_TOPIC))
      {
        // A message on the system topic is always treated as a channel-open request, whatever
        // client sent it; the reply goes to the fixed response topic, not to a channel.
        openChannel(transaction, clientID, new String(adminCommandBytes)) ;
      }
      // If message was sent on one of the channelsprovide them with a work queue and notify.
      else if (isChannel(topic, clientID))
      {
        // Messages on any other topic are dropped unless the topic equals the channel last opened
        // by the same originating client, so a client cannot use another client's channel.
        process(adminCommandBytes, clientID, topic);
      }
    }
    catch (BrokerException e)
    {
      throw new BrokerComponentException(e) ;
    }
  }

  /**
   * Called by the admin protocol handler to process a new command.
   * 
   * @param msg
   *          the bytes from the admin command.
   * @param obj
   *          identify the client that sent the command.
   * @param topic
   *          the topic on which the response should be sent to the client.
   */
  public void process(byte[] msg, String obj, String topic) {
    synchronized (lock) {
	    // Each queue entry is an Object array indexed by COMMAND, ADMIN_CLIENT and REPLY_TOPIC;
	    // run() reads it back with those same indices, so the order here must match them.
	    workQueue.addElement(new Object[] {msg, obj, topic});
      // The flag records the notify so run() skips wait() if the notify arrived while it was
      // outside the lock, avoiding a lost wake-up.
      lockNotified = true ;
      lock.notify();
	  }
  }

  /**
   * Sets the messaging engine for this component.
   * 
   * @param me The messaging engine for this component.
   */
  public void setMessagingEngine(MessagingEngine me)
  {
    messagingEngine = me;
  }

  /** Sets the persistence store for this provider.
   * @param persistence
   */
  public void setPersistence(Persistence persistence)
  {
    this.persistence = persistence;
  }

  /**
   * @see com.ibm.micro.internal.interfaces.MicroBrokerComponent#getComponentLifecycle()
   */
  public Lifecycle getComponentLifecycle()
  {
    return this;
  }
  
  public void componentFFDC(Writer writer)
  {
  }

  /**
   * Stores the configuration and trace, sets up the log and reads the admin
   * user and password from the configuration.
   */
  public void initialise(BrokerPreferences config, Trace trace, FFDC bfdc) 
    throws BrokerComponentException
  {    
    this.config = config;
    this.trace = trace;
    
    ResourceBundle msgCatalog = ResourceBundle.getBundle(MSG_CAT_NAME);
    String kernelName = config.get("Name", null);
    setLog(new ComponentLog(msgCatalog, kernelName), bfdc);

    readAdminConfiguration(config) ;
  }

 /**
   * @see com.ibm.micro.internal.interfaces.MicroBrokerComponent#start()
   */
  public void start() throws BrokerComponentException
  { 
    if (!running)
    {
      running = true;
      providerThread = new Thread(this, "AdminProvider");
      providerThread.start();
    }
  }
  /**
   * @see com.ibm.micro.internal.interfaces.Lifecycle#terminate()
   */
  public void terminate() throws BrokerComponentException
  { 
    stop(false);
  }
  
  /**
   * This method allows the component to be stopped in an orderly manner. This method must 
   * ensure that any threads that it may have created have finished before returning.
   * 
   * @param quiesce If this parameter is true the component should wait for any current work
   * to finish. If it is false the component should stop as soon as is possible.
   */
  public void stop(boolean quiesce) throws BrokerComponentException
  { 
    synchronized(lock) 
    {
      // Clearing running under the lock and notifying wakes a waiting run() so it sees the flag
      // and leaves its loop; this returns without joining the thread.
      running = false ;
      lockNotified = true ;
      lock.notify();
    }
  }

  /**
   * @param log the log to set
   */
  protected void setLog(ComponentLog log, FFDC bfdc)
  {
    this.log = log;
    log.setFfdc(bfdc);
  }

  // The broker's processing done on a separate thread.
  public void run() {

    while (running) {

      // If objects are waiting to be processed fish them out now.
      byte[] command = null ;
      String adminClient = null ;
      String replyTopic = null ;
      boolean commandOk = false ;

      synchronized (lock)
      {

        try
        {
          // Items are taken one at a time, first in first out, and processed outside the lock so
          // process() callers are not blocked while a command runs.
          if (!workQueue.isEmpty())
          {
            Object[] item = (Object[])workQueue.elementAt(0);
            workQueue.removeElementAt(0);
    
            command = (byte[])item[COMMAND];
            adminClient = (String)item[ADMIN_CLIENT];
            replyTopic = (String)item[REPLY_TOPIC];

            commandOk = true ;
          }
          // If something new hasn't appeared, happily go to sleep.
          else
          {
            if (!lockNotified)
            {
              try
              {
                // Waits until process() or stop() notifies; an interrupt only ends the wait and
                // the loop goes round again.
                lock.wait();
              }
              catch (InterruptedException ie) {} ;
            }
            // Cleared after an empty check so the next pass waits unless a further notify arrives.
            lockNotified = false ;
          }
        }
        catch (Throwable t)
        {
          log.error(1L, new Object[] {}, t);  
        }
      }

      // If a command has been retrieved from the work queue, then process it.
      if (commandOk)
      {
        commandOk = false ;
 
        byte[] response = null;

        try
        {
          // Process the command and get a response.
          response = processCommand(command, adminClient) ;
        }
        catch (Exception e1)
        {
          // A command that fails (for example an unreadable one) leaves response null, so the
          // client gets no reply and the thread goes on.
          e1.printStackTrace() ;
        }

        // Send the response back to the client.
        // If the response is null this is as a result of logoff or another
        // broker action; in this case no response is sent.
        try
        {  
          // Replies are skipped once stop() has cleared running, even for commands already taken
          // from the queue.
          if ((response != null) && (running))
          {
            respond(response, adminClient, replyTopic);
          }          
        }
        catch (Exception e)
        {
          // A QueueFullException cause is not logged here.
          Throwable t = e.getCause() ;
          // If there is no causing exception or if the causing exception is not a QueueFullException log a message
          if ( (t == null) ||
               (!(t instanceof QueueFullException)) )
          {
            log.error(200L, null, e);
          }
        }
      }

      // Yield to any other threads that need to do work and go around the loop again
      Thread.yield();
    }
  }

	  // Open a channel as requested. The new channel topic is sent back to the
	  // client on the response topic.
	  public void openChannel(Transaction txn, String adminClientId, String msg)
    throws BrokerException
  {
	    // If a channel is being opened, work out a new topic path element.
			if (msg.equalsIgnoreCase("open channel")) {
	      String newTopic = "$SYS/";

        // Generate the mixed case topic name, prefaced with the admin topic.
			  synchronized (randLock) {
          // Ten characters, each a letter A to Z with a coin toss adding 32 to make it lower case,
          // giving names such as "$SYS/aBqWxYzLmN".
          for (int j = 0; j < 10; j++) {
            char next = (char) (random.nextInt(26) + 65);
            if (random.nextBoolean()) {
              next += ' ';
            }
            newTopic += next;
          }
          // Remember the channel topic for this client.
          clientChannels.put(adminClientId, newTopic);
        }
        // Post the channel topic back to the client.
        respond(newTopic, adminClientId, AdminComponent.RESPONSE_TOPIC);
      }
      else
      {
        respond(
          "To open a channel, send 'OPEN CHANNEL'", 
          adminClientId, AdminComponent.RESPONSE_TOPIC);
      }
    }

  
  // Check whether the topic is the channel opened for this client.
  private boolean isChannel(String topic, String obj) {
    return topic.equals(getChannel(obj));
  }
  
  // Look up the channel topic opened for the client.
  private String getChannel(String cbObject) {
    return (String) clientChannels.get(cbObject);
  }

  /**
   * Process a login request received over the admin protocol. Attempt
   * to validate the user name and password and, if valid, mark the
   * supplied admin client as authenticated.
   * @return A response object indicating success or failure.
   */
  private AdminResponse processLogin(AdminRequest request, String adminClient)
    throws AdminException
  {
    AdminResponse response = new AdminResponse() ;

    // If we are already logged on behave as though we have logged on successfully
    // again. The client does not need to logoff before deleting their IAdminClient.
    if (!clientAuths.containsKey(adminClient))
    {
      try
      {
        String user = request.getStringProperty("AdminUser");
        String password = request.getStringProperty("AdminPwd");
  
        // Comparison is exact and case-sensitive; a missing property yields a failure rather than
        // a match.
        if ((!adminUser.equals(user)) ||
            (!adminPwd.equals(password)))
        {
          throw new AdminException("Invalid user or password");
        }

        // Password is valid. Store  the adminclient so we know whom we
        // are talking to.
        clientAuths.put(adminClient, new Object()) ;
        log.info(1600L);
      }
      catch (AdminException e) 
      { 
        log.info(1601L);
        // The request failed so set the response accordingly.
        response.fail(7, e.getMessage());
      }
    }

    return response;
  }

  /**
   * Process a logoff request received over the admin protocol. If the 
   * specified admin client is logged on then remove it from the
   * authenticated clients.
   */
  private void processLogoff(String adminClient)
  {
    // If the IAdminClient was not logged in, ignore this message.
    if (clientAuths.remove(adminClient) != null)
    {
      log.info(1605L);
    }   
  }

  /** Process a command received over the admin protocol.
   * @param adminCommand The byte array that makes up the command.
   * @param adminClient The admin client instance that sent this command.
   * @return The encoded response, or null if no response is to be sent.
   * 
   * @throws AdminException
   */
  private byte[] processCommand(byte[] adminCommand, String adminClient) 
  throws AdminException
  {
    byte[] responseBytes = null;
    AdminResponse response = null;
    // The request to handle.
    AdminRequest request = new AdminRequest(adminCommand) ;

    byte component = request.getComponent();

    // A null component number indicates a request to the broker itself which
    // may be a login or a logoff.
    if (component == 0)
    {
      if (10 == request.getAction())
      {         
        response = processLogin(request, adminClient);
      }
      else if (11 == request.getAction())
      {
        processLogoff(adminClient);
        // Set the response to be null so that the broker calling us knows that
        // no response is required.
        return null;
      }
      else
      {
        // Any other broker action is not answered either.
        return null;
      }
    }
    // A request has been sent to a particular component, so pass this request
    // onto the relevant handler.
    else
    {
      // If  the IAdminClient has not been authenticated return a response
      // indicating that this request failed.
      if (!clientAuths.containsKey(adminClient))
      {
        response = new AdminResponse();
        response.fail(
          7,
          "Not authenticated");
      }
      // Otherwise pass the command on to the specific ComponentAdminHandler
      else
      {
        response = handleAdminRequest(request);
      }
    }

    // Set the return bytes to the response as a byte array.
    responseBytes = response.toByteArray();

    return responseBytes;
  }

  // Send a message to a particular client on the given topic.
  private void respond(String msg, String receipient, String topic) throws BrokerException 
	{
    respond(msg.getBytes(), receipient, topic);
	}

  /** Construct and deliver a response
   * 
   * @param msgBytes
   * @param receipient
   * @param topic
   * @throws BrokerException
   */
  private void respond(byte[] msgBytes, String receipient, String topic)
  throws BrokerException
  {
    Transaction deliveryTransaction = null;
    try 
    {
      // The reply is created and delivered in its own transaction, separate from the one given to
      // handleMessage, and committed only after delivery.
      deliveryTransaction = persistence.createTransaction();

      /* Create the response message */
      Publication response = PublicationMessageImpl.createPublication(receipient, topic, 0, false, 0, (Hashtable)null, new PayloadBuffer(msgBytes, 0), deliveryTransaction, persistence.getNonPersistentObjectStore()) ;

      /* Deliver the message */
      messagingEngine.deliverPublicationDirectly(deliveryTransaction, receipient, response, null, false, 0);
      
      // And commit
      deliveryTransaction.commit(false);
    }
    catch (Exception e)
    {
      if (deliveryTransaction != null)
      {
        try
        {
          // On any failure the transaction is backed out before the original exception is
          // rethrown; a failing backout is only recorded so it does not hide that exception.
          deliveryTransaction.backout(false);
        }
        catch (Exception ome)
        {
          this.log.ffdc(ome, false);
        }
      }

      throw new BrokerException(e);
    }
  }

  /**
   * Returns the adminHandler.
   * @return ComponentAdminHandler
   */
  public ComponentAdminHandler getAdminHandler()
  {
    return null;
  }

  /**
   * Reads the AdminUser and the AdminPwd from the configuration.
   * @param adminPreferences
   */
  private void readAdminConfiguration(BrokerPreferences adminPreferences)
  {
    // When the configuration has no entries, both user and password default to "Admin".
    adminUser = adminPreferences.get("AdminUser", "Admin");
    adminPwd = adminPreferences.get("AdminPwd", "Admin");
  }

  // Back out an admin request transaction, recording any failure to do so.
  private void backout(Transaction transaction)
  {
    if (transaction != null)
    {
      try
      {
        transaction.backout(false);
      }
      catch (Exception e)
      {
        this.log.ffdc(e, false);
      }
    }
  }

  /**
   * This method is used internally by the interface provider to pass
   * received admin commands to the component that will actually process
   * them.
   * @param request The encoded request to process. The component number
   * in this request identifies the component that is responsible for the
   * action specified in the request.
   * @return An instance of AdminResponse which encapsulates a response from the
   * correct component.
   */
  protected AdminResponse handleAdminRequest(AdminRequest request)
  {
    byte component = request.getComponent();
    Byte testComponent = new Byte(component);
    AdminResponse response = null;
    // Requests are refused with code 1 while the provider is not started.
    if (!running)
    {
      response = new AdminResponse();
      response.fail(
        1,
        "MicroBroker unavailable");
    }
    else
    {
      ComponentAdminHandler handler = (ComponentAdminHandler)componentAdminHandlers.get(testComponent);
      if (handler != null)
      {
        Transaction transaction = null;
        try
        {
          transaction = persistence.createTransaction();
          if (transaction == null) 
          {
            response = new AdminResponse();
            response.fail(
              1,
              "MicroBroker unavailable");
          }
          else
          {
            response = handler.handleAdminRequest(transaction, request) ;
            // Commit the transaction unless it is already in state 16
            if (transaction.getState() != 16 )
            {
              transaction.commit(false);
            }
          }
        }
        catch (BrokerComponentException e)
        {
          log.error(201L, null, e) ;
          backout(transaction);
          response = new AdminResponse();
          response.fail(e) ;
        }        
        catch (ObjectManagerException e)
        {
          log.error(201L, null, e) ;
          backout(transaction);
          // A response already returned by the handler is kept and marked failed if the commit
          // then throws.
          if (response == null)
          {
            response = new AdminResponse();
          }
          response.fail(e) ;
        }        
        catch (Exception e)
        {
          log.error(201L, null, e) ;
          backout(transaction);
          response = new AdminResponse();
          response.fail(e) ;
        }
      }
      else
      {
        // Code 3 is returned when no handler is registered for the component byte.
        response = new AdminResponse();
        response.fail(
          3,
          "Request Not implemented");
      }
    }
    return response;
  }

}
