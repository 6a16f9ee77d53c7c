/*
 * Byte codes for the bridge, one per name, numbered 0 to 3 in declaration order.
 */
package com.ibm.micro.internal.admin.shared;

public interface ConstantsForBridge
{
    /* Property names */
    static final byte BRIDGE_ENABLED = 0;
    static final byte PIPE = 1;
    static final byte PIPE_NAME = 2;
    static final byte TRANSMISSION_CONTROL = 3;
}
