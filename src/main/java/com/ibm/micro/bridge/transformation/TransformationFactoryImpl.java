package com.ibm.micro.bridge.transformation;

/**
 * A factory of the built-in transformations: its name is the transformation's class name.
 */
abstract class TransformationFactoryImpl implements TransformationFactory {

	public String getName() {
		return getTransformation().getClass().getName();
	}

	public String getType() {
		return TYPE;
	}
}
