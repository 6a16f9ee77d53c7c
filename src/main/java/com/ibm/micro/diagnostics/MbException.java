package com.ibm.micro.diagnostics;

/**
 * Microbroker exception (MbException).
 * 
 */
public class MbException extends Exception {
	
	/**
	 * Used for externalizing message catalogs
	 */
	private long msgId = 0;
	/**
	 * Message inserts to specify the error reason
	 */
	private Object[] inserts = null;
	/**
	 * Linked throwable that caused this exception to be thrown
	 */
	private Throwable linkt = null;
	
	/**
	 * Default constructor
	 */
	public MbException() {
	}
	
	/**
	 * Constructor
	 * @param theMsgId Message ID to describe the exception
	 * @param theInserts Inserts used for specifying the error reason 
	 */
	public MbException(long theMsgId, Object[] theInserts) {
		super();
		// The inserts array is stored as given, and the default constructor leaves msgId at 0 and
		// inserts null.
		this.msgId = theMsgId;
		this.inserts = theInserts;
	}
	
	/**
	 * This method call places the specified Throwable cause into the linked throwable.
	 * A subsequent documented call to Throwable.getCause() will return this value.
	 * 
	 * @param cause The linked Throwable that caused this exception to be thrown
	 * @return This Throwable instance
	 */	
	public Throwable initCause(Throwable cause) {
		// Unlike Throwable.initCause, this never throws IllegalStateException; a later call
		// replaces the earlier cause.
		linkt = cause;
		return this;
	}
	
	/**
	 * This method call returns the cause of this exception (which is saved for later retrieval 
	 * by the getCause method). (A null value is permitted, and indicates that the cause is 
	 * nonexistent or unknown.)
	 * @see java.lang.Throwable#getCause()
	 * @return the cause of this exception or null if the cause is 
	 * nonexistent or unknown.
	 */
	public Throwable getCause() {
		// Returns only the value stored by initCause, so it is null until that has been called.
		return this.linkt;
	}
	
	/**
	 * Getter method for the message inserts
	 * @return The message inserts stored in this exception
	 */
	public Object[] getInserts() {
		// Returns the stored array itself, so changes made by the caller are visible here.
		return this.inserts;
	}
	
	/**
	 * Getter method for the message id
	 * @return The message ID stored in this exception
	 */
	public long getMsgId() {
		return this.msgId;
	}
}
