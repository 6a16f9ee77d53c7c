package com.ibm.micro.internal.admin.client;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerNotConnectedException;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.mqttclient.MqttCallback;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.MqttNotConnectedException;
import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttclient.v3.internal.factory.PredefinedProtocolStacks;

import java.util.Hashtable;

public class MQTTAdminHandler extends AdminHandler implements MqttCallback {
	
	/** MQTT Properties */
	private MqttProperties mqttProperties = null;
	
	/** MQTT Client */
	private MqttClient mqttClient = null;
	
	/** Flag for logged on */
	private boolean loggedOn = false;
	
	/** Flag for connection */
	private boolean connected = false;
	
	/** Channel name */
	private String channelName; 

	/** System topic name */
	private String systemTopic = "$SYS/sys";
	
	/** Address of the broker */
	private String address;
	
	/** Client ID */
	private String mqttClientId = null;
	
	/** Retry interval */
	private int CONNECT_RETRY_INTERVAL = 5000; // 5 seconds
	
	/** Number of retries  */
	private int CONNECT_RETRY_COUNT = 5;
	
	/** Time limit for the timeout */
	private int TIMEOUT_INTERVAL = 20000; // 20 seconds
	
	/** ID of the message */
	private int AdminMsgID = 0;
	
	/** Lock used to wait for command responses */
	private Object lock = new Object();
	
	/** Byte array to hold the current response */
	byte[] currentResponseMessage = null;
	
	/** Username for administration */
	private String user = null;
	
	/** password for administration */
	private String password = null;
	

	/** Flag to know if client is listening for reply */
	private boolean waitingForResponse = false;

	/**
	 * Constructor
	 * 
	 * @param address target broker address used to connect
	 * @throws AdminException 
	 */
	public MQTTAdminHandler(String address) throws AdminException {
		this.address = address;
	}

	/**
	 * Constructor
	 * 
	 * @param address target broker address used to connect
	 * @param properties properties for the MQTT connection
	 */
	public MQTTAdminHandler(String address, MqttProperties properties) {
		this.address =address;
		this.mqttProperties = properties;
	}
	
	/**
	 * Notifies the application that a message has been received from the broker.
	 * 
	 * @param topic The name of the topic on which the message was published
	 * @param message The payload of the message.
	 * @param qos The quality of service (qos) of the publication.
	 * @param retain Indicates whether or not this message was retained by the
	 * broker.
	 * @param msgId The message identifier.
	 * @return Flag to indicate whether the message is a management message. If the flag is true
	 * no further processing is done on the message.
	 */
	public boolean publishArrived(String topic, MqttPayload message, byte qos, boolean retain, int msgId) {
		boolean gotMsg = false;		
		currentResponseMessage = message.getTrimmedBuffer();
		synchronized (lock) {
			lock.notify();
		}
		gotMsg = true;
		return gotMsg;
	}

	/**
	 * If connection fails with the broker this method will be called. 
	 * Connection to the same broker is retried with the original MQTT client id.
	 * 
	 * @param cause
	 */
	public void connectionLost(Throwable cause) {

		connected = false;

		if(waitingForResponse){
			synchronized (lock){
				lock.notify();
			}
		} else {
			reconnect();
		}
		
		// Log back on after reconnecting.
		if (isConnected() && loggedOn){
			channelName = null;
			loggedOn = false;
			try {
				logon(user, password);
				loggedOn = true;
			} catch (AdminException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Retries the connection to the broker a limited number of times.
	 */
	protected void reconnect() {
		int retryCount = CONNECT_RETRY_COUNT;
		while (!isConnected() && retryCount > 0) {
			retryCount--;
			try {
				mqttClient.connect();
				connected = true;
			} catch (MqttException e) {
				try {
					// Wait a bit before we try again
					Thread.sleep(CONNECT_RETRY_INTERVAL);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void logon(String user, String password) throws AdminException {
		if(loggedOn && mqttClient != null && isConnected()){
			return;
		}
		
		loggedOn = false;

		try {
			if (mqttClient == null) {
				this.user = user;
				this.password = password;
				initialise();
			}
			if ((!isConnected()) && (mqttClient != null)) {
				mqttClient.connect();
				connected = true;
			}
			establishChannel();
			// Send logon command to confirm we are connected to the broker
			AdminRequest request = new AdminRequest((byte) 0, (byte) 10, (byte) 0);
			request.addProperty(new StringAdminProperty("AdminUser",user));
			request.addProperty(new StringAdminProperty("AdminPwd",password));
			processAdminRequest(request);
			loggedOn = true;

		}catch (MqttNotConnectedException e) {
			throw new ResourceNotFoundException(address, e);
		}catch (MqttException exception) {
			throw new AdminException("Error in creating the BrokerAdmin object", exception);
		} 
	}
	
	/**
	 * Sends a logoff request and disconnects from the broker.
	 * 
	 * @throws AdminException
	 */
	public void logoff() throws AdminException {
		
		if (connected) {
			try {
				AdminRequest request = new AdminRequest((byte) 0, (byte) 11, (byte) 0);
				sendAdminRequest(request);
			} catch (AdminException exception){
			}
		}

		// Release the MQTT client.
		loggedOn = false;

		try {
			if (mqttClient != null) {
				mqttClient.disconnect();
			}
			mqttClient = null;
		} catch (MqttException exception) {
			throw new AdminException("Error occurred while disconnecting from the broker", exception);
		}
		
		connected = false;
		channelName = null;
	}
	
	/**
	 * Opens an admin channel on the broker and remembers its topic name.
	 */
	private void establishChannel() throws AdminException {
		channelName = null;
		
		byte[] msg = sendCommand("open channel".getBytes());
		channelName = new String(msg);
	}

	/**
	 * 
	 * @param message
	 * @throws AdminException
	 */
	protected void publish(String message) throws AdminException {
		publish(message.getBytes());
	}
	
	/**
	 * Publishes the message on the channel topic, or on the system topic if no channel is open.
	 * 
	 * @param message
	 * @throws AdminException
	 */
	protected void publish(byte[] message) throws AdminException {

		String topic = null;

		if (channelName != null)
			topic = channelName;
		else
			topic = systemTopic;

		if (!isConnected())
			throw new BrokerNotConnectedException("The admin interface is not connected to the broker.  Please logon and try again.");
		
		MqttPayload payload = new MqttPayload(message,0);

		try {
			mqttClient.publish(topic, payload, (byte)0, false);
		} catch(MqttNotConnectedException e){
			throw new BrokerNotConnectedException("Admin client not connected", e);
		} catch (MqttException e) {
			throw new BrokerNotConnectedException("Error with admin client", e);
		}
	}

	/**
	 * This method returns an MQTT compatible client id.
	 * 
	 * @return Mqtt Client Identifier
	 */
	private String getMQTTClientId() {
		
		if (mqttClientId == null) {
			String prefix = "Admin-";
			String middle = "";
			String credentials = "";
			int randomNumberLength = 6;
			
			if (address.startsWith("tls://") && null!=user && null!=password ){
				// we now have a very small number of chars to play with so we'll throw in the names using TLS auth
				credentials = new StringBuffer().append(":").append(user).append(":").append(password).toString();
				int diff = 23 - (prefix.length() + randomNumberLength + credentials.length());
				if ( diff<=0 ){
					prefix = "A";
					randomNumberLength = 4;
				}
			}

			String randomizedString = String.valueOf( System.currentTimeMillis() + (new Double(Math.random()*10000).intValue()));
			int length = randomizedString.length();
			if(length > randomNumberLength){
				middle = randomizedString.substring(length-randomNumberLength,length);
			} else {
				middle = randomizedString;
			}
			mqttClientId = new StringBuffer().append(prefix).append(middle).append(credentials).toString();
		}
		return mqttClientId;
	}

	/**
	 * Returns the state of the mqtt client
	 * 
	 * @return 
	 */
	private boolean isConnected() {
		return connected;
	}
	
	/**
	 * Configure the client with the default if none are supplied.
	 * 
	 * @throws MqttException
	 */
	private void initialise() throws MqttException {
			// Use Broker specific finite automaton
			PredefinedProtocolStacks.setClientModule(
					(brokerMqttClientModuleClass == null) 
							?(brokerMqttClientModuleClass = classForName("com.ibm.micro.internal.admin.client.BrokerMqttClientModule")) 
							: brokerMqttClientModuleClass);
			// Use default properties, unless a properties object was provided in 
			// in the constructor

			if (null == mqttProperties) {
				mqttProperties = new MqttProperties();
			}
			
			Hashtable presets = new Hashtable();
			
			mqttProperties.copyProperties(presets);

			// Cleaning the broker context is the default for the Admin client.
			mqttProperties.setCleanStart(true);

			if (!presets.containsKey("keepalivesecs")) {
				// Only set a keep alive if the user has not provided one
				mqttProperties.setKeepAliveInterval((short) 90);
			}

			mqttClient = MqttClientFactory.INSTANCE.createMqttClient(getMQTTClientId(), address, mqttProperties);
			mqttClient.registerCallback(this);			
	}

	/**
	 * Disconnect from the broker.
	 */
	public void disconnect() {
		loggedOn = false;
		connected = false;
		try {
			logoff();
		} catch (AdminException e) {
		}
		try {
			if(mqttClient != null){
				mqttClient.disconnect();
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sends a command to the broker and waits for the response.
	 * 
	 * @param data
	 * @return
	 * @throws AdminException
	 */
	protected byte[] sendCommand(byte[] data) throws AdminException {
		byte[] response = null;
		currentResponseMessage = null;

		publish(data);

		try {
			synchronized (lock) {
				if (currentResponseMessage == null) {
					waitingForResponse = true;
					lock.wait(TIMEOUT_INTERVAL);
				}
			}
		} catch (InterruptedException ie) {
		}
		waitingForResponse = false;
		if (currentResponseMessage != null) {
			response = currentResponseMessage;
		}else{
			if(isConnected()){
				disconnect();
				throw new AdminException("Request timed out");
			} else {
				throw new BrokerNotConnectedException("Connection Lost");
			}
		}
		return response;
	}

	protected void internalProcessRequest(AdminRequest request, AdminResponse response) throws AdminException {
		if (response == null) {
			// Just send the request byte array and forget it.
			publish(request.toByteArray());
		} else {
			byte[] responseData = sendCommand(request.toByteArray());
			response.restore(responseData);
		}
	}
	
	static Class brokerMqttClientModuleClass;	// initially null
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
