package com.ibm.micro.bridge.transformation;

import com.ibm.micro.registry.Provider;

/**
 * Makes transformations of one class; registered in the TransformationRegistry under its name,
 * the class name a pipe's transformation node gives in its "class" key.
 */
public interface TransformationFactory extends Provider {

	public static final String TYPE = "TransformationFactory";

	public Transformation getTransformation();
}
