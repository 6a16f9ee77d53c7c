package com.ibm.micro.internal.admin.client;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.RemoteBroker;
import com.ibm.micro.internal.admin.BrokerImpl;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.mqttclient.factory.MqttProperties;

/**
 * Represents a remote broker
 */
public class RemoteBrokerImpl extends BrokerImpl implements RemoteBroker {
	
	/** Username */
	private String user;
	
	/** Password */
	private String password;
	
	/**
	 * Instantiates the object using Broker default properties.
	 * 	 
	 * @param address the remote broker address for connection
	 * @throws AdminException
	 */
	protected RemoteBrokerImpl(String address) throws AdminException {
		super(address);
		setHandler(new MQTTAdminHandler(address));
	}

	/**
	 * Instantiates the broker object with the properties provided.
	 * 
	 * @param address the remote broker address for connection
	 * @param mqttProperties Properties for the MQTT connection. 
	 * @throws AdminException
	 */
	public RemoteBrokerImpl(String address, MqttProperties mqttProperties) throws AdminException {
		super(address, mqttProperties);
		setHandler(new MQTTAdminHandler(address,mqttProperties));
	}

	/**
	 * 
	 * @see com.ibm.micro.admin.RemoteBroker#stop(boolean)
	 */
	public void stop(boolean quiesce) throws AdminException{
		AdminRequest req = new AdminRequest((byte) 1, (byte) 5, (byte) 0);
		req.addProperty(new BooleanAdminProperty("Quiesce",quiesce));
		getHandler().sendAdminRequest(req);
		logoff();
	}

	/**
	 * 
	 * @see com.ibm.micro.admin.RemoteBroker#restart()
	 */
	public void restart() throws AdminException {
		// Remote admin broker restart 
		AdminRequest req = new AdminRequest((byte) 1, (byte) 6, (byte) 0);
		getHandler().sendAdminRequest(req);
		logoff();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		logon(user,password);		
	}

	
	/**
	 * @see com.ibm.micro.admin.RemoteBroker#logon(String, String)
	 * 
	 * @param user username of connector
	 * @param password password
	 * @throws AdminException
	 */
	public void logon(String user, String password) throws AdminException{
		this.user = user;
		this.password = password;
		((MQTTAdminHandler)handler).logon(user,password);
	}
	
	/**
	 * @see com.ibm.micro.admin.RemoteBroker#logoff()
	 * @throws AdminException
	 */
	public void logoff() throws AdminException{
		((MQTTAdminHandler)handler).logoff();
	}
}
