package com.ibm.micro.storage;

import com.ibm.micro.queue.QueueOutFlow;

/**
 * This class represents the state of a connected client on the broker.
 */

public class Client
{
	public String clientID = null;
	private boolean clean = false;
	/**
	 * The queue used to deliver publications to this client.
	 */
	public QueueOutFlow sender = null;	// the sender to send incoming messages upto this client.
	
	/**
	 * These flags record whether a warning has already been issued for this client, so a warning
	 * can be given only once.
	 */
	private boolean subWarned=false;
	private boolean pubWarned=false;

	public Client(String clientID, boolean clean, QueueOutFlow sender) {
		this.clientID = clientID;
		this.clean = clean;
		this.sender = sender;
	}
	
	
	
	public boolean pubHasBeenWarned() {
		return pubWarned;
	}
	
	
	public void setPubWarned(boolean pubWarn) {
		pubWarned=pubWarn;
	}
	
	
	public boolean subHasBeenWarned() {
		return subWarned;
	}
	
	
	public void setSubWarned(boolean subWarn) {
		subWarned=subWarn;
	}
	
	
	/**
	 * Returns true if this is a clean connection.
	 * 
	 * @return boolean
	 */
	public boolean isClean() {
		return clean;
	}
}
