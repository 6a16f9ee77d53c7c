/*
 * Callback that MicroThreadGroup makes after logging an uncaught exception from a thread of its
 * core group.
 */
package com.ibm.micro;

public interface MicroThreadGroupListener {
	/**
	 * brokerName is the key the group was registered under in getInstance.
	 */
	public void exceptionOccured(String brokerName, Thread theThread, Throwable theProblem);
}
