/*
 * Describes an MQTT listener over TCP as a set of string parameters kept by
 * ListenerDefinitionImpl, built either from stored AdminProperties or fresh for a chosen port. The
 * port and address keys are formed by appending a suffix to the anchor module class name. The
 * getters read back what the constructor and setters write, and retry interval and port come back
 * as ints parsed from decimal text. Because the keys come from instance methods, a subclass that
 * overrides those methods makes every inherited getter and setter use its own keys.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.MQTTTCPListener;
import com.ibm.micro.admin.MQTTTCPListenerDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

/**
 * Implements a MQTTTCPListenerDefinition for a broker
 */
public class MQTTTCPListenerDefinitionImpl extends ListenerDefinitionImpl implements
        MQTTTCPListenerDefinition
{
    protected static String anchorModule =
            "com.ibm.mqttdirect.modules.tcp.server.j2se.TCPThreadedListener";

    /**
     * Default stack text, which begins with ";" and lists three modules separated by ";": the
     * anchor module carries ":address=all,port=" followed by 1883, concatenated in as text.
     */
    protected static String stackDesc = ";" + anchorModule + ":address=all,port=" + 1883 + ";"
            + "com.ibm.mqttdirect.modules.common.StreamDeframer;"
            + "com.ibm.micro.internal.clients.mqtt.MQTTProtocolModule";

    /**
     * Constructor used to build this MQTTTCPListenerDefinition
     * from a stored state object 
     * 
     * @param alias This listeners alias
     * @param props The listener's stored state
     */
    public MQTTTCPListenerDefinitionImpl(String alias, AdminProperties props)
    {
    	super(alias, props);
    }

    /**
     * Constructor used to craft a new TCP listener on a specific port
     * 
     * @param port
     */
    public MQTTTCPListenerDefinitionImpl(int port)
    {
    	// The alias embeds the port, so port 1884 gives "MqttTcpListener1884"; the chosen port is
    	// stored under its own parameter, separately from the stack text passed here.
    	super("MqttTcpListener"+port, MQTTTCPListener.class.getName(), "mqtt://",stackDesc);
    	putParameter(getPortParamName(),Integer.toString(port));
    }
    
    /**
     * Lets a subclass supply its own alias, type name and stack text instead of the TCP ones.
     */
    protected MQTTTCPListenerDefinitionImpl(String alias, String typeName,String protocol, String stack)
    {
    	super(alias, typeName, protocol,stack);
    }
    
    public String getStackDescription()
    {
    	return stackDesc;
    }

    public String getPortParamName()
    {
        // For example "com.ibm.mqttdirect.modules.tcp.server.j2se.TCPThreadedListenerport"; the
        // key has no separator between the class name and "port".
        return anchorModule + "port";
    }

    public String getNetworkInterfaceParamName()
    {
        return anchorModule + "address";
    }
    
    public int getRetryInterval() throws AdminException {
    	
    	int retryInterval;
    	String retryIntStr = getParameter("retrysecs");
    	// An unset value is reported as an AdminException rather than returned as a default.
    	if (retryIntStr == null){
    		throw new AdminException("Retry Interval not set");
    	}
    	// Stored text that is not a decimal int makes Integer.parseInt throw
    	// NumberFormatException.
    	retryInterval = Integer.parseInt(retryIntStr);
    	return retryInterval;
    }

    public void setRetryInterval(int interval){	
        
    	putParameter("retrysecs", Integer.toString(interval));	
    }

    public void setMQTTV3InFlightWindow(int window)
    {
    	putParameter("MQTTV3InFlightWindow", Integer.toString(window));
    }
    
    public int getPort()
            throws AdminException
    {
        int port;
        String portStr = getParameter(getPortParamName());
        if (portStr == null)
        {
            throw new AdminException("Port not set");
        }
        port = Integer.parseInt(portStr);
        return port;
    }

    public String getNetworkInterface()
            throws AdminException
    {
        String networkInterface;
        networkInterface = getParameter(getNetworkInterfaceParamName());
        // With no stored address, "all" is returned, the same value the default stack text
        // carries.
        if (networkInterface == null)
        {
            networkInterface = "all";
        }
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface)
    {
        putParameter(getNetworkInterfaceParamName(), networkInterface);
    }

}
