package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Broker;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.MessagingEngine;
import com.ibm.micro.admin.Persistence;
import com.ibm.micro.admin.PublishSubscribeEngine;
import com.ibm.micro.admin.Trace;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.internal.bridge.BridgeImpl;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.mqttclient.factory.MqttProperties;

/**
 * Representation of a broker from an administration perspective.
 * <p>This implementation relies on an AdminHandler implementation to send administration requests 
 * and receive responses.</p>
 * <p>See the documentation for {@link Broker}.</p>.
 *
 */
public class BrokerImpl implements Broker {

	// Address for the broker
	protected String address = null;
	// MQTT properties for managing remote access to a broker
	private MqttProperties mqttProperties = null;
	// Admin request handler used to exchange messages with broker
	protected AdminHandler handler = null;
	
	private CommunicationsImpl comms = null;
	private MessagingEngineImpl messagingEngine = null;
	private TraceImpl trace = null;
	private BridgeImpl bridge = null;
	
	/**
	 * Default constructor.
	 */
	protected BrokerImpl() {
	}
	
	/**
	 * Creates a broker with the given address.
	 */	
	protected BrokerImpl(String address) throws AdminException {
		this.address = address;			
	}
	
	/**
	 * Creates a broker with the given address and MQTT properties.
	 */
	public BrokerImpl(String address, MqttProperties mqttProperties) {
		this.address = address;
		this.mqttProperties = mqttProperties;			
	}

	/**
	 * @return the AdminHandler which can be used to issue administration requests to this broker.
	 */
	protected AdminHandler getHandler() throws AdminException {
		return handler;
	}

	/**
	 * Sets the AdminHandler to be used to issue requests to this broker.
	 * @param handler
	 */	
	protected void setHandler(AdminHandler handler) throws AdminException {
    	 // Note: this.handler is used for requests to the broker
         this.handler = handler;
         // Set handler for existing facets
         if (bridge != null) {
        	// Facets created earlier keep their own handler reference, so each existing one is
        	// updated; facets created later pick up the new handler.
        	bridge.setAdminHandler(handler);
         }
         if (comms != null) {
        	// Communications is rebound to this broker as well as to the handler.
        	comms.setBroker(this);
        	comms.setAdminHandler(handler);
         }
         if (messagingEngine != null) {
        	 messagingEngine.setAdminHandler(handler);
         }
         if (trace != null) {
        	 trace.setAdminHandler(handler);
         }
	}
	
	/**
	 * @see Broker#getName()
	 */
	public String getName() throws AdminException {
		// Each request is built from three byte codes and the answer is read by property name; the
		// codes and the name must match what the broker side expects.
		AdminRequest req = new AdminRequest((byte) 1, (byte) 0, (byte) 1);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getStringProperty("Name");		
	}	

	/**
	 * @see Broker#getBridge()
	 */	
	public Bridge getBridge() throws AdminException {
		if (bridge == null) {
			// Created with the handler current at this moment; setHandler later updates it.
			bridge = new BridgeImpl(getHandler());
		}
		return bridge;
	}
	
	/**
	 * @see Broker#getCommunications()
	 */
	public Communications getCommunications() throws AdminException {
		if (comms == null) {
			comms = new CommunicationsImpl(this);
		}
		return comms;
	}

	/**
	 * @see Broker#getVersion()
	 */	
	public String getVersion() throws AdminException {
		// Reference to the broker to check its properties
		AdminRequest req = new AdminRequest((byte) 1, (byte) 0, (byte) 0);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getStringProperty("Version");
	}

	/**
	 * @see Broker#getUptime()
	 */	
	public long getUptime() throws AdminException {
		// Reference to the broker to check its properties
		AdminRequest req = new AdminRequest((byte) 1, (byte) 0, (byte) 5);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("Uptime");
	}

	/**
	 * @see Broker#getPersistence()
	 */
	public Persistence getPersistence() throws AdminException {
		// Unlike the other facets this one is not cached, so each call builds a new object with
		// the current handler.
		return new PersistenceImpl(getHandler());
	}
	
	/**
	 * @see Broker#getMessagesSent()
	 */	
	public long getMessagesSent() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 1);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("PubsSent");	
	}

	/**
	 * @see Broker#getMessagesReceived()
	 */	
	public long getMessagesReceived() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 0);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("PubsRec");		
	}

	/**
	 * @see Broker#getBytesSent()
	 */	
	public long getBytesSent() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 5);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("BytesSent");
		}

	/**
	 * @see Broker#getBytesReceived()
	 */	
	public long getBytesReceived() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 4);
		AdminResponse response = getHandler().processAdminRequest(req);	
		return response.getLongProperty("BytesRec");		
	}

	/**
	 * @see Broker#getPubSubMessagesSent()
	 */	
	public long getPubSubMessagesSent() throws AdminException {
		// Reference to the broker pub/sub engine to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 21);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("PubSubPubsSent");		
	}

	/**
	 * @see Broker#getPubSubMessagesReceived()
	 */	
	public long getPubSubMessagesReceived() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 20);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("PubSubPubsRec");
	}

	/**
	 * @see Broker#getPubSubBytesSent()
	 */	
	public long getPubSubBytesSent() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 23);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("PubSubBytesSent");
	}

	/**
	 * @see Broker#getPubSubBytesReceived()
	 */	
	public long getPubSubBytesReceived() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 22);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("PubSubBytesRec");
		}

	/**
	 * @see Broker#getQueueMessagesSent()
	 */	
	public long getQueueMessagesSent() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 26);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("QueueMessagesSent");
	}
				
	/**
	 * @see Broker#getQueueMessagesReceived()
	 */	
	public long getQueueMessagesReceived() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 25);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("QueueMessagesRec");	
	}
				
	/**
	 * @see Broker#getQueueBytesSent()
	 */	
	public long getQueueBytesSent() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 28);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("QueueBytesSent");
	}
				
	/**
	 * @see Broker#getQueueBytesReceived()
	 */	
	public long getQueueBytesReceived() throws AdminException {
		// Reference to the broker to check its attributes
		AdminRequest req = new AdminRequest((byte) 4, (byte) 0, (byte) 27);
		AdminResponse response = getHandler().processAdminRequest(req);
		return response.getLongProperty("QueueBytesRec");	
	}

	/**
	 * @see Broker#getPublishSubscribeEngine()
	 */
	public PublishSubscribeEngine getPublishSubscribeEngine() throws AdminException {
		// The messaging engine serves as the publish/subscribe engine, so both getters return the
		// same cached object.
		return getMessagingEngine();
	}

	/**
	 * @see Broker#getMessagingEngine()
	 */
	public MessagingEngine getMessagingEngine() throws AdminException {
		if (messagingEngine == null) {
			// Reads the handler field directly rather than getHandler, so a subclass override of
			// getHandler is bypassed here.
			messagingEngine = new MessagingEngineImpl(handler, this);
		}
		return messagingEngine;
	}
	
	/**
	 * @see Broker#getTrace()
	 */
	public Trace getTrace() throws AdminException {
		if (trace == null) {
			trace = new TraceImpl(getHandler());
		}
		return trace; 
	}
	
	/**
	 * @see Broker#getDefinition()
	 */
	public BrokerDefinition getDefinition() throws AdminException {
		AdminRequest req = new AdminRequest((byte) 1, (byte) 0, (byte) 6);
		AdminResponse response = getHandler().processAdminRequest(req);
		AdminProperties props = response.getAdminPropertiesProperty("Definition");
		// The returned definition reflects only the broker's reported properties; see the
		// AdminProperties constructor for which fields keep defaults.
		return new BrokerDefinitionImpl(props);
	}
}
