package com.ibm.micro.internal.admin.shared;

/**
 * Admin property whose value is a long; its type ID 7 is the highest of the types shown here.
 */
public class LongAdminProperty extends AdminProperty
{
    // the property value
    private long value;

    /**
     * Constructor to create an admin property with the specified name and value.
     * 
     * @param name  the name of the property.
     * @param value the value of the property.
     */
    public LongAdminProperty(String name, long value)
    {
        // call the base class constructor with the ID to indicate this type is mapped to
        super(name, (byte) 7);
        this.value = value;
    }

    /**
     * @return the value in the property.
     */
    public long getLong()
    {
        return value;
    }
}
