package com.ibm.micro.internal.admin.shared;

/**
 * A class that defines an admin property by a name/value pair where the value is a <code>String</code>.
 */
public class StringAdminProperty extends AdminProperty
{
    // the property value
    private String string;

    /**
     * Constructor to create an admin property with the specified name and String value.
     * 
     * @param name  the name of the property.
     * @param string  the <code>String</code> value of the property.
     */
    public StringAdminProperty(String name, String string)
    {
        // call the base class constructor with the ID to indicate this type is mapped to
        super(name, (byte) 1);
        // The value 1 passed above is the type ID for string properties; the string is stored as
        // given, including null.
        this.string = string;
    }

    /**
     * @return the String held in the property.
     */
    public String getString()
    {
        return string;
    }
}
