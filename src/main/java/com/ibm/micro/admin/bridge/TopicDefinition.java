package com.ibm.micro.admin.bridge;

/**
 * An API to configure a Topic destination object.
 * 
 */
public interface TopicDefinition extends DestinationDefinition {
}
