package com.ibm.micro;

import com.ibm.micro.mqisdp.OnlineClient;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Accepts incomming MQIsdp connections from another broker in the same
 * VM. Actual communication of MQIsdp messages is handled using memory based 
 * communication path.
 */
public class LocalListener extends CommsListener {

    // The LocalListener keeps a map of all the brokers and their 
    // listeners in the VM (one LocalListener per Broker ) 
	private static Hashtable brokerList= new Hashtable();
	// the Hashtable holding the properties for the BrokerLocal
	private Hashtable properties= new Hashtable();
	// The PubSubProtocol this Broker is governed by
	private static final String HANDLER= "H";
	// Whether or the broker has a separate thread otherwise it is the same as the caller
	private static final String BTHREAD="T";
	// The name of the local broker in the same VM
	private static final String BNAME="N";
	
	//Connection ID for debugging purposes if necessary
	private String myID = null;    
	/**
	 * This field is never read in the code shown; the thread choice comes from the BTHREAD
	 * property instead.
	 */
	private boolean startBrokerThread = true;

	/**
	 * Create a LocalListener Context for all the broker process running in the same VM
	 * @param brokName the name of the broker
	 * @param fastBound whether the broker has a separate thread
	 * @param prot the protocol handler of the broker
	 * @param tg the thread group of the listener
	 */
	public LocalListener(String brokName, boolean fastBound, PubSubProtocol prot, ThreadGroup tg)  {
		// The thread name carries the broker name so that each broker's listener can be told
		// apart.
		super("LocalListener - "+brokName, tg);
		// properties 
		properties.put(HANDLER,prot);
		properties.put(BNAME,brokName);
		// This is stored as a Boolean because connect unboxes it both to pass to newClient and to
		// decide whether to attach the handler itself.
		properties.put(BTHREAD,new Boolean(fastBound));
		// The listener only counts as running while run registers it.
		running= false;
	}

	/**
	 * ID
	 * @return String of our ID
	 */
	public String getID() {
		return myID;
	}

	public void setID(String id) {
		myID = id;
	}




	/**
	 * Safely shutdown!
	 */
	public void stopSafe() {
		// remove the broker from the list
		brokerList.remove(properties.get(BNAME), properties);
		// myID is null unless setID was called first.
		Microbroker.log.info(1034L, new Object[] {myID});
	}

	/**
	 * Register this broker in the broker list so that local
	 * callers can connect to it.
	 * 
	 */
	public void run() {

		// run only registers the broker and then returns. Connections are served by connect on the
		// caller's thread, not by a loop here.
		running = true;
		// The broker is keyed by its name, so a second broker with the same name replaces the
		// first in the shared static table.
		brokerList.put( properties.get(BNAME), properties );
		// Registration is finished once the put returns, so nothing is left running.
		running = false;
	}
	/**
	 * Invoked in the initator thread (caller)  to connect 
	 * to an instance of an LocalListener listener (callee)  
	 * @return LocalAdapter if found, otherwise null.
	 */

	public static LocalAdapter connect(String brokerName)  {
		// This stays null when no broker is registered under brokerName, and callers must handle
		// that.
		LocalAdapter l = null;
		OnlineClient ol = null;
		//find  the broker info in our broker list
		Hashtable lProps = (Hashtable)brokerList.get(brokerName);
		// An unknown name, or a broker removed by stopSafe, yields null rather than an exception.
		if ( lProps != null ) {
		    // get the respective protocol handler using the supplied properties
			PubSubProtocol p = (PubSubProtocol)lProps.get(HANDLER);
			// If creating the pipes or the client fails, any client already made is stopped and
			// null is returned, so no half-built adapter leaks out.
			try {
				// create a new bidirectional memory based pipe (caller - conn. initiator, callee - listener)
				l = new LocalAdapter();
				// create a client id which is the same a the local adapter on the client 
				// side except the input , output stream routing is inversed  
				// input or output is determined by the broker in the call back
				ol = p.newClient(l,(Boolean) lProps.get(BTHREAD));
				
				// if the call back will be on the same thred as you current 
				// then go ahead and setup the local adapter
				// otherwise other side will wait for notification 
				// and create the comms adapter
				if ( !(Boolean) lProps.get(BTHREAD)  )
				    l.setClientHandler( ol );
			}
			catch (IOException ioe) {
				// if there was problem creating the adapter then nothing...
				l= null;
				// if there was a problem creating the adapter 
				if ( ol!= null) ol.stopSafe();
			}
		}
		// A LocalAdapter is returned only after its pipes are connected.
		return l;
	}

}
