package com.ibm.micro.modules.spi;

import com.ibm.micro.registry.Provider;

/**
 * Gives the class of one protocol stack module; its name is the module's class name.
 */
public interface ModuleFactory extends Provider {
	public static final String TYPE = "ModuleFactory";

	public Class getModuleClass();
}
