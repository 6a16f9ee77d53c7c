/*
 * Gives one entry point for broker operations and hands them to two back ends. A
 * LocalBrokerFactory serves brokers on this machine: create, exists, list, lookup by name and
 * delete. A RemoteBrokerFactory serves brokers reached by address. Each back end is built on first
 * use and kept in a field. If construction throws anything, the error is wrapped in an
 * AdminException and the field stays null, so the next call tries again.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.DuplicateResourceException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.RemoteBroker;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.internal.admin.broker.LocalBrokerFactory;
import com.ibm.micro.internal.admin.client.RemoteBrokerFactory;
import com.ibm.mqttclient.factory.MqttProperties;

public class BrokerFactoryImpl implements BrokerFactory {

	private static BrokerFactoryImpl singleton = null;
	
	private LocalBrokerFactory lbf = null;
	private RemoteBrokerFactory rbf = null;
		
	private BrokerFactoryImpl() {
	}
	
	/**
	 * @see BrokerFactory#newInstance()
	 */
	public static BrokerFactory newInstance() {
		// Created on the first call; later calls return the same factory and any back ends it has
		// already built.
		if (singleton == null) {
			singleton = new BrokerFactoryImpl();
		}
		return singleton;
	}
	
	private void initializeLocal() throws AdminException {
		try {
			lbf = new LocalBrokerFactory();
		} catch (Throwable t) {
			throw new AdminException("MicroBroker classes are not available", t);
		}	
	}
	
	private void initializeRemote() throws AdminException {
		try {
			rbf = new RemoteBrokerFactory();
		} catch (Throwable t) {
			throw new AdminException("MQTT classes are not available", t);
		}	
	}
		
	/**
	 * @see BrokerFactory#create(BrokerDefinition)
	 */
	public LocalBroker create(BrokerDefinition config) throws AdminException {
		if (lbf == null) {
			initializeLocal();
		}
		// false asks the local factory for a broker without the secure option; createSecureBroker
		// passes true.
		LocalBroker broker = lbf.createBroker(config, false);	
		return broker;
	}
	
	/**
	 * @see BrokerFactory#createSecureBroker(BrokerDefinition, String)
	 */
	public LocalBroker createSecureBroker(BrokerDefinition config, String loginConfig) throws DuplicateResourceException, AdminException {
		if (lbf == null) {
			initializeLocal();
		}
		// This sets a process-wide system property before the secure broker is created, so it also
		// replaces any value already set in this JVM.
		System.setProperty("java.security.auth.login.config", loginConfig);
		LocalBroker broker = lbf.createBroker(config, true);
		return broker;	
	}
	
	/**
	 * @see BrokerFactory#exists(String)
	 */
	public boolean exists(String name) throws AdminException {
		if (lbf == null) {
			initializeLocal();
		}
		return lbf.exists(name);
	}

	/**
	 * @see BrokerFactory#list()
	 */
	public String[] list() throws AdminException {
		if (lbf == null) {
			initializeLocal();
		}
		return lbf.list();
	}

	/**
	 * @see BrokerFactory#getByName(String)
	 */
	public LocalBroker getByName(String name) throws AdminException {
		if (lbf == null) {
			initializeLocal();
		}
		return lbf.getByName(name);
	}

	/**
	 * @see BrokerFactory#getByAddress(String)
	 */
	public RemoteBroker getByAddress(String address) throws AdminException {
		if (rbf == null) {
			initializeRemote();
		}
		return rbf.createRemoteBroker(address);
	}

	/**
	 * @see BrokerFactory#getByAddress(String, MqttProperties)
	 */
	public RemoteBroker getByAddress(String address, MqttProperties mqttProperties) throws ResourceNotFoundException, AdminException {
		if (rbf == null) {
			initializeRemote();
		}
		return rbf.createRemoteBroker(address, mqttProperties);
	}
	
	/**
	 * @see BrokerFactory#delete(String)
	 */
	public void delete(String name) throws AdminException {
		if (name.startsWith("tcp://")) {
			throw new AdminException("A remote broker cannot be deleted.");
		}
		if (lbf == null) {
			initializeLocal();
		}
		lbf.delete(name);
	}

	/**
	 * @see BrokerFactory#createBrokerDefinition(String)
	 */
	public BrokerDefinition createBrokerDefinition(String name) {
		// This constructor reads the microbroker.data and microbroker.port system properties, so
		// the returned defaults depend on the JVM's settings.
		return new BrokerDefinitionImpl(name);
	}
}
