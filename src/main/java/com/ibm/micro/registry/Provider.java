package com.ibm.micro.registry;

/**
 * A component offered through the registry, known by its type and its name.
 */
public interface Provider {
	public String getName();

	public String getType();
}
