package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

/**
 * An API to configure and to set up an MQTT broker connection.
 * 
 */
public interface MQTTConnectionDefinition extends TCPConnectionDefinition {
	/**
	 * Gets the name of the MQTT broker that this endpoint will connect up to. 
	 */
	public String getBroker() throws AdminException, InvalidParameterException;

	/**
	 * Sets the name of the broker which this connection will connect up to.
	 */
	public void setBroker(String URL) throws AdminException, InvalidParameterException;
	
	/**
	 * Gets the keepalive interval.
	 */
	public short getKeepalive() throws AdminException;
	
	/**
	 * Sets the keepalive interval.
	 */
	public void setKeepalive(short keepaliveInterval) throws AdminException, InvalidParameterException;		
}
