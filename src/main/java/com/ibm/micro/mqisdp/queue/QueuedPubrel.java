package com.ibm.micro.mqisdp.queue;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.queue.QueuedItem;

/**
 * Queued PUBREL awaiting retry, identified by client ID and message ID
 */
public class QueuedPubrel extends QueuedItem {
	public int msgID = 0;
	
	/**
	 * Create an empty queued PUBREL
	 */
	public QueuedPubrel(BrokerProperties brokerProperties) {
		super(brokerProperties);
	}

	/**
	 * Construct a QueuedPubrel object
	 * 
	 * @param clientID The unique id of the recipient	
	 * @param msgID The MQTT message ID
	 */
	public QueuedPubrel(BrokerProperties brokerProperties, String clientID, int msgID) {
		super(brokerProperties);
		this.msgID = msgID;
		this.clientID = clientID;
		// expiryTime is in seconds; for example, 20 makes Expires now + 20000 ms.
		Expires = System.currentTimeMillis() + (expiryTime * 1000L);
	}
	
	/**
	 * The copy gets a new expiry counted from now and has dup set.
	 */
	public QueuedPubrel duplicate(BrokerProperties brokerProperties) {
		QueuedPubrel qr = new QueuedPubrel(brokerProperties, clientID, msgID);
		qr.dup = true;
		return qr;
	}
	
	public String toString() {
		return new StringBuffer("QueuedPubrel: ").
			append("clientID: '").append(clientID).
			append("', msgID: ").append(msgID).
			append(", Dup: ").append(dup).
			toString();
	}

	/**
	 * Compare an object to us
	 * 
	 * @return comparison
	 */
	public int compare(Object o1, Object o2) throws ClassCastException {
		QueuedPubrel qp1 = (QueuedPubrel)o1;
		QueuedPubrel qp2 = (QueuedPubrel)o2;
		
		// Orders by expiry, then by message ID, then by rand to break ties. Casting the long
		// difference to int can change its sign when expiries lie more than about 24.8 days apart.
		int order = (int)(qp1.Expires - qp2.Expires);
		if (order == 0)
			order = qp1.msgID - qp2.msgID;
		if (order == 0)
			order = qp1.rand - qp2.rand;
		
		return order;
	}
}
