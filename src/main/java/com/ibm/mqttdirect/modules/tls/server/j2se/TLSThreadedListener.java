package com.ibm.mqttdirect.modules.tls.server.j2se;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.modules.tcp.server.j2se.TCPListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>
 * TLS socket server implementation.
 * </p>
 */
public class TLSThreadedListener extends TCPListener implements Runnable,
		IProtocolHandler, IFlowControlAware {

	private static final String NAME = "TLSThreadedListener";
	/**
	 * The default JSSE trust manager reads this system property when TrustManagerFactory.init() is
	 * given no KeyStore.
	 */
	private static final String SYSTEMTRUSTSTORE = "javax.net.ssl.trustStore";

	// Stack Parameters for TLS
	public static final String KEYSTORE = "Keystore";
	public static final String TRUSTSTORE = "Truststore";
	public static final String KEYSTOREPWD = "KeystorePwd";
	public static final String KEYPWD = "KeyPwd";
	public static final String PROTOCOL = "Protocol";
	public static final String PROVIDER = "Provider";
	public static final String TRUST_MANAGER_ALG = "TrustManagerAlg";
	public static final String KEY_STORE_TYPE = "KeystoreType";
	public static final String CIPHERSUITES = "CipherSuites";
	public static final String WANT_CLIENTCERT = "WantClientCert";

	// TLS variables
	protected String[] cipherSuites;
	/**
	 * True only when WantClientCert is "true", in any case. Anything else, including an absent
	 * value, gives false.
	 */
	protected boolean clientAuth;
	private SSLServerSocketFactory socketFactory = null;
	/**
	 * Created from socketFactory, so init() must have built the factory before start().
	 */
	protected SSLServerSocket serverSocket = null;

	// Socket accept timeout period in ms
	public static final int ACCEPTTIMEOUT = 1000;
	// Blocking read timeout in ms
	public static final int BLOCKINGREADTIMEOUT = 300000;
	// Linger time for accepted sockets
	public static final int LINGERTIME = 10; // seconds

	// Accept thread state variable
	protected volatile boolean running;

	// Accept thread
	protected Thread acceptThread;

	// Indicator that the accept thread has started
	protected Object startLock;

	private Object flowCtrlLock;

	/**
	 * Constructor
	 * 
	 */
	public TLSThreadedListener() {
	}

	/**
	 * <p>
	 * Setup up a <code>Stack</code> to accept a new connection and hand over
	 * the connection to the protocol handlers running on top. The listening
	 * <code>Stack</code> for this connection contains no protocol modules, to
	 * give the listening application the freedom to choose which modules are
	 * required for the protocol(s) used above the TLS transport.
	 * </p>
	 * 
	 * @param source
	 * @param packet
	 * @throws MqttDirectException
	 */
	public void handleReceive(IProtocolHandler source, Packet packet)
			throws MqttDirectException {

		// Only run() puts sockets here, and they come from the SSL server socket.
		SSLSocket s = (SSLSocket) packet.getCompletionToken();
		Object[] streams = new Object[2];

		try {

			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			streams[0] = in;
			streams[1] = out;

		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e2) {
			}
			Object[] inserts = new Object[] { NAME };
			throw new MqttDirectException(1120L, inserts, e);
		}

		// getSession() runs the handshake on this thread if it has not happened yet, bounded by
		// the five-minute read timeout. A failed handshake yields the null cipher suite rather
		// than an exception.
		boolean validSession = true;

		// A session with the null cipher suite means no valid TLS session
		// was established.

		if (s.getSession().getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
			validSession = false;
		}

		String peer = new StringBuffer().append(s.getInetAddress()).append(":")
				.append(s.getPort()).toString();
		String local = new StringBuffer().append(s.getLocalAddress()).append(
				":").append(s.getLocalPort()).toString();

		synchronized (this) {
			// Sockets without a usable session are closed, and no stack is created for them.
			if ((isAccepting()) && validSession) {
				// Update the stack parameters for this connection

				StackParameters clientStackParams = stackParams.copy();
				clientStackParams.mergeParams("clientname", null);
				clientStackParams.mergeParams("clientpasswd", null);
				clientStackParams.mergeParams("peeripaddress", s
						.getInetAddress());
				clientStackParams.mergeParams("peerport",
						new Integer(s.getPort()));

				// With only setWantClientAuth, a client may omit its certificate.
				// getPeerCertificates() then throws SSLPeerUnverifiedException, and the parameter
				// is set to null.
				try {
					// If there are peer certificates get the list of them and
					// add
					// to the stack parameters
					Certificate[] certs = s.getSession().getPeerCertificates();
					clientStackParams.mergeParams("peercertificates", certs);
				} catch (SSLPeerUnverifiedException e) {
					// No valid certs add a null stack parameter for
					// PEER certificates
					clientStackParams.mergeParams("peercertificates", null);
				}

				Stack stack = clientStackParams.instantiateStack(this, local,
						peer);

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
		// Element 0 of the start arguments is the {input, output} pair built in handleReceive().
		Object[] args = s.getStartArguments();
		Object[] netArgs = (Object[]) args[0];
		InputStream in = (InputStream) netArgs[0];
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Inits the TLS Socket Factory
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

		// Look for Stack specific parameters

		String ciphers = (String) stackParams.getStackParamValue(CIPHERSUITES);
		if ((ciphers != null) && !ciphers.equals("")) {
			// For example, "A;B" gives {"A","B"}. A null or empty value leaves the provider's
			// default suites enabled, because start() only sets them when the array is non-null.
			cipherSuites = ciphers.split(";");
		} else {
			cipherSuites = null;
		}

		// Whether to request a client certificate
		String tmp = (String) stackParams.getStackParamValue(WANT_CLIENTCERT);

		clientAuth = (tmp != null && tmp.equalsIgnoreCase("true")) ? true
				: false;

		String truststore = (String) stackParams.getStackParamValue(TRUSTSTORE);
		// This is a JVM-wide property, so it affects every default trust manager in the process,
		// not just this listener.
		if (truststore != null) {
			// set the default trust store
			System.setProperty(SYSTEMTRUSTSTORE, truststore);
		}

		String keyStoreType = (String) stackParams
				.getStackParamValue(KEY_STORE_TYPE);
		if (keyStoreType == null) {
			keyStoreType = KeyStore.getDefaultType();
		}

		String keystoreFileName = (String) stackParams
				.getStackParamValue(KEYSTORE);
		tmp = (String) stackParams.getStackParamValue(KEYSTOREPWD);
		char[] keystorePwd = null;
		if (tmp != null) {
			keystorePwd = tmp.toCharArray();
		}
		char[] keyPwd = null;
		tmp = (String) stackParams.getStackParamValue(KEYPWD);
		if (tmp != null) {
			keyPwd = tmp.toCharArray();
		}

		String trustMgrAlgo = (String) stackParams
				.getStackParamValue(TRUST_MANAGER_ALG);
		if (trustMgrAlgo == null) {
			trustMgrAlgo = TrustManagerFactory.getDefaultAlgorithm();
		}

		String provider = (String) stackParams.getStackParamValue(PROVIDER);
		String protocol = (String) stackParams.getStackParamValue(PROTOCOL);
		// Default to TLS
		if (protocol == null) {
			protocol = "TLS";
		}

		try {
			KeyStore ks = null;
			KeyManagerFactory kmf = null;

			// Key material is loaded only when the file, the store password and the key password
			// are all given. Otherwise ks stays null.
			if ((keystoreFileName != null) && (keystorePwd != null)
					&& (keyPwd != null)) {
				// Server private key and certificate
				ks = KeyStore.getInstance(keyStoreType);

				InputStream in = new FileInputStream(keystoreFileName);

				try {
					ks.load(in, keystorePwd);
				} finally {
					in.close();
				}

				kmf = KeyManagerFactory.getInstance(trustMgrAlgo);
				kmf.init(ks, keyPwd);
			}

			// Get the TrustManager that will manage the store for trust
			// anchors.

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(trustMgrAlgo);

			// When ks is null, the factory falls back to the default trust store, which honours
			// the javax.net.ssl.trustStore set above. Otherwise the server keystore also serves as
			// the trust store.
			tmf.init(ks);

			SSLContext sslContext = null;
			// A named provider is used when given. Otherwise the highest-priority provider for the
			// protocol is chosen.
			if (provider != null) {
				sslContext = SSLContext.getInstance(protocol, provider);
			} else {
				sslContext = SSLContext.getInstance(protocol);
			}

			// Without key managers, the context gets no server certificate from these parameters.
			if (kmf == null) {
				sslContext.init(null, tmf.getTrustManagers(), null);
			} else {
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
						null);
			}

			// Create the socket factory
			socketFactory = sslContext.getServerSocketFactory();

		} catch (KeyStoreException kse) {
			// Every setup failure maps to code 3016. Only the text insert tells them apart, and
			// the cause is not attached.
			Object[] inserts = new Object[] { getName(),
					"Keystore is not usable or null." };
			throw new MqttDirectException(3016L, inserts);
		} catch (NoSuchAlgorithmException nsae) {
			Object[] inserts = new Object[] {
					getName(),
					new StringBuffer().append("Algorithm ").append(
							trustMgrAlgo).append(" is not known.").toString() };
			throw new MqttDirectException(3016L, inserts);

		} catch (CertificateException ce) {
			Object[] inserts = new Object[] { getName(),
					"A certificate in the keystore could not be loaded." };
			throw new MqttDirectException(3016L, inserts);

		} catch (FileNotFoundException e) {
			// This catch must come ahead of the IOException catch because it is a subclass. In the
			// reverse order the code would not compile.
			Object[] inserts = new Object[] { getName(),
					"Keystore file not found." };
			throw new MqttDirectException(3016L, inserts);
		} catch (IOException ioe) {
			Object[] inserts = new Object[] { getName(),
					"I/O problem while loading the keystore." };
			throw new MqttDirectException(3016L, inserts);
		} catch (UnrecoverableKeyException uke) {
			Object[] inserts = new Object[] { getName(),
					"Keystore is not recoverable - is the password correct?" };
			throw new MqttDirectException(3016L, inserts);
		} catch (NoSuchProviderException nos) {
			Object[] inserts = new Object[] {
					getName(),
					new StringBuffer().append("SSL Provider ").append(
							nos.getMessage()).append(" not found").toString() };
			throw new MqttDirectException(3016L, inserts);
		} catch (KeyManagementException kme) {
			Object[] inserts = new Object[] { getName(),
					"Key management problem." };
			throw new MqttDirectException(3016L, inserts);
		}
	}

	public void start() throws MqttDirectException {

		if (running == false) {
			try {

				if (addr.equalsIgnoreCase("all")) {
					// Use SSLServerSocketFactory to setup serverSocket
					serverSocket = (SSLServerSocket) (socketFactory
							.createServerSocket(port));
				} else {
					serverSocket = (SSLServerSocket) (socketFactory
							.createServerSocket(port, 10, InetAddress
									.getByName(addr)));
				}
			} catch (IOException e) {
				e.printStackTrace();
				Object[] inserts = new Object[] { NAME, e.getMessage() };
				throw new MqttDirectException(1106L, inserts, e);
			}

			// Without CipherSuites, the factory's default suites stay enabled.
			if (cipherSuites != null) {
				try {
					serverSocket.setEnabledCipherSuites(cipherSuites);
				} catch (IllegalArgumentException e) {
					try {
						serverSocket.close();
					} catch (IOException e2) {
					}
					throw e;
				}
			}

			serverSocket.setUseClientMode(false);
			// "Want", not "need": the handshake still succeeds when the client sends no
			// certificate.
			serverSocket.setWantClientAuth(clientAuth);

			acceptThread = createThread(this, this.getName());

			startLock = new Object();
			// run() sets running inside this same lock, so its notify() cannot come before this
			// wait().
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
			this.started = true;
		} else {
			Object[] inserts = new Object[] { NAME };
			throw new MqttDirectException(1101L, inserts);
		}
	}

	/**
	 * The order matters. Running is cleared, the socket is closed so accept() fails at once, and a
	 * flow-control waiter is woken before join().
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
				serverSocket.setSoTimeout(TLSThreadedListener.ACCEPTTIMEOUT);
			} catch (SocketException ex) {
			}
			startLock.notify();
		}

		while (running) { // Accept connections until we get stopped

			try {

				// accept() does not perform the handshake. It happens on the first getSession() in
				// handleReceive(), so this loop does not wait for it here.
				SSLSocket newSocket = (SSLSocket) serverSocket.accept();

				// The accepted socket takes the server side of the handshake.
				try {
					newSocket.setUseClientMode(false);
					newSocket.setSoLinger(true, TLSThreadedListener.LINGERTIME);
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
							.setSoTimeout(TLSThreadedListener.BLOCKINGREADTIMEOUT);
				} catch (SocketException e) {
				}

				Packet p = new Packet();
				p.setCompletionToken(newSocket);

				// Holding flowCtrlLock across the dispatch means overloadCleared() cannot notify
				// between a false return and wait(), so the wakeup is not lost.
				synchronized (flowCtrlLock) {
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

				// With running false, this failure comes from closing serverSocket in
				// stopAccepting(). It is not logged, and the loop exits.
				if (running) {
					log.ffdc(ioe, true);
					continue;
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

	public String getName() {
		return NAME;
	}

	/**
	 * For example, "TLSThreadedListener@all:8883".
	 */
	public String toString() {
		return new StringBuffer().append(NAME).append("@").append(addr)
				.append(":").append(port).toString();
	}

}
