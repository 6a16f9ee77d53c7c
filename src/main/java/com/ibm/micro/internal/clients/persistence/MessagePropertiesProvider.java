package com.ibm.micro.internal.clients.persistence;

import com.ibm.micro.spi.MessageProperties;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An implementation of {@link MessageProperties}. 
 * <p>
 * {@link MQTTTypedAttribute} objects are held in a hashtable for local storage, keyed on property name.
 */
public class MessagePropertiesProvider implements Serializable, MessageProperties {

	private static final long serialVersionUID = 200L;
	
	// Map of all the typed attributes (MQTTTypedAttribute) stored against property name 
	private Hashtable typedAttributes = null;
	
	// JMS property names used as aliases for MQTT versions
	private String[] JMS_PROPERTIES = 
		{
		"JMSExpiration",
		"JMSPriority"
		};
	// Actual MQTT property names mapping to aliases above (with same relative index)
	private String[] MQTT_PROPERTIES = 
		{
		"MQTT_EXPIRY",
		"MQTT_PRIORITY" 
		};
	
	/**
	 * The table is held as given, not copied, so later puts show through to whoever passed it in
	 * and to getPropertiesCanonicalForm callers.
	 */
	private MessagePropertiesProvider(Hashtable typedAttributes) {
		this.typedAttributes = typedAttributes;
	}
	
	/** 
	 * Creates an instance of MessagePropertiesProvider, from a typed attribute hashtable.
	 * @param typedAttributes The properties in "canonical" form (MQTTTypedAttributes)
	 * @return a MessageProperties object
	 */
	public static MessageProperties createPropertiesFromAttributes(Hashtable typedAttributes) {
		// A null table yields no provider at all rather than an empty one, so callers must check
		// for null.
		if (typedAttributes == null)
			return null;
		return new MessagePropertiesProvider(typedAttributes);
	}
	
	/** 
	 * Creates an instance of MessagePropertiesProvider, from a property hashtable.
	 * @param properties The properties in "normal form" (objects, not MQTTTypedAttributes)
	 * @return a MessageProperties object
	 */
	public static MessageProperties createPropertiesFromObjects(Hashtable properties) {
		if (properties == null)
			return null;
		// Plain values are converted to typed attributes once here; after that only the canonical
		// form is stored.
		return new MessagePropertiesProvider(MQTTTypedAttributeEncoder.convertToTypedAttributeValues(properties));
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.MessageProperties#get(java.lang.String)
	 */
	public Object get(String key) {		
		
		// See if there is an alias for one of the reserved JMS properties
		for (int i = 0; i<JMS_PROPERTIES.length; i++) {
			// Only the two JMS aliases are rewritten; any other key, including a null one, is
			// looked up unchanged.
			if (JMS_PROPERTIES[i].equals(key)) {
				key = MQTT_PROPERTIES[i];
	  			// Forces the loop to end after the first match so a rewritten key is not compared
	  			// again.
	  			i = JMS_PROPERTIES.length;
		    }
		}   
		
		// A missing key returns null, the same as an attribute whose type code is not handled
		// below.
		MQTTTypedAttribute attr = (MQTTTypedAttribute)typedAttributes.get(key);

		if (attr == null)
			return null;
		
		// Scalars come back boxed as new wrapper objects, while arrays are returned as held by the
		// attribute.
		switch (attr.getType()) {
			case 0 :
				if (!attr.isArray())
					return new Boolean(attr.getBooleanValue());
				else
					return attr.getBooleanArrayValue();
			case 1 :
				if (!attr.isArray())
					return new Byte(attr.getByteValue());
				else
					return attr.getByteArrayValue();
			case 2 :
				if (!attr.isArray())
					return new Short(attr.getShortValue());
				else
					return attr.getShortArrayValue();
			case 3 :
				if (!attr.isArray())
					return new Character(attr.getCharValue());
				else
					return attr.getCharArrayValue();
			case 4 :
				if (!attr.isArray())
					return new Integer(attr.getIntValue());
				else
					return attr.getIntArrayValue();
			case 5 :
				if (!attr.isArray())
					return new Long(attr.getLongValue());
				else
					return attr.getLongArrayValue();
			case 6 :
				if (!attr.isArray())
					return new Float(attr.getFloatValue());
				else
					return attr.getFloatArrayValue();
			case 7 :
				if (!attr.isArray())
					return new Double(attr.getDoubleValue());
				else
					return attr.getDoubleArrayValue();
			case 8 :
				if (!attr.isArray())
					return attr.getStringValue();
				else
					return attr.getStringArrayValue();
			default :
				return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.MessageProperties#put(java.lang.String, java.lang.Object)
	 */
	public void put(String key, Object o) throws IllegalArgumentException {
		
		// Store the reserved JMS aliases under their MQTT names, as get reads them
		for (int i = 0; i<JMS_PROPERTIES.length; i++) {
			if (JMS_PROPERTIES[i].equals(key)) {
				key = MQTT_PROPERTIES[i];
				i = JMS_PROPERTIES.length;
			}
		}
				
		// A null value throws NullPointerException here, before any type check; unsupported types
		// throw IllegalArgumentException and leave the table unchanged.
		if (o.getClass().isArray()) {
			// Array kinds are matched by testing against sample instances, so the index order here
			// must follow ARRAY_TYPE_INSTANCES.
			if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[0])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (String[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[1])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (int[])o, false));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[2])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (boolean[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[3])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (long[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[4])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (short[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[5])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (byte[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[6])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (char[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[7])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (float[])o));
			} else if (o.getClass().isInstance(MQTTTypedAttributeEncoder.ARRAY_TYPE_INSTANCES[8])) {
				typedAttributes.put(key, new MQTTTypedAttribute(key, (double[])o));
			} else {
				throw new IllegalArgumentException(); 
			}			
		} else {			
			// Exact class equality is used, so subclasses are rejected even where the value would
			// fit.
			if (o.getClass().equals(String.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, (String)o));
			else if (o.getClass().equals(Integer.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Integer)o).intValue(), false));
			else if (o.getClass().equals(Boolean.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Boolean)o).booleanValue()));
			else if (o.getClass().equals(Long.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Long)o).longValue()));
			else if (o.getClass().equals(Short.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Short)o).shortValue()));
			else if (o.getClass().equals(Byte.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Byte)o).byteValue()));
			else if (o.getClass().equals(Character.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Character)o).charValue()));
			else if (o.getClass().equals(Float.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Float)o).floatValue()));
			else if (o.getClass().equals(Double.class))
				typedAttributes.put(key, new MQTTTypedAttribute(key, ((Double)o).doubleValue()));
			else
				throw new IllegalArgumentException();
		}

	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.MessageProperties#getPropertiesCanonicalForm()
	 */
	public Hashtable getPropertiesCanonicalForm() {
		// Returns the live table; changes made through it change this object.
		return typedAttributes;	
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.MessageProperties#getPropertiesNormalForm()
	 */
	public Hashtable getPropertiesNormalForm() {
		// Builds the plain-value view on each call from the typed attributes.
		return MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(typedAttributes);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.micro.spi.MessageProperties#keys()
	 */
	public Enumeration keys() {return typedAttributes.keys();}
	
}
