package com.ibm.micro.internal.transmissionControl.policyDefinitions;

/**
 * Connected when the outbound messages call for it.
 */
public interface MessageBasedConnectionPolicyDefinition extends ConnectionPolicyDefinition
{
}
