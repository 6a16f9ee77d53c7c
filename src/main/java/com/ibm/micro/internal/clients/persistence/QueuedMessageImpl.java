/*
 * Models a message queued for a single target client by reusing the publication model, with the
 * target client id stored where a publication keeps its topic and the retained flag fixed to
 * false. The two factories mirror the publication ones: a reference count of 1, allocation in the
 * store, then addition to the transaction, with object-manager failures rethrown as
 * `BrokerException`. Only `MessageProperties` is accepted for properties; the payload can be bytes
 * or a `Serializable` object, and the object form gets the payload-type header set by the
 * superclass constructor.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

import java.io.Serializable;

public class QueuedMessageImpl
  extends PublicationMessageImpl
  implements QueuedMessage
{
  private static final long serialVersionUID = 200L;
  
  public static QueuedMessage createQueuedMessage(String originatingId, String targetClientId, int qos, int priority, MessageProperties properties, PayloadBuffer payload, Transaction transaction, ObjectStore objectStore)
    throws BrokerException
  {
    try
    {
      ManagedInteger refCount = 
        new ManagedInteger(transaction, objectStore, 1);
      QueuedMessageImpl qm = new QueuedMessageImpl(originatingId, targetClientId, qos, priority, properties, payload, refCount);




      // Allocation in the store comes before adding to the transaction, matching the publication
      // factories.
      objectStore.allocate(qm);
      transaction.add(qm);
      return qm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  /**
   * With an object payload the bytes stay null until `getPayload` serialises them on demand.
   */
  public static QueuedMessage createQueuedMessage(String originatingId, String targetClientId, int qos, int priority, MessageProperties properties, Serializable payload, Transaction transaction, ObjectStore objectStore)
    throws BrokerException
  {
    try
    {
      ManagedInteger refCount = 
        new ManagedInteger(transaction, objectStore, 1);
      QueuedMessageImpl qm = new QueuedMessageImpl(originatingId, targetClientId, qos, priority, properties, payload, refCount);




      objectStore.allocate(qm);
      transaction.add(qm);
      return qm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  protected QueuedMessageImpl(String originatingId, String targetClientId, int qos, int priority, MessageProperties properties, PayloadBuffer payload, ManagedInteger refCount) {
    // Passes `targetClientId` into the topic slot and false as retained, so `isOriginalRetained`
    // is always false for queued messages.
    super(originatingId, targetClientId, qos, false, priority, properties, payload, refCount);
  }
  
  protected QueuedMessageImpl(String originatingId, String targetClientId, int qos, int priority, MessageProperties properties, Serializable payload, ManagedInteger refCount) {
    super(originatingId, targetClientId, qos, false, priority, properties, payload, refCount);
  }
  
  /**
   * Returns the target client id that was stored as the topic.
   */
  public String getDestination()
  {
    return super.getTopic();
  }
}
