package com.ibm.micro.storage;

/**
  * General purpose exception class thrown when an operation requires a
  * Publication to be found.
  * 
  */
public class PublicationNotFoundException
extends PublicationException
{
	public PublicationNotFoundException() {
	}
	
	
	/**
	 * The message ID and inserts are passed to PublicationException unchanged.
	 */
	public PublicationNotFoundException(long theMsgId, Object[] theInserts) {
		super(theMsgId, theInserts);
	}
}
