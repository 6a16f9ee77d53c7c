/*
 * Wraps an MQTTTLSListenerDefinitionImpl as a listener, reporting the MQTTTLSListener interface
 * name as its type and returning the stored definition cast to the TLS definition interface.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.MQTTTLSListener;
import com.ibm.micro.admin.MQTTTLSListenerDefinition;

/**
 * Implements an MQTTTLSListener 
 */
public class MQTTTLSListenerImpl extends ListenerImpl implements MQTTTLSListener {

	
	/**
   	 * Constructs a MQTTTLS listener from its definition
   	 */	
	public MQTTTLSListenerImpl(MQTTTLSListenerDefinitionImpl definition)
	{		
		super(definition);
	}
	
	public String getType() {
		return MQTTTLSListener.class.getName();
	}
	public MQTTTLSListenerDefinition getDefinition(){
		return ((MQTTTLSListenerDefinition)super.getFullDefinition());
	}

}
