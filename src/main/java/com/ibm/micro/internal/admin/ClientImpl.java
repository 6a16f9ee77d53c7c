/*
 * Gives an administrative view of one broker client, holding only its identifier and an
 * AdminHandler. Each query builds an AdminRequest from three byte codes, attaches the identifier
 * as ClientId and passes it to processAdminRequest. It then reads one or more named properties
 * from the response. Nothing is cached, so every call except getName is a separate round trip and
 * reflects the broker at that moment. disconnect and flush send commands and ignore the response.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Client;
import com.ibm.micro.admin.Subscription;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implementation of the broker's client administration. Each request is
 * built from a target, a request type and a command code.
 */
public class ClientImpl implements Client {
  /**
   * Client identifier sent as the ClientId property on every request; it is fixed at construction
   * and never refreshed from the broker.
   */
  private String  		name;
  private AdminHandler	handler;
  
  /**
   * Stores the name and handler without sending any request, so nothing checks that the client
   * exists until a method calls the handler.
   */
  protected ClientImpl(String name, AdminHandler handler) {
    this.name = name;
    this.handler = handler;
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getProtocol()
   */
  public String getProtocol() throws AdminException {
	// Sends the same three codes as getProtocolVersion but reads a different property, so asking
	// for both takes two separate requests.
	AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 7);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	return response.getStringProperty("Protocol");    
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getProtocolVersion()
   */
  public String getProtocolVersion() throws AdminException {
	AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 7);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	return response.getStringProperty("Version");
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getName()
   */
  public String getName() throws AdminException {
	// Answers from the stored field with no request, unlike every other getter here.
	return name;
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#isConnected()
   */
  public boolean isConnected() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 11);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	return response.getBooleanProperty("Connected");
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getLastActivityTime()
   */
  public String getLastActivityTime() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 6);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	// Date treats Time as milliseconds since the epoch, and toString formats it in the JVM's
	// default time zone, so the same instant can print differently on different hosts.
	long time = response.getLongProperty("Time");
	
	Date date = new Date(time);
	
	return date.toString();
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getConnectionTime()
   */
  public String getConnectionTime() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 5);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	// Same conversion as getLastActivityTime; only the third request code differs, 5 instead of 6.
	long time = response.getLongProperty("Time");
	
	Date date = new Date(time);
	
	return date.toString();
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getNumberOfQueuedMessages()
   */
  public int getNumberOfQueuedMessages() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 9);
	
	request.addProperty(new StringAdminProperty("ClientId",name));

	AdminResponse response = handler.processAdminRequest(request);
	
	// The long Depth value is narrowed by the cast, which keeps only its low 32 bits.
	return (int)response.getLongProperty("Depth");
    
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getNumberOfInFlightMessages()
   */
  public int getNumberOfInFlightMessages() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 8);
	
	request.addProperty(new StringAdminProperty("ClientId",name));

	AdminResponse response = handler.processAdminRequest(request);
	
	int sendsInDoubt = (int)response.getLongProperty("SendInDoubt");
	int rcvsInDoubt = (int)response.getLongProperty("RcvdInDoubt");
	
    // Each in-doubt count is narrowed to int and then added, so a SendInDoubt of 2 and a
    // RcvdInDoubt of 3 give 5.
    return (rcvsInDoubt+sendsInDoubt);
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getNumberOfSubscriptions()
   */
  public int getNumberOfSubscriptions() throws AdminException {
    // Shares its first code, 4, with getSubscriptions, but returns the broker's NumSubs count
    // directly instead of counting sub_N entries.
    AdminRequest request =	
		new AdminRequest(
				(byte) 4,
				(byte) 0,
				(byte) 6);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	return response.getIntProperty("NumSubs");	
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#isCleanSession()
   */
  public boolean isCleanSession() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 10);
	
	request.addProperty(new StringAdminProperty("ClientId",name));

	AdminResponse response = handler.processAdminRequest(request);
	
    return response.getBooleanProperty("Durable");
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#getSubscriptions()
   */
  public Subscription[] getSubscriptions() throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 4,
				(byte) 0,
				(byte) 2);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	
	AdminResponse response = handler.processAdminRequest(request);
	
	String topic;

	// Indexing starts at zero and stops at the first gap: if sub_0 and sub_2 are present but sub_1
	// is absent, only sub_0 is returned, and with no sub_0 the result is an empty array.
	int counter = 0;
	AdminProperties sub;
	
	ArrayList gotSubs = new ArrayList();

	// subscriptions are returned as "sub_0", "sub_1", ... until one is missing
	while((sub=response.getAdminPropertiesProperty("sub_" + counter)) != null) {
	  topic = sub.getStringProperty("Topic");
	  String clientID = sub.getStringProperty("ClientId");
	  String context = sub.getStringProperty("Context");
	  int qOS = sub.getIntProperty("QOS");
		
	  // Each SubscriptionImpl shares this client's handler and takes its client id from the nested
	  // entry, not from the name field.
	  Subscription gotSub = new SubscriptionImpl(handler, topic, clientID, context, qOS);

	  gotSubs.add(gotSub);
	  counter++;
	}

	return (Subscription[])(gotSubs.toArray(new Subscription[gotSubs.size()]));
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#disconnect(boolean)
   */
  public void disconnect(boolean flush) throws AdminException {
    AdminRequest request =	
		new AdminRequest(
				(byte) 3,
				(byte) 5,
				(byte) 3);
	
	request.addProperty(new StringAdminProperty("ClientId",name));
	// Flush travels in the same request as ClientId; no response property is read, so completion
	// means only that processAdminRequest returned without throwing.
	request.addProperty(new BooleanAdminProperty("Flush", flush));
	
	handler.processAdminRequest(request);
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.admin.Client#flush()
   */
  public void flush() throws AdminException {
    AdminRequest request =	
			new AdminRequest(
					(byte) 3,
					(byte) 3,
					(byte) 4);
		
		request.addProperty(new StringAdminProperty("ClientId",name));

		handler.processAdminRequest(request);
  }

}
