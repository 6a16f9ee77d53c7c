/*
 * Wraps an MQTTTCPListenerDefinitionImpl as a listener, reports the MQTTTCPListener interface name
 * as its type, and returns the stored definition cast to the public definition interface.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.MQTTTCPListener;
import com.ibm.micro.admin.MQTTTCPListenerDefinition;

/**
 * Implements an MQTTTCPListener
 */
public class MQTTTCPListenerImpl extends ListenerImpl implements MQTTTCPListener{

	public MQTTTCPListenerImpl(MQTTTCPListenerDefinitionImpl definition) {
		super(definition);
	}
	public String getType() {
		return MQTTTCPListener.class.getName();
	}
	public MQTTTCPListenerDefinition getDefinition(){
		return ((MQTTTCPListenerDefinition)super.getFullDefinition());
	}
}
