package com.ibm.micro.registry;

/**
 * A provider of that type and name is registered already.
 */
public class AlreadyRegisteredException extends RegistryException {
	private static final long serialVersionUID = 200L;

	public AlreadyRegisteredException(String message) {
		super(message);
	}
}
