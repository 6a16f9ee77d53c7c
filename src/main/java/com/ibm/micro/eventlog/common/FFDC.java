package com.ibm.micro.eventlog.common;

/**
 * A first-failure data capture handler: a component's log hands it the failures it is told of.
 */
public interface FFDC {

	/**
	 * Captures the state that explains a failure.
	 * @param theThread the thread that failed
	 * @param theException what it failed with
	 * @param fatal true if the failure stops the component
	 */
	public void performFFDC(Thread theThread, Throwable theException, boolean fatal);
}
