/*
 * Declares the bridge operations that other broker code calls. These cover pipe lifecycle, lookup
 * and encoding, access to preferences, starting and stopping transmission control, and writing a
 * state snapshot.
 */
package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.spi.BrokerComponentException;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * The bridge component of a broker: its pipes to other brokers and their transmission control,
 * as the broker and the bridge's admin handler use it.
 */
public interface Bridge extends Lifecycle {

	public IComponentLog getLog();

	public Lifecycle getComponentLifecycle();

	public void setClientManager(ClientManager clientManager);

	public void startPipes() throws BridgeException;

	public void stopPipes() throws BridgeException;

	public boolean startPipe(Pipe pipe) throws BridgeException;

	public void stopPipe(Pipe pipe) throws BridgeException;

	public Pipe createPipe(BrokerPreferences pipePrefs) throws BridgeException, BrokerComponentException;

	/**
	 * Unlike the single-argument form above, this version takes a purge flag with the pipe.
	 */
	public void deletePipe(Pipe pipe, boolean purge) throws BridgeException;

	public Vector getPipes();

	public String[] getPipeNames() throws BrokerComponentException;

	public AdminResponse encodePipe(String pipeName) throws BridgeException, BrokerComponentException;

	public boolean isPipeRunning(String pipeName) throws BridgeException;

	public boolean isPipeConnected(String pipeName) throws BridgeException;

	public BrokerPreferences getPipePreferences();

	public BrokerPreferences getTransmissionControlPreferences();

	/**
	 * Takes a preferences node describing the connection policy, rather than a policy object.
	 */
	public void setTransmissionControl(BrokerPreferences newPrefs) throws BrokerComponentException;

	public void transmissionControlStart() throws BrokerComponentException;

	/**
	 * Argument order is retry interval, then retry duration, then idle timeout.
	 */
	public void transmissionControlStart(int connRetry, int connRetryDuration, int idleTimeout) throws BrokerComponentException;

	public void transmissionControlStop() throws BrokerComponentException;

	public void transmitAsPolicy() throws BrokerComponentException;

	/**
	 * Declared to throw, unlike the boolean-returning version above, which swallows failures.
	 */
	public boolean isTransmit() throws BrokerComponentException;

	/**
	 * Writes state text to the given writer, indented by indentLevel repeats of indentString.
	 */
	public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException;
}
