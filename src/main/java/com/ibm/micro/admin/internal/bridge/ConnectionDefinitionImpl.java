/*
 * Base for connection definitions, which record their connection kind under the "class" property
 * and report it through getType. Subclasses set that kind in their name-taking constructors, while
 * the constructors taking AdminProperties pass the reply to the parent unchanged.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.ConnectionDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public abstract class ConnectionDefinitionImpl extends RemoteBridgeAdminObject implements ConnectionDefinition {

	protected ConnectionDefinitionImpl(String name) throws AdminException {
		super(name);
	}

	protected ConnectionDefinitionImpl(AdminProperties response){
		super(response);
	}

	protected String getClassName() {
		// If reading the property throws AdminException, an empty string is returned instead, so
		// getType passes no AdminException to its caller.
		try {
			return getProperty("class");
		} catch (AdminException e) {
			return "";
		}
	}

	protected void setClassName(String className) throws AdminException {
		setProperty("class", className);
	}

	protected AdminRequest validate() throws AdminException {
		getClassName();
		return super.validate();
	}
	
	public String getType(){
		return getClassName();
	}
}
