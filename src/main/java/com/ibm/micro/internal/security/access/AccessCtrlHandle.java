package com.ibm.micro.internal.security.access;

/**
 * The access control handle of an authenticated client, handed on with its messages.
 */
public interface AccessCtrlHandle {
}
