/*
 * Base for TCP connection definitions, holding host, port and a local flag as string properties.
 * The port is written as a decimal string and parsed back by getIntProperty, which throws when it
 * is unset. isLocal reads the flag with a default of false.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.bridge.ConnectionDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

public abstract class TCPConnectionDefinitionImpl extends ConnectionDefinitionImpl
		implements ConnectionDefinition
{
	public static final String PORT = "port";
	public static final String LOCAL = "local";
	public static final String HOST = "host";

	protected TCPConnectionDefinitionImpl(String name)
			throws AdminException
	{
		super(name);
	}

	protected TCPConnectionDefinitionImpl(AdminProperties response)
	{
		super(response);
	}

	public int getPort()
			throws AdminException
	{
		return getIntProperty(PORT);
	}

	public void setPort(int port)
			throws AdminException
	{
		// No range check is done, so any int, e.g. -1, is stored as "-1".
		setProperty(PORT, String.valueOf(port));
	}

	public boolean isLocal()
	{
		try
		{
			return getBooleanProperty(LOCAL, "false");
		}
		catch (AdminException e)
		{
			// Reached only if the boolean read throws, in which case the connection is treated as
			// not local.
			return Boolean.valueOf("false");
		}
	}

	public void setLocal(boolean local)
			throws AdminException
	{
		setProperty(LOCAL, String.valueOf(local));
	}

	public String getHost()
			throws AdminException
	{
		return getProperty(HOST);
	}

	public void setHost(String host)
			throws AdminException
	{
		setProperty(HOST, host);
	}

}
