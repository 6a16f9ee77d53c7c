package com.ibm.micro.internal.admin.shared;

/**
 * A class that defines an admin property by a name/value pair where the value is a byte.
 */
public class ByteAdminProperty extends AdminProperty
{
    private byte data;

    /**
     * Constructor to create an admin property with the specified name and byte value.
     * 
     * @param name   the name of the property.
     * @param data   the byte value of the property.
     */
    public ByteAdminProperty(String name, byte data)
    {
        // type ID of a byte property
        super(name, (byte) 4);
        // The value 4 passed above is the type ID for single byte properties; ID 0 is kept for
        // byte arrays.
        this.data = data;
    }

    /**
     * @return the value of the byte in the property.
     */
    public byte getByte()
    {
        return data;
    }
}
