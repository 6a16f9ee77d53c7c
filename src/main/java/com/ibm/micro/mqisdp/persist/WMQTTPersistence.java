/*
 * Declares the storage that a persistence plugin must provide for this protocol: a will for each
 * client, queued PUBRELs awaiting retry, and per-client maps between MQTT message IDs and
 * publication IDs for inbound and outbound flows.
 */
package com.ibm.micro.mqisdp.persist;

import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.persist.BasePersistence;
import com.ibm.micro.storage.Publication;

import java.util.Vector;

/**
 * Interface for storage provider plugin, implementing WMQTT
 */
public interface WMQTTPersistence extends BasePersistence {
	boolean MQIsdpPutWill(String clientID, String topic, byte[] msg, int QoS, boolean retain);
	Publication MQIsdpRemoveWill(String clientID);
	boolean MQIsdpPutQueued(QueuedPubrel rel);
	Vector MQIsdpGetQueued(String clientID);	
	boolean MQIsdpRemoveQueued(QueuedPubrel rel);
	void MQIsdpRemoveQueued(String clientID);	
	/**
	 * The send queue calls this with each expired retry job, duplicated and flagged as a resend,
	 * just before putting it back in its retry queue.
	 */
	void MQIsdpSetQueuedDup(QueuedPubrel rel);	
	
	long removeInMapping(String clientID, int MsgID);
	long getInMapping(String clientID, int MsgID);
	boolean addInMapping(String clientID, int MsgID, long PubID);
	boolean removeInMappings(String clientID);
	
	long removeOutMapping(String clientID, int MsgID);
	int getOutMappingMsgId(String clientID, long PubID);
	long getOutMappingPubId(String clientID, int MsgID);
	Vector getOutMappingMsgIds(String clientID);
	boolean addOutMapping(String clientID, int MsgID, long PubID);
	boolean removeOutMappings(String clientID);
	
	void clearWmqttPersistence();
	

}
