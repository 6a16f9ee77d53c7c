package com.ibm.micro.admin;

/**
 * Indicates that authorization has been denied to a subscription
 * to a particular destination.
 */
public class AuthorizationException extends AdminException {
    /**
     * Constructs an AuthorizationException
     * @param reasonCode an internal error code
     */
    public AuthorizationException(String reasonCode){
        // The reason code goes to AdminException as the message; no cause is attached.
        super(reasonCode);
    }
}
