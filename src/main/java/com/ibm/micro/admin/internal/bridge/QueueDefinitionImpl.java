/*
 * Queue destination definition that sets its type to QUEUE and keeps an exclusive flag, true by
 * default, in a plain field rather than in the stored properties.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.QueueDefinition;

public class QueueDefinitionImpl extends DestinationDefinitionImpl implements
		QueueDefinition {

	private boolean exclusive;
	
	public QueueDefinitionImpl(String name) throws AdminException {
		super(name);
		exclusive = true;
		this.setType("QUEUE");
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;

	}

}
