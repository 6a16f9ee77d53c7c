package com.ibm.micro.internal.transmissionControl.policyDefinitions;

/**
 * Connected at a fixed frequency.
 */
public interface TariffBasedConnectionPolicyDefinition extends ConnectionPolicyDefinition
{
}
