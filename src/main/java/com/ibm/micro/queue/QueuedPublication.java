package com.ibm.micro.queue;

import com.ibm.micro.BrokerProperties;

/**
 * This class wraps a Publication object, and includes information used to
 * correctly queue that publication on the retry queue in the presence
 * of a plethora of other retry items which may not be unique in respect of
 * the recipient client.
 *
 */

public class QueuedPublication extends QueuedItem {

	public long pubID = 0;
	public boolean ret = false;

	public QueuedPublication(BrokerProperties brokerProperties) {
		super(brokerProperties);
	}


	public QueuedPublication(BrokerProperties brokerProperties, long pubID, String clientID, int QoS, boolean dup, boolean ret){
		super(brokerProperties);

		// Expires is set only by this constructor; the other constructors leave it at 0, which
		// counts as already expired.
		this.pubID = pubID;
		this.clientID = clientID;
		this.dup = dup;
		this.ret = ret;
		this.QoS = QoS;

		// Set expiry interval for this retry
		this.Expires = System.currentTimeMillis() + expiryTime * 1000;
	}


	public QueuedPublication(BrokerProperties brokerProperties, long pubID, String clientID) {
		super(brokerProperties);
		this.pubID = pubID;
		this.clientID = clientID;
	}


	/**
	 * Creates a new QueuedPublication object from this one, which will have
	 * a new and later expiry time if duplicated during a retry event.
	 */
	public QueuedPublication duplicate(BrokerProperties brokerProperties) {
		// dup is always true here, because a duplicate is made only for a retransmission.
		return new QueuedPublication(brokerProperties, pubID, clientID, QoS, true, ret);
	}


	public String toString(){
		return new StringBuffer("QueuedPublication: clientID: '")
								.append(clientID)
								.append("', pubID: ").append(pubID)
								.append(", QoS: ").append(QoS)
								.append(", Dup: ").append(dup)
								.append(", Ret: ").append(ret).toString();
	}


	public int compare(Object o1, Object o2)
	throws ClassCastException {
		QueuedPublication qp1=(QueuedPublication)o1;
		QueuedPublication qp2=(QueuedPublication)o2;

		// Order is by Expires, then pubID, then rand; the int casts can wrap when values differ by
		// a very large amount.
		int order = (int)(qp1.Expires - qp2.Expires);
		if (order == 0){
			// Distinguish between publications on the same QoS 1 or 2 exchange
			order = (int)(qp1.pubID - qp2.pubID);
		}

		if(order == 0){
			// If we come back to this method asking for equality and we
			// have a 0, that actually means continue insertion, not replace.
			order = (qp1.rand - qp2.rand);
		}

		return order;
	}


}
