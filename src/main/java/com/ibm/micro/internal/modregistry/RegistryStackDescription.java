package com.ibm.micro.internal.modregistry;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;

/**
 * A protocol stack described as <code>name;module[:key=value,...];module...</code>: the stack's
 * name, then the class name of each module (the anchor first), each with its parameters. The
 * module classes are found in the ModuleRegistry; a module not registered there is reported to
 * unresolvedModule, and the listener of getModuleListener is told when modules come and go.
 */
public class RegistryStackDescription {
	private String stackName;
	private String[] moduleNames;
	private Class[] moduleClasses;
	/** Passes on to the module listener the registrations of this stack's own modules only. */
	private ProviderListener ownModulesListener = null;
	/** Module parameters, under the module's class name followed by the parameter's name. */
	private Hashtable parameters = new Hashtable();

	public RegistryStackDescription(String description, boolean resolve) throws MqttDirectException {
		StringTokenizer tokens = new StringTokenizer(description, ";", true);
		stackName = "";
		Vector modules = new Vector();
		boolean first = true;
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (token.equals(";")) {
				first = false;
				continue;
			}
			if (first) {
				stackName = token.trim();
				continue;
			}
			String module = token.trim();
			int colon = module.indexOf(':');
			if (colon != -1) {
				String params = module.substring(colon + 1);
				module = module.substring(0, colon).trim();
				StringTokenizer pairs = new StringTokenizer(params, ",");
				while (pairs.hasMoreTokens()) {
					String pair = pairs.nextToken();
					int eq = pair.indexOf('=');
					if (eq != -1) {
						parameters.put(module + pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
			if (module.length() > 0) {
				modules.addElement(module);
			}
		}
		moduleNames = (String[]) modules.toArray(new String[modules.size()]);
		moduleClasses = new Class[moduleNames.length];
		if (resolve) {
			resolveModuleClasses();
		}
	}

	public String getStackName() {
		return stackName;
	}

	/**
	 * Looks up each module's class; those not found are reported to unresolvedModule.
	 */
	public void resolveModuleClasses() throws MqttDirectException {
		if (getModuleListener() != null) {
			if (ownModulesListener == null) {
				ownModulesListener = new ProviderListener() {
					public void serviceRegistered(Provider provider) {
						if (isOwnModule(provider.getName())) {
							getModuleListener().serviceRegistered(provider);
						}
					}

					public void serviceUnregistered(Provider provider) {
						if (isOwnModule(provider.getName())) {
							getModuleListener().serviceUnregistered(provider);
						}
					}
				};
			}
			ModuleRegistry.INSTANCE.addListener(ownModulesListener);
		}
		for (int i = 0; i < moduleNames.length; i++) {
			Class c = null;
			try {
				c = resolveModuleClass(moduleNames[i]);
			} catch (ClassNotFoundException cnfe) {
				throw new MqttDirectException(null, cnfe);
			}
			moduleClasses[i] = c;
			if (c == null) {
				unresolvedModule(moduleNames[i]);
			}
		}
	}

	/**
	 * @return the class registered for the module
	 * @throws ClassNotFoundException if none is
	 */
	protected Class resolveModuleClass(String className) throws ClassNotFoundException {
		Class c = ModuleRegistry.INSTANCE.getModuleClass(className);
		if (c == null) {
			throw new ClassNotFoundException(className);
		}
		return c;
	}

	private boolean isOwnModule(String name) {
		for (int i = 0; i < moduleNames.length; i++) {
			if (moduleNames[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Told of each module whose class is not found. */
	protected void unresolvedModule(String name) throws MqttDirectException {
	}

	/** @return the listener told when modules are registered and unregistered, or null */
	protected ProviderListener getModuleListener() {
		return null;
	}

	/**
	 * @return the stack's name, its module classes and their parameters
	 */
	public StackParameters getDefaultStackParameters() {
		return new StackParameters(stackName, moduleClasses.clone(), parameters);
	}

	/** The stack is removed: its listener is told of no more modules. */
	public void removed() {
		if (ownModulesListener != null) {
			ModuleRegistry.INSTANCE.removeListener(ownModulesListener);
		}
	}
}
