package com.ibm.micro.admin;

/**
 * Indicates a parameter was invalid
 */
public class InvalidParameterException extends AdminException {
    /**
     * Constructs a InvalidParameterException
     * @param reasonCode internal reason code not NLS'd
     */
    public InvalidParameterException(String reasonCode){
        // The reason code is passed up unchanged as the exception message.
        super(reasonCode);
    }
}
