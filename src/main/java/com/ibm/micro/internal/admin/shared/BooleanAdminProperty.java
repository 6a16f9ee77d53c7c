package com.ibm.micro.internal.admin.shared;

/**
 * A class that defines an admin property by a name/value pair where the value is a <code>boolean</code>.
 */
public class BooleanAdminProperty extends AdminProperty
{
    // the property value
    private boolean value;

    /**
     * Constructor to create an admin property with the specified name and value.
     * 
     * @param name  the name of the property.
     * @param value the value of the property.
     */
    public BooleanAdminProperty(String name, boolean value)
    {
        // call the base class constructor with the ID to indicate this type is mapped to
        super(name, (byte) 6);
        // The value 6 passed above is the type ID for boolean properties and must differ from the
        // IDs of the other property types.
        this.value = value;
    }

    /**
     * @return the value in the property.
     */
    public boolean getBoolean()
    {
        return value;
    }
}
