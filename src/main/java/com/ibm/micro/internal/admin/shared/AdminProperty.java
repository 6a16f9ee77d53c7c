package com.ibm.micro.internal.admin.shared;

/**
 * Properties are used by {@link AdminRequest}s and {@link com.ibm.micro.internal.admin.shared.AdminResponse}s 
 * to represent the properties of brokers. 
 */
public class AdminProperty {	
	/**
	 *  Code indicating that the property contains bytes.
     */
	public static final byte BYTE_ARRAY = 0 ; 
	/**
 	 * Code indicating that the property contains a String.
	 */
	public static final byte STRING = 1 ; 
	/**
	 * Code indicating that the property contains array of Strings.
	 */
	public static final byte STRING_ARRAY = 2 ; 
	/**
	 * Code indicating that the property contains an 
	 * {@link AdminProperties} object.
	 */
	public static final byte PROPERTY_ARRAY = 3 ;
	/**
	 * Code indicating that the property contains a byte.
	 */
	public static final byte BYTE = 4 ;
	/**
	 * Code indicating that the property contains an integer.
	 */
	public static final byte INT = 5 ; 
	/**
	 * Code indicating that the property contains a boolean.
	 */
	public static final byte BOOLEAN = 6 ; 
	/**
	 * Code indicating that the property contains a long.
	 */
	public static final byte LONG = 7 ; 

	private String name = null;
	private byte type = 0;
	
	/**
	 * Constructs a property. This should not be invoked by 
	 * user code.
	 * 
	 * @param name the name of the property
	 * @param type the type of the property. 
	 */
	public AdminProperty(String name, byte type) {
		this.name = name;
		this.type  = type;
	}
	
	/**
	 * Returns the name of the property.
	 * 
	 * @return String The name of the property.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the type of the property.
	 * 
	 * @return type The type of the property
	 */
	public byte getType() {
		return type;
	}
}
