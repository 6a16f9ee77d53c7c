/*
 * Models a persisted subscription that records the topic, selector, context, durability and
 * no-local flag, and names the queue its messages go to. The factories derive that queue name from
 * the originating id and optional context, start the reference count at 1, allocate the
 * subscription in the store and add it to the transaction. The owning client is kept as an
 * object-manager `Token` and resolved only when asked for. A transient queue handle can be
 * attached at run time but is not persisted.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.internal.clients.ClientInformation;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Subscription;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

import java.util.Hashtable;

public class SubscribeMessageImpl
  extends ManagedSubscription
  implements Subscription
{
  private static final long serialVersionUID = 200L;
  /**
   * Transient, so it is null after reload until `setQueueHandle` is called again.
   */
  private transient QueueHandle queueHandle = null;
  
  private boolean durable;
  
  private String topic;
  private String context;
  private String selector;
  /**
   * Storing the token rather than the `ClientInformation` itself means `getClientInformation` must
   * resolve it through the object manager.
   */
  private Token clientInfoToken;
  private String queueName = null;
  private boolean noLocal = false;
  
  public static Subscription createSubcription(String originatingId, boolean durable, String topic, int qos, int priority, boolean nl, Hashtable properties, String selector, String context, ClientInformation clientInfo, Transaction transaction, ObjectStore objectStore)
    throws BrokerException
  {
    // For example, originating id `c1` gives `$SYS.c1`, and with context `x` the name becomes
    // `$SYS.c1.x`; a null context leaves the plain name.
    String subQueueName = "$SYS." + originatingId;
    
    if (context == null) {
      return createSubcription(originatingId, durable, topic, qos, priority, nl, subQueueName, properties, selector, context, clientInfo, transaction, objectStore);
    }
    
    return 
      createSubcription(originatingId, durable, topic, qos, priority, nl, subQueueName + "." + context, properties, selector, context, clientInfo, transaction, objectStore);
  }
  
  /**
   * Takes the queue name as given, so callers can supply a name with or without the `$SYS.`
   * prefix; `getQueueName` adds it when missing.
   */
  public static Subscription createSubcription(String originatingId, boolean durable, String topic, int qos, int priority, boolean nl, String qName, Hashtable properties, String selector, String context, ClientInformation clientInfo, Transaction transaction, ObjectStore objectStore)
    throws BrokerException
  {
    SubscribeMessageImpl sm = null;
    
    try
    {
      ManagedInteger refCount = 
        new ManagedInteger(transaction, objectStore, 1);
      sm = new SubscribeMessageImpl(originatingId, durable, topic, qos, priority, nl, qName, properties, selector, context, clientInfo, refCount);









      objectStore.allocate(sm);
      transaction.add(sm);
      return sm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  private SubscribeMessageImpl(String originatingId, boolean durable, String topic, int qos, int priority, boolean noLocalFlag, String outBoundQueueName, Hashtable properties, String selector, String context, ClientInformation clientInfo, ManagedInteger referenceCount)
  {
    super(originatingId, qos, priority, properties, referenceCount);
    this.durable = durable;
    this.topic = topic;
    this.selector = selector;
    this.context = context;
    this.noLocal = noLocalFlag;
    this.queueName = outBoundQueueName;
    

    // `clientInfo` must be non-null, because its token is read here.
    this.clientInfoToken = clientInfo.getToken();
  }
  
  public int getMessageType()
  {
    return 2;
  }
  
  public boolean isDurable()
  {
    return this.durable;
  }
  
  public String getTopic()
  {
    return this.topic;
  }
  
  public String getContext()
  {
    return this.context;
  }
  

  /**
   * Any failure to resolve the stored token is wrapped with the originating id as the insert.
   */
  public ClientInformation getClientInformation() throws BrokerException
  {
    try
    {
      return 
        (ClientInformation)this.clientInfoToken.getManagedObject();
    } catch (ObjectManagerException e) {
      throw new BrokerException(1001L, 
        new Object[] { getOriginatingId() }, 
        e);
    }
  }
  
  /**
   * A subscription carries no payload, so this is always null.
   */
  public PayloadBuffer getPayload()
  {
    return null;
  }
  
  /**
   * Produces `sub[id:topic:selector:qos:context]`, where a null selector or context appears as the
   * text `null`.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("sub[");
    sb.append(getOriginatingId());
    sb.append(":");
    sb.append(getTopic());
    sb.append(":");
    sb.append(getSelector());
    sb.append(":");
    sb.append(getQos());
    sb.append(":");
    sb.append(getContext());
    sb.append("]");
    
    return sb.toString();
  }
  
  /**
   * Copies durability, topic, context, selector and the client token from the other subscription,
   * after the superclass copies its own state.
   */
  public void becomeCloneOf(ManagedObject clonable)
  {
    super.becomeCloneOf(clonable);
    SubscribeMessageImpl sub = (SubscribeMessageImpl)clonable;
    this.durable = sub.isDurable();
    this.topic = sub.getTopic();
    this.context = sub.getContext();
    this.selector = sub.getSelector();
    this.clientInfoToken = sub.clientInfoToken;
  }
  
  public String getSelector()
  {
    return this.selector;
  }
  
  public boolean isNoLocal()
  {
    return this.noLocal;
  }
  
  /**
   * With the stored name `c1` this returns `$SYS.c1`, and a name already prefixed, like
   * `$SYS.c1.x`, is returned unchanged; `queueName` must be non-null.
   */
  public String getQueueName()
  {
    if (this.queueName.startsWith("$SYS.")) {
      return this.queueName;
    }
    return "$SYS." + this.queueName;
  }
  
  public void setQueueHandle(QueueHandle queueHandle) {
    this.queueHandle = queueHandle;
  }
  
  public QueueHandle getQueueHandle() {
    return this.queueHandle;
  }
}
