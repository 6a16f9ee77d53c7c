/*
 * Declares the broker's communications manager. It creates broker connections, either from
 * StackParameters or without any, and manages protocol stacks. A stack is added from a
 * StackManager, a description string and a parameter Hashtable, and is then started, stopped and
 * removed by name. Every method reports failure by throwing BrokerComponentException.
 */
package com.ibm.micro.spi;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.internal.interfaces.MicroBrokerComponent;
import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.AlreadyRegisteredException;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.spi.StackManagerFactory;
import com.ibm.micro.spi.StackManagerRegistry;
import com.ibm.micro.trace.core.Trace;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.server.ServerCommsManager;
import java.io.IOException;
import java.io.Writer;
import java.net.BindException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The broker's communications: the protocol stacks clients connect through, and the broker connections made for them.
 */
public interface ClientCommsManager {
	public BrokerConnection createBrokerConnection(StackParameters params) throws BrokerComponentException;
	public BrokerConnection createBrokerConnection() throws BrokerComponentException;
	/**
	 * failIfUnresolved is passed by the caller together with the description and its parameters.
	 */
	public void addStackDescription(StackManager stackManager, String stackDescription, Hashtable parameters, boolean failIfUnresolved) throws BrokerComponentException;
	public void startStack(String stackName) throws BrokerComponentException;
	/**
	 * stopStack takes a quiesce flag, and removing the stack is a separate call, removeStack.
	 */
	public void stopStack(String stackName, boolean quiesce) throws BrokerComponentException;
	public void removeStack(String stackName) throws BrokerComponentException;
}

