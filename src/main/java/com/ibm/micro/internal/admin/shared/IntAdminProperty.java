package com.ibm.micro.internal.admin.shared;

/**
 * A class that defines an admin property by a name/value pair where the value is a <code>int</code>.
 */
public class IntAdminProperty extends AdminProperty
{
    // the property value
    private int value;

    /**
     * Constructor to create an admin property with the specified name and value.
     * 
     * @param name  the name of the property.
     * @param value the value of the property.
     */
    public IntAdminProperty(String name, int value)
    {
        // call the base class constructor with the ID to indicate this type is mapped to
        super(name, (byte) 5);
        // The value 5 passed above is the type ID for int properties and must stay distinct from
        // the other types.
        this.value = value;
    }

    /**
     * @return the value in the property.
     */
    public int getInt()
    {
        return value;
    }
}
