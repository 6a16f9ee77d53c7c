package com.ibm.micro.internal.clients;

import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.StackManager;
import com.ibm.micro.spi.StackManagerFactory;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * Management of the stack managers that are predefined
 * in the system.
 * 
 */
public final class PredefinedStackManagers implements StackManagerFactory {

	// resource path on the class path
	private static final String FILE_NAME = 
		"com/ibm/micro/internal/clients/stackmanagers.properties";
	
	/**
	 * Register a stack manager factory for each of the predefined
	 * stack managers.
	 * 
	 * @param componentRegistry The registry to add the factories to.
	 * @throws BrokerComponentException Failed to instantiate 
	 * the stack managers.
	 */
	public static void register(ClientCommsManagerProvider componentRegistry) throws BrokerComponentException {
		
		// create the registry of stack managers from the
		// configuration details.
		Properties stacks = new Properties();
		try {
			// A missing resource gives a null stream, and load then fails; the wrapper below
			// reports that failure.
			InputStream is = PredefinedStackManagers.class.getClassLoader().getResourceAsStream(FILE_NAME);
			try {
				stacks.load(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e) {
			throw new BrokerComponentException(e);
		}
		
		// create instances of each stack manager
		Iterator i = stacks.values().iterator();
		Exception firstException = null;
		while (i.hasNext()) {
			try {
				String stackMgrClassName = (String) i.next();
				Class stackMgrClass = Class.forName(stackMgrClassName);
				// The constructor builds one instance to read the name, so a class that cannot be
				// instantiated fails here, before it is registered.
				PredefinedStackManagers stackMgrFactory = new PredefinedStackManagers(stackMgrClass);
				componentRegistry.serviceRegistered(stackMgrFactory);
			} catch (Exception e) {
				// remember only the first exception
				if (firstException == null) {
					// The loop goes on after a failure so every loadable stack manager is still
					// registered before the first error is thrown.
					firstException = e;
				}
			}
		}
		
		// throw an exception if any failures occurred
		if (firstException != null) {
			throw new BrokerComponentException(firstException);
		}
	}
	
	// name of the stack manager
	private String name = null;
	// the class of the stack manager
	private Class stackMgrClass;
	
	/**
	 * Constructor for a component.
	 * 
	 * @param stackMgrClass The class to instantiate for
	 * the stack manager.
	 */
	private PredefinedStackManagers(Class stackMgrClass) throws Exception {
		this.stackMgrClass = stackMgrClass;
		
		// cache the name of the stack manager - we need
		// to create an instance to get the name from.
		name = getStackManager().getName();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.StackManagerFactory#getStackManager()
	 */
	public StackManager getStackManager() throws BrokerComponentException {
		try {
			// Each call returns a new instance through the no-argument constructor.
			return (StackManager) stackMgrClass.newInstance();
		} catch (Exception e) {
			throw new BrokerComponentException(e);
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return StackManagerFactory.TYPE;
	}

}
