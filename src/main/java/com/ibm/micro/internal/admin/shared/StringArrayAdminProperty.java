package com.ibm.micro.internal.admin.shared;

/**
 * A class that defines an admin property by a name/value pair where the value is an array of <code>String</code>s.
 */
public class StringArrayAdminProperty extends AdminProperty
{
    // the property value
    private String[] strings;

    /**
     * Constructor to create an admin property with the specified name and <code>String</code> array value.
     * 
     * @param name  the name of the property.
     * @param strings  an array of <code>String</code>s that are the value of the property.
     */
    public StringArrayAdminProperty(String name, String[] strings)
    {
        // call the base class constructor with the ID to indicate this type is mapped to
        super(name, (byte) 2);
        // The value 2 passed above is the type ID for string array properties, and the array is
        // kept by reference, not copied.
        this.strings = strings;
    }

    /**
     * @return the array of <code>String</code>s held in the property.
     */
    public String[] getStringArray()
    {
        return strings;
    }
}
