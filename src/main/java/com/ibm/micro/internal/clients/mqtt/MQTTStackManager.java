package com.ibm.micro.internal.clients.mqtt;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.clients.BuiltInStackManager;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.ClientCommsManager;
import com.ibm.micro.trace.core.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The stack manager of the MQTT listeners ("mqtt://"): adds, starts, stops and
 * removes their stacks through the client comms manager, and knows which
 * client is connected through which stack.
 */
public class MQTTStackManager implements BuiltInStackManager {

	public static final String NAME = "mqtt://";

	/** The parameter through which the protocol modules of a stack find their stack manager */
	static final String STACK_MANAGER_PARAM = "StackManager";

	private static final String MSG_CAT_NAME = "com.ibm.micro.internal.clients.clientmgr";

	private ClientCommsManager commsManager = null;
	private ComponentLog log = null;
	private Trace trace = null;
	/** The names of the stacks added, each mapped to Boolean.TRUE while it is started */
	private Hashtable stacks = new Hashtable();
	/** Client id to the protocol module of its connection */
	private Hashtable clients = new Hashtable();

	public MQTTStackManager() {
	}

	public String getName() {
		return NAME;
	}

	public void initialise(BrokerPreferences prefs, Trace trace) {
		this.trace = trace;
	}

	public ComponentAdminHandler getAdminHandler() {
		return null;
	}

	public void initialise(String brokerName, ClientCommsManager commsManager, FFDC ffdc) throws BrokerComponentException {
		this.commsManager = commsManager;
		log = new ComponentLog(ResourceBundle.getBundle(MSG_CAT_NAME), brokerName);
		log.setFfdc(ffdc);
	}

	public void start() throws BrokerComponentException {
	}

	/**
	 * Stops every started stack.
	 */
	public void stop(boolean quiesce) throws BrokerComponentException {
		Enumeration names = ((Hashtable) stacks.clone()).keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (Boolean.TRUE.equals(stacks.get(name))) {
				stopStack(name, quiesce);
			}
		}
	}

	public void terminate() throws BrokerComponentException {
	}

	/**
	 * Adds a stack; its protocol modules find this manager in its parameters.
	 */
	public void addStack(String stackName, String stackDescription, Hashtable parameters, boolean failIfUnresolved) throws BrokerComponentException {
		Hashtable params = (parameters == null) ? new Hashtable() : (Hashtable) parameters.clone();
		params.put(MQTTProtocolModule.class.getName() + STACK_MANAGER_PARAM, this);
		commsManager.addStackDescription(this, stackDescription, params, failIfUnresolved);
		stacks.put(stackName, Boolean.FALSE);
	}

	public void startStack(String stackName) throws BrokerComponentException {
		commsManager.startStack(stackName);
	}

	/**
	 * Stops a stack. A quiesced stop takes no new connections and ends the
	 * connections of the stack once their queued work is done; otherwise they
	 * are ended at once.
	 */
	public void stopStack(String stackName, boolean quiesce) throws BrokerComponentException {
		if (quiesce) {
			Enumeration modules = clientModules(stackName).elements();
			while (modules.hasMoreElements()) {
				((MQTTProtocolModule) modules.nextElement()).quiesce();
			}
		}
		commsManager.stopStack(stackName, quiesce);
	}

	public void removeStack(String stackName) throws BrokerComponentException {
		commsManager.removeStack(stackName);
		stacks.remove(stackName);
	}

	public void stackHasStarted(String stackName) {
		stacks.put(stackName, Boolean.TRUE);
	}

	public void stackHasStopped(String stackName, Throwable reason) {
		if (stacks.containsKey(stackName)) {
			stacks.put(stackName, Boolean.FALSE);
		}
	}

	public void listStacks(List startedStacks, List stoppedStacks) {
		Enumeration names = stacks.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (Boolean.TRUE.equals(stacks.get(name))) {
				startedStacks.add(name);
			} else {
				stoppedStacks.add(name);
			}
		}
	}

	/**
	 * @return the ids of the clients connected through the stack
	 */
	public String[] listClients(String stackName) {
		Vector ids = new Vector();
		synchronized (clients) {
			Enumeration e = clients.keys();
			while (e.hasMoreElements()) {
				String id = (String) e.nextElement();
				MQTTProtocolModule module = (MQTTProtocolModule) clients.get(id);
				if (stackName.equals(module.getStack().getParameters().getStackName())) {
					ids.addElement(id);
				}
			}
		}
		String[] result = new String[ids.size()];
		ids.copyInto(result);
		return result;
	}

	/**
	 * Ends the connection of a client at once: it is disconnected from the
	 * broker before this returns.
	 */
	public void disconnectClient(String clientId) {
		MQTTProtocolModule module = (MQTTProtocolModule) clients.get(clientId);
		if (module != null) {
			module.disconnect();
		}
	}

	/**
	 * A client has connected through a stack of this manager.
	 */
	public void clientConnected(String clientId, MQTTProtocolModule module, String listenerName) {
		clients.put(clientId, module);
	}

	/**
	 * A client's connection has ended; a later connection of the same id is kept.
	 */
	public void clientDisconnected(String clientId, MQTTProtocolModule module) {
		synchronized (clients) {
			if (clients.get(clientId) == module) {
				clients.remove(clientId);
			}
		}
	}

	private Vector clientModules(String stackName) {
		Vector modules = new Vector();
		synchronized (clients) {
			Enumeration e = clients.elements();
			while (e.hasMoreElements()) {
				MQTTProtocolModule module = (MQTTProtocolModule) e.nextElement();
				if (stackName.equals(module.getStack().getParameters().getStackName())) {
					modules.addElement(module);
				}
			}
		}
		return modules;
	}

	ClientCommsManager getCommsManager() {
		return commsManager;
	}

	IComponentLog getLog() {
		return log;
	}

	Trace getTrace() {
		return trace;
	}
}
