package com.ibm.micro.mqisdp;

import com.ibm.micro.BrokerInFlow;
import com.ibm.micro.BrokerProperties;
import com.ibm.micro.CommsAdapter;
import com.ibm.micro.MemoryMonitor;
import com.ibm.micro.Microbroker;
import com.ibm.micro.PubSubOutFlow;
import com.ibm.micro.PubSubProtocol;
import com.ibm.micro.ThreadPool;
import com.ibm.micro.mqisdp.persist.WMQTTPersistence;
import com.ibm.micro.mqisdp.queue.MQIsdpSendQueue;
import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.persist.BasePersistence;
import com.ibm.micro.queue.PubSubQueue;
import com.ibm.micro.queue.QueueOutFlow;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.utils.StringUtils;
import com.ibm.mqtt.MqttPublish;
import com.ibm.mqtt.MqttPubrel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 *------------------------------------------------------------------------------
 * The main class managing all MQIsdp state information
 * 
 * The MQIsdpProtocolNode tracks several client specific properties. It maintains the send queue
 * which tracks retransmissions as well as the keepalive queue which determines when idle clients
 * should be closed. It also persists inflight publications and PubRels.
 *------------------------------------------------------------------------------
 */

public class MQIsdpProtocolNode implements PubSubProtocol, MQIsdpInFlow {
	private BrokerInFlow Broker = null;

	private PubSubQueue Queue = null;

	private MQIsdpSendQueue sendQueue = null;

	private WMQTTPersistence Persist = null;
	private KeepaliveMonitor keepalive = null;

	private Hashtable clientLookup = new Hashtable();

	private transient BrokerProperties brokerProperties;

	/*
	 * *************************************************************************
	 * /* HouseKeeping stuff
	 * *************************************************************************
	 */

	/**
	 * Use getInstance to obtain a started node.
	 */
	protected MQIsdpProtocolNode(BrokerProperties brokerProperties, BrokerInFlow broker, PubSubQueue queue) {
		this.brokerProperties = brokerProperties;
		this.Broker = broker;

		this.Queue = queue;

		this.sendQueue = new MQIsdpSendQueue(brokerProperties, this, brokerProperties.getCoreThreadGroup());

		keepalive = new KeepaliveMonitor(brokerProperties, this, brokerProperties.getCoreThreadGroup());
	}

	/**
	 * Create and start a protocol node bound to the downstream broker and upstream queue
	 * 
	 * @param broker the downstream communication point
	 * @param queue the upstream queue
	 */
	public static MQIsdpProtocolNode getInstance(BrokerProperties brokerProperties, BrokerInFlow broker,
			PubSubQueue queue) {
		MQIsdpProtocolNode mqttpn = new MQIsdpProtocolNode(brokerProperties, broker, queue);

		mqttpn.startNode();

		return mqttpn;
	}

	protected void startNode() {
		sendQueue.start();
		keepalive.start();
	}

	public OnlineClient newClient(CommsAdapter comms, boolean startThread) throws IOException {
		OnlineClient newHandler = new OnlineClient(brokerProperties, comms, this);

		if (startThread) {
			// Start a client transmit and receive thread for it.
			Thread t = new Thread(brokerProperties.getPeripheralThreadGroup(), newHandler, "MQTT ClientHandler");
			t.setDaemon(false);
			t.start();
		}

		return newHandler;
	}

	/*
	 * *************************************************************************
	 * /* PubSubProtocol methods
	 * *************************************************************************
	 */

	public void setPubPoint(PubSubOutFlow pubPoint) {
		// Not used by this protocol
	}

	public boolean setPersistenceInterface(BasePersistence persist) {
		this.Persist = (WMQTTPersistence) persist;

		sendQueue.setPersistenceInterface(Persist);

		return true;
	}

	/*
	 * *************************************************************************
	 * /* QueueOutFlow methods
	 * *************************************************************************
	 */

	public QueueOutFlow getQueue() {
		return Queue;
	}

	public int getConnectWindow() {
		return brokerProperties.getIntProperty("ConnectWindow") * 1000;
	}

	public void stopSafe() {
		keepalive.stopSafe();
		sendQueue.stopSafe();

		// Look for client Sockets still open and close them...
		Enumeration clients = clientLookup.elements();
		while (clients.hasMoreElements()) {
			MQIsdpOutFlow handler = (MQIsdpOutFlow) clients.nextElement();
			handler.stopSafe();
		}
	}

	/*
	 * *************************************************************************
	 * /* MQIsdpInFlow interface
	 * *************************************************************************
	 */

	public void connect(String clientID, boolean clean, String willTopic, byte[] willMsg, int willQoS, boolean willRetain, MQIsdpOutFlow handler) {
		synchronized (this) {
			// If there is an existing connection with the same client ID, disconnect it.
			MQIsdpOutFlow oldHandler = (MQIsdpOutFlow) clientLookup.get(clientID);
			if (oldHandler != null) {
				Microbroker.log.warning(1307L, new Object[] { clientID });
				killClient(clientID);
			}

			// Whether cleanstart or not we store the handler
			clientLookup.put(clientID, handler);

			if (clean) {
				// Discard all state left from a previous session of this client
				Persist.removeInMappings(clientID);
				Persist.removeOutMappings(clientID);
				Persist.MQIsdpRemoveQueued(clientID);
			} else {
				// Get currently in-use message ids so they are not reallocated
				Vector inUseIds = Persist.getOutMappingMsgIds(clientID);
				if (inUseIds != null) {
					handler.initialiseOutMsgIds(inUseIds);
				}

				// Resend any PUBRELs still outstanding from the previous session
				Vector queuedPubRels = Persist.MQIsdpGetQueued(clientID);
				if (queuedPubRels != null) {
					Enumeration rels = queuedPubRels.elements();
					while (rels.hasMoreElements()) {
						QueuedPubrel rel = (QueuedPubrel) rels.nextElement();
						MqttPubrel packet = handler.pubOutRel(rel.msgID, true);
						sendQueue.addRel(packet, handler);
					}
				}
			}
			
			// Register a will if presented
			if (handler.hasWill()) {
				Persist.MQIsdpPutWill(clientID, willTopic, willMsg, willQoS, willRetain);
			}
		}

		// Register the connection with the broker
		Broker.connReq(clientID, clean, Queue);
	}

	public synchronized void disconnect(String clientID, boolean offlineKeepalive, MQIsdpOutFlow handler) {
		// Tell the broker the client has disconnected
		Broker.disconReq(clientID);

		// Remove all queued Packets for this clientID
		sendQueue.removeRels(clientID);

		// Remove the will unless the client is kept alive offline
		if (handler.hasWill() && !offlineKeepalive) {
			Persist.MQIsdpRemoveWill(clientID);
		}

		if (handler.isCleanStart()) {
			// Remove all messages and PIDs associated with the client
			Persist.removeInMappings(clientID);
			Persist.removeOutMappings(clientID);
			Persist.MQIsdpRemoveQueued(clientID);
		}

		// remove the client from the active clients list
		if (!offlineKeepalive) {
			keepalive.removeOffline(clientID);
		}

		clientLookup.remove(clientID);

	}

	public boolean publishIn(String clientID, int msgID, String topic, byte[] msg, int QoS, boolean retain, boolean dup, MQIsdpOutFlow handler) {
		long pubID = -1;

		if (QoS > 0 && MemoryMonitor.FULL) {
			Microbroker.trace.traceTwoArgs((byte) 4, this, (short) 800, clientID, new Integer(msgID));
			return false;
		}

		try {
			if (QoS < 2) {
				pubID = Broker.pubIn(clientID, topic, msg, QoS, retain, dup);
			} else {
				long oldID = Persist.getInMapping(clientID, msgID);
				if (oldID != -1) {
					pubID = Broker.pubInDuplicate(oldID, clientID, topic, msg, QoS, retain, dup);
				} else {
					pubID = Broker.pubIn(clientID, topic, msg, QoS, retain, dup);
					if (pubID != -1) {
						Persist.addInMapping(clientID, msgID, pubID);
					}
				}
			}
		} catch (Exception e) {
			Microbroker.log.ffdc(1308L, new Object[] { clientID, topic, new Integer(QoS) }, e);
			pubID = -1;
		}

		return (pubID != -1);
	}

	public int[] subscribeIn(String clientID, int msgID, String[] topics, int[] QoS) {
		int[] grantedQoS = Broker.subReq(clientID, topics, QoS);

		return grantedQoS;
	}

	public boolean unsubscribeIn(String clientID, int msgID, String[] topics) {
		return Broker.unSubReq(clientID, topics);
	}

	public void pubOutAck(String clientID, int msgID) {
		long pubID = Persist.getOutMappingPubId(clientID, msgID);
		if (pubID > 0) {
			Queue.pubSent(clientID, pubID);
		}
		Persist.removeOutMapping(clientID, msgID);
	}

	public void pubOutRec(String clientID, int msgID, MQIsdpOutFlow handler) {

		// Respond on the network with a PUBREL
		long pubID = Persist.getOutMappingPubId(clientID, msgID);
		// may not be persisted at the time of ack recevied if ack received before ack sent
		if (pubID > 0) {
			Queue.pubSent(clientID, pubID);
			pubRelOut(clientID, msgID);
		}
		// remove the ID mapping
		Persist.removeOutMapping(clientID, msgID);
	}

	public void pubOutComp(String clientID, int msgID) {

		QueuedPubrel sentRel = new QueuedPubrel(brokerProperties, clientID, msgID);

		sendQueue.removeRel(sentRel);

		Persist.MQIsdpRemoveQueued(sentRel);
	}

	public boolean pubInRel(String clientID, int msgID, boolean dup, MQIsdpOutFlow handler) {
		// Get the internal message id
		long pubID = Persist.getInMapping(clientID, msgID);

		// enable the publication and remove the id mapping
		boolean success = Broker.pubEnable(pubID, dup);
		if (success) {
			Persist.removeInMapping(clientID, msgID);
		}

		// Return true and client will respond with a PUBCOMP
		return success;
	}

	public void pubOut(Publication pub, String clientID, int QoS, boolean dup, boolean ret, boolean clientInitialising) {

		if (pub != null) {

			int msgId = Persist.getOutMappingMsgId(clientID, pub.getID());

			if (msgId < 0) {
				msgId = 0;
			}
			MQIsdpOutFlow dest = (MQIsdpOutFlow) clientLookup.get(clientID);

			if (dest == null) {
				Microbroker.trace.traceOneArg((byte) 1, this, (short) 801, clientID);
				killClient(clientID);
			} else {
				MqttPublish packet = dest.publishOut(msgId, pub.topic, pub.msg, QoS, ret, dup, clientInitialising);

				if (packet != null) {
					if (msgId == 0 && QoS > 0) {
						Persist.addOutMapping(clientID, packet.getMsgId(), pub.getID());
					}
					if (!clientInitialising) {
						dest.sendPacket(packet);
					} else {
						dest.initialiseClient(packet);
					}
				}
			}
		} else {
			NullPointerException npe = new NullPointerException("NUll publication for client" + clientID);
			Microbroker.log.ffdc(npe);
		}
	}

	private void pubRelOut(String clientID, int msgID) {
		try {
			MQIsdpOutFlow dest = (MQIsdpOutFlow) clientLookup.get(clientID);

			MqttPubrel packet = dest.pubOutRel(msgID, false);

			Persist.MQIsdpPutQueued(new QueuedPubrel(brokerProperties, clientID, msgID));

			sendQueue.addRel(packet, dest);
		} catch (NullPointerException e) {
			Microbroker.log.ffdc(1303L, new Object[] { clientID, e.getMessage() }, e);
			killClient(clientID);
		}
	}

	public boolean isConnected(String clientID) {
		MQIsdpOutFlow client = (MQIsdpOutFlow) clientLookup.get(clientID);

		if (client != null) {
			return client.isConnected();
		} else {
			return false;
		}
	}

	public int getClientCount() {
		return Broker.getClientCount();
	}

	/*
	 * *************************************************************************
	 * /* Internal Protocol specific Methods
	 * *************************************************************************
	 */

	public void killClient(String clientID) {
		if (clientID == null)
			return;

		try {
			keepalive.removeOnline(clientID);

			// Shut down this clients socket
			MQIsdpOutFlow handler = (MQIsdpOutFlow) clientLookup.remove(clientID);
			if (handler != null) {

				// Clean start clients keep no state
				if (handler.isCleanStart()) {
					Persist.removeInMappings(clientID);
					Persist.removeOutMappings(clientID);
					Persist.MQIsdpRemoveQueued(clientID);
				}

				handler.stopSafe();
			}

			// Notify the broker that the client has gone
			Broker.clientDied(clientID);
		} catch (Exception e) {
			Microbroker.log.ffdc(1303L, new Object[] { clientID, e.getMessage() }, e);
		}

		killOfflineClient(clientID);
	}

	/**
	 * Remove the will of the client and publish it, if one was registered.
	 */
	public void killOfflineClient(String clientID) {
		Publication willPub = Persist.MQIsdpRemoveWill(clientID);
		if (willPub != null) {
			long willID = Broker.pubIn(willPub.getClientID(), willPub.topic, willPub.msg, willPub.QoS, willPub.retain, false);

			// A QoS 2 publication is held until released, so release the will at once
			if (willPub.QoS == 2) {
				Broker.pubEnable(willID, false);
			}
		}
	}

	public void addONKA(OnlineClient oc, int onlineSecs) {
		keepalive.addOnline(oc, onlineSecs);
	}

	public void addOFKA(String clientID, int offlineSecs) {
		keepalive.addOffline(clientID, offlineSecs);
	}

	public void removeONKA(String clientID) {
		keepalive.removeOnline(clientID);
	}

	public void removeOFKA(String clientID) {
		keepalive.removeOffline(clientID);
	}

	/*
	 * *************************************************************************
	 * /* MQIsdpInFlow methods
	 * *************************************************************************
	 */

	public MQIsdpOutFlow getHandler(String clientID) {
		return (MQIsdpOutFlow) clientLookup.get(clientID);
	}

	/*
	 * *************************************************************************
	 * /* Status location methods
	 * *************************************************************************
	 */

	public ThreadPool getSendThreadPool() {
		return sendQueue.getThreadPool();
	}

	public byte[] listStateInfo() {
		return StringUtils.concat(sendQueue.dump(), keepalive.dump());
	}

}
