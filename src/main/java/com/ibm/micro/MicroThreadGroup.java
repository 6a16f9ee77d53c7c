package com.ibm.micro;

import com.ibm.micro.diagnostics.MbException;

import java.util.Hashtable;

public class MicroThreadGroup
	extends ThreadGroup {
	
	private ThreadGroup coreThreadGroup;
	private ThreadGroup peripheralThreadGroup;
	
	private MicroThreadGroupListener listener;
	private String brokerName;
	
	/**
	 * There is one group per broker name, shared across the VM.
	 */
	private static Hashtable tgCollection = new Hashtable();
	
	/**
	 * The check and the put are not atomic together, so two threads racing on a new name can
	 * create two groups.
	 */
	public static MicroThreadGroup getInstance(final String brokerName) {
		if (tgCollection.containsKey(brokerName)) {
			return (MicroThreadGroup) tgCollection.get(brokerName);
		}
		MicroThreadGroup tg = new MicroThreadGroup(brokerName);
		tg.brokerName = brokerName;
		tgCollection.put(brokerName, tg);
		return tg;
	}
	
	/**
	 * This removes the group and then destroys it. destroy throws if any of its threads are still
	 * alive, and the group is then left undestroyed.
	 */
	public static void removeInstance(final String brokerName) {
		if (tgCollection.containsKey(brokerName)) {
			MicroThreadGroup mtg = (MicroThreadGroup) tgCollection.get(brokerName);
			tgCollection.remove(brokerName);
			try {
				mtg.destroy();
			} catch (IllegalThreadStateException e) {
				// threads still alive or group already destroyed; leave it to the VM
			}
		}
	}
	
	/**
	 * Broker threads go in the core or the peripheral subgroup. The fields stay null when the
	 * two-argument constructor is used.
	 */
	public MicroThreadGroup(String brokerName) {
		super(brokerName);
		coreThreadGroup = new ThreadGroup(this, "MicroBrokerCore");
		peripheralThreadGroup = new ThreadGroup(this, "MicroBrokerPeripheral");
	}

	public MicroThreadGroup(ThreadGroup parent, String name) {
		super(parent, name);
	}

	public ThreadGroup getCoreThreadGroup() {
		return coreThreadGroup;
	}
	
	public ThreadGroup getPeripheralThreadGroup() {
		return peripheralThreadGroup;
	}
	
	private void log(Thread theThread, Throwable theProblem) {
		if (theProblem instanceof MbException) {
			MbException e = (MbException) theProblem;
			Microbroker.log.error(e.getMsgId(), e.getInserts(), theProblem);
		} else {
			Microbroker.log.ffdc(theThread, theProblem);
		}
	}
	
	/**
	 * Every uncaught exception in the group is logged. MbException uses its own message id, and
	 * anything else becomes an ffdc entry.
	 */
	public void uncaughtException(Thread theThread, Throwable theProblem) {
		log(theThread, theProblem);
		// only failures of core threads are reported to the listener
		if (listener != null && theThread.getThreadGroup().equals(getCoreThreadGroup())) {
			listener.exceptionOccured(brokerName, theThread, theProblem);
		}
	}

	public void setListener(MicroThreadGroupListener listener) {
		this.listener = listener;
	}

}
