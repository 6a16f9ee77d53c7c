/*
 * Supplies AddSuffixToResourceName transformations, a new one per call, registered under that
 * class's name.
 */
package com.ibm.micro.bridge.transformation;

/**
 * Makes {@link AddSuffixToResourceName} transformations.
 */
public class AddSuffixToResourceNameFactory extends TransformationFactoryImpl {

	public Transformation getTransformation() {
		return new AddSuffixToResourceName();
	}
}
