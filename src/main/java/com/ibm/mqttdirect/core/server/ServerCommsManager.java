/*
 * Manages named protocol stack groups in two tables keyed by stack name: registrations, which hold
 * the parameters, thread count and caller callback, and initialized anchors. addStackGroup
 * registers a group, and startStack builds and initializes an anchor from that registration, with
 * this manager as the anchor's callback, and starts it. Stopping a group stops and terminates its
 * anchor and drops it from the anchor table but keeps the registration, so the group can be
 * started again; terminating a group also removes the registration. When an anchor reports that it
 * has stopped, stackHasStopped terminates it on a new thread and forwards the event to the
 * registered callback.
 */
package com.ibm.mqttdirect.core.server;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.mqttdirect.core.CommsManager;
import com.ibm.mqttdirect.core.CommsMgrCallback;
import com.ibm.mqttdirect.core.IStackAnchor;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.StackParameters;

import java.util.Enumeration;
import java.util.Hashtable;

public class ServerCommsManager extends CommsManager implements CommsMgrCallback {
	
	/**
	 * Initial capacity of both tables.
	 */
	protected static final int STACKHASHTABLESIZE = 10;
	
	/**
	 * The ffdc is set on the log only when it is non-null.
	 */
	public ServerCommsManager(FFDC ffdc, String logName) throws MqttDirectException {
		super();
		this.initLog(logName);
		if (ffdc != null)
			this.log.setFfdc(ffdc);
		// Set up hashtable to hold initialized listeners by name
		this.initializedStackGroups = new Hashtable(STACKHASHTABLESIZE);
        // Set up hashtable to hold uninitialized listeners by name
        this.uninitializedStackGroups = new Hashtable(STACKHASHTABLESIZE);
	}
	
	public ServerCommsManager(FFDC ffdc) throws MqttDirectException {
		this(ffdc, null);
	}
	
	/**
	 * A name that is already registered only logs error 200 and keeps the first registration. A
	 * new entry is stored as an Object[3] indexed by the *_IDX constants.
	 */
	public void addStackGroup(StackParameters stackGroup, int numThreads, CommsMgrCallback callback) throws MqttDirectException {
		if (this.uninitializedStackGroups.get(stackGroup.getStackName()) != null) {
			Object[] inserts = new Object[1];
			inserts[0] = stackGroup.getStackName();
			this.log.error(200L, inserts);
		} else {
			Object[] stackParms = new Object[3];
			stackParms[STACKGROUP_IDX] = stackGroup;
			stackParms[NUMTHREADS_IDX] = new Integer(numThreads);
			stackParms[CALLBACK_IDX] = callback;
			this.uninitializedStackGroups.put(stackGroup.getStackName(),stackParms);
		}
	}
	
	/**
	 * Stops and terminates the anchor, then drops the registration; a name found in neither table
	 * throws 1007 from stopStackGroup.
	 */
	public void removeStackGroup(StackParameters stack) throws MqttDirectException {
		this.stopStackGroup(stack.getStackName());
		this.terminateStackGroup(stack.getStackName());
	}

	/**
	 * Builds a new anchor from the parameters, initializes it and stores it under the stack name,
	 * replacing any anchor already stored there. Instantiation failures become error 1001 or 1002.
	 */
	private void initProtoAnchor(StackParameters params, int numThreads, CommsMgrCallback callback) throws MqttDirectException {
		IStackAnchor anchor = null;
		if (params == null) {
			Object[] inserts = new Object[1];
			inserts[0] = params.getStackName();
			throw new MqttDirectException(1003L, inserts);		
		}
		try {
			anchor = params.instantiateAnchor();
		}
		catch (InstantiationException e) {
			Object[] inserts = new Object[1];
			inserts[0] = params.getStackName();
			throw new MqttDirectException(1001L, inserts, e);			
		}
		catch (IllegalAccessException e) {
			Object[] inserts = new Object[1];
			inserts[0] = params.getStackName();
			throw new MqttDirectException(1002L, inserts, e);	
		}			
		anchor.init(numThreads, this.log, params, callback);
		this.initializedStackGroups.put(params.getStackName(), anchor);
	}

	/**
	 * Terminates the anchor if one is stored and always removes the name, so a missing name does
	 * no harm.
	 */
	private void terminateProtoAnchor(String stackName) throws MqttDirectException {
		IStackAnchor anchor = (IStackAnchor)this.initializedStackGroups.get(stackName);
		if (anchor != null)
			anchor.terminate();
		this.initializedStackGroups.remove(stackName);
	}
	
	/**
	 * Visits only names that already have an initialized anchor, and startStack(name, false) skips
	 * started anchors without error. Every name is tried, and the first failure is rethrown after
	 * the loop.
	 */
	public void startAllStacks() throws MqttDirectException {
		MqttDirectException e = null;
		String stackName;
		for (Enumeration i = this.initializedStackGroups.keys(); i.hasMoreElements();) {
			try {
				stackName = (String)i.nextElement();
				startStack(stackName, false);
			} catch (MqttDirectException startException) {
				if (e == null) { // try to start them all, but save the first exception to be thrown later
					e = startException;
				}
			}
		}
		if (e != null)
			throw e;
	}

	public void startStack(String stackName) throws MqttDirectException {
		startStack(stackName, true);
	}
	
	/**
	 * Parameters added with addStackGroup stay in the uninitialized table. Because of that, each
	 * call builds and initializes a new anchor unless an anchor stored under the same name is
	 * already started.
	 */
	private void startStack(String stackName, boolean failIfStarted) throws MqttDirectException {
		Object[] stackParms = (Object[])this.uninitializedStackGroups.get(stackName);
		IStackAnchor existing = (IStackAnchor)this.initializedStackGroups.get(stackName);
		// An anchor that is already started is kept; otherwise, if a registration exists, a fresh
		// anchor is built from it. For example, a registered name that was never started gets a
		// new anchor and starts it. A running anchor, or a name in neither table, reaches the else
		// branch and throws 1007 when failIfStarted is true.
		if (stackParms != null && (existing == null || !existing.isStarted())) {
			this.initProtoAnchor((StackParameters)stackParms[STACKGROUP_IDX], ((Integer)stackParms[NUMTHREADS_IDX]).intValue(), this);
		}
		IStackAnchor anchor = (IStackAnchor)this.initializedStackGroups.get(stackName);
		if (anchor != null && !anchor.isStarted())
			anchor.start();
		else if (failIfStarted) {
			Object[] inserts = new Object[1];
			inserts[0] = stackName;
			throw new MqttDirectException(1007L, inserts);
		}
	}
		
	public void stopStackGroup(String stackName) throws MqttDirectException {
		stopStackGroup(stackName, true);
	}
	
	/**
	 * A name that is registered but has no anchor is not an error; only a name unknown to both
	 * tables throws 1007, and only when failIfNotFound is set.
	 */
	private void stopStackGroup(String stackName, boolean failIfNotFound) throws MqttDirectException {
		IStackAnchor anchor = (IStackAnchor)this.initializedStackGroups.get(stackName);
		if (anchor != null) {
			if (anchor.isStarted())
				anchor.stopAllStacks();
			terminateProtoAnchor(stackName);
		} else if (failIfNotFound && !this.uninitializedStackGroups.containsKey(stackName)) {
			Object[] inserts = new Object[1];
			inserts[0] = stackName;
			throw new MqttDirectException(1007L, inserts);
		}
	}
	
	public void gracefullyStopStackGroup(String stackName, boolean waitComplete) throws MqttDirectException {
		IStackAnchor anchor = (IStackAnchor)this.initializedStackGroups.get(stackName);
		// Only a Listener anchor can be stopped gracefully; any other anchor, or a missing one,
		// throws 1007.
		if (anchor != null && anchor instanceof Listener) {
			Listener listener = (Listener)anchor;
			if (listener.isAccepting()) {
				listener.stopAccepting();
			}
			// With waitComplete false and stacks still active, the listener stays in the table
			// after it stops accepting, so this can be called again later to finish.
			if (waitComplete || !listener.activeStacksExist()) {
				listener.waitUntilStopped();
				terminateProtoAnchor(stackName);
			}				
		} else {
			Object[] inserts = new Object[1];
			inserts[0] = stackName;
			throw new MqttDirectException(1007L, inserts);			
		}
	}
	
	
	/**
	 * Uses failIfNotFound false and keeps going past failures, rethrowing the first one after
	 * every group has been tried.
	 */
	public void stopAllStackGroups() throws MqttDirectException {	
		MqttDirectException e = null;							
		Enumeration i = this.initializedStackGroups.keys();		
		while (i.hasMoreElements()) {
			String stackName = (String)i.nextElement(); 
			try {
				stopStackGroup(stackName, false);
			} catch (MqttDirectException startException) {
				if (e == null) { // try to stop them all, but save the first exception to be thrown later
					e = startException;
				}
			}
		}
		if (e != null)
			throw e;
	}
	
	private void terminateStackGroup(String stackName) throws MqttDirectException {
		terminateProtoAnchor(stackName);
		this.uninitializedStackGroups.remove(stackName);
	}
		
	public void terminateAllStackGroups() throws MqttDirectException {
		stopAllStackGroups();
		// stopAllStackGroups has already terminated and removed every anchor, so this loop
		// removes the registrations in the uninitialized table.
		for (Enumeration i = this.uninitializedStackGroups.keys(); i.hasMoreElements();) {								
			String stackName = (String)i.nextElement();
			terminateStackGroup(stackName);
		}
		this.initializedStackGroups.clear();
		this.uninitializedStackGroups.clear();
	}
	
	public void gracefullyStopAllStackGroups(boolean waitComplete) throws MqttDirectException {
		MqttDirectException e = null;						
		// Every listener stops accepting in one pass before a second pass waits, so listeners wind
		// down together rather than one after another.
		for (Enumeration i = this.initializedStackGroups.elements(); i.hasMoreElements();) {
			try {
				IStackAnchor anchor = (IStackAnchor)i.nextElement(); 
				if (anchor instanceof Listener) {
					Listener listener = (Listener)anchor;
					if (listener.isAccepting()) {
						listener.stopAccepting();
					}
				}
			} catch (MqttDirectException ex) {
				if (e == null) { // try to stop them all, but save the first exception to be thrown later
					e = ex;
				}
			}
			
		}
		if (waitComplete) {
			for (Enumeration i = this.initializedStackGroups.elements(); i.hasMoreElements();) {
				try {
					IStackAnchor anchor = (IStackAnchor)i.nextElement(); 
					if (anchor instanceof Listener) {
						Listener listener = (Listener)anchor;
						// Unlike gracefullyStopStackGroup, the anchors stay in the table and only
						// their started flag is cleared.
						listener.waitUntilStopped();
						listener.started = false;  // mark as no longer started
					}
				} catch (MqttDirectException ex) {
					if (e == null) { // try to stop them all, but save the first exception to be thrown later
						e = ex;
					}
				}
			}
		}
		if (e != null)
			throw e;
	}
	
	
	public void terminate() throws MqttDirectException {
		stopAllStackGroups();
		terminateAllStackGroups();
	}
	
	// callbacks when stacks are stopped
	
	public void stackHasStopped(StackParameters stack, Throwable ex) {
		// The anchor is terminated on a new thread in the parent of the caller's thread group, so
		// this callback returns without waiting for termination.
		if (this.initializedStackGroups.containsKey(stack.getStackName())) {
			ThreadGroup tg = Thread.currentThread().getThreadGroup().getParent();
			new Thread(tg, new TerminateAnchor(stack.getStackName()), "TerminateAnchor").start();
		}
		// The stop is then reported to the callback given in addStackGroup, because anchors were
		// initialized with this manager as their callback.
		Object[] stackParms = (Object[])this.uninitializedStackGroups.get(stack.getStackName());
		if (stackParms != null)
			((CommsMgrCallback)stackParms[CALLBACK_IDX]).stackHasStopped(stack, ex);
	}

	/**
	 * Terminates the named stack anchor; run on a separate thread by stackHasStopped.
	 */

	private class TerminateAnchor implements Runnable {
		
		public TerminateAnchor(String stackName) {
			this.name = stackName;
		}
		
		public void run() {
			try {
				// run cannot throw checked exceptions, so termination failures are only logged
				// through ffdc.
				terminateProtoAnchor(this.name);
			} catch (MqttDirectException e) {
				log.ffdc(e, false);
			}
		}
		
		private String name;
	}

	private Hashtable initializedStackGroups;
    private Hashtable uninitializedStackGroups;
    
	/**
	 * Positions in the Object[3] registration arrays stored in uninitializedStackGroups.
	 */
	private static final int STACKGROUP_IDX    = 0;
	private static final int NUMTHREADS_IDX    = 1;
	private static final int CALLBACK_IDX      = 2;
}
