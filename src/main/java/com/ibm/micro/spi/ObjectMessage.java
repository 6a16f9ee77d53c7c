package com.ibm.micro.spi;

/**
 * A message carrying an object between the broker's own components.
 */
public interface ObjectMessage extends Message {
	public Object getObject();
}
