/*
 * Accepts SSL client connections on a server socket and starts a protocol stack for each one. init
 * gets the SSL socket factory, the cipher suites, the keystore and the client-auth setting for one
 * configuration ID. start then binds the server socket and starts the accept thread, and it
 * returns only after that thread signals through startLock. run loops on accept with a timeout and
 * hands each socket to the dispatcher in a Packet, under flow control. The dispatcher calls back
 * handleReceive, which gets the socket's streams and starts a stack with them. stopAccepting stops
 * the loop, wakes any flow-control wait and joins the thread.
 */
package com.ibm.mqttdirect.modules.ssl.server.j2se;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.security.SSLSocketFactoryFactory;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.MqttSSLInitException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.core.server.ServerCommsManager;
import com.ibm.mqttdirect.modules.tcp.server.j2se.TCPListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * <code>SSLThreadedListener</code> is an SSL server socket listener
 * for MQTTDirect.
 */
public class SSLThreadedListener extends TCPListener implements Runnable, IProtocolHandler, IFlowControlAware
{
  /**
   * The SSLThreadedListener name.
   */
  private static final String NAME = "SSLThreadedListener";
  
  /**
   * The stack parameter holding the SSLSocketFactoryFactory.
   */
  private static final String SOCKET_FACTORY_FACTORY = "SocketFactoryFactory";
  
  /**
   * The parameter giving the SSL configuration ID for this stack.
   */
  private static final String SSL_CONFIG_ID = "SSLConfigID";
  
  /**
   * "Key store"
   */
  private static final String KEYSTORE = "Key store";
  
  /**
   * The list of enabled cipher suites for MQTTDirect.
   */
  protected String[]     cipherSuites;
  
  /**
   * Whether client authentication is required.
   */
  protected boolean      clientAuth;
  
  /**
   * SSLServerSocketFactory for this listener.
   */
  private SSLServerSocketFactory socketFactory = null;
  
  /**
   * SSLServerSocket for this listener.
   */
  protected SSLServerSocket      serverSocket  = null;
  
  /**
   * Whether this SSLThreadedListener is running or not.
   */
  protected volatile boolean     running;
  
  /**
   * The accept thread.
   */
  protected Thread               acceptThread;
  
  /**
   * Lock sync object.
   */
  protected Object               startLock;
  
  /**
   * Sync lock for any waiting on flow control on receive.
   */
  private Object                 flowCtrlLock;
  
  /**
   * The timeout in mS the SSLThreadedListener will wait for an accept before
   * returning to check if accepting is still required.
   */
  public static final int        ACCEPTTIMEOUT = 1000;
  
  /**
   * The blocking read timeout.  {@link java.io.InputStream} cannot
   * be interrupted from blocking on a read().  Hence we set a socket read()
   * timeout value and then look for the exception and safely continue 
   * waiting.
   */
  public static final int BLOCKINGREADTIMEOUT      = 300000;
  
  /**
   * The linger time for a client connection.
   */
  public static final int        LINGERTIME = 10;
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IProtocolHandler#handleReceive(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.Packet)
   */
  public void handleReceive(IProtocolHandler source,
                            Packet            packet) throws MqttDirectException
  {
    // The completion token is the accepted socket that run placed in the Packet.
    SSLSocket s = (SSLSocket)packet.getCompletionToken();
    // Index 0 holds the input stream and index 1 the output stream; forceShutdown relies on index
    // 0 being the input stream.
    Object[] streams = new Object[2];
    
    try
    {
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      
      streams[0] = in;
      streams[1] = out;
    }
    // Handshake failed: drop the connection
    catch (SSLHandshakeException e)
    {
      try
      {
        s.close();
      }
      catch (IOException ioe) {}
      // A failed handshake drops only this connection: no stack is started and nothing is thrown.
      return;
    }
    catch (IOException e)
    {
      try
      {
        s.close();
      }
      catch (IOException ioe) {}
      Object[] inserts = { NAME };
      throw new MqttDirectException(1120, inserts, e);
    }
    
    // Check for no suite
    boolean validSession = true;
    // getSession reports this suite when no session could be negotiated; such sockets are closed
    // below instead of getting a stack.
    if (s.getSession().getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL"))
      validSession = false;
     
    String peer = s.getInetAddress()+":"+s.getPort();
    String local = s.getLocalAddress()+":"+s.getLocalPort();
    // Uses the same monitor as isAccepting and stopAccepting, so a stack is never started while
    // stopAccepting holds the lock.
    synchronized(this)
    {
      if (isAccepting() && validSession)
      {
        Stack stack;
        // The client params: strip out MQTT params since we do
        // not need the values
        StackParameters clientStackParams = stackParams.copy();
        clientStackParams.mergeParams("clientname",
                                      null);
        clientStackParams.mergeParams("clientpasswd",
                                      null);
        clientStackParams.mergeParams("peeripaddress", 
                                      s.getInetAddress());
        clientStackParams.mergeParams("peerport", 
                                      new Integer(s.getPort()));
        Certificate[] certs = null;
        try
        {
          // Throws SSLPeerUnverifiedException when the client was not authenticated, for example
          // when it sent no certificate and clientAuth is false; the parameter is then null.
          certs = s.getSession().getPeerCertificates();
          clientStackParams.mergeParams("peercertificates",
                                        certs);
        }
        catch (SSLPeerUnverifiedException e)
        {
          clientStackParams.mergeParams("peercertificates",
                                        null);
        }
        clientStackParams.mergeParams("localport", 
                                      new Integer(s.getLocalPort()));
        
        stack = clientStackParams.instantiateStack(this, 
                                                   local, 
                                                   peer);
        // The streams are wrapped once more, so the stack's start arguments are {streams}, which
        // forceShutdown unpacks as args[0][0].
        Object[] arguments = { streams };
        startStack(stack, arguments);
      }
      else
      {
        // Close the socket!
        try
        {
          // Reached when the listener is no longer accepting or the session has no cipher suite.
          s.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.server.Listener#forceShutdown(com.ibm.mqttdirect.core.Stack)
   */
  protected void forceShutdown(Stack s)
  {
    // Only the input stream of a started stack is closed; anything blocked reading it then gets an
    // IOException.
    if (s.isStarted())
    {
      // Arguments are the socket resources
      Object[] args = s.getStartArguments();
      Object[] netArgs = (Object[]) args[0];
      InputStream in = (InputStream) netArgs[0];
      try
      {
        in.close();
      }
      catch (IOException e) {}
    }
  }

  /*  (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IMQTTDirectModule#init(int, com.ibm.micro.eventlog.common.IComponentLog, com.ibm.mqttdirect.core.StackParameters, com.ibm.mqttdirect.core.CommsMgrCallback)
   */
  public void init(int               threadpoolSize, 
                   IComponentLog     l, 
                   StackParameters   stackParams,
                   CommsMgrCallback  callBack)
    throws MqttDirectException
  {
    super.init(threadpoolSize, l, stackParams, callBack);
    
    // flowCtrlLock is created here, so overloadCleared and run need init to have run first.
    running = false;
    started = false;
    flowCtrlLock = new Object();
    
    // A missing factory fails init with MqttSSLInitException 1102, naming the parameter.
    SSLSocketFactoryFactory factory = (SSLSocketFactoryFactory)stackParams.getStackParamValue(SOCKET_FACTORY_FACTORY);
    if (factory == null)
    {
      Object[] inserts = { NAME, SOCKET_FACTORY_FACTORY };
      throw new MqttSSLInitException(1102, inserts);
    }
    
    String configID = (String)stackParams.getStackParamValue(SSL_CONFIG_ID);
    // A null result leaves cipherSuites null, and start then keeps the socket's default suites.
    cipherSuites = factory.getEnabledCipherSuites(configID);
    String keyStore = factory.getKeyStore(configID);
    
    // A keystore is required; when present, its name is logged as info 1128.
    if (keyStore == null)
    {
      Object[] inserts = { NAME, KEYSTORE };
      throw new MqttSSLInitException(1102, inserts);
    }
    else
    {
      log.info(1128, new Object[] { keyStore });
    }
    
    socketFactory = factory.createServerSocketFactory(configID);
    clientAuth = factory.getClientAuthentication(configID);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IMQTTDirectModule#start()
   */
  public void start() throws MqttDirectException
  {
    // Calling start again while the accept thread is running fails with 1101.
    if (! running)
    {
      // Get the server socket
      try
      {
        // "all", in any letter case, binds every local address with the factory's default backlog;
        // any other value is resolved as a host and bound with a backlog of 10.
        if (addr.equalsIgnoreCase("all"))
          serverSocket = (SSLServerSocket) socketFactory.createServerSocket(port);
        else
          // backlog of 10
          serverSocket = (SSLServerSocket) socketFactory.createServerSocket(port, 
                                                                            10, 
                                                                            InetAddress.getByName(addr));
      }
      catch (IOException e)
      {
        e.printStackTrace();
        Object[] inserts = { NAME, e.getMessage() };
        throw new MqttDirectException(1106, inserts, e);
      }
      
      // Enable only the approved cipher suites
      if (cipherSuites != null)
      {
        try
        {
          // An unsupported suite name throws IllegalArgumentException, which is reported as 3025.
          serverSocket.setEnabledCipherSuites(cipherSuites);
        }
        catch (IllegalArgumentException e)
        {
          try
          {
            serverSocket.close();
          }
          catch (IOException ioe) {}
          Object[] inserts = { NAME };
          throw new MqttDirectException(3025, inserts, e);
        }
      }
     
      serverSocket.setUseClientMode(false);
      
      // Require client authentication if configured
      serverSocket.setNeedClientAuth(clientAuth);
      
      acceptThread = createThread(this, getName());
      startLock = new Object();
      
      // start holds startLock while starting the thread, so run blocks until wait() releases it;
      // start resumes only after run has set the accept timeout and called notify.
      synchronized(startLock)
      {
        running = false;
        acceptThread.start();
        
        if (! running)
        {
          try
          {
            startLock.wait();
          }
          catch (InterruptedException e) {}
        }
      }
      // Set even if the wait was interrupted.
      started = true;
    }
    else
    {
      Object[] inserts = { NAME };
      throw new MqttDirectException(1101, inserts);
    }
  }
  
  /**
   * Ensure flow control is cleared correctly when no longer accepting.
   * @see com.ibm.mqttdirect.core.server.Listener#stopAccepting()
   */
  protected synchronized void stopAccepting() throws MqttDirectException
  {
    // Cleared first so that the loop in run exits and the exception from the closed socket is not
    // logged.
    running = false;

    try
    {
      // Closing the socket makes a blocked accept throw, so run does not wait for the accept
      // timeout.
      serverSocket.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // Clear out flow control
    overloadCleared();
    
    // Wait for the accept thread to stop
    try
    {
      // The overloadCleared call above wakes an accept thread parked on flowCtrlLock; without it
      // the join could wait forever.
      if (acceptThread != null)
        acceptThread.join();
      acceptThread = null;
    }
    catch (InterruptedException e) {}
    
    dispatcher.unregisterFlowControlModule(this);
  }
  
  /**
   * Main body of SSLThreadedListener runs a server socket listener.
   */
  public void run()
  {
    synchronized(startLock)
    {
      running = true;
      try
      {
        // accept returns at least every 1000 ms, so the loop rechecks running.
        serverSocket.setSoTimeout(ACCEPTTIMEOUT);
      }
      catch (SocketException e) {}
      startLock.notify();
    }
    log.info(1125, new Object[] { new Integer(port) });
    
    // Each pass accepts one socket or times out; running is read fresh each time because it is
    // volatile.
    while (running)
    {
      try
      {
        SSLSocket newSocket = (SSLSocket) serverSocket.accept();
        // Each client socket is in server mode, lingers up to 10 seconds on close, has Nagle's
        // algorithm off and a 300000 ms (five minute) read timeout.
        try
        {
          newSocket.setUseClientMode(false);
          newSocket.setSoLinger(true, LINGERTIME);
          newSocket.setTcpNoDelay(true);
        }
        catch (SocketException e)
        {
          try
          {
            newSocket.close();
          }
          catch (IOException ce) {}
          throw e;
        }
        
        try
        {
          newSocket.setSoTimeout(BLOCKINGREADTIMEOUT);
        }
        catch (SocketException e) {}
        
        Packet p = new Packet();
        p.setCompletionToken(newSocket);
        
        synchronized(flowCtrlLock)
        {
          // Flow control etc.
          if (! dispatcher.dispatchReceiveFC(this, this, this, p))
          {
            // We must wait for flow control to be clear before we accept
            try
            {
              flowCtrlLock.wait();
            }
            catch (InterruptedException e) {}
          }
        }
      }
      catch (SSLException ssle)
      {
        log.error(1127, new Object[] { new Integer(port), 
                                       ssle.getLocalizedMessage() });
        // With a ServerCommsManager callback an SSL error on accept stops the whole stack and ends
        // the loop; otherwise it is recorded as ffdc and accepting goes on.
        if (callBack instanceof ServerCommsManager)
        {
          ServerCommsManager serverCommsMgr = (ServerCommsManager)callBack;
          serverCommsMgr.stackHasStopped(stackParams, ssle);
          running = false;
        }
        else
        {
          log.ffdc(ssle, true);
        }
      }
      catch (IOException ioe)
      {
        // An accept timeout arrives as an InterruptedIOException with no bytes transferred.
        if (ioe instanceof InterruptedIOException &&
           ((InterruptedIOException)ioe).bytesTransferred == 0)
        {
          // Accept timed out: go round and check whether still running
        }
        else if (running)
        {
          log.ffdc(ioe, true);
        }
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.server.Listener#isAccepting()
   */
  public synchronized boolean isAccepting()
  {
    // stopAccepting sets acceptThread to null, so this turns false after a stop even before
    // started changes.
    return isStarted() && acceptThread != null && acceptThread.isAlive();
  }

  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.server.Listener#isPartOfStack()
   */
  public boolean isPartOfStack()
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IFlowControlAware#overloadCleared()
   */
  public void overloadCleared()
  {
    // notify wakes at most one thread, and only the accept thread waits on flowCtrlLock.
    synchronized(flowCtrlLock)
    {
      flowCtrlLock.notify();
    }
  }
  
  /* (non-Javadoc)
   * @see com.ibm.mqttdirect.core.IMQTTDirectModule#getName()
   */
  public String getName()
  {
    return NAME;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    // For addr "all" and port 8883 this gives "SSLThreadedListener@all:8883".
    return NAME+"@"+addr+":"+port;
  }
}
