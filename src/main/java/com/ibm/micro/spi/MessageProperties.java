package com.ibm.micro.spi;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The named properties of a message. The normal form holds the values as objects; the canonical
 * form holds them as typed attributes, as they travel on the wire.
 */
public interface MessageProperties {
	public Object get(String key);

	public void put(String key, Object value) throws IllegalArgumentException;

	public Enumeration keys();

	public Hashtable getPropertiesCanonicalForm();

	public Hashtable getPropertiesNormalForm();
}
