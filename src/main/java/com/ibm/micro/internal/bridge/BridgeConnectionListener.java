package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.bridge.transformation.BridgeMessage;

/**
 * What a connector tells its pipe.
 */
public interface BridgeConnectionListener {

	public void notifyConnected();

	public void notifyDisconnected();

	public void connectionClosed();

	public void connectionOpened();

	public void deliveryComplete(BridgeMessage message);

	/**
	 * @return false if the message was not taken and the remote end should deliver it again
	 */
	public boolean handleInboundBridgeMessage(Flow flow, BridgeMessage message, String messageID) throws BridgeException;

	/**
	 * @return whether the pipe takes inbound messages now
	 */
	public boolean sendMessageReceiveEvent();

	public void changeConnector(String pipeName, String connectorClassName) throws BridgeException;

	public void clearOutstandingMessages() throws BridgeException;
}
