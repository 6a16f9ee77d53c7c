package com.ibm.micro.storage;

import java.io.Serializable;

/**
 * Used to mark subscribers as flagged (or unflagged) as recipients of a
 * specific publication.
 * 
 */

public class PublicationRecipient 
implements Comparator, Serializable {
	
	private static final long serialVersionUID=-2208833896387055392L;

	public long pubID = 0;
	public String clientID = null;
	public boolean dup = false;
	public int QoS = -1;

	public PublicationRecipient(String clientID, boolean dup, int QoS){
		this.clientID = clientID;
		this.dup = dup;
		this.QoS = QoS;
	} // End Constructor


	public PublicationRecipient(String clientID, boolean dup, int QoS, long pubID){
		this(clientID, dup, QoS);
		this.pubID = pubID;
	}
	
	
	public void setDup(){
		dup = true;
	} // End setDup() Method


	/**
	 * Equality uses clientID only; a null clientID causes a NullPointerException.
	 */
	public boolean equals(Object o){
		if (o instanceof PublicationRecipient){
			return ((PublicationRecipient)o).clientID.equals(clientID);
		} else {
			return false;
		}
	} // End equals() Method


	public int compare(Object o1, Object o2){
		// Ordering is by clientID string, which matches equals.
		return ((PublicationRecipient)o1).clientID.compareTo(((PublicationRecipient)o2).clientID);
	} // End compare() Method

}
