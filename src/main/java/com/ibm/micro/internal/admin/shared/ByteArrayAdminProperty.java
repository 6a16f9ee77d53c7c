package com.ibm.micro.internal.admin.shared;

/**
 * A class that defines an admin property by a name/value pair where the value is a byte array.
 */
public class ByteArrayAdminProperty extends AdminProperty
{
    // the property value
    private byte[] bytes;

    /**
     * Constructor to create an admin property with the specified name and byte array value.
     * 
     * @param name   the name of the property.
     * @param bytes  the byte array value of the property.
     */
    public ByteArrayAdminProperty(String name, byte[] bytes)
    {
        // call the base class constructor with the ID to indicate this type is mapped to
        super(name, (byte) 0);
        // The array is kept by reference, so later changes by the caller show through
        // getByteArray.
        this.bytes = bytes;
    }

    /**
     * @return the byte array held in the property.
     */
    public byte[] getByteArray()
    {
        return bytes;
    }
}
