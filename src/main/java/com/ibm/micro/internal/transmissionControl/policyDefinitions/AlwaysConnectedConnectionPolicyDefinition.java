package com.ibm.micro.internal.transmissionControl.policyDefinitions;

/**
 * Connected and sending all the time.
 */
public interface AlwaysConnectedConnectionPolicyDefinition extends ConnectionPolicyDefinition
{
}
