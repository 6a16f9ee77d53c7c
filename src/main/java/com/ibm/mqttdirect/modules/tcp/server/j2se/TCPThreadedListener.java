package com.ibm.mqttdirect.modules.tcp.server.j2se;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.modules.common.j2se.SocketInputStream;
import com.ibm.mqttdirect.modules.common.j2se.SocketOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>
 * TCP socket server implementation. This version starts an accept thread in
 * <code>start()</code> which adds a <code>Stack</code> to a
 * <code>Dispatcher</code> for every connection accepted off the network. The
 * <code>Stack</code> contains no protocol modules to give the listening
 * application the freedom to choose which modules are required for the
 * protocol(s) used above the TCP transport.
 * </p>
 */
public class TCPThreadedListener extends TCPListener implements Runnable,
		IProtocolHandler, IFlowControlAware {

	// Socket accept timeout period in ms
	public static final int ACCEPTTIMEOUT = 1000;
	// Blocking read timeout in ms
	public static final int BLOCKINGREADTIMEOUT = 300000;
	// Linger time for accepted sockets
	public static final int LINGERTIME = 10; // seconds

	/**
	 * Set by start(). Closing it in stopAccepting() is what ends an accept() that is still
	 * blocked.
	 */
	protected ServerSocket serverSocket = null;

	// Accept thread state variable
	protected volatile boolean running;

	// Accept thread
	protected Thread acceptThread;

	// Indicator that the accept thread has started
	protected Object startLock;

	/**
	 * Created in init(), so init() must run before start(), run() or overloadCleared(). The accept
	 * thread waits on this lock while the dispatcher is overloaded.
	 */
	private Object flowCtrlLock;

	/**
	 * Constructor
	 * 
	 */
	public TCPThreadedListener() {
	}

	/**
	 * <p>
	 * Setup up a Stack to accept a new connection and hand over the connection
	 * to the protocol handlers running on top. The listening <code>Stack</code>
	 * for this connection contains no protocol modules, to give the listening
	 * application the freedom to choose which modules are required for the
	 * protocol(s) used above the TCP transport.
	 * </p>
	 * 
	 * @param source
	 * @param packet
	 * @throws MqttDirectException
	 */
	public void handleReceive(IProtocolHandler source, Packet packet)
			throws MqttDirectException {

		// The accept thread passes the accepted socket as the packet's completion token; see
		// run().
		Socket s = (Socket) packet.getCompletionToken();
		Object[] streams = new Object[2];

		try {

			SocketInputStream in = new SocketInputStream(s);
			SocketOutputStream out = new SocketOutputStream(s);

			in.setOutputStream(out);
			out.setInputStream(in);

			// Index 0 holds the input stream and index 1 the output stream. forceShutdown() relies
			// on this order to reach the socket.
			streams[0] = in;
			streams[1] = out;

		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e2) {
			}
			Object[] inserts = new Object[] { "TCPListener" };
			throw new MqttDirectException(1120L, inserts, e);
		}

		String peer = new StringBuffer().append(s.getInetAddress()).append(":")
				.append(s.getPort()).toString();
		String local = new StringBuffer().append(s.getLocalAddress()).append(
				":").append(s.getLocalPort()).toString();

		// stopAccepting() also locks this, so a stop cannot interleave between the isAccepting()
		// check and startStack(). A connection that arrives after a stop is closed instead.
		synchronized (this) {
			if (isAccepting()) {
				// Update the stack parameters for this connection
				
				StackParameters clientStackParams = stackParams.copy();
				clientStackParams.mergeParams("clientname", null);
				clientStackParams.mergeParams("clientpasswd", null);
				clientStackParams.mergeParams("peeripaddress", s
						.getInetAddress());
				clientStackParams.mergeParams("peerport",
						new Integer(s.getPort()));
				clientStackParams.mergeParams("peercertificates", null);

				Stack stack = clientStackParams.instantiateStack(this, local,
						peer);

				// The stream pair is wrapped as element 0 of the start arguments, which is where
				// forceShutdown() looks for it.
				Object[] arguments = new Object[] { streams };
				startStack(stack, arguments);

			} else {
				// close the connection
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Implementation of <code>Stack.forceShutdown()</code> for protocol stacks
	 * created by this listener.
	 * 
	 * @param s
	 *            protocol stack to shutdown
	 */
	protected void forceShutdown(Stack s) {
		if (s.isStarted() != true)
			return;

		Object[] args = s.getStartArguments();
		Object[] netArgs = (Object[]) args[0];
		SocketInputStream in = (SocketInputStream) netArgs[0];
		Socket sock = in.getSocket();
		try {
			// Accepted sockets linger for LINGERTIME seconds. Turning linger off first lets
			// close() return at once instead of blocking up to 10 s on unsent data.
			sock.setSoLinger(false, 0);
			sock.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Sets the num Threads, logger and the stack parameters for the Listener.
	 * 
	 * @param numThreads
	 * @param log
	 * @param stackParams
	 * @throws MqttDirectException
	 */
	public void init(int numThreads, IComponentLog log,
			StackParameters stackParams, CommsMgrCallback callBack)
			throws MqttDirectException {
		super.init(numThreads, log, stackParams, callBack);
		this.running = false;
		this.started = false;

		flowCtrlLock = new Object();
	}

	/**
	 * Opens the server socket and starts the accept thread.
	 * 
	 * @throws MqttDirectException
	 */
	public void start() throws MqttDirectException {
		if (running == false) {
			try {

				// "all", in any case, binds every local interface with the default backlog. Any
				// other value is resolved as a host name or address and bound with a backlog of
				// 10.
				if (addr.equalsIgnoreCase("all")) {
					serverSocket = new ServerSocket(port);
				} else {
					serverSocket = new ServerSocket(port, 10, InetAddress
							.getByName(addr));
				}

			} catch (IOException e) {
				e.printStackTrace();
				Object[] inserts = new Object[] { "TCPListener",
						e.getMessage() };
				throw new MqttDirectException(1106L, inserts, e);
			}

			acceptThread = createThread(this, this.getName());

			startLock = new Object();
			// run() sets running inside this same lock, so it cannot do so until wait() releases
			// the lock. Its notify() therefore cannot be missed.
			synchronized (startLock) {
				this.running = false;
				acceptThread.start();
				// Wait until the accept thread signals that it is running
				if (this.running == false) {
					try {
						startLock.wait();
					} catch (InterruptedException ie) {
					}
				}
			}
			// A later start() while running is still true fails with 1101.
			this.started = true;
		} else {
			Object[] inserts = new Object[] { "TCPListener" };
			throw new MqttDirectException(1101L, inserts);
		}
	}

	/**
	 * The order matters. Running is cleared so run() leaves its loop, the socket is closed so a
	 * pending accept() fails at once, and a thread parked on flow control is woken before join()
	 * waits for it.
	 */
	protected synchronized void stopAccepting() throws MqttDirectException {
		// Shutdown the accept thread.
		this.running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Release an accept thread waiting on flow control, then wait for it
		overloadCleared();
		try {
			if (acceptThread != null) {
				acceptThread.join();
			}
			acceptThread = null;
		} catch (InterruptedException ex) {
		}

		dispatcher.unregisterFlowControlModule(this);
	}

	/**
	 * Code for the accept-thread.
	 */
	public void run() {

		synchronized (startLock) {
			running = true;
			try {
				// With a 1 s accept timeout, the loop rechecks running at least once a second.
				serverSocket.setSoTimeout(TCPThreadedListener.ACCEPTTIMEOUT);
			} catch (SocketException ex) {
			}
			startLock.notify();
		}

		while (running) { // Accept connections until we get stopped

			try {

				Socket newSocket = serverSocket.accept();
				// Linger is in seconds. Reads time out after 300000 ms, which is five minutes.
				try {
					newSocket.setSoLinger(true, TCPThreadedListener.LINGERTIME);
					newSocket.setTcpNoDelay(true);
				} catch (IOException e) {
					try {
						newSocket.close();
					} catch (IOException e2) {
					}
					throw e;
				}
				try {
					newSocket
							.setSoTimeout(TCPThreadedListener.BLOCKINGREADTIMEOUT);
				} catch (SocketException e) {

				}

				Packet p = new Packet();
				p.setCompletionToken(newSocket);

				// Holding flowCtrlLock across the dispatch means overloadCleared() cannot notify
				// between a false return and wait(), so the wakeup is not lost.
				synchronized (flowCtrlLock) {
					// A false return means the dispatcher is overloaded. No further connections
					// are accepted until overloadCleared() or stopAccepting() wakes this thread.
					if (dispatcher.dispatchReceiveFC(this, this, this, p) == false) {
						try {
							flowCtrlLock.wait();
						} catch (InterruptedException ex) {
						}
					}
				}

			} catch (IOException ioe) {

				// InterruptedIOExceptions occur whenever we timeout in the
				// accept() method, so don't take notice of these unless
				// something is actually broken.
				if ((ioe instanceof InterruptedIOException)
						&& ((InterruptedIOException) ioe).bytesTransferred == 0) {
					continue;
				}

				// With running false, this is the failure caused by closing serverSocket in
				// stopAccepting(). It is not logged, and the loop ends.
				if (running) {
					log.ffdc(ioe, true);
				}

			}

		}

	}

	public synchronized boolean isAccepting() {
		return (this.isStarted() && (acceptThread != null) && acceptThread
				.isAlive());
	}

	public boolean isPartOfStack() {
		return false;
	}

	public void overloadCleared() {
		synchronized (flowCtrlLock) {
			flowCtrlLock.notify();
		}
	}

}
