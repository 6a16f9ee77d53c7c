package com.ibm.micro.bridge.transformation;

import java.util.Properties;

/**
 * The built-in transformations that rename the target of a message, keeping its type
 * (topic, queue or JNDI name).
 */
abstract class ResourceNameTransformation implements Transformation {

	/** the settings of the transformation's node */
	protected Properties properties = new Properties();

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public void initialise() {
	}

	/**
	 * @return the new target name for the current one
	 */
	protected abstract String rename(String name);

	public BridgeMessage doTransformation(BridgeMessage message) throws BridgeException {
		BridgeDestination target = message.getTarget();
		if (target == null) {
			return message;
		}
		String name = rename(target.getName());
		if ("QUEUE".equals(target.getType())) {
			message.setTarget(message.createQueue(name));
		} else if ("JNDI".equals(target.getType())) {
			message.setTarget(message.createJNDIDestination(name));
		} else {
			message.setTarget(message.createTopic(name));
		}
		return message;
	}
}
