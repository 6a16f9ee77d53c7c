package com.ibm.mqttdirect.core;

import java.util.Hashtable;

/**
 * What a stack group is made of: its name, the module classes of its stack
 * description (the anchor first, then the modules of each connection's stack,
 * the network end first) and its parameters.
 * <p>
 * A parameter meant for one module is stored under the module's class name
 * followed by the parameter's name, for example
 * <code>com.ibm.mqttdirect.modules.tcp.server.j2se.TCPThreadedListenerport</code>;
 * <code>getParamValue</code> looks there first and then under the plain name.
 * A parameter of the whole stack is stored under its plain name.
 */
public class StackParameters {

	private String stackName;
	private Class[] moduleClasses;
	private Hashtable params;

	/**
	 * @param stackName the stack group's name
	 * @param moduleClasses the anchor's class, then the classes of a connection's
	 * modules, the network end first; an entry not yet resolved is null
	 * @param params the parameters (copied)
	 */
	public StackParameters(String stackName, Class[] moduleClasses, Hashtable params) {
		this.stackName = stackName;
		this.moduleClasses = moduleClasses;
		this.params = (params == null) ? new Hashtable() : (Hashtable) params.clone();
	}

	public String getStackName() {
		return stackName;
	}

	public Class[] getModuleClasses() {
		return moduleClasses;
	}

	/**
	 * @return parameters of the same stack group that can be changed without
	 * changing these
	 */
	public StackParameters copy() {
		return new StackParameters(stackName, moduleClasses, params);
	}

	/**
	 * Sets a parameter, replacing any value it had; a null value removes it.
	 */
	public void mergeParams(String name, Object value) {
		if (value == null)
			params.remove(name);
		else
			params.put(name, value);
	}

	/**
	 * @return the value stored under exactly this name, or null
	 */
	public Object getStackParamValue(String name) {
		return params.get(name);
	}

	/**
	 * @param module the module asking
	 * @param name the parameter's name
	 * @return the module's own value (stored under its class name followed by
	 * the name), else the value of the whole stack, else null
	 */
	public Object getParamValue(Object module, String name) {
		Object value = params.get(module.getClass().getName() + name);
		if (value == null)
			value = params.get(name);
		return value;
	}

	/**
	 * @return a new instance of the anchor's class
	 * @throws InstantiationException the class is not resolved or cannot be created
	 * @throws IllegalAccessException
	 */
	public IStackAnchor instantiateAnchor() throws InstantiationException, IllegalAccessException {
		if (moduleClasses == null || moduleClasses.length == 0 || moduleClasses[0] == null)
			throw new InstantiationException(stackName);
		return (IStackAnchor) moduleClasses[0].newInstance();
	}

	/**
	 * Creates the modules of one connection's stack, one of each class after
	 * the anchor's.
	 * @param anchor the anchor that owns the stack
	 * @param local the connection's local address, for messages
	 * @param peer the connection's peer address, for messages
	 * @return the stack, not started
	 * @throws MqttDirectException 1001 a module cannot be created
	 */
	public Stack instantiateStack(IStackAnchor anchor, String local, String peer) throws MqttDirectException {
		int n = (moduleClasses == null) ? 0 : moduleClasses.length - 1;
		IProvider[] modules = new IProvider[n < 0 ? 0 : n];
		for (int i = 0; i < modules.length; i++) {
			Class c = moduleClasses[i + 1];
			try {
				if (c == null)
					throw new InstantiationException(stackName);
				modules[i] = (IProvider) c.newInstance();
			} catch (Exception e) {
				throw new MqttDirectException(1001L, new Object[] {stackName}, e);
			}
		}
		return new Stack(this, anchor, modules, local, peer);
	}

	public String toString() {
		return stackName + params;
	}
}
