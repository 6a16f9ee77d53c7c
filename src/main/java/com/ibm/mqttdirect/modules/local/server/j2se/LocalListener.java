/*
 * Gives brokers an in-memory listener, so a client in the same JVM can connect by broker name with
 * no socket. A static table maps each broker name to the listener that owns it. init must run
 * before start, because start registers this instance under the brokerName read in init. connect
 * looks up the registered listener and asks it to build and start a fresh stack; the stack's net
 * module is handed back to the client as a LocalAdapter. stopAccepting drops the registration, and
 * from then on connect returns null for that name.
 */
package com.ibm.mqttdirect.modules.local.server.j2se;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.server.Listener;
import com.ibm.mqttdirect.modules.local.bindings.LocalAdapter;

import java.io.IOException;
import java.util.Hashtable;

/**
 * <code>LocalListener</code> is an in-memory Broker listener implementation.
 */
public class LocalListener extends Listener
{
  /**
   * The registered LocalListeners, keyed by Broker name.
   */
  private static Hashtable  LocalListeners = new Hashtable();
  
  /**
   * The LocalListener name.
   */
  protected static final String NAME = "LocalListener";
  
  /**
   * The parameter giving the Broker name for which this
   * LocalListener will accept connections.
   */
  protected static final String BROKERNAME = "BrokerName";
  
  /**
   * Connect a new MicroBroker client on an in-memory connection.
   * @param brokerName the name of the Broker to connect to
   * @return the client's <code>LocalAdapter</code>, or null if no started
   * listener for the Broker can create one
   */
  public static LocalAdapter connect(String brokerName)
  {
    // Stays null when no listener is registered under the name, when that listener is not started,
    // or when createAdapter fails.
    LocalAdapter adapter = null;
    
    LocalListener listener = (LocalListener)LocalListeners.get(brokerName);
    // started is set only at the end of start(); createAdapter repeats the check through
    // isAccepting under its own lock.
    if (listener != null && listener.started)
      adapter = listener.createAdapter();
    
    return adapter;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IMQTTDirectModule#getName()
   */
  public String getName()
  {
    return NAME;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IMQTTDirectModule#init(int, com.ibm.micro.eventlog.common.IComponentLog, com.ibm.mqttdirect.core.StackParameters, com.ibm.mqttdirect.core.CommsMgrCallback)
   */
  public void init(int threadpoolSize,
                   IComponentLog l, 
                   StackParameters sparams,
                   CommsMgrCallback callBack)
         throws MqttDirectException
  {
    super.init(threadpoolSize, l, sparams, callBack);
    
    started = false;
    // Used as the key in LocalListeners; Hashtable rejects a null key, so start fails without this
    // parameter.
    brokerName = (String)sparams.getParamValue(this, BROKERNAME);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IMQTTDirectModule#start()
   */
  public void start()
    throws MqttDirectException
  {
    // Hashtable.put returns the previous owner of the name; a non-null result means another
    // listener registered first, so it is put back and warning 302 is logged.
    Object o = LocalListeners.put(brokerName, this);
    if (o != null)
    {
      // orginally registered is the winner
      LocalListeners.put(brokerName, o);
      
      Object[] inserts = { NAME, "Broker "+brokerName };
      log.warning(302, inserts);
    }
    // Set even when the name was already taken, but connect for that name still reaches only the
    // listener that holds the table entry.
    started = true;
  }
  
  protected void stopAccepting()
  {
    // Removing the entry makes isAccepting false and connect return null for this broker name.
    synchronized (LocalListeners)
    {
      if (LocalListeners.get(brokerName) == this)
        LocalListeners.remove(brokerName);
    }
  }
  
  /**
   * Create a LocalAdapter on a newly started stack for a client connection.
   * @return a LocalAdapter implementation for the MicroBroker
   * client's communications, or null if one cannot be created
   */
  private synchronized LocalAdapter createAdapter()
  {
    LocalAdapter adapter = null;
    
    if (isAccepting())
    {
      // For broker "B1" the local end is named "LocalListener@B1"; the peer name is always
      // "LocalInitiator".
      String local = getName()+"@"+brokerName;
      String peer = "LocalInitiator";
      Stack stack;
      try
      {
        // The client params: strip out MQTT params since we do
        // not need the values
        StackParameters clientStackParams = stackParams.copy();
        // The network values that the SSL listener fills from its socket are merged as null, since
        // an in-memory connection has no address, port or certificates.
        clientStackParams.mergeParams("clientname",
                                      null);
        clientStackParams.mergeParams("clientpasswd",
                                      null);
        clientStackParams.mergeParams("peeripaddress", 
                                      null);
        clientStackParams.mergeParams("peerport", 
                                      null);
        clientStackParams.mergeParams("peercertificates", 
                                      null);
        clientStackParams.mergeParams("localport", 
                                      null);
      
        // The stack is started with no start arguments, and its net module is cast to
        // LocalAdapter.
        stack = clientStackParams.instantiateStack(this, 
                                                   local, 
                                                   peer);
        startStack(stack, null);
  
        adapter = (LocalAdapter)stack.getNetModule();
      }
      catch (MqttDirectException e)
      {
        Object[] inserts = { NAME, local, peer };
        // The failure is recorded as ffdc 4003; adapter stays null, so connect returns null to the
        // client.
        log.ffdc(4003, inserts, e, true);
      }
    }
    
    return adapter;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return NAME+"@"+brokerName;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.server.Listener#isAccepting()
   */
  public boolean isAccepting()
  {
    // Requires both the started flag and an entry for brokerName in the table.
    return isStarted() && LocalListeners.containsKey(brokerName);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.server.Listener#isPartOfStack()
   */
  public boolean isPartOfStack()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.server.Listener#forceShutdown(com.ibm.mqttdirect.core.Stack)
   */
  protected void forceShutdown(Stack s)
  {
    // Closes both client streams of a running stack; an IOException on either close is ignored, so
    // the second close is still tried.
    if (s.isStarted())
    {
      LocalAdapter localAdapter = (LocalAdapter)s.getNetModule();
      try
      {
        localAdapter.getClientInputStream().close();
      }
      catch (IOException e) {}
      try
      {
        localAdapter.getClientOutputStream().close();
      }
      catch (IOException e) {}
    }
  }

  /**
   * The Broker name this LocalListener accepts connections for.
   */
  protected String brokerName;
}
