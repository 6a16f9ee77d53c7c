/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.encoding.internal), written from its
 * callers: one named, typed value (scalar or array) as v4 flows carry header fields and message
 * properties, and as the broker stores message properties. Its bytes on the wire are written and
 * read by MQTTTypedAttributeEncoder.
 */
package com.ibm.mqttv4.encoding.internal;

import java.io.Serializable;

/**
 * A named value of one of nine types, scalar or array. Type codes: 0 boolean, 1 byte, 2 short,
 * 3 char, 4 int, 5 long, 6 float, 7 double, 8 String. The value is held boxed (scalars) or as the
 * array given (arrays are not copied).
 */
public class MQTTTypedAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final byte TYPE_BOOLEAN = 0;
	public static final byte TYPE_BYTE = 1;
	public static final byte TYPE_SHORT = 2;
	public static final byte TYPE_CHAR = 3;
	public static final byte TYPE_INT = 4;
	public static final byte TYPE_LONG = 5;
	public static final byte TYPE_FLOAT = 6;
	public static final byte TYPE_DOUBLE = 7;
	public static final byte TYPE_STRING = 8;

	private String key;
	private byte type;
	private boolean array;
	/** For int values only: written in two bytes on the wire (values 0 to 65535) */
	private boolean compact = false;
	/** Boxed scalar or the array itself; may be null for a String or an array */
	private Object value;

	private MQTTTypedAttribute(String key, byte type, boolean array, Object value)
	{
		this.key = key;
		this.type = type;
		this.array = array;
		this.value = value;
	}

	public MQTTTypedAttribute(String key, String value) { this(key, TYPE_STRING, false, value); }
	public MQTTTypedAttribute(String key, String[] value) { this(key, TYPE_STRING, true, value); }
	public MQTTTypedAttribute(String key, boolean value) { this(key, TYPE_BOOLEAN, false, new Boolean(value)); }
	public MQTTTypedAttribute(String key, boolean[] value) { this(key, TYPE_BOOLEAN, true, value); }
	public MQTTTypedAttribute(String key, byte value) { this(key, TYPE_BYTE, false, new Byte(value)); }
	public MQTTTypedAttribute(String key, byte[] value) { this(key, TYPE_BYTE, true, value); }
	public MQTTTypedAttribute(String key, short value) { this(key, TYPE_SHORT, false, new Short(value)); }
	public MQTTTypedAttribute(String key, short[] value) { this(key, TYPE_SHORT, true, value); }
	public MQTTTypedAttribute(String key, char value) { this(key, TYPE_CHAR, false, new Character(value)); }
	public MQTTTypedAttribute(String key, char[] value) { this(key, TYPE_CHAR, true, value); }
	public MQTTTypedAttribute(String key, long value) { this(key, TYPE_LONG, false, new Long(value)); }
	public MQTTTypedAttribute(String key, long[] value) { this(key, TYPE_LONG, true, value); }
	public MQTTTypedAttribute(String key, float value) { this(key, TYPE_FLOAT, false, new Float(value)); }
	public MQTTTypedAttribute(String key, float[] value) { this(key, TYPE_FLOAT, true, value); }
	public MQTTTypedAttribute(String key, double value) { this(key, TYPE_DOUBLE, false, new Double(value)); }
	public MQTTTypedAttribute(String key, double[] value) { this(key, TYPE_DOUBLE, true, value); }

	/**
	 * An int value. With compact true it is written in two bytes on the wire, as MQTT writes message
	 * identifiers, so it must lie between 0 and 65535.
	 */
	public MQTTTypedAttribute(String key, int value, boolean compact)
	{
		this(key, TYPE_INT, false, new Integer(value));
		if (compact && (value < 0 || value > 0xFFFF))
		{
			throw new IllegalArgumentException(key + "=" + value + " does not fit in two bytes");
		}
		this.compact = compact;
	}

	/**
	 * An int array; with compact true each element is written in two bytes (0 to 65535).
	 */
	public MQTTTypedAttribute(String key, int[] value, boolean compact)
	{
		this(key, TYPE_INT, true, value);
		if (compact && value != null)
		{
			for (int i = 0; i < value.length; i++)
			{
				if (value[i] < 0 || value[i] > 0xFFFF)
				{
					throw new IllegalArgumentException(key + "[" + i + "]=" + value[i] + " does not fit in two bytes");
				}
			}
		}
		this.compact = compact;
	}

	public String getKey() { return key; }

	/** The type code, 0 to 8 (see the class comment) */
	public byte getType() { return type; }

	public boolean isArray() { return array; }

	public boolean isCompact() { return compact; }

	/** The value in plain form: a boxed scalar, a String, an array, or null */
	public Object getValue() { return value; }

	public boolean getBooleanValue() { return ((Boolean)value).booleanValue(); }
	public byte getByteValue() { return ((Byte)value).byteValue(); }
	public short getShortValue() { return ((Short)value).shortValue(); }
	public char getCharValue() { return ((Character)value).charValue(); }
	public int getIntValue() { return ((Integer)value).intValue(); }
	public long getLongValue() { return ((Long)value).longValue(); }
	public float getFloatValue() { return ((Float)value).floatValue(); }
	public double getDoubleValue() { return ((Double)value).doubleValue(); }
	public String getStringValue() { return (String)value; }

	public boolean[] getBooleanArrayValue() { return (boolean[])value; }
	public byte[] getByteArrayValue() { return (byte[])value; }
	public short[] getShortArrayValue() { return (short[])value; }
	public char[] getCharArrayValue() { return (char[])value; }
	public int[] getIntArrayValue() { return (int[])value; }
	public long[] getLongArrayValue() { return (long[])value; }
	public float[] getFloatArrayValue() { return (float[])value; }
	public double[] getDoubleArrayValue() { return (double[])value; }
	public String[] getStringArrayValue() { return (String[])value; }

	/**
	 * The value, arrays listed in brackets (a table of attributes then prints as key=value).
	 */
	public String toString()
	{
		if (!array || value == null)
		{
			return String.valueOf(value);
		}
		StringBuffer sb = new StringBuffer("[");
		int length = java.lang.reflect.Array.getLength(value);
		for (int i = 0; i < length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(java.lang.reflect.Array.get(value, i));
		}
		return sb.append(']').toString();
	}
}
