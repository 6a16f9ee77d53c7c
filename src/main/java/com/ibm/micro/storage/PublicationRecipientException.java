package com.ibm.micro.storage;

// This class extends the exception class for the Storage object.

/**
 * General purpose exception class thrown when an operation requires a
 * recipient with a clientID to be found within a Publication object.
 * 
 */

public class PublicationRecipientException
extends PublicationException
{
	public PublicationRecipientException() {
	}
	
	
	/**
	 * The message ID and inserts are passed to PublicationException unchanged.
	 */
	public PublicationRecipientException(long theMsgId, Object[] theInserts) {
		super(theMsgId, theInserts);
	}
}
