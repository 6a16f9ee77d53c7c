package com.ibm.micro.storage;

import com.ibm.micro.persist.PubSubPersistence;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * This is a special class used to represent a reference to a publication
 * which is not currently held on-line.  A call to getPub() needs to be made
 * if and when the entire underlying Publication object from the storage
 * layer is actually required.
 * 
 */
public class PublicationPointer
extends Publication
implements Serializable {
	
	private static final long serialVersionUID=767785530372926810L;
	
	/**
	 * Static and shared by all pointers; setPersistenceInterface must be called before getPub.
	 */
	private static transient PubSubPersistence Persist = null;

	
	public PublicationPointer(Publication pub) {
		// The pointer keeps only the sender, QoS and retain flag; topic and msg stay null until
		// getPub loads the full publication.
		super(pub.getClientID(),
			  null,	// Not needed, topic not held by the pointer
			  null,	// Not needed, msg not held by the pointer
			  pub.QoS,
			  pub.retain);
		
		// The recipients table is shared, not copied, so recipient changes through either object
		// show in both.
		setRecipients(pub.recipients);
		setID(pub.getID());
		enabled = pub.enabled;
	} // End Constructor
	
	
	public static void setPersistenceInterface(PubSubPersistence persist){
		Persist = persist;
	} // End setPersistenceInterface() Method
	
	
	// Call down to get the real pub.
	public Publication getPub(){
		return Persist.getPub(getID());
	} // End getPub() Method
	
	
	// Setter for recipients, used to share the recipients table of the
	// original publication.
	public void setRecipients(Hashtable recipients){
		this.recipients=recipients;
	}

}
