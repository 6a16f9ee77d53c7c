package com.ibm.micro.bridge.transformation;

/**
 * Replaces the target's name by the "resourceName" setting.
 */
public class SetResourceName extends ResourceNameTransformation {

	protected String rename(String name) {
		return properties.getProperty("resourceName", name);
	}
}
