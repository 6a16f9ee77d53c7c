package com.ibm.micro.persist;

import com.ibm.micro.plugins.MbPluginInterface;

/**
 * Base interface for all storage plugins.
 * All persistence plugins * must* implement this as a safety mechanism,
 * plus their protocol specific extensions.
 */
public interface BasePersistence extends MbPluginInterface {
	
	/**
	 * Persistence levels run from weakest to strongest: VOLATILE, then RESTARTABLE, then
	 * RECOVERABLE.
	 */
	public final static byte VOLATILE = 1;
	public final static byte RESTARTABLE = 2;
	public final static byte RECOVERABLE = 3;
	
	public byte getLevelOfPersistence();
	public String getName();
	public byte[] dump();	
}
