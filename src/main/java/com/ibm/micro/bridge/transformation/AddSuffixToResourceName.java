package com.ibm.micro.bridge.transformation;

/**
 * Puts the "suffix" setting after the target's name.
 */
public class AddSuffixToResourceName extends ResourceNameTransformation {

	protected String rename(String name) {
		return name + properties.getProperty("suffix", "");
	}
}
