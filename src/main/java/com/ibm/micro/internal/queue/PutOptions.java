package com.ibm.micro.internal.queue;

/**
 * How a message is put on a queue; no option is defined yet.
 */
public class PutOptions {
}
