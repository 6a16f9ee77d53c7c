package com.ibm.mqttdirect.core.server;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the listeners: the anchor of a stack group that accepts connections
 * and starts a stack for each. It owns the group's dispatcher, which runs the
 * listener's own work and that of all its stacks, and keeps the stacks that
 * are active until each one's connection has ended.
 */
public abstract class Listener implements IStackAnchor, IProtocolHandler {

	/** Milliseconds between the work monitor's looks at its workers */
	protected static final int EPOCH_LENGTH = 5000;

	protected volatile boolean started = false;
	protected StackParameters stackParams = null;
	protected IComponentLog log = null;
	protected IDispatcher dispatcher = null;
	protected CommsMgrCallback callBack = null;

	/** The stacks started and not yet stopped; also the lock for waiting on them */
	private Vector activeStacks = new Vector();
	/** Set while someone waits for the stacks to end and will finish the stop itself */
	private boolean waiting = false;
	private ThreadGroup threadGroup = null;

	/**
	 * Keeps the parameters and creates and starts the group's dispatcher.
	 * @see com.ibm.mqttdirect.core.IMQTTDirectModule#init(int, com.ibm.micro.eventlog.common.IComponentLog, com.ibm.mqttdirect.core.StackParameters, com.ibm.mqttdirect.core.CommsMgrCallback)
	 */
	public void init(int numThreads, IComponentLog log, StackParameters stackParams, CommsMgrCallback callBack) throws MqttDirectException {
		this.log = log;
		this.stackParams = stackParams;
		this.callBack = callBack;
		this.threadGroup = new ThreadGroup(stackParams.getStackName());
		this.dispatcher = new MultiThreadedFlowCtrlDispatcher(log, numThreads, EPOCH_LENGTH, threadGroup, stackParams.getStackName());
		this.dispatcher.startDispatcher();
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Starts a stack for a new connection and keeps it as active.
	 * @param stack the stack
	 * @param args its start arguments: element 0 goes to its net module
	 * @throws MqttDirectException
	 */
	protected void startStack(Stack stack, Object[] args) throws MqttDirectException {
		activeStacks.addElement(stack);
		try {
			stack.start(dispatcher, log, args);
		} catch (MqttDirectException e) {
			activeStacks.removeElement(stack);
			throw e;
		}
	}

	/**
	 * A stack's connection has ended. Once the listener no longer accepts and its last
	 * stack has ended, with nobody waiting for that, the listener has stopped by
	 * itself and tells its callback.
	 */
	public void stackStopped(Stack stack, Throwable ex) {
		boolean lastOne;
		boolean someoneWaits;
		synchronized (activeStacks) {
			activeStacks.removeElement(stack);
			lastOne = activeStacks.isEmpty();
			if (lastOne)
				activeStacks.notifyAll();
			someoneWaits = waiting;
		}
		// isAccepting may take the listener's own lock, so it is asked outside the
		// stacks' lock
		if (lastOne && !someoneWaits && started && !isAccepting()) {
			started = false;
			if (callBack != null)
				callBack.stackHasStopped(stackParams, null);
		}
	}

	/**
	 * @return true while a stack of this listener is active
	 */
	protected boolean activeStacksExist() {
		return !activeStacks.isEmpty();
	}

	/**
	 * Waits until every active stack has ended.
	 * @throws MqttDirectException 1113 interrupted
	 */
	protected void waitUntilStopped() throws MqttDirectException {
		synchronized (activeStacks) {
			waiting = true;
			try {
				while (!activeStacks.isEmpty())
					activeStacks.wait();
			} catch (InterruptedException ie) {
				throw new MqttDirectException(1113L, new Object[0], ie);
			} finally {
				waiting = false;
			}
		}
	}

	/**
	 * Stops accepting, ends the connection of every active stack and waits for
	 * them to stop.
	 */
	public void stopAllStacks() throws MqttDirectException {
		synchronized (activeStacks) {
			waiting = true;
		}
		if (isAccepting())
			stopAccepting();
		Enumeration e = ((Vector) activeStacks.clone()).elements();
		while (e.hasMoreElements())
			forceShutdown((Stack) e.nextElement());
		waitUntilStopped();
		started = false;
	}

	/**
	 * Stops the listener if it is started, and its dispatcher.
	 */
	public void terminate() throws MqttDirectException {
		if (started)
			stopAllStacks();
		if (dispatcher != null && dispatcher.isStarted())
			dispatcher.stopDispatcher();
	}

	/**
	 * @return a new thread of the listener's group, not started
	 */
	protected Thread createThread(Runnable target, String name) {
		return new Thread(threadGroup, target, name);
	}

	/**
	 * @return true while the listener takes new connections
	 */
	protected abstract boolean isAccepting();

	/**
	 * Takes no more connections; the active stacks go on.
	 * @throws MqttDirectException
	 */
	protected abstract void stopAccepting() throws MqttDirectException;

	/**
	 * Ends a stack's connection at once.
	 */
	protected abstract void forceShutdown(Stack s);

	/**
	 * @return true if the listener is itself a module of the stacks it starts
	 */
	public abstract boolean isPartOfStack();

	/**
	 * @return the simple name of the listener's class
	 */
	public String getName() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Work dispatched to the listener itself; none by default.
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
	}

	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
	}

	public void shutdownSend(IProtocolHandler source, Throwable ex) {
	}

	public void shutdownReceive(IProtocolHandler source, Throwable ex) {
	}

	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
	}
}
