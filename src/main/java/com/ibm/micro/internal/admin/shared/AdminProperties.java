package com.ibm.micro.internal.admin.shared;

import com.ibm.micro.admin.AdminException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Properties for 
 * {@link com.ibm.micro.internal.admin.shared.AdminRequest}s and 
 * {@link com.ibm.micro.internal.admin.shared.AdminResponse}s. These properties 
 * can contain the properties of brokers and other objects that can be managed remotely. 
 * Each property is identified by its name. There can be a maximum of one 
 * property with a value for any given name.
 */
public class AdminProperties {
	private Hashtable properties = new Hashtable();
		
	/**
	 * Constructs an empty properties object.
	 */
	public AdminProperties() {
	}
	
	/**
	 * Constructs properties object and initialize from serialized data.
	 * 
	 * @param serialisedData serialized data generated from a previously 
	 * stored {@link AdminProperties} object.
	 * 
	 * @exception AdminException
	 */
	public AdminProperties(byte[] serialisedData) throws AdminException {
		this();
		restore(serialisedData);
	}
	
	/**
	 * Adds a property instance to the properties.
	 * Any existing property with the same name as the new property is removed.
	 * 
	 * @param prop {@link AdminProperty} to be added
	 */
	public void addProperty(AdminProperty prop) {
		properties.put(prop.getName(), prop);
	}
	
	/**
	 * Removes the supplied property instance, if present, from the properties
	 * object. The property is identified by name only, its value is unimportant
	 * and can be anything.
	 * 
	 * @param prop {@link AdminProperty} to be removed
	 */
	public void removeProperty(AdminProperty prop) {
		properties.remove(prop.getName());
	}
	
	/**
	 * Gets the property instance with the supplied name from the {@link AdminProperties} object.
	 * If no property with the supplied name is found null is returned.
	 * 
	 * @param name the name of the property to return
	 * 
	 * @return AdminProperty The {@link AdminProperty} with the supplied name
	 */
	public AdminProperty getProperty(String name) {
		return (AdminProperty)properties.get(name);
	}
	
	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as a String.
	 * Returns null if the property cannot be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.StringAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return String The property value as a String
	 */
	public String getStringProperty(String name) {
		StringAdminProperty property = (StringAdminProperty)properties.get(name);
		if (property == null) {
			return null;
		}
		return property.getString();
	}
	
	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as a byte array.
	 * Returns null if the property cannot be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.ByteArrayAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return byte[] The property value as a byte array 
	 */	
	public byte[] getByteArrayProperty(String name) {
		ByteArrayAdminProperty property = (ByteArrayAdminProperty)properties.get(name);
		if (property == null) {
			return null;
		}
		return property.getByteArray();
	}

	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as a byte.
	 * Throws an {@link AdminException} if no {@link ByteAdminProperty} with the supplied name can be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.ByteAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return byte The property as a byte
	 * 
	 * @exception AdminException
	 */	
	public byte getByteProperty(String name) throws AdminException {
		ByteAdminProperty property = (ByteAdminProperty)properties.get(name);
		if (property == null) {
			throw new AdminException("Property named "+name+" not present");
		}
		return property.getByte();
	}
	

	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as an int.
	 * Throws {@link AdminException} if no {@link IntAdminProperty} with the supplied name can be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.IntAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return int The property value as an int
	 * 
	 * @exception AdminException
	 */
	public int getIntProperty(String name) throws AdminException {
		IntAdminProperty property = (IntAdminProperty)properties.get(name);
		if (property == null) {
			throw new AdminException("Property named "+name+" not present");
		}
		return property.getInt();
	}

	
	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as a long.
	 * Throws {@link AdminException} if no {@link LongAdminProperty} with the supplied name can be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.LongAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return long The property value as a long
	 * 
	 * @exception AdminException
	 */
	public long getLongProperty(String name) throws AdminException {
		LongAdminProperty property = (LongAdminProperty)properties.get(name);
		if (property == null) {
			throw new AdminException("Property named "+name+" not present");
		}
		return property.getLong();
	}
	
	
	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as an array of Strings.
	 * Returns null if the property cannot be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.StringArrayAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return String[] The property value as an array of Strings
	 */
	public String[] getStringArrayProperty(String name) {
		StringArrayAdminProperty property = (StringArrayAdminProperty)properties.get(name);
		if (property == null) {
			return null;
		}
		return property.getStringArray();
	}

	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as a boolean.
	 * Throws {@link AdminException} if no {@link BooleanAdminProperty} with the supplied name can be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.BooleanAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return boolean The property value as a boolean
	 * 
	 * @exception AdminException
	 */
	public boolean getBooleanProperty(String name) throws AdminException {
		BooleanAdminProperty property = (BooleanAdminProperty)properties.get(name);
		if (property == null) {
			throw new AdminException("Property named "+name+" not present");
		}
		return property.getBoolean();
	}
	
	
	/**
	 * Convenience function to return the named property value from the {@link AdminProperties} object
	 * as an {@link AdminProperties} object.
	 * Returns null if the property cannot be found.
	 * 
	 * @see com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty
	 * 
	 * @param name name of the property to return
	 * 
	 * @return AdminProperties The {@link AdminProperties} object contained in the named property
	 */
	public AdminProperties getAdminPropertiesProperty(String name) {
		AdminPropertiesAdminProperty property = (AdminPropertiesAdminProperty)properties.get(name);
		if (property == null) {
			return null;
		}
		return property.getAdminProperties();
	}
	
	/**
	 * Returns the {@link AdminProperty} instances in this properties object.
	 * 
	 * @return Iterator Iterator over the AdminProperty objects.
	 */
	public Iterator getProperties() {
		return properties.values().iterator();
	}
	
	/**
	 * Produces a byte array containing a representation of this properties object.
	 * 
	 * @return byte[] The representation of this properties object.
	 */
	public byte[] toByteArray() throws AdminException {
		byte [] response = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream objectOut = new DataOutputStream(out);
		try {
			Iterator properties = getProperties();
			while (properties.hasNext()) {
				AdminProperty property = (AdminProperty)properties.next();
				objectOut.writeUTF(property.getName());
				objectOut.writeByte(property.getType());
				switch (property.getType())
				{
				case AdminProperty.BYTE_ARRAY:
					ByteArrayAdminProperty bytesProperty = (ByteArrayAdminProperty)property;
					byte[] data = bytesProperty.getByteArray();
					objectOut.writeInt(data.length);
					objectOut.write(data);
					break;
				case AdminProperty.STRING:
					StringAdminProperty stringProperty = (StringAdminProperty)property;
					String stringValue = stringProperty.getString();
					if (stringValue == null) stringValue = "";
					objectOut.writeUTF(stringValue);
					break;
				case AdminProperty.STRING_ARRAY:
					StringArrayAdminProperty stringArrayProperty = (StringArrayAdminProperty)property;
					String[] strings = stringArrayProperty.getStringArray();
					if (strings != null) {
						objectOut.writeInt(strings.length);
						for (int i = 0; i < strings.length; i++) {
							objectOut.writeUTF(strings[i]);
						}
					} else {
						objectOut.writeInt(0);
					}
					break;
				case AdminProperty.PROPERTY_ARRAY:
					AdminPropertiesAdminProperty adminPropsProperty = (AdminPropertiesAdminProperty)property;
					byte[] serialisedProperties = adminPropsProperty.getAdminProperties().toByteArray();
					objectOut.writeInt(serialisedProperties.length);
					objectOut.write(serialisedProperties);
					break;
				case AdminProperty.BYTE:
					ByteAdminProperty byteProperty = (ByteAdminProperty)property;
					objectOut.writeByte(byteProperty.getByte());
					break;
				case AdminProperty.INT:
					IntAdminProperty intProperty = (IntAdminProperty)property;
					objectOut.writeInt(intProperty.getInt());
					break;
				case AdminProperty.BOOLEAN:
					BooleanAdminProperty boolProperty = (BooleanAdminProperty)property;
					objectOut.writeBoolean(boolProperty.getBoolean());
					break;
				case AdminProperty.LONG:
					LongAdminProperty longProperty = (LongAdminProperty)property;
					objectOut.writeLong(longProperty.getLong());
					break;
				default:
					throw new IOException ("Property named "+property.getName()+" of type "+property.getType()+" not recognised");
				}
			}
			response = out.toByteArray();
			objectOut.close();
		} catch (IOException e) {
			throw new AdminException("Error serializing message", e);
		}
		return response;
	}
	
	/**
	 * Restore {@link AdminProperties} from serialized data.
	 * 
	 * @param serialisedData serialized data generated from a previously 
	 * stored {@link AdminProperties} object.
	 * 
	 * @exception AdminException
	 */
	public void restore(byte[] serialisedData) throws AdminException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialisedData));
		try {
			while (in.available() > 0) {
				String name = in.readUTF();
				byte type = in.readByte();
				switch (type)
				{
				case AdminProperty.BYTE_ARRAY:
					int length = readLength(in);
					byte[] data = new byte[length];
					in.readFully(data);
					addProperty(new ByteArrayAdminProperty(name, data));
					break;
				case AdminProperty.STRING:
					String stringValue = in.readUTF();
					addProperty(new StringAdminProperty(name, stringValue));
					break;
				case AdminProperty.STRING_ARRAY:
					int numberOfStrings = readLength(in);
					String[] strings = new String[numberOfStrings];
					for (int i = 0; i < numberOfStrings; i++) {
						strings[i] = in.readUTF();
					}
					addProperty(new StringArrayAdminProperty(name, strings));
					break;
				case AdminProperty.PROPERTY_ARRAY:
					int propertiesDataLength = readLength(in);
					byte[] propertiesData = new byte[propertiesDataLength];
					in.readFully(propertiesData);
					addProperty(new AdminPropertiesAdminProperty(name, new AdminProperties(propertiesData)));
					break;
				case AdminProperty.BYTE:
					byte byteValue = in.readByte();
					addProperty(new ByteAdminProperty(name, byteValue));
					break;
				case AdminProperty.INT:
					int intValue = in.readInt();
					addProperty(new IntAdminProperty(name, intValue));
					break;
				case AdminProperty.BOOLEAN:
					boolean boolValue = in.readBoolean();
					addProperty(new BooleanAdminProperty(name, boolValue));
					break;
				case AdminProperty.LONG:
					long longValue = in.readLong();
					addProperty(new LongAdminProperty(name, longValue));
					break;
				default:
					throw new IOException ("Property named "+name+" of type "+type+" not recognised");
				}
			}
			in.close();
		} catch (IOException e) {
			throw new AdminException("Error restoring data",e);
		}
	}

	/**
	 * Reads a length or count and checks it against the data still available.
	 */
	private static int readLength(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > in.available()) {
			throw new IOException("Length " + length + " exceeds the remaining data");
		}
		return length;
	}
}
