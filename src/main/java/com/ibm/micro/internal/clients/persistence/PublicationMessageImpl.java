/*
 * Models a persisted publish message that holds its payload as raw bytes (`PayloadBuffer`), as a
 * `Serializable` object, or both, and converts between the two on demand. The static factories
 * build an instance with a reference count of 1, allocate it in the given `ObjectStore` and add it
 * to the transaction. The `MQTT_PAYLOAD_TYPE` property is the shared state that ties the two forms
 * together. It is written when an object payload is supplied and read back to choose how bytes are
 * deserialised. `getPayload` lazily serialises the object into bytes, while `getObjectPayload` and
 * `getMessagePayload` lazily rebuild the object from bytes.
 */
package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.payloads.MessagePayload;
import com.ibm.micro.payloads.MessagePayloadBuffer;
import com.ibm.micro.payloads.MessagePayloadDeSerialisationException;
import com.ibm.micro.payloads.MessagePayloadException;
import com.ibm.micro.payloads.ObjectPayload;
import com.ibm.micro.payloads.PayloadFactory;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Transaction;

import java.io.Serializable;
import java.util.Hashtable;

public class PublicationMessageImpl
  extends AbstractMessage
  implements Publication
{
  private static final long serialVersionUID = 200L;
  /**
   * Keeps the retained flag exactly as it was set at creation, or as copied by `becomeCloneOf`.
   */
  private boolean retained = false;
  private String topic = null;
  /**
   * Byte form of the payload; it may be null while only `objectPayload` is set, and `getPayload`
   * fills it in on first use.
   */
  private PayloadBuffer payload = null;
  /**
   * Transient, so only the byte form and the properties header survive persistence; after reload
   * this is null and is rebuilt from `payload` when asked for.
   */
  private transient Serializable objectPayload = null;
  /**
   * Each of the four factories differs only in the properties type and the payload form, which
   * pick the matching constructor; failures from the object manager are rethrown as
   * `BrokerException` with `originatingId` as the insert.
   */
  public static Publication createPublication(String originatingId, String destination, int qos, boolean retained, int priority, Hashtable properties, PayloadBuffer payload, Transaction transaction, ObjectStore store)
    throws BrokerException
  {
    try
    {
      // The shared reference count starts at 1 and is created under the same transaction as the
      // message.
      ManagedInteger mi = 
        new ManagedInteger(transaction, store, 1);
      PublicationMessageImpl pm = new PublicationMessageImpl(originatingId, destination, qos, retained, priority, properties, payload, mi);





      // The message is allocated in the store before being added to the transaction, so both steps
      // happen within the caller's unit of work.
      store.allocate(pm);
      transaction.add(pm);
      return pm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  public static Publication createPublication(String originatingId, String destination, int qos, boolean retained, int priority, MessageProperties properties, PayloadBuffer payload, Transaction transaction, ObjectStore store)
    throws BrokerException
  {
    try
    {
      ManagedInteger mi = 
        new ManagedInteger(transaction, store, 1);
      PublicationMessageImpl pm = new PublicationMessageImpl(originatingId, destination, qos, retained, priority, properties, payload, mi);





      store.allocate(pm);
      transaction.add(pm);
      return pm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  public static Publication createPublication(String originatingId, String destination, int qos, boolean retained, int priority, Hashtable properties, Serializable payload, Transaction transaction, ObjectStore store)
    throws BrokerException
  {
    try
    {
      ManagedInteger mi = 
        new ManagedInteger(transaction, store, 1);
      PublicationMessageImpl pm = new PublicationMessageImpl(originatingId, destination, qos, retained, priority, properties, payload, mi);





      store.allocate(pm);
      transaction.add(pm);
      return pm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  public static Publication createPublication(String originatingId, String destination, int qos, boolean retained, int priority, MessageProperties properties, Serializable payload, Transaction transaction, ObjectStore store)
    throws BrokerException
  {
    try
    {
      ManagedInteger mi = 
        new ManagedInteger(transaction, store, 1);
      PublicationMessageImpl pm = new PublicationMessageImpl(originatingId, destination, qos, retained, priority, properties, payload, mi);





      store.allocate(pm);
      transaction.add(pm);
      return pm;
    }
    catch (ObjectManagerException ome)
    {
      throw new BrokerException(1804L, 
        new Object[] { originatingId }, 
        ome);
    }
  }
  
  /**
   * Forces the byte form to exist by letting `getPayload` serialise the object payload if the
   * bytes are still null; the return value is not needed.
   */
  public static void serializeObject(Publication publication)
    throws BrokerComponentException
  {
    publication.getPayload();
  }
  
  /**
   * Because `setObjectPayload` nulls the bytes when given a non-null object, a successful call
   * here leaves only the object form set.
   */
  public static void deserializeObject(Publication publication)
    throws BrokerComponentException
  {
    publication.setObjectPayload(convertBytesToMessagePayload(publication));
  }
  
  /**
   * Runs only from the `Serializable` constructors, after the superclass has stored the
   * properties; it creates an empty property set when none was given so the header always has
   * somewhere to go.
   */
  private void setPayloadTypeHeader() {
    if (this.getProperties() == null) {
      Hashtable hashtable = new Hashtable();
      MessageProperties properties = MessagePropertiesProvider.createPropertiesFromObjects(hashtable);
      this.setProperties(properties);
    }
    // The header defaults to 1 when no object was supplied; a `MessagePayload` records its own
    // type, and any other object is marked with 5.
    Byte headerValue = new Byte((byte)1);
    if (this.objectPayload != null) {
      if ((this.objectPayload instanceof MessagePayload)) {
        MessagePayload mp = (MessagePayload)this.objectPayload;
        headerValue = new Byte((byte)mp.getType());
      } else {
        headerValue = new Byte((byte)5);
      }
    }
    this.getProperties().put("MQTT_PAYLOAD_TYPE", headerValue);
  }
  
  /**
   * Returns true only when the header is present and equals 5, the value `setPayloadTypeHeader`
   * writes for objects that are not a `MessagePayload`.
   */
  private boolean isObjectPublication()
  {
    if (this.getProperties() == null) {
      return false;
    }
    if (this.getProperties().get("MQTT_PAYLOAD_TYPE") != null) {
      Byte typeByte = (Byte)this.getProperties().get("MQTT_PAYLOAD_TYPE");
      return typeByte.byteValue() == 5;
    }
    return false;
  }
  
  protected PublicationMessageImpl(String originatingId, String destination, int qos, boolean retained, int priority, Hashtable properties, PayloadBuffer payload, ManagedInteger referenceCount) {
    super(originatingId, qos, priority, properties, referenceCount);
    this.topic = destination;
    this.payload = payload;
    this.retained = retained;
  }
  
  protected PublicationMessageImpl(String originatingId, String destination, int qos, boolean retained, int priority, MessageProperties properties, PayloadBuffer payload, ManagedInteger referenceCount) {
    super(originatingId, qos, priority, properties, referenceCount);
    this.topic = destination;
    this.payload = payload;
    this.retained = retained;
  }
  
  /**
   * The object constructors leave `payload` null, so the bytes are produced later by `getPayload`.
   */
  protected PublicationMessageImpl(String originatingId, String destination, int qos, boolean retained, int priority, Hashtable properties, Serializable payload, ManagedInteger referenceCount)
  {
    super(originatingId, qos, priority, properties, referenceCount);
    this.topic = destination;
    this.objectPayload = payload;
    this.retained = retained;
    setPayloadTypeHeader();
  }
  
  protected PublicationMessageImpl(String originatingId, String destination, int qos, boolean retained, int priority, MessageProperties properties, Serializable payload, ManagedInteger referenceCount) {
    super(originatingId, qos, priority, properties, referenceCount);
    this.topic = destination;
    this.objectPayload = payload;
    this.retained = retained;
    setPayloadTypeHeader();
  }
  
  public int getMessageType()
  {
    return 1;
  }
  
  public boolean isOriginalRetained()
  {
    return this.retained;
  }
  
  public String getTopic()
  {
    return this.topic;
  }
  
  public synchronized void setPayload(PayloadBuffer payload)
  {
    this.payload = payload;
  }
  
  /**
   * Serialises the object on first call by way of `getMessagePayload`, so a plain object is
   * wrapped by `PayloadFactory` first; the result is cached in `payload` until `setObjectPayload`
   * clears it.
   */
  public synchronized PayloadBuffer getPayload() throws BrokerComponentException {
    if ((this.payload == null) && (this.objectPayload != null)) {
      try
      {
        MessagePayloadBuffer buff = getMessagePayload().serialize();
        this.payload = new PayloadBuffer(buff.payload, buff.offset);
      } catch (MessagePayloadException e) {
        throw new BrokerComponentException(e);
      }
    }
    return this.payload;
  }
  
  /**
   * A non-null object replaces the bytes, which keeps the two forms from disagreeing; passing null
   * keeps the existing bytes.
   */
  public synchronized void setObjectPayload(Serializable object) {
    this.objectPayload = object;
    if (this.objectPayload != null) {
      this.payload = null;
    }
  }
  
  /**
   * Deserialises only when the header marks a plain object (5), the object is not loaded yet and
   * bytes exist; an `ObjectPayload` wrapper is unwrapped, so callers get back the object they
   * originally set.
   */
  public Serializable getObjectPayload() throws BrokerComponentException {
    boolean isObject = isObjectPublication();
    if ((isObject) && (this.objectPayload == null) && (this.payload != null)) {
      deserializeObject(this);
    }
    if ((this.objectPayload instanceof ObjectPayload)) {
      return ((ObjectPayload)this.objectPayload).getObject();
    }
    return 
      this.objectPayload;
  }
  
  /**
   * The transient object payload is copied as well as the persisted fields, so the clone keeps an
   * already decoded object.
   */
  public synchronized void becomeCloneOf(ManagedObject clonable)
  {
    super.becomeCloneOf(clonable);
    PublicationMessageImpl otherPub = (PublicationMessageImpl)clonable;
    this.payload = otherPub.payload;
    this.retained = otherPub.isOriginalRetained();
    this.topic = otherPub.getTopic();
    setProperties(otherPub.getProperties());
    this.objectPayload = otherPub.objectPayload;
  }
  
  /**
   * Builds a new message in the target store and transaction from this one's fields, passing
   * `payload` as it is.
   */
  public Message copy(ObjectStore objectStore, Transaction transaction)
    throws BrokerComponentException
  {
    try
    {
      Publication publication = createPublication(super.getOriginatingId(), 
        this.topic, 
        super.getQos(), 
        this.retained, 
        super.getPriority(), 
        super.getProperties(), 
        this.payload, 
        transaction, 
        objectStore);
      
      // Setting the object on the copy nulls the copy's bytes, leaving it to re-serialise when
      // `getPayload` is next called.
      if (this.objectPayload != null) {
        publication.setObjectPayload(this.objectPayload);
      }
      return publication;
    } catch (BrokerException be) {
      throw new BrokerComponentException(be);
    }
  }
  
  /**
   * A non-`MessagePayload` object is wrapped in a new `ObjectPayload` on every call and not
   * cached. With no object set, the bytes are decoded and the result cached in `objectPayload`;
   * this path needs `payload` to be non-null.
   */
  public synchronized MessagePayload getMessagePayload()
    throws BrokerComponentException
  {
    if (this.objectPayload != null)
    {
      if ((this.objectPayload instanceof MessagePayload)) {
        return (MessagePayload)this.objectPayload;
      }
      return 
        
        PayloadFactory.createObjectPayload(
        this.objectPayload);
    }
    
    this.objectPayload = convertBytesToMessagePayload(this);
    return (MessagePayload)this.objectPayload;
  }
  
  private static MessagePayload convertBytesToMessagePayload(Publication pub) throws BrokerComponentException {
    // Without properties or a header, the bytes are decoded as type 1, the same default
    // `setPayloadTypeHeader` writes.
    int payloadTypeConstant = 1;
    if (pub.getProperties() != null) {
      Byte messageType = (Byte)pub.getProperties().get("MQTT_PAYLOAD_TYPE");
      if (messageType != null) {
        payloadTypeConstant = messageType.byteValue();
      }
    }
    try {
      // `getPayload` is called twice, once for the array and once for the offset; the resulting
      // buffer starts decoding at that offset.
      MessagePayload thePayload = 
        PayloadFactory.deSerialisePayload(
        payloadTypeConstant, 
        new MessagePayloadBuffer(pub
        .getPayload().payload, pub.getPayload().offset));

      return thePayload;
    } catch (MessagePayloadDeSerialisationException e) {
      throw new BrokerComponentException(e);
    }
  }
}
