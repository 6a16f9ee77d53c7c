package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;

/**
 * The Bridge moves messages between source destinations and target destinations.
 */
public interface Pipe {
	/**
	 * Initiate or resume message delivery from the configured source destinations to the configured target destinations.
	 */
	public void start() throws AdminException;
	
	/**
	 * Suspend message delivery from a configured source destinations to a configured target destination.
	 */
	public void stop() throws AdminException;
	
	/**
	 * Determines whether the pipe is currently running.
	 */
	public boolean isRunning() throws AdminException;
	
	/**
	 * Get back the definition associated with this Pipe.
	 */
	public PipeDefinition getDefinition();

	/**
	 * Get the name of the pipe - used to identify the pipe to the {@link Bridge}.
	 */
	public String getName();
	
	/**
	 * Determines whether the pipe is currently connected.
	 * @return true if pipe is connected, false if not connected.
	 */
	public boolean isConnected() throws AdminException;

}
