/*
 * A distinct MbException subclass whose constructors only pass an optional message id and inserts
 * to the superclass.
 */
package com.ibm.micro.storage;

import com.ibm.micro.diagnostics.MbException;

public class WildcardFormatException extends MbException {
	
	public WildcardFormatException(){
		super();
	}
	
	public WildcardFormatException(long theMsgId, Object [] theInserts){
		super(theMsgId, theInserts);
	}
	
}
