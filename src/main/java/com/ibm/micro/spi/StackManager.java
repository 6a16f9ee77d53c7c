package com.ibm.micro.spi;

import java.util.Hashtable;
import java.util.List;

import com.ibm.micro.eventlog.common.FFDC;

/**
 * Manages the protocol stacks of one kind (listeners and the connections made through them)
 * for the broker's communications.
 */
public interface StackManager {
	/** @return the name stacks name their manager by, e.g. "mqtt://" */
	public String getName();

	public void initialise(String brokerName, ClientCommsManager commsManager, FFDC ffdc) throws BrokerComponentException;

	public void start() throws BrokerComponentException;

	public void stop(boolean quiesce) throws BrokerComponentException;

	public void terminate() throws BrokerComponentException;

	public void addStack(String stackName, String stackDescription, Hashtable parameters, boolean failIfUnresolved) throws BrokerComponentException;

	public void startStack(String stackName) throws BrokerComponentException;

	public void stopStack(String stackName, boolean quiesce) throws BrokerComponentException;

	public void removeStack(String stackName) throws BrokerComponentException;

	/** Told when a stack of this manager has started. */
	public void stackHasStarted(String stackName);

	/** Told when a stack of this manager has stopped, with the failure that stopped it or null. */
	public void stackHasStopped(String stackName, Throwable reason);

	/** Adds the names of this manager's started and stopped stacks to the lists. */
	public void listStacks(List startedStacks, List stoppedStacks);

	/** @return the ids of the clients connected through the stack */
	public String[] listClients(String stackName);

	public void disconnectClient(String clientId);
}
