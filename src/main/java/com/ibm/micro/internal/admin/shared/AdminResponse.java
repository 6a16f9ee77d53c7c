package com.ibm.micro.internal.admin.shared;

import com.ibm.micro.admin.AdminException;

/**
 * Instances of this class represent an admin response. It is a set of name value pairs that describe the outcome of a
 * request. A small number of methods are provided for generating and accessing the standard properties and also
 * the more generic methods for getting and setting abritrary attributes can be used for request specific parameters.
 */
public class AdminResponse extends AdminProperties
{
    /**
     * Return code and reason are stored as decimal strings, so the getters parse them back to int.
     */
    public static final String RETURNCODE_PROPERTY = "ReturnCode";
    public static final String REASON_PROPERTY = "Reason";
    public static final String ERROR_MESSAGE_PROPERTY = "ErrorMessage";

    /**
     * Return code values; a response starts as RC_OK and any fail method turns it to RC_FAILURE.
     */
    public static final int RC_OK = 0;
    public static final int RC_FAILURE = 1;
    
    /**
     * Reason codes sent with a failure; REASON_NONE is the default for a successful response.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_ERROR = 1;
    public static final int REASON_ACTION_NOT_IMPLEMENTED = 2;
    public static final int REASON_REQUEST_NOT_IMPLEMENTED = 3;
    public static final int REASON_RESOURCE_NOT_FOUND = 4;
    public static final int REASON_RESOURCE_IN_USE = 5;
    public static final int REASON_ATTRIBUTE_MISSING = 6;
    public static final int REASON_NOT_AUTHENTICATED = 7;
    public static final int REASON_ALREADY_EXISTS = 8;
    
    /**
     * Rebuilds a response from bytes; unlike the no-argument constructor it adds no default return
     * code or reason.
     */
    public AdminResponse(byte[] deserialisedData) throws AdminException
    {
        super(deserialisedData);
    }

    /**
     * A new response reports success until one of the fail methods is called.
     */
    public AdminResponse()
    {
        addProperty(new StringAdminProperty(RETURNCODE_PROPERTY, Integer.toString(RC_OK)));       
        addProperty(new StringAdminProperty(REASON_PROPERTY, Integer.toString(REASON_NONE)));    
    }

    public void fail(int reason)
    {
        // Both properties are replaced together so the return code and reason always agree.
        addProperty(new StringAdminProperty(RETURNCODE_PROPERTY, Integer.toString(RC_FAILURE)));       
        addProperty(new StringAdminProperty(REASON_PROPERTY, Integer.toString(reason)));       
    }

    public void fail(int reason, String message)
    {
    	addProperty(new StringAdminProperty(RETURNCODE_PROPERTY, Integer.toString(RC_FAILURE)));
    	addProperty(new StringAdminProperty(REASON_PROPERTY, Integer.toString(reason)));
    	addProperty(new StringAdminProperty(ERROR_MESSAGE_PROPERTY, message));      
    }

    public void fail(Throwable reason)
    {
    	addProperty(new StringAdminProperty(RETURNCODE_PROPERTY, Integer.toString(RC_FAILURE)));
    	addProperty(new StringAdminProperty(REASON_PROPERTY, Integer.toString(REASON_ERROR)));
    	// The message is taken from toString of the throwable, so it holds the class name as well
    	// as its message.
    	addProperty(new StringAdminProperty(ERROR_MESSAGE_PROPERTY, reason.toString()));      
    }

    public int getReturnCode()
    {
    	// Throws NumberFormatException if the stored string is not a decimal int, for example
    	// after a response built from other data.
    	return Integer.parseInt(((StringAdminProperty) getProperty(RETURNCODE_PROPERTY)).getString());
    }

    public int getReason()
    {
    	return Integer.parseInt(((StringAdminProperty) getProperty(REASON_PROPERTY)).getString());
    }

}
