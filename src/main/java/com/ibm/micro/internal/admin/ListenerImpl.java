/*
 * Wraps a ListenerDefinitionImpl and turns listener operations into admin requests. The definition
 * supplies the listener name and stack manager, and the handler set by setHandler carries each
 * request to the broker. restoreListener rebuilds the matching subclass from a property set
 * returned by the broker. The constructor leaves the handler null, so setHandler must run before
 * isStarted, getClients, start, stop, restart or remove, which would otherwise throw a
 * NullPointerException.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Client;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.ListenerDefinition;
import com.ibm.micro.admin.MQTTLocalListener;
import com.ibm.micro.admin.MQTTTCPListener;
import com.ibm.micro.admin.MQTTTLSListener;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

/**
 * Implementation of a communications listener represented by a configured
 * definition.
 */
public class ListenerImpl implements Listener {
	private String stackDesc = null;
	/**
	 * Null until setHandler; CommunicationsImpl sets it right after creating or restoring each
	 * listener.
	 */
	private AdminHandler handler = null;

	/**
	 * Holds the name, StackType, StackMgr and other parameters, and is read on every request.
	 * Changes made through the object returned by getFullDefinition therefore affect later
	 * requests.
	 */
	private ListenerDefinitionImpl fullDefinition;

	/**
	 * Create a Listener using the listener definition.
	 * 
	 * @param definition The definition on which to base the Listener.
	 */
	public ListenerImpl(ListenerDefinitionImpl definition) {
		fullDefinition = definition;
	}

	public String getName() {
		return fullDefinition.getName();
	}

	/**
	 * Returns the Listener interface name regardless of the definition's StackType.
	 */
	public String getType() {
		return Listener.class.getName();
	}

	protected String getStackDesc() {
		return stackDesc;
	}

	protected String getStackMgr() {
		return fullDefinition.getParameter("StackMgr");
	}

	protected void setHandler(AdminHandler handler) {
		this.handler = handler;
	}

	public static Listener restoreListener(String name,
			AdminProperties props) {
		Listener listener = null;
		// StackType chooses the class by comparison with the three MQTT interface names, and any
		// other value falls back to a plain ListenerImpl. The returned listener has no handler
		// yet.
		String stackType = props.getStringProperty("StackType");

		if (stackType.equals(MQTTLocalListener.class.getName())) {
			listener = new MQTTLocalListenerImpl(
					new MQTTLocalListenerDefinitionImpl(name, props));
		} else if (stackType.equals(MQTTTCPListener.class.getName())) {
			listener = new MQTTTCPListenerImpl(new MQTTTCPListenerDefinitionImpl(
					name, props));
		} else if (stackType.equals(MQTTTLSListener.class.getName())) {
			listener = new MQTTTLSListenerImpl(new MQTTTLSListenerDefinitionImpl(
					name, props));
		} else {
			listener = new ListenerImpl(new ListenerDefinitionImpl(name,
					props));
		}
		return listener;
	}

	public ListenerDefinition getFullDefinition() {
		return fullDefinition;
	}

	public boolean isStarted() throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 0,
				(byte) 14);
		request.addProperty(new StringAdminProperty("ListenerName",
				fullDefinition.getName()));
		AdminResponse response = handler.processAdminRequest(request);
		return response.getBooleanProperty("IsStarted");
	}

	public Client[] getClients() throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 7,
				(byte) 0);

		request.addProperty(new StringAdminProperty("ListenerName",
				fullDefinition.getName()));
		request.addProperty(new StringAdminProperty("StackMgr",
				getStackMgr()));

		AdminResponse response = handler.processAdminRequest(request);

		// Each returned ClientImpl wraps only a name and this listener's handler, so its getters
		// make their own requests later.
		String[] names = response.getStringArrayProperty("ClientList");
		// An absent ClientList means there are no clients.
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
	 * Start the listener
	 * 
	 * @throws AdminException if the request fails.
	 */
	public void start() throws AdminException {
		// start, stop, restart and remove each send ListenerName and StackMgr and ignore the
		// response, so an exception from processAdminRequest is their only signal.
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 4,
				(byte) 15);
		request.addProperty(new StringAdminProperty("ListenerName",
				fullDefinition.getName()));
		request.addProperty(new StringAdminProperty("StackMgr",
				getStackMgr()));

		handler.processAdminRequest(request);
	}

	/**
	 * Stop the listener
	 * 
	 * @throws AdminException if the request fails.
	 */
	public void stop(boolean quiesce) throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 5,
				(byte) 16);
		request.addProperty(new StringAdminProperty("ListenerName",
				fullDefinition.getName()));
		request.addProperty(new StringAdminProperty("StackMgr",
				getStackMgr()));
		// Quiesce is the only extra property among these operations; the definition's
		// QuiesceTimeout is not sent.
		request.addProperty(new BooleanAdminProperty("Quiesce", quiesce));
		handler.processAdminRequest(request);
	}

	/**
	 * Restart the listener
	 * 
	 * @throws AdminException if the request fails.
	 */
	public void restart() throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 6,
				(byte) 17);
		request.addProperty(new StringAdminProperty("ListenerName",
				fullDefinition.getName()));
		request.addProperty(new StringAdminProperty("StackMgr",
				getStackMgr()));
		handler.processAdminRequest(request);
	}

	/**
	 * Remove the listener
	 * 
	 * @throws AdminException if the request fails.
	 */
	public void remove() throws AdminException {
		AdminRequest request = new AdminRequest(
				(byte) 3,
				(byte) 3,
				(byte) 18);
		request.addProperty(new StringAdminProperty("ListenerName",
				fullDefinition.getName()));
		request.addProperty(new StringAdminProperty("StackMgr",
				getStackMgr()));
		handler.processAdminRequest(request);
	}

}
