/*
 * Declares the handlers for packets a client sends in, each naming the client by ID; those given
 * an MQIsdpOutFlow can answer through that client's outgoing side.
 */
package com.ibm.micro.mqisdp;

/**
 * Incoming flow in the protocol.
 */

public interface MQIsdpInFlow {

	public void connect(String clientID, boolean cleanStart, String userName, byte[] password, int keepalive, boolean willFlag, MQIsdpOutFlow out);
	public void disconnect(String clientID, boolean connected, MQIsdpOutFlow out);
	public boolean publishIn(String clientID, int msgId, String topic, byte[] payload, int qos, boolean retained, boolean dup, MQIsdpOutFlow out);
	/**
	 * Takes no outgoing flow and returns an int array, while MQIsdpOutFlow.subAck takes its
	 * granted QoS values as a byte array.
	 */
	public int[] subscribeIn(String clientID, int msgId, String[] topicFilters ,int[] requestedQOS);
	public boolean unsubscribeIn(String clientID, int msgId, String[] topicFilters);
	public void pubOutAck(String clientID, int msgId);
	public void pubOutRec(String clientID, int msgId, MQIsdpOutFlow out);
	public void pubOutComp(String clientID, int msgId);
	public boolean pubInRel(String clientID, int msgId, boolean dup, MQIsdpOutFlow out);
	
}
