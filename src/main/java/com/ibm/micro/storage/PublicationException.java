/*
 * MbException subtype whose message id and inserts constructor is reused by subclasses for missing
 * publications, recipients or state errors.
 */
package com.ibm.micro.storage;

import com.ibm.micro.diagnostics.MbException;

/**
 * Base exception for storage package.
 * 
 */

public class PublicationException
extends MbException
{
	public PublicationException() {
	}
	
	
	public PublicationException(long theMsgId, Object[] theInserts) {
		super(theMsgId, theInserts);
	}
}
