package com.ibm.micro.internal.bridge;

import com.ibm.micro.bridge.transformation.BridgeException;

import java.util.Hashtable;

/**
 * A Hashtable whose add refuses null keys and values with a BridgeException.
 */
public class BridgeHashtable extends Hashtable {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds the value under the key, replacing an earlier one.
	 * @throws BridgeException if the key or the value is null
	 */
	public void add(Object key, Object value) throws BridgeException {
		if (key == null || value == null) {
			throw new BridgeException(2018L);
		}
		put(key, value);
	}
}
