package com.ibm.micro.logging;

/**
 * A component's log, written to by class and method name with a message or trace point id
 * given as a string.
 */
public interface Logger {

	/** Traces a point of the method */
	public void fine(String className, String methodName, String id, Object[] inserts);

	/** Traces a point of the method, at the most detailed level */
	public void finest(String className, String methodName, String id, Object[] inserts);

	/** Logs the message as a warning */
	public void warning(String className, String methodName, String id, Object[] inserts);

	/** Logs the message as an error */
	public void severe(String className, String methodName, String id, Object[] inserts);
}
