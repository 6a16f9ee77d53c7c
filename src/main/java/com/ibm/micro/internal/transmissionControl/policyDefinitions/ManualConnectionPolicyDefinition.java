package com.ibm.micro.internal.transmissionControl.policyDefinitions;

/**
 * Connected and sending only when told to.
 */
public interface ManualConnectionPolicyDefinition extends ConnectionPolicyDefinition
{
}
