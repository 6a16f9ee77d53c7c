package com.ibm.micro.bridge.transformation;

/**
 * Puts the "prefix" setting in front of the target's name.
 */
public class AddPrefixToResourceName extends ResourceNameTransformation {

	protected String rename(String name) {
		return properties.getProperty("prefix", "") + name;
	}
}
