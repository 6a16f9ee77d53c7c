package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.MQTTLocalListener;
import com.ibm.micro.admin.MQTTLocalListenerDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

/**
 * Implements a MQTTLocalListenerDefinition for a broker
 */
public class MQTTLocalListenerDefinitionImpl extends ListenerDefinitionImpl implements MQTTLocalListenerDefinition
{
    /**
     * Parameter names for this listener are prefixed with this class name, so changing it orphans
     * stored broker name parameters.
     */
    private static String anchorModule = "com.ibm.mqttdirect.modules.local.server.j2se.LocalListener";
    
    /**
     * Stack entries are separated by semicolons; the leading semicolon yields an empty first
     * entry. The anchor module must stay in the stack so that its name can prefix the parameter
     * names.
     */
    private static String stackDesc =
    			";" + anchorModule + ";" +
    			"com.ibm.mqttdirect.modules.local.j2se.LocalDeframer;" +
    			"com.ibm.micro.internal.clients.mqtt.MQTTProtocolModule";

    public MQTTLocalListenerDefinitionImpl(String alias, AdminProperties props)
    {
    	super(alias, props);
    }
    

    /**
     * Newly created local listeners don't have parameters set.
     * 
     * @see com.ibm.micro.admin.MQTTLocalListenerDefinition#setBrokerName()
     */
    public MQTTLocalListenerDefinitionImpl()
    {
    	// Every new local listener gets the same fixed alias, unlike TCP and TLS listeners, whose
    	// aliases include the port.
    	super("MqttLocalListener", MQTTLocalListener.class.getName(), "mqtt://",stackDesc);
    }
    
    public String getStackDescription()
    {
    	return stackDesc;
    }

    public static String getBrokerParamName()
    {
    	// Gives the anchor module name with "BrokerName" appended, with no separator in between.
    	return anchorModule + "BrokerName";
    }
    /**
     * Set the name of the broker this local listener belongs to
     * 
     * @see com.ibm.micro.admin.MQTTLocalListenerDefinition#setBrokerName()
     */
    public void setBrokerName(String brokerName)
    {
    	putParameter(getBrokerParamName(),brokerName);
    }

    /**
     * @return The local listener's retry interval setting
     * @throws AdminException if retry interval hasn't been set.
     * 
     * @see com.ibm.micro.admin.MQTTLocalListener#getRetryInterval()
     */
	public int getRetryInterval() throws AdminException {
	
		int retryInterval;
		// A stored value that is not numeric makes parseInt throw NumberFormatException rather
		// than AdminException.
		String retryIntStr = getParameter("retrysecs");
		if (retryIntStr == null){
			throw new AdminException("Retry Interval not set");
		}
		retryInterval = Integer.parseInt(retryIntStr);
		return retryInterval;
	}

	/**
	 * Sets the retry interval for MQTTV3 messages on this local listener
	 */
	public void setRetryInterval(int interval){	
	    
		putParameter("retrysecs", Integer.toString(interval));	
	}

	/**
	 * Setting specific to the MQTTV3 protocol. Sets the maximum number of in flight MQTTV3 
	 * messages on a broker <i>to</i> this local listener.
	 *
	 * @param window MQTTV3 in flight message window.
	 */
	public void setMQTTV3InFlightWindow(int window)
	{
		// The value is stored as a decimal string. It is not range-checked here, so zero or
		// negative values are kept as given.
		putParameter("MQTTV3InFlightWindow", Integer.toString(window));
	}
}
