/*
 * Supplies AddPrefixToResourceName transformations, a new one per call, registered under that
 * class's name.
 */
package com.ibm.micro.bridge.transformation;

/**
 * Makes {@link AddPrefixToResourceName} transformations.
 */
public class AddPrefixToResourceNameFactory extends TransformationFactoryImpl {

	public Transformation getTransformation() {
		return new AddPrefixToResourceName();
	}
}
