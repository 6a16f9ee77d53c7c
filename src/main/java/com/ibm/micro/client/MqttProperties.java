/*
 * A table of named values (Strings, boxed primitives and their arrays): the properties of a
 * message, or the body of a map message.
 */
package com.ibm.micro.client;

import java.util.Hashtable;

/**
 * Message properties or a map body: String keys to String, boxed primitive or array values.
 */
public class MqttProperties extends Hashtable
{
	private static final long serialVersionUID = 1L;

	public MqttProperties()
	{
		super();
	}
}
