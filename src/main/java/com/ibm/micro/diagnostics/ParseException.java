package com.ibm.micro.diagnostics;

/**
 * Microbroker parsing exception (ParseException).
 * 
 */
public class ParseException extends MbException {
	/**
	 * Constructor
	 * @param theMsgId Message ID to describe the exception
	 * @param theInserts Inserts used for specifying the error reason
	 */
	public ParseException(long theMsgId, Object[] theInserts) {
		// Adds no state; the message id and inserts are kept by MbException.
		super(theMsgId, theInserts);
	}

	/**
	 * Default constructor
	 */
	public ParseException() {
	}
}
