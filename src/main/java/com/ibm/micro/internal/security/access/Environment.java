package com.ibm.micro.internal.security.access;

/**
 * The environment an access decision is made in, handed on with a client's messages.
 */
public interface Environment {
}
