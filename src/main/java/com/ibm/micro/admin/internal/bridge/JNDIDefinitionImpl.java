/*
 * A destination definition whose type is set to "JNDI" on construction, which FlowDefinitionImpl
 * matches when rebuilding sources and targets.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.JNDIDefinition;

public class JNDIDefinitionImpl extends DestinationDefinitionImpl implements JNDIDefinition {

	public JNDIDefinitionImpl(String name) throws AdminException {
		super(name);
		setType("JNDI");
	}
}
