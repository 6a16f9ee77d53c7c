package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.MQTTLocalListener;
import com.ibm.micro.admin.MQTTLocalListenerDefinition;

/**
 * Implement a MQTTLocalListenerImpl for a broker.
 * 
 */
public class MQTTLocalListenerImpl extends ListenerImpl implements MQTTLocalListener {

	/**
	 * Constructor for a local listener who's broker name is not yet set
	 */
	protected MQTTLocalListenerImpl(MQTTLocalListenerDefinitionImpl definition)
	{
		super(definition);
	}
	
	public String getType() {
		return MQTTLocalListener.class.getName();
	}
	
	public MQTTLocalListenerDefinition getDefinition(){
		// The cast fails if the stored definition does not implement MQTTLocalListenerDefinition.
		return ((MQTTLocalListenerDefinition)super.getFullDefinition());
	}

	/**
	 * Sets the broker name of the local listener
	 * 
	 * @param newName
	 */
	protected void setBrokerName(String newName){
		// This only updates this object's field; the broker name parameter on the definition is
		// left unchanged.
		brokername = newName;
	}
	
	
	//broker name of this local listener
	private String brokername = null;
}
