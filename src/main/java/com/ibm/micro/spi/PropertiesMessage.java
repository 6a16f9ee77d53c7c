package com.ibm.micro.spi;

/**
 * A message delivered in place of another, with properties that override and add to the
 * original message's properties.
 */
public interface PropertiesMessage extends Message {
	public Message getOriginalMessage() throws BrokerComponentException;

	public Boolean getBooleanProperty(String propName);

	public Integer getIntegerProperty(String propName);

	public String getStringProperty(String propName);
}
