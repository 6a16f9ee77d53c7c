package com.ibm.micro.storage;

/**
 * General purpose exception class for any exception relating to a violation
 * of the broker's state rules... Thrown by Broker when operations are requested
 * on the broker from locations where such operation would result in illegal state.
 * 
 */
public class PublicationStateException
extends PublicationException
{
	public PublicationStateException() {
	}
	
	
	/**
	 * The message ID and inserts are passed to PublicationException unchanged.
	 */
	public PublicationStateException(long theMsgId, Object[] theInserts) {
		super(theMsgId, theInserts);
	}
}
