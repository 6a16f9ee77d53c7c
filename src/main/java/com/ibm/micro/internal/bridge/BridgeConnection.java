package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeDestination;
import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;
import com.ibm.micro.spi.BrokerConnection;
import com.ibm.micro.spi.MessageState;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;

/**
 * A pipe's connector to the remote end: created by name from the pipe's connection class,
 * given its parameters with init, then connected; it sends the pipe's outbound messages and
 * hands the remote end's messages to its BridgeConnectionListener.
 */
public interface BridgeConnection {

	public void init(Hashtable params) throws BridgeException;

	public void addBridgeConnectionListener(BridgeConnectionListener listener) throws BridgeException;

	public void connect() throws BridgeException;

	/**
	 * Subscribes to the inbound sources, tells the listener it is connected and returns when
	 * the connection ends.
	 */
	public void startListening() throws BridgeException;

	public void disconnect() throws BridgeException;

	/**
	 * @return "clean.disconnect.message" or "disconnect.message", the notification that applies
	 */
	public String shutdown(NotificationSettings status) throws BridgeException;

	public void setDeletePipe(boolean delete);

	public boolean handleOutboundBridgeMessage(BridgeMessage message) throws BridgeException;

	public void handleOutboundBridgeMessage(BridgeMessage message, boolean flush) throws BridgeException;

	public boolean commitMsgFromListener(BridgeMessage message) throws BridgeException;

	public void rollbackMsgFromListener(BridgeMessage message) throws BridgeException;

	public boolean clearOutstandingOutgoingMessages(Pipe pipe, BrokerConnection broker) throws BridgeException;

	public void clearIncomingMessage(BridgeDestination queue, MessageState state) throws BridgeException;

	public Object processSyncQMessage() throws BridgeException;

	public void sendSyncQMessage(Object messageState) throws BridgeException;

	public boolean removeSyncQMessage() throws BridgeException;

	public void commitQOS2Send() throws BridgeException;

	public Object acquireConnectorLock();

	public boolean isPaused();

	public void writeStateSnapshot(Writer stream, int indentLevel, String indentString) throws IOException;
}
