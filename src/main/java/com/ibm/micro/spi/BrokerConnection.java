package com.ibm.micro.spi;

/**
 * A client's connection to the broker, through which it publishes, subscribes and uses queues.
 */
public interface BrokerConnection {
}
