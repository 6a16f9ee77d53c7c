package com.ibm.micro.admin.bridge;

/**
 * An API to configure a JNDI destination object.
 */
public interface JNDIDefinition extends DestinationDefinition {
}
