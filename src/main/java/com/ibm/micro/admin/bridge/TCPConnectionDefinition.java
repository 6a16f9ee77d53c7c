package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;

/**
 * An interface that represents a connection to broker using TCP/IP transports.
 * 
 */
public interface TCPConnectionDefinition extends ConnectionDefinition {
	
	/**
	 * Default value specifying that pipes are not local by default.
	 */
	public static final String DEFAULT_LOCAL = "false";
	
	/**
	 * Get the port for the connection service.
	 * 
	 * @throws AdminException
	 */
	public int getPort() throws AdminException;

	/**
	 * Set the port for the connection service.
	 * 
	 * @param port  Port number for connecting to the service.
	 * 
	 * @throws AdminException
	 */
	public void setPort(int port) throws AdminException;
	
	/**
	 * True if the connection is to be local to the host system running this API.
	 */
	public boolean isLocal() ;

	/**
	 * Set whether the connection is to be local to the host system 
	 * running this API.
	 */
	public void setLocal(boolean isLocal) throws AdminException;

	/**
	 * Get the host name or IP/address for contacting the broker.
	 */
	public String getHost() throws AdminException;

	/**
	 * Set the host name or IP/address in the broker with which this
	 * connection is associated.
	 */
	public void setHost(String hostName) throws AdminException;

}
