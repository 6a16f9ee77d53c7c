package com.ibm.micro.storage;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents an outstanding publication in the system.
 * Will be stored until all intended recipients have forwarded their
 * publications onto their registered subscribers.
 * 
 * Pub format from a client is { Topic, msgBody, QoS, retainFlag }.
 * 
 */
public class Publication implements Serializable {
	
	private static final long serialVersionUID=3549590475129673574L;
	
	private Long pubID = null;
	private String clientID = null;		// NB not the sub clientID... The pub one.
	public String topic = null;
	public byte[] msg = null;
	public int QoS = -1;				// 0, 1 or 2.
	public boolean retain = false;
	public boolean dup = false;
	
	// Set to false for QoS 2 publications on construction.
	public boolean enabled = true;

	// Contains PublicationRecipient entries keyed by recipient clientID.
	protected Hashtable recipients = null;

	
	public Publication(){
		// pubID starts at 0 so getID never unboxes a null Long before setID is called.
		pubID = new Long(0);
		recipients = new Hashtable();
	} // End Default Constructor
	
	
	public Publication(String clientID, String topic, byte[] msg, int QoS, boolean retain){
		// Call default constructor first...
		this();
		
		this.clientID = clientID;
		this.topic = topic;
		this.msg = msg;
		this.QoS = QoS;
		this.retain = retain;
		// QoS 2 publications start disabled and must be enabled separately before use.
		if (QoS == 2){
			enabled=false;
		}
	} // End Constructor


	public void setID(long pubID){
		this.pubID = new Long(pubID);
	}
	
	
	public long getID(){
		// This is the preferred method for getting a pubID.
		return pubID.longValue();
	}
	
	
	// Convenience method.
	public Long getIDAsLong() {
		return pubID;
	}
	
	
	public String getClientID(){
		return clientID;
	}
	
	
	public void setClientID(String clientID){
		this.clientID = clientID;
	}
	

	/**
	 * Function: Add a recipient to this publication object.
	 * Return: The QoS the recipient must receive this publication at,
	 *          which is the lesser of the incoming publication QoS and
	 *          the outgoing, or subscription QoS.
	 */
	public synchronized int addRecipient(String clientID, int subQoS) {
		// If the recipient is already awaited, return GenRC=-1.
		int resolvedQoS;

		// Returns -1 for a recipient already present, so a duplicate never replaces the existing
		// entry.
		if (isRecipient(clientID)){
			return -1;
		} else {
			// The delivered QoS is the lower of the two; for example a publication at 2 with a
			// subscription at 1 gives 1.
			if (subQoS > QoS){
				resolvedQoS = QoS;
			} else {
				resolvedQoS = subQoS;
			}

			// Add new recipient entry - set pub ID
			recipients.put(clientID, new PublicationRecipient(clientID, false, resolvedQoS, getID()));
			return resolvedQoS;
		}
	} // End addRecipient() Method


	/**
	 * Function: Remove a recipient from this publication object and return the recipient entry
	 * Returns null if this recipient was not found in the list.
	 */
	public synchronized PublicationRecipient removeRecipient(String clientID){
		PublicationRecipient pr = (PublicationRecipient)recipients.remove(clientID);
		return pr;
	} // End removeRecipient() Method


	/**
	 * Sets the dup flag to true for a recipient.
	 */
	public synchronized boolean setRecipientDup(String clientID){
		PublicationRecipient pr;

		if (isRecipient(clientID)){
			pr = (PublicationRecipient)recipients.get(clientID);
			pr.setDup();
			return true;
		} else {
			return false;
		}
	} // End setRecipientDup() Method


	public synchronized boolean getRecipientDup(String clientID)
	throws PublicationRecipientException {

		if (isRecipient(clientID)){
			return ((PublicationRecipient)recipients.get(clientID)).dup;
		} else {
			// A missing recipient raises an exception here, unlike setRecipientDup, which returns
			// false.
			throw new PublicationRecipientException();
		}
	} // End getRecipientDup() Method
	

	/**
	 * Function: Obtain a PublicationReceipient entry
	 */
	public synchronized PublicationRecipient getRecipientEntry(String clientID) {
		return (PublicationRecipient)recipients.get(clientID);
	}
	
	
	/**
	 * Function: Returns a boolean determinint whether this publication is flagged
	 * as deliverable to the specified clientID.
	 * Return: True for a dlivarable publication, false if not.
	 */
	public synchronized boolean isRecipient(String clientID) {
		return recipients.containsKey(clientID);
	} // End isRecipient() Method


	/**
	 * Function: This method is used to determine the state of the
	 * Publication object. If the Publication is still 'flagged' then
	 * we might need to initiate an attempt to forward it on. If it
	 * has an empty flagged list then every intended recipient has
	 * acknowledged transmission.
	 * 
	 * Return: An integer representing the number of 'flagged'
	 * recipients for this Publication object.
	 */
	public int numRecipients() {
		return recipients.size();
	}


	// Enumerates all flagged recipients for publication.
	public Enumeration getRecipients(){
		// The enumeration walks the live table, which can be shared with a PublicationPointer.
		return recipients.elements();
	}

}
