package com.ibm.micro.storage;

import com.ibm.micro.utils.Timestamp;

/**
 * This class is used to record information about clients connected
 * to the broker, primarily used for monitoring.
 * 
 */
public class ClientRecord
{
	public String clientID = null;
	public String ts_Con = null;
	/**
	 * Stays as the connected placeholder until setDiscon is called.
	 */
	public String ts_Discon = "<connected>";
	
	public long lastActivity = 0;
	
	public ClientRecord(String clientID){
		this.clientID = clientID;
		ts_Con = Timestamp.getTimestamp(2);
		setActivity();
	}
	
	
	public void setDiscon(){
		ts_Discon = Timestamp.getTimestamp(2);
	}
	
	
	public void setActivity(){
		lastActivity = System.currentTimeMillis();
	}

	
	public int getTimeSinceLastActivity(){
		// Result is in whole seconds, truncated; for example 2500 ms gives 2.
		return (int)((System.currentTimeMillis() - lastActivity)/1000L);
	}

}
