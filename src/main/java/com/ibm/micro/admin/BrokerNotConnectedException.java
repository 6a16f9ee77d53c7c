package com.ibm.micro.admin;

/**
 * Indicates an attempt to perform an operation which requires the broker
 * to be started when the broker is not started
 */
public class BrokerNotConnectedException extends AdminException {
    /**
     * Constructs a BrokerNotConnectedException exception
     *
     * @param message
     */
    public BrokerNotConnectedException(String message) {
        // Only the message is kept; use the two-argument form to preserve an underlying failure.
        super(message);
    }
    
    /**
     * Constructs a BrokerNotConnectedException with a cause
     *
     * @param message
     * @param theCause
     */
    public BrokerNotConnectedException(String message, Throwable theCause) {
        // The cause is attached afterwards through initCause rather than passed to super.
        super(message);
        // initCause may only be called once, so callers must not set a cause on this exception
        // again.
        initCause(theCause);
    }
}
