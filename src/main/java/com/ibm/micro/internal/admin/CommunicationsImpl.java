package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Client;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.ListenerDefinition;
import com.ibm.micro.admin.MQTTLocalListener;
import com.ibm.micro.admin.MQTTLocalListenerDefinition;
import com.ibm.micro.admin.MQTTTCPListener;
import com.ibm.micro.admin.MQTTTCPListenerDefinition;
import com.ibm.micro.admin.MQTTTLSListener;
import com.ibm.micro.admin.MQTTTLSListenerDefinition;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation of the broker's communications administration.
 */
public class CommunicationsImpl implements Communications {

	private AdminHandler handler;
	private BrokerImpl broker;

	/**
	 * Creates a Communications object.
	 * 
	 * @param broker the broker to which this communications implementation
	 *               relates.
	 * @throws AdminException
	 */
	protected CommunicationsImpl(BrokerImpl broker) throws AdminException {
		// The broker must already have its handler, since setBroker reads it immediately.
		setBroker(broker);
	}

	protected void setBroker(BrokerImpl broker) throws AdminException {
		this.broker = broker;
		// Handler and broker are kept together; calling setBroker replaces both.
		setAdminHandler(broker.getHandler());
	}

	/**
	 * @param handler
	 */
	protected void setAdminHandler(AdminHandler handler) {
		this.handler = handler;
	}

	/**
	 * Create a listener definition.
	 * 
	 * @param name the name of the listener for the definition.
	 * @param stackManagerName the name of the stack manager for the definition.
	 * @param stackDescription the stack description for the definition.
	 * @return A listener definition with the name, stack manager, stack type
	 *         and stack description parameters set up.
	 */
	public ListenerDefinition createListenerDefinition(String name,
			String stackManagerName, String stackDescription) {
		// StackType is the Listener interface name, so addListener builds a plain ListenerImpl
		// from this definition.
		return new ListenerDefinitionImpl(name, Listener.class.getName(),
				stackManagerName, stackDescription);
	}

	/**
	 * Create a local listener definition
	 * 
	 * @return A definition of an MQTT local listener.
	 */
	public MQTTLocalListenerDefinition createMQTTLocalListenerDefinition() {
		return new MQTTLocalListenerDefinitionImpl();
	}

	/**
	 * Create a TCP listener definition
	 * 
	 * @param port The port number on which to listen
	 * @return A definition of an MQTT TCP listener.
	 * @throws InvalidParameterException if the port number is out of range.
	 */
	public MQTTTCPListenerDefinition createMQTTTCPListenerDefinition(
			int port) throws InvalidParameterException {
		// Valid range is 1 to 65535; 0 is rejected as well as values beyond 16 bits.
		if (port < 1 || port > 65535)
			throw new InvalidParameterException("Port is out of range");
		MQTTTCPListenerDefinition aTCPListener = new MQTTTCPListenerDefinitionImpl(
				port);
		return aTCPListener;
	}

	/**
	 * Create a TLS listener definition
	 * 
	 * @param port The port number on which to listen.
	 * @return A definition of an MQTT TLS listener.
	 * @throws InvalidParameterException if the port number is out of range.
	 */
	public MQTTTLSListenerDefinition createMQTTTLSListenerDefinition(
			int port) throws InvalidParameterException {
		// Same port range rule as the TCP definition.
		if (port < 1 || port > 65535)
			throw new InvalidParameterException("Port is out of range");
		MQTTTLSListenerDefinition aTLSListener = new MQTTTLSListenerDefinitionImpl(
				port);
		return aTLSListener;
	}

	public int getNumberOfClients() throws AdminException {

		// No client id is added, so the count covers all clients.
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 1);

		AdminResponse response = handler.processAdminRequest(request);

		return response.getIntProperty("NumClients");
	}

	/**
	 * Add a listener based on the definition supplied. Which type of
	 * listener is created as a result depends on the StackType parameter of
	 * the listener definition.
	 * 
	 * @param listenerDef A definition of the listener to add.
	 * @return The new Listener.
	 * @throws AdminException if the request fails.
	 */
	public Listener addListener(ListenerDefinition listenerDef)
			throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 2,
				(byte) 19);

		// Only ListenerDefinitionImpl instances are accepted; any other implementation fails with
		// ClassCastException.
		ListenerDefinitionImpl lstDef = (ListenerDefinitionImpl) listenerDef;
		lstDef.setAdminParameters(request);
		// The broker is asked first; if it throws, no listener object is created.
		handler.processAdminRequest(request);
		ListenerImpl listener;

		// The StackType string picks the subclass, and the matching definition cast must also
		// hold, or a ClassCastException follows after the broker has already added the listener.
		if (lstDef.getParameter("StackType").equals(
				MQTTTCPListener.class.getName())) {
			listener = new MQTTTCPListenerImpl(
					(MQTTTCPListenerDefinitionImpl) lstDef);
		} else if (lstDef.getParameter("StackType").equals(
				MQTTLocalListener.class.getName())) {
			listener = new MQTTLocalListenerImpl(
					(MQTTLocalListenerDefinitionImpl) lstDef);
		} else if (lstDef.getParameter("StackType").equals(
				MQTTTLSListener.class.getName())) {
			listener = new MQTTTLSListenerImpl(
					(MQTTTLSListenerDefinitionImpl) lstDef);
		} else {
			listener = new ListenerImpl(lstDef);
		}
		// Without the handler, later start, stop or query calls on the listener have nothing to
		// send through.
		listener.setHandler(handler);
		return listener;
	}

	/**
	 * Add an MQTT TCP listener based on the definition supplied.
	 * 
	 * @param listenerDef A definition of the listener to add.
	 * @return The new MQTT TCP Listener.
	 * @throws AdminException if the request fails.
	 */
	public MQTTTCPListener addTCPListener(MQTTTCPListenerDefinition listenerDef)
			throws AdminException {
		// The cast holds only when the definition's StackType names MQTTTCPListener.
		return (MQTTTCPListener) addListener(listenerDef);
	}

	/**
	 * Add an MQTT TLS listener based on the definition supplied.
	 * 
	 * @param listenerDef A definition of the listener to add.
	 * @return The new MQTT TLS Listener.
	 * @throws AdminException if the request fails.
	 */
	public MQTTTLSListener addTLSListener(MQTTTLSListenerDefinition listenerDef)
			throws AdminException {
		return (MQTTTLSListener) addListener(listenerDef);
	}

	/**
	 * Add an MQTT local listener based on the definition supplied.
	 * 
	 * @param listenerDef A definition of the listener to add.
	 * @return The new MQTT local Listener.
	 * @throws AdminException if the request fails.
	 */
	public MQTTLocalListener addLocalListener(
			MQTTLocalListenerDefinition listenerDef) throws AdminException {
		MQTTLocalListenerDefinitionImpl localDef = (MQTTLocalListenerDefinitionImpl) listenerDef;
		// The broker name must be set before addListener copies the parameters into the request.
		localDef.setBrokerName(broker.getName());
		return (MQTTLocalListener) addListener(listenerDef);
	}

	/**
	 * Get the listener instance with the specified name.
	 * 
	 * @param name the name of the listener
	 * @return An object representing the listener with the specified name
	 * @throws AdminException if the request fails.
	 */
	public Listener getListener(String name) throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 7,
				(byte) 12);
		request.addProperty(new StringAdminProperty("ListenerName",
				name));
		AdminResponse response = handler.processAdminRequest(request);

		// The listener's settings come back as a nested property set keyed by its own name.
		AdminProperties adminProps = response
				.getAdminPropertiesProperty(name);

		// restoreListener reads StackType from that set, so a missing entry fails here.
		ListenerImpl listener = (ListenerImpl) ListenerImpl
				.restoreListener(name, adminProps);
		listener.setHandler(handler);
		return listener;
	}

	/**
	 * Get all the listeners currently configured on the broker.
	 * 
	 * @return A list of all the communications listeners. If there are no
	 *         listeners, a 0-length list will be returned.
	 * @throws AdminException if the request fails.
	 */
	public Listener[] getListeners() throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 7,
				(byte) 12);

		// Same request as getListener but with no ListenerName, so every listener is returned.
		AdminResponse response = handler.processAdminRequest(request);

		Iterator iter = response.getProperties();

		Vector listeners = new Vector();
		while (iter.hasNext()) {
			AdminProperty prop = (AdminProperty) iter.next();
			// only nested property sets describe listeners
			if (prop.getType() == 3) {
				String name = prop.getName();

				AdminPropertiesAdminProperty propsProp = (AdminPropertiesAdminProperty) prop;

				AdminProperties adminProps = propsProp.getAdminProperties();

				ListenerImpl listener = (ListenerImpl) ListenerImpl
						.restoreListener(name, adminProps);
				listener.setHandler(handler);
				listeners.addElement(listener);
			}
		}
		Listener[] result = new Listener[listeners.size()];
		listeners.toArray(result);
		return result;
	}

	public Client[] getClients() throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 7,
				(byte) 0);

		AdminResponse response = handler.processAdminRequest(request);

		// An absent ClientList means there are no clients, as in getClient.
		String[] names = response.getStringArrayProperty("ClientList");
		if (names == null) {
			return new Client[0];
		}

		Client[] clients = new Client[names.length];

		for (int i = 0; i < names.length; i++) {
			clients[i] = new ClientImpl(names[i], handler);
		}
		return clients;
	}

	/**
	 * Get the client instance with the specified name.
	 * 
	 * @param clientName the name of the client
	 * @return An object representing the client with the specified name, or
	 *         null if there is no such client
	 * @throws AdminException if the request fails.
	 */
	public Client getClient(String clientName) throws AdminException {

		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 7,
				(byte) 0);

		// Filtering by ClientId; only the first returned name is used.
		request.addProperty(new StringAdminProperty("ClientId", clientName));

		AdminResponse response = handler.processAdminRequest(request);

		String[] names = response.getStringArrayProperty("ClientList");

		// Both a missing list and an empty one mean the client does not exist.
		if (names == null || names.length == 0) {
			return null;
		}

		return new ClientImpl(names[0], handler);
	}

}
