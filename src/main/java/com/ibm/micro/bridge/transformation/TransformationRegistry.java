/*
 * Declares where transformation factories are registered, unregistered, listed and looked up by
 * name, with ProviderListeners attachable per name; registering and unregistering can fail with
 * RegistryException.
 */
package com.ibm.micro.bridge.transformation;

import com.ibm.micro.registry.ProviderListener;
import com.ibm.micro.registry.RegistryException;

/**
 * The transformation factories available to pipes.
 */
public interface TransformationRegistry {

	public void addTransformationFactoryListener(String transformationName, ProviderListener listener);

	/**
	 * Lookup is by factory name, which for the built-in factories is the class name of the
	 * transformation they make.
	 */
	public TransformationFactory getTransformationFactory(String transformationFactoryName, ProviderListener listener);

	public TransformationFactory[] listAvailableTransformations();

	public void registerTransformationFactory(TransformationFactory service) throws RegistryException;

	public void removeTransformationFactoryListener(String transformationFactoryName, ProviderListener listener);

	public void unregisterTransformationFactory(TransformationFactory service) throws RegistryException;

	public void reset();
}
