/*
 * Adapts the generic component Registry to transformation factories, so callers work only with
 * TransformationFactory objects. Lookup, listing and listener calls pass
 * TransformationFactory.TYPE, which limits them to components of that type. A single instance,
 * created on first request, holds the Registry it obtains once in its constructor. reset walks the
 * listed factories and unregisters each one whose name is not one of three built-in class names.
 */
package com.ibm.micro.bridge.transformation;

import com.ibm.micro.registry.Provider;
import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.Registry;
import com.ibm.micro.registry.RegistryException;

import java.util.Properties;

public class TransformationRegistryProvider implements
		TransformationRegistry {

	private static TransformationRegistryProvider singleton = null;

    public static TransformationRegistryProvider getInstance() {
    	// Built on the first call; every later call returns that same instance and the Registry it
    	// captured.
    	if (singleton == null) {
    		singleton = new TransformationRegistryProvider();
    	}
    	return singleton;
    }

	private Registry registry = null;

	private TransformationRegistryProvider() {		
		registry = Registry.getRegistry();
	}
	
	/**
	 * @see TransformationRegistry#addTransformationFactoryListener(String, ProviderListener)
	 */						
	public void addTransformationFactoryListener(String transformationName, ProviderListener listener) {
		registry.addComponentListener(transformationName, TransformationFactory.TYPE, listener);				
	}

	/**
	 * @see TransformationRegistry#getTransformationFactory(String, ProviderListener)
	 */	
	public TransformationFactory getTransformationFactory(String transformationFactoryName, ProviderListener listener) {
		return (TransformationFactory) registry.getComponent(transformationFactoryName, TransformationFactory.TYPE, listener);
	}
	
	/**
	 * @see TransformationRegistry#listAvailableTransformations()
	 */
	public TransformationFactory[] listAvailableTransformations() {
    	// Each component the registry lists under this type is cast to TransformationFactory; a
    	// component that does not implement it would throw ClassCastException here.
    	Provider[] providers = registry.listComponents(TransformationFactory.TYPE);
    	TransformationFactory[] transformations = new TransformationFactory[providers.length];
    	for(int i = 0; i < transformations.length; i++) {
    		transformations[i] = (TransformationFactory)providers[i];
    	}
    	return transformations;
	}

	/**
	 * @see TransformationRegistry#registerTransformationFactory(TransformationFactory)
	 */	
	public void registerTransformationFactory(TransformationFactory service) throws RegistryException {
		try {
			registry.registerComponent(service);
		} catch (RegistryException re) {
			throw re;
		}
	}
	
	/**
	 * @see TransformationRegistry#removeTransformationFactoryListener(String, ProviderListener)
	 */						
	public void removeTransformationFactoryListener(String TransformationFactoryName, ProviderListener listener) {
		registry.removeComponentListener(TransformationFactoryName, TransformationFactory.TYPE, listener);
	}
	
	/**
	 * @see TransformationRegistry#unregisterTransformationFactory(TransformationFactory)
	 */	
	public void unregisterTransformationFactory(TransformationFactory service) throws RegistryException {
		try {
			registry.unregisterComponent(service);
		} catch (RegistryException re) {
			throw re;
		}
	}

	/**
	 * @see TransformationRegistry#reset()
	 */	
	public void reset() {
		// Unregister every transformation other than the predefined ones.
		Properties predefined = new Properties();
		// The Properties object serves as a set of kept names: only whether a key is present is
		// tested, and the value stored is the same class name.
		predefined.put(com.ibm.micro.bridge.transformation.AddPrefixToResourceName.class.getName(), com.ibm.micro.bridge.transformation.AddPrefixToResourceName.class.getName());
		predefined.put(com.ibm.micro.bridge.transformation.AddSuffixToResourceName.class.getName(), com.ibm.micro.bridge.transformation.AddSuffixToResourceName.class.getName());
		predefined.put(com.ibm.micro.bridge.transformation.SetResourceName.class.getName(), com.ibm.micro.bridge.transformation.SetResourceName.class.getName());
		TransformationFactory[] factories = listAvailableTransformations();
		for(int i = 0; i < factories.length; i++) {
			// A RegistryException from one factory is swallowed so the remaining factories are
			// still checked and unregistered.
			try {
				// A factory is kept when getName() returns exactly one of the three full class
				// names, for example the name of AddPrefixToResourceName's class. Any other name,
				// including a short or differently packaged one, is unregistered.
				if (predefined.get(factories[i].getName()) == null) {		
					unregisterTransformationFactory(factories[i]);	
				}							
			} catch (RegistryException re) {
			}
		}	
	}

}
