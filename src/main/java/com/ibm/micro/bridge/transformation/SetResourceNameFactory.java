/*
 * Supplies SetResourceName transformations, a new one per call, registered under that class's
 * name.
 */
package com.ibm.micro.bridge.transformation;

/**
 * Makes {@link SetResourceName} transformations.
 */
public class SetResourceNameFactory extends TransformationFactoryImpl {

	public Transformation getTransformation() {
		return new SetResourceName();
	}
}
