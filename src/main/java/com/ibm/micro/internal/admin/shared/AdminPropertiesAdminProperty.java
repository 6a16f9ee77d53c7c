package com.ibm.micro.internal.admin.shared;

/**
 *  Properties containing an {@link AdminProperties} object.
 */
public class AdminPropertiesAdminProperty extends AdminProperty {
	private AdminProperties properties;
	
	/**
	 * Constructs a new properties valued property.
	 * 
	 * @param name the name of the property
	 * @param properties the value of the property
	 */
	public AdminPropertiesAdminProperty(String name, AdminProperties properties) {
		super(name, PROPERTY_ARRAY);
		this.properties = properties;
	}
	
	/**
	 * Returns the properties value of the property.
	 * 
	 * @return AdminProperties The properties of the property.
	 */
	public AdminProperties getAdminProperties() {
		return properties;
	}
}
