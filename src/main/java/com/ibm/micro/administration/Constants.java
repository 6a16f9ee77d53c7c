package com.ibm.micro.administration;

/**
 * Constants that have global scope in the admin packages
 * 
 */
public interface Constants {
    /**
     * Each result code is a one-byte array, and callers compare element 0.
     */
    public static final byte[] SUCCESS = {(byte) 0x00};
    public static final byte[] FAILURE = {(byte) 0x01};
    public static final String  EMPTY   = " "; // a single blank
    public static final byte[] INVALID_PROPERTY_VALUE = {(byte) 0x02};
}
