package com.ibm.micro.queue;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.storage.Comparator;

import java.io.Serializable;

/**
 * An abstract class providing queue position fields required to wrap a payload (e.g.
 * a Publication) and permit that payload to be queued based on age and uniqueness.
 *
 */

public abstract class QueuedItem 
implements Comparator, Serializable 
{
	/**
	 * Holds the TimeToRetry value in seconds, not a timestamp; Expires is the absolute time in
	 * milliseconds.
	 */
	public long expiryTime;

	public String clientID = null;
	public int QoS = 0;
	public boolean dup = false;

	public long Expires = 0;
	// Assign a random number to this item just to differentiate it from
	// another one of the same age.
	public int rand = (int)(Math.random() * Integer.MAX_VALUE);

	private transient BrokerProperties brokerProperties;

	public QueuedItem(BrokerProperties brokerProperties) {
		this.brokerProperties = brokerProperties;
		this.expiryTime = brokerProperties.getIntProperty("TimeToRetry");
	}


	/**
	 * Provides a useful measure of how much time is left until this item's
	 * exipry time is reached.  Always returns a positive integer, if the
	 * expiry time has been reached it will return 1.
	 */
	public int millisLeft() {
		// The cast to int wraps if more than about 24 days remain.
		int left = (int)(Expires - System.currentTimeMillis());
		if (left < 1) {
			return 1;
		} else {
			return left;
		}
	}


	public boolean expired(){
		// Strictly greater, so an item is not expired during the exact millisecond of Expires.
		return System.currentTimeMillis() > Expires;
	}


    public void fix() {
        rand = (int)(Math.random() * Integer.MAX_VALUE);
    }


    public void disableRand() {
        rand = 0;
    }


    public int compare(Object o1, Object o2){
    	QueuedItem qp1 = (QueuedItem)o1;
    	QueuedItem qp2 = (QueuedItem)o2;

    	// The long difference is cast to int, so the order is only reliable while expiry times
    	// differ by less than about 24 days.
    	int order = (int)(qp1.Expires - qp2.Expires);
    	if (order == 0){
    		// If we come back to this method asking for equality and we
    		// have a 0, that actually means continue insertion, not replace.
    		order = (qp1.rand - qp2.rand);
    	}

    	return order;
    }


    /**
     * Equality follows compare, so two items are equal only when both Expires and rand match.
     */
    public boolean equals(Object o1) {
    	return compare(this,o1) == 0;
    }


    public int hashCode(){
    	return (int)Expires + rand;
    }


	public abstract String toString();

}
