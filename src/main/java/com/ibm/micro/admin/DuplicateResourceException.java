package com.ibm.micro.admin;

/**
 * Indicates a duplicate resource exists
 */
public class DuplicateResourceException extends AdminException {
    /**
     * Constructs a DuplicateResourceException
     * @param reasonCode internal reason code not NLS'd
     */
    public DuplicateResourceException(String reasonCode){
        // The reason code is passed up unchanged as the exception message.
        super(reasonCode);
    }
}
