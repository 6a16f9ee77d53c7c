package com.ibm.micro.internal.admin.client;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.RemoteBroker;
import com.ibm.mqttclient.factory.MqttProperties;

/**
 * Remote broker factory, this should be used to connect to a 
 * remote broker.
 */
public class RemoteBrokerFactory {

	/**
	 * Returns a {@link RemoteBroker} for the remote broker referenced by the provided address.
	 * 
	 * @param address address of the remote broker
	 * @return Remote broker object
	 * @throws AdminException
	 */
	public RemoteBroker createRemoteBroker(String address) throws AdminException {
		RemoteBrokerImpl broker = new RemoteBrokerImpl(address);
		return broker;
	};

	/**
	 * Returns a {@link RemoteBroker} for the remote broker referenced by the provided address.
	 * 
	 * @param address address of the remote broker
	 * @param mqttProperties Properties for the MQTT connection. 
	 * @return Remote broker object
	 * @throws AdminException
	 */
	public RemoteBroker createRemoteBroker(String address, MqttProperties mqttProperties) throws AdminException {
		RemoteBrokerImpl broker = new RemoteBrokerImpl(address,mqttProperties);
		return broker;
	};
}
