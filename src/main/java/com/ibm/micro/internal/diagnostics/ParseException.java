package com.ibm.micro.internal.diagnostics;

/**
 * <p>originating diagnostics exception wrapped inside a broker exception. this is to reflect the change of
 * broker exception class
 */

public class ParseException extends BrokerException {
	
	/**
	 * <p>constructs a wrapper around ParseException to reflect the change from static to instance exceptions
	 * the MicroBroker emulation for the mobile micro edition
	 * 
	 * @param theMsgId unique identifer for message in MessageCatalogue
	 * @param theInserts any inserts needing to be added to the formated message
	 * @param theCause Exception that caused this to be raised
	 */
	public ParseException( long theMsgId, Object[] theInserts, Throwable theCause ) {		
		// Passes everything through unchanged; this class differs from BrokerException only in its
		// type.
		super(theMsgId, theInserts, theCause);
	}

	/** <p>construct from a cause only.</p>
	 * 
	 * @param theCause
	 */
	public ParseException(Throwable theCause) {
		// Message id 0 with no inserts; the message is the cause's string.
		super(theCause);		
	}

}
