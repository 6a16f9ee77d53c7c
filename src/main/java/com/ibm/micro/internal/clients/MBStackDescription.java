/*
 * Tracks which modules of a registry stack description cannot be resolved and reports changes to
 * the owning ClientCommsManagerProvider. The constructor resolves module classes at once; a
 * missing class either fails construction or is tolerated, depending on failIfUnresolved. As a
 * ProviderListener, it removes a module's name when its provider registers, resolving again once
 * none are missing, and adds it back when the provider unregisters. Reports go out only while
 * started, and all of this state is guarded by the unresolvedModules lock.
 */
package com.ibm.micro.internal.clients;

import com.ibm.micro.internal.modregistry.RegistryStackDescription;
import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.spi.StackManager;
import com.ibm.mqttdirect.core.MqttDirectException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * MBStackDescription
 *
 */
public class MBStackDescription extends RegistryStackDescription implements ProviderListener {

	private Vector unresolvedModules = null;
	private boolean failIfUnresolved = true;
	private StackManager stackManager = null;
	private Hashtable stackParameters = null;
	private ClientCommsManagerProvider clientMgr = null;
	private boolean started = false;

	
	/**
	 * @param stackIName
	 * @param stackParams
	 * @param failIfUnresolved
	 * @param stackMgr
	 * @param manager
	 * @throws MqttDirectException
	 */
	public MBStackDescription(String stackIName, Hashtable stackParams, boolean failIfUnresolved, StackManager stackMgr, ClientCommsManagerProvider manager) throws MqttDirectException {
		super(stackIName, false);
		unresolvedModules = new Vector();
		this.failIfUnresolved = failIfUnresolved;
		stackManager = stackMgr;
		clientMgr = manager;
		stackParameters = stackParams;
		// The fields are assigned first because resolution calls back into resolveModuleClass and
		// unresolvedModule, which read failIfUnresolved and unresolvedModules.
		resolveModuleClasses();
	}
	
	protected ProviderListener getModuleListener() {
		return this;
	}
	
	protected Class resolveModuleClass(String className) throws ClassNotFoundException {
		try {
			return super.resolveModuleClass(className);
		} catch (ClassNotFoundException cnfe) {
			if (failIfUnresolved) throw cnfe;
		}
		// Reached only when failIfUnresolved is false: the lookup failure is swallowed and null is
		// returned instead of a class.
		return null;
	}
	
	protected void unresolvedModule(String name) throws MqttDirectException {
		synchronized (unresolvedModules) {
			unresolvedModules.add(name);
		}
	}
	
	public StackManager getStackManager() {
		return stackManager;
	}
	
	public Hashtable getAdditionalParameters() {
		return stackParameters;
	}

	protected void started() {
		synchronized (unresolvedModules) {
			started = true;
			if (unresolvedModules.size() > 0) {
				// A stack that starts with modules missing is reported here, because
				// serviceUnregistered reports only the step from none missing to one missing.
				clientMgr.stackIsUnresolved(this);
			}
		}
	}
	
	protected void stopped() {
		synchronized (unresolvedModules) {
			started = false;
		}
	}
	
	protected boolean isResolved() {
		synchronized (unresolvedModules) {
			return unresolvedModules.size() == 0;
		}
	}
	
	public void serviceRegistered(Provider service) {
		synchronized (unresolvedModules) {
			unresolvedModules.remove(service.getName());
			if (unresolvedModules.size() == 0) {
				try {
					resolveModuleClasses();
					// Resolving again can record new unresolved modules, so the set is checked a
					// second time before reporting the stack as resolved.
					if (started && unresolvedModules.size() == 0) {
						clientMgr.stackIsResolved(this);
					}
				} catch (MqttDirectException mqttde) {
					clientMgr.logMqttDirectException(mqttde);
				}
			}
		} 
	}

	public void serviceUnregistered(Provider service) {
		synchronized(unresolvedModules) {
			unresolvedModules.add(service.getName());
			// A size of one means this loss made a resolved stack unresolved; further losses are
			// not reported again.
			if (started && unresolvedModules.size() == 1) {
				clientMgr.stackIsUnresolved(this);
			}
		}
	}
	
}
