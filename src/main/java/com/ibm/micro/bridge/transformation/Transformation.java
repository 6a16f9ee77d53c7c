package com.ibm.micro.bridge.transformation;

import java.util.Properties;

/**
 * Changes a message on its way through a pipe.
 */
public interface Transformation {

	/** @param properties the settings of the transformation's node */
	public void setProperties(Properties properties);

	public Properties getProperties();

	/** Called once the properties are set */
	public void initialise();

	/**
	 * @return the message to send on, or null to discard it
	 */
	public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException;
}
