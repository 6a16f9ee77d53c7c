package com.ibm.micro;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketListener extends CommsListener {

  private PubSubProtocol myProtocol = null; 

  private String myID = null;
  private ServerSocket mySocket = null;
  private boolean stopped = true;
  private Object runLock = new Object();
  public int myPort;

  public SocketListener(String myAddress, int port, PubSubProtocol prot, ThreadGroup tg) throws IOException {
	
    super("SocketListener - "+port, tg);
    this.myPort = port;
    myProtocol = prot;
    running = false;

    //Create the ServerSocket
    if (myAddress.equalsIgnoreCase("all")) {
      mySocket = new ServerSocket(myPort);
    }
    else {
      // Backlog of 10 pending connections, bound to the named local address only.
      mySocket = new ServerSocket(myPort, 10, InetAddress.getByName(myAddress));
    }
    //Listener will wake up every 30mins if nothing happens
    mySocket.setSoTimeout(1800000);
  }

  public void setID(String id) {
    myID = id;
  }
  
  public String getID() {
    return myID;
  }
  
  /**
   * Closing the socket makes a blocked accept() throw, which is the only way to unblock the
   * listener before its 30-minute timeout.
   */
  public void stopSafe() {
  	synchronized (runLock) {
      running = false;
  
	  //Close the socket to break the accept() call
  	  if (mySocket != null) {
        try {mySocket.close();} catch (IOException ioe){}
      }
  
	  //Wait a minute for it to finish
      if (!stopped) {
        // Waits up to 60 seconds for run() to set stopped and notify.
        try {runLock.wait(60000);} catch (InterruptedException ie){}
      }
  	}
  	
  	//A time for the thread to completely fall over, after it's
  	//been EXIT from the run() 
  	mySocket = null;
    // Gives the listener thread a short time to leave run() before its state is logged.
    try {Thread.sleep(250);} catch (InterruptedException ie){}
    
	if (!stopped) {
		//If still running, bad times !
		Object[] inserts = { myID };
        Microbroker.log.warning(1033L, inserts);
    }
    else {
    	Object[] inserts = { myID };
        Microbroker.log.info(1034L, inserts);
    }
  }

  public void run() {
    Socket newSocket;
    SocketAdapter sAdapter;
    
	//Let stopSafe know we're loitering
    synchronized (runLock) {
      stopped = false;
      running = true;
    }
    
    // Wait forever to receive connection requests
    while (running && mySocket != null) {
      try {
        newSocket = mySocket.accept();
        
        // The connect window becomes the new socket's read timeout, so a client that sends nothing
        // within it gets a read timeout.
        int soTimeout = myProtocol.getConnectWindow();
        try {
        	sAdapter = new SocketAdapter(newSocket, soTimeout);
        	//Tell the engine about a new client
        	myProtocol.newClient(sAdapter, true);
        } catch (IOException ioe) {
        	// A client that fails setup is logged and its socket closed; the listener keeps
        	// accepting.
        	Microbroker.log.error(1313L, new Object[]{"ServerSocket",newSocket.getInetAddress(), new Integer(soTimeout/1000),ioe});
        	newSocket.close();
        }
      } catch (IOException e) {
    
      	//If this was stopped then don't alarm the troops
        if (running && !(e instanceof InterruptedIOException)) {
        	Microbroker.log.error(1032L, new Object[]{myID, e.toString()});
        }
      }
    }
    
    //Let stopSafe know we've left the building
    synchronized (runLock) {
      stopped = true;
      runLock.notifyAll();
    }
  }
}
