package com.ibm.micro.admin;

/**
 * Indicates an operation was attempted on a resource which cannot be invoked
 * at this time
 */
public class ResourceInUseException extends AdminException {
    /**
     * Constructs a ResourceInUseException
     * @param reasonCode an internal reason code not NLS'd
     */
    public ResourceInUseException(String reasonCode){
        // The reason code becomes the message; no cause is recorded.
        super(reasonCode);
    }
}
