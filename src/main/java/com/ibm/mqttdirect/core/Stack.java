package com.ibm.mqttdirect.core;

import com.ibm.micro.eventlog.common.IComponentLog;

/**
 * The modules that serve one connection, from the network end (the net
 * module) up to the application's protocol module, with the parameters
 * and addresses of that connection.
 */
public class Stack {

	private StackParameters params;
	private IStackAnchor anchor;
	private IProvider[] modules;
	private String localAddr;
	private String peerAddr;
	private Object[] startArguments = null;
	private boolean started = false;

	/**
	 * @param params the connection's parameters
	 * @param anchor the anchor that owns the stack
	 * @param modules the modules, the net module first
	 * @param local the local address
	 * @param peer the peer address
	 */
	public Stack(StackParameters params, IStackAnchor anchor, IProvider[] modules, String local, String peer) {
		this.params = params;
		this.anchor = anchor;
		this.modules = modules;
		this.localAddr = local;
		this.peerAddr = peer;
	}

	/**
	 * Links the modules and starts them, the top one first. Module i gets
	 * element i of the arguments, so the net module gets element 0.
	 * @param dispatcher the dispatcher that runs the stack
	 * @param log where the modules log
	 * @param args the start arguments, or null
	 * @throws MqttDirectException
	 */
	public void start(IDispatcher dispatcher, IComponentLog log, Object[] args) throws MqttDirectException {
		startArguments = args;
		for (int i = 0; i < modules.length; i++) {
			IProvider below = (i > 0) ? modules[i - 1] : null;
			IProvider above = (i + 1 < modules.length) ? modules[i + 1] : null;
			modules[i].initialise(this, dispatcher, below, above, log);
		}
		synchronized (this) {
			started = true;
		}
		for (int i = modules.length - 1; i >= 0; i--) {
			Object arg = (args != null && i < args.length) ? args[i] : null;
			modules[i].start(arg);
		}
	}

	/**
	 * Called by the net module once the connection has ended; tells the anchor.
	 * @param ex why it ended, or null
	 */
	public void stop(Throwable ex) {
		synchronized (this) {
			if (!started)
				return;
			started = false;
		}
		anchor.stackStopped(this, ex);
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * @return the arguments the stack was started with
	 */
	public Object[] getStartArguments() {
		return startArguments;
	}

	/**
	 * @return the module at the network end, or null for a stack without modules
	 */
	public IProvider getNetModule() {
		return (modules.length > 0) ? modules[0] : null;
	}

	public StackParameters getParameters() {
		return params;
	}

	public IStackAnchor getAnchor() {
		return anchor;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public String getPeerAddr() {
		return peerAddr;
	}

	/**
	 * For example, "MqttTcpListener1883(/127.0.0.1:1883-/127.0.0.1:50312)".
	 */
	public String toString() {
		return new StringBuffer().append(params.getStackName()).append("(").append(localAddr)
			.append("-").append(peerAddr).append(")").toString();
	}
}
