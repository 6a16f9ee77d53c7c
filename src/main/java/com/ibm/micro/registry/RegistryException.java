/*
 * A checked exception for a failed registry operation, carrying a message only.
 */
package com.ibm.micro.registry;

/**
 * A registry operation failed.
 */
public class RegistryException extends Exception {
	private static final long serialVersionUID = 200L;

	public RegistryException(String message) {
		super(message);
	}
}
