package com.ibm.micro.internal.clients;

import com.ibm.micro.modules.spi.ModuleFactory;

/**
 * The module factory of one of the broker's own stack modules, named by its class name.
 */
public class MBModuleFactory implements ModuleFactory {
	private Class moduleClass;

	public MBModuleFactory(Class moduleClass) {
		this.moduleClass = moduleClass;
	}

	public Class getModuleClass() {
		return moduleClass;
	}

	public String getName() {
		return moduleClass.getName();
	}

	public String getType() {
		return TYPE;
	}
}
