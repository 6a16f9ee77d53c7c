/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.encoding.internal), written from its
 * callers (the broker's v4 receive module, message properties, the bridge pipe). It converts
 * property tables between plain values and typed attributes, and writes and reads the bytes of the
 * v4 flows. The layout below is this stand-in's own; nothing in the callers fixes more of it than
 * the MQTT fixed header (message type in the high nibble of the first byte) and the typed values.
 *
 * WIRE LAYOUT OF A v4 FLOW (numbers are big-endian)
 *
 *  Fixed header, as MQTT's:
 *   byte 0    bits 7-4: message type: 1 CONNECT, 2 DISCONNECT, 3 SEND, 4 GET, 5 CONFIRM, 6 UNDO,
 *             7 CREATE, 8 DELETE, 9 START, 10 STOP, 12 ACK, 13 NACK, 14 CONTROL (0, 11 and 15 are
 *             not used on the wire).
 *             bits 3-0: flags. SEND: bits 2-1 QoS, bit 0 retained. All other types: 0.
 *   byte 1..  remaining length (the bytes after it), MQTT's variable-length form: 7 bits a byte,
 *             least significant group first, bit 7 set when another byte follows; 1 to 4 bytes.
 *
 *  Variable header:
 *   CONNECT only, first: protocol name (u16 length + bytes) and protocol version (1 byte), where
 *   MQTT 3.1 has them; this protocol's version is 4 (name "MQIsdp" by convention), so a server
 *   can tell a v3 from a v4 client by that byte.
 *   Attribute table: u16 count, then that many attributes, each:
 *     key    u16 length + UTF-8 bytes
 *     tag    1 byte: bits 3-0 type code (0 boolean, 1 byte, 2 short, 3 char, 4 int, 5 long,
 *            6 float, 7 double, 8 String), bit 7 array, bit 6 compact int
 *     value  boolean 1 byte (0 or 1); byte 1; short 2; char 2; int 4 (compact: 2, unsigned);
 *            long 8; float 4 and double 8 (IEEE 754 bits); String: s32 byte count (-1 = null)
 *            + UTF-8 bytes. Array: s32 element count (-1 = null), then each element as above.
 *
 *  Payload: the rest of the frame (the message body of a SEND; empty for other flows).
 *
 * HEADER FIELDS: every field of a flow is an attribute of its table, under the keys below; the
 * table is MQTTMessage.getHeaderProperties(). A SEND's table also holds the message's own
 * (JMS-style) properties, so priority, expiry and destination travel with the message, as the
 * broker's stored properties hold them (MQTT_PRIORITY byte, MQTT_EXPIRY long, ...).
 *   all flows      MQTT_MESSAGE_ID int (always written; 0 when unset), MQTT_SESSION_ID int,
 *                  MQTT_RESOURCE_ID int (a producer, consumer or, for CONFIRM/UNDO and session
 *                  CREATE/DELETE, the session)
 *   CONNECT        MQTT_CLIENT_ID, MQTT_USERNAME, MQTT_PASSWORD String; MQTT_KEEP_ALIVE int (ms);
 *                  MQTT_DISCONNECT_EXISTING boolean; a will when MQTT_WILL_TOPIC String is
 *                  present, with MQTT_WILL_QOS byte, MQTT_WILL_RETAINED boolean,
 *                  MQTT_WILL_MESSAGE String; MQTT_CLIENT_TYPE, MQTT_CLIENT_VERSION String
 *   DISCONNECT     MQTT_ACK_REQUIRED boolean
 *   SEND           MQTT_DESTINATION_TYPE byte (0 topic, 1 queue), MQTT_DESTINATION_NAME String,
 *                  MQTT_PRIORITY byte (4 when absent), MQTT_EXPIRY long; QoS and retained in the
 *                  fixed header; user properties under their own names
 *   GET            MQTT_GET_COPY boolean, MQTT_GET_COUNT int, MQTT_GET_TIMEOUT long (0 none,
 *                  -1 wait for ever), MQTT_GET_ALL boolean
 *   CONFIRM        MQTT_RECEIVED_IDS int[], MQTT_SENT_IDS int[]
 *   CREATE/DELETE  MQTT_RESOURCE_TYPE byte, MQTT_EXCLUSIVE boolean; a destination when
 *                  MQTT_DESTINATION_TYPE is present, with MQTT_DESTINATION_NAME, MQTT_SELECTOR,
 *                  MQTT_DURABLE_NAME String, MQTT_DESTINATION_QOS byte, MQTT_DURABLE,
 *                  MQTT_NO_LOCAL boolean
 *   CONTROL        MQTT_CONTROL_TYPE byte
 *   ACK, NACK      MQTT_MESSAGE_ID of the request answered, MQTT_REQUEST_TYPE byte (its type);
 *                  NACK: MQTT_REASON_CODE short; ACK of a CONNECT: MQTT_ROLLED_BACK_SESSIONS
 *                  int[]; ACK of a CREATE of a temporary destination: MQTT_DESTINATION_NAME,
 *                  MQTT_DESTINATION_TYPE
 */
package com.ibm.mqttv4.encoding.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Converts property tables between plain values and {@link MQTTTypedAttribute}s, and writes and
 * reads attribute tables and frame lengths in the layout described at the top of this file.
 */
public class MQTTTypedAttributeEncoder
{
	/**
	 * One empty instance of each supported array class, in this order: String[], int[], boolean[],
	 * long[], short[], byte[], char[], float[], double[].
	 */
	public static final Object[] ARRAY_TYPE_INSTANCES = new Object[] {
		new String[0], new int[0], new boolean[0], new long[0], new short[0],
		new byte[0], new char[0], new float[0], new double[0]
	};

	/** Tag bit: the value is an array */
	public static final int TAG_ARRAY = 0x80;
	/** Tag bit: an int value written in two bytes */
	public static final int TAG_COMPACT = 0x40;

	/** Largest remaining length four length bytes can hold */
	public static final int MAX_REMAINING_LENGTH = 268435455;

	private MQTTTypedAttributeEncoder()
	{
	}

	/**
	 * Turns a table of plain values (String, boxed primitives and their arrays, String[]) into a
	 * new table of typed attributes under the same keys. Values that already are typed attributes
	 * are kept. A null table gives null.
	 * @throws IllegalArgumentException for a value of any other class
	 */
	public static Hashtable convertToTypedAttributeValues(Hashtable properties)
	{
		if (properties == null)
		{
			return null;
		}
		Hashtable typed = new Hashtable();
		Enumeration keys = properties.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			typed.put(key, toTypedAttribute(key, properties.get(key)));
		}
		return typed;
	}

	/**
	 * Turns a table of typed attributes into a new table of plain values (boxed scalars, Strings,
	 * arrays) under the same keys. Values that are not typed attributes are kept; an attribute
	 * whose value is null is left out. A null table gives null.
	 */
	public static Hashtable convertFromTypedAttributeValues(Hashtable typedAttributes)
	{
		if (typedAttributes == null)
		{
			return null;
		}
		Hashtable plain = new Hashtable();
		Enumeration keys = typedAttributes.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			Object value = typedAttributes.get(key);
			if (value instanceof MQTTTypedAttribute)
			{
				value = ((MQTTTypedAttribute)value).getValue();
			}
			if (value != null)
			{
				plain.put(key, value);
			}
		}
		return plain;
	}

	/**
	 * The typed attribute for one plain value.
	 */
	private static MQTTTypedAttribute toTypedAttribute(String key, Object o)
	{
		if (o instanceof MQTTTypedAttribute)
		{
			return (MQTTTypedAttribute)o;
		}
		if (o instanceof String) return new MQTTTypedAttribute(key, (String)o);
		if (o instanceof Integer) return new MQTTTypedAttribute(key, ((Integer)o).intValue(), false);
		if (o instanceof Boolean) return new MQTTTypedAttribute(key, ((Boolean)o).booleanValue());
		if (o instanceof Long) return new MQTTTypedAttribute(key, ((Long)o).longValue());
		if (o instanceof Short) return new MQTTTypedAttribute(key, ((Short)o).shortValue());
		if (o instanceof Byte) return new MQTTTypedAttribute(key, ((Byte)o).byteValue());
		if (o instanceof Character) return new MQTTTypedAttribute(key, ((Character)o).charValue());
		if (o instanceof Float) return new MQTTTypedAttribute(key, ((Float)o).floatValue());
		if (o instanceof Double) return new MQTTTypedAttribute(key, ((Double)o).doubleValue());
		if (o instanceof String[]) return new MQTTTypedAttribute(key, (String[])o);
		if (o instanceof int[]) return new MQTTTypedAttribute(key, (int[])o, false);
		if (o instanceof boolean[]) return new MQTTTypedAttribute(key, (boolean[])o);
		if (o instanceof long[]) return new MQTTTypedAttribute(key, (long[])o);
		if (o instanceof short[]) return new MQTTTypedAttribute(key, (short[])o);
		if (o instanceof byte[]) return new MQTTTypedAttribute(key, (byte[])o);
		if (o instanceof char[]) return new MQTTTypedAttribute(key, (char[])o);
		if (o instanceof float[]) return new MQTTTypedAttribute(key, (float[])o);
		if (o instanceof double[]) return new MQTTTypedAttribute(key, (double[])o);
		throw new IllegalArgumentException("Property " + key + " has unsupported type " + (o == null ? "null" : o.getClass().getName()));
	}

	/**
	 * Writes an attribute table: a two-byte count, then each attribute.
	 */
	public static void encodeAttributes(DataOutputStream out, Hashtable attributes) throws IOException
	{
		if (attributes.size() > 0xFFFF)
		{
			throw new IOException("Too many attributes: " + attributes.size());
		}
		out.writeShort(attributes.size());
		Enumeration values = attributes.elements();
		while (values.hasMoreElements())
		{
			encodeAttribute(out, (MQTTTypedAttribute)values.nextElement());
		}
	}

	/**
	 * Reads an attribute table written by encodeAttributes into a new table keyed by attribute key.
	 */
	public static Hashtable decodeAttributes(DataInputStream in) throws IOException
	{
		Hashtable attributes = new Hashtable();
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++)
		{
			MQTTTypedAttribute attr = decodeAttribute(in);
			attributes.put(attr.getKey(), attr);
		}
		return attributes;
	}

	/**
	 * Writes one attribute: key, tag byte, value.
	 */
	public static void encodeAttribute(DataOutputStream out, MQTTTypedAttribute attr) throws IOException
	{
		byte[] key = attr.getKey().getBytes("UTF-8");
		if (key.length > 0xFFFF)
		{
			throw new IOException("Attribute key too long: " + key.length);
		}
		out.writeShort(key.length);
		out.write(key);
		int tag = attr.getType();
		if (attr.isArray())
		{
			tag |= TAG_ARRAY;
		}
		if (attr.isCompact())
		{
			tag |= TAG_COMPACT;
		}
		out.writeByte(tag);

		Object value = attr.getValue();
		if (!attr.isArray())
		{
			writeScalar(out, attr.getType(), attr.isCompact(), value);
			return;
		}
		if (value == null)
		{
			out.writeInt(-1);
			return;
		}
		int length = java.lang.reflect.Array.getLength(value);
		out.writeInt(length);
		for (int i = 0; i < length; i++)
		{
			writeScalar(out, attr.getType(), attr.isCompact(), java.lang.reflect.Array.get(value, i));
		}
	}

	/**
	 * Reads one attribute written by encodeAttribute.
	 */
	public static MQTTTypedAttribute decodeAttribute(DataInputStream in) throws IOException
	{
		byte[] keyBytes = new byte[in.readUnsignedShort()];
		in.readFully(keyBytes);
		String key = new String(keyBytes, "UTF-8");
		int tag = in.readUnsignedByte();
		int type = tag & 0x0F;
		boolean compact = (tag & TAG_COMPACT) != 0;
		if (type > MQTTTypedAttribute.TYPE_STRING || (tag & 0x30) != 0 || (compact && type != MQTTTypedAttribute.TYPE_INT))
		{
			throw new IOException("Attribute " + key + " has a bad type tag " + tag);
		}
		if ((tag & TAG_ARRAY) == 0)
		{
			switch (type)
			{
			case MQTTTypedAttribute.TYPE_BOOLEAN: return new MQTTTypedAttribute(key, in.readBoolean());
			case MQTTTypedAttribute.TYPE_BYTE: return new MQTTTypedAttribute(key, in.readByte());
			case MQTTTypedAttribute.TYPE_SHORT: return new MQTTTypedAttribute(key, in.readShort());
			case MQTTTypedAttribute.TYPE_CHAR: return new MQTTTypedAttribute(key, in.readChar());
			case MQTTTypedAttribute.TYPE_INT: return new MQTTTypedAttribute(key, compact ? in.readUnsignedShort() : in.readInt(), compact);
			case MQTTTypedAttribute.TYPE_LONG: return new MQTTTypedAttribute(key, in.readLong());
			case MQTTTypedAttribute.TYPE_FLOAT: return new MQTTTypedAttribute(key, in.readFloat());
			case MQTTTypedAttribute.TYPE_DOUBLE: return new MQTTTypedAttribute(key, in.readDouble());
			default: return new MQTTTypedAttribute(key, readString(in));
			}
		}

		int length = in.readInt();
		if (length < -1 || length > in.available())
		{
			// Every element takes at least one byte, so a longer count cannot be right
			throw new EOFException("Attribute " + key + " has a bad array length " + length);
		}
		switch (type)
		{
		case MQTTTypedAttribute.TYPE_BOOLEAN:
			boolean[] bo = null;
			if (length >= 0) { bo = new boolean[length]; for (int i = 0; i < length; i++) bo[i] = in.readBoolean(); }
			return new MQTTTypedAttribute(key, bo);
		case MQTTTypedAttribute.TYPE_BYTE:
			byte[] by = null;
			if (length >= 0) { by = new byte[length]; in.readFully(by); }
			return new MQTTTypedAttribute(key, by);
		case MQTTTypedAttribute.TYPE_SHORT:
			short[] sh = null;
			if (length >= 0) { sh = new short[length]; for (int i = 0; i < length; i++) sh[i] = in.readShort(); }
			return new MQTTTypedAttribute(key, sh);
		case MQTTTypedAttribute.TYPE_CHAR:
			char[] ch = null;
			if (length >= 0) { ch = new char[length]; for (int i = 0; i < length; i++) ch[i] = in.readChar(); }
			return new MQTTTypedAttribute(key, ch);
		case MQTTTypedAttribute.TYPE_INT:
			int[] in4 = null;
			if (length >= 0) { in4 = new int[length]; for (int i = 0; i < length; i++) in4[i] = compact ? in.readUnsignedShort() : in.readInt(); }
			return new MQTTTypedAttribute(key, in4, compact);
		case MQTTTypedAttribute.TYPE_LONG:
			long[] lo = null;
			if (length >= 0) { lo = new long[length]; for (int i = 0; i < length; i++) lo[i] = in.readLong(); }
			return new MQTTTypedAttribute(key, lo);
		case MQTTTypedAttribute.TYPE_FLOAT:
			float[] fl = null;
			if (length >= 0) { fl = new float[length]; for (int i = 0; i < length; i++) fl[i] = in.readFloat(); }
			return new MQTTTypedAttribute(key, fl);
		case MQTTTypedAttribute.TYPE_DOUBLE:
			double[] db = null;
			if (length >= 0) { db = new double[length]; for (int i = 0; i < length; i++) db[i] = in.readDouble(); }
			return new MQTTTypedAttribute(key, db);
		default:
			String[] st = null;
			if (length >= 0) { st = new String[length]; for (int i = 0; i < length; i++) st[i] = readString(in); }
			return new MQTTTypedAttribute(key, st);
		}
	}

	private static void writeScalar(DataOutputStream out, byte type, boolean compact, Object value) throws IOException
	{
		switch (type)
		{
		case MQTTTypedAttribute.TYPE_BOOLEAN: out.writeBoolean(((Boolean)value).booleanValue()); break;
		case MQTTTypedAttribute.TYPE_BYTE: out.writeByte(((Byte)value).byteValue()); break;
		case MQTTTypedAttribute.TYPE_SHORT: out.writeShort(((Short)value).shortValue()); break;
		case MQTTTypedAttribute.TYPE_CHAR: out.writeChar(((Character)value).charValue()); break;
		case MQTTTypedAttribute.TYPE_INT:
			if (compact)
			{
				out.writeShort(((Integer)value).intValue());
			}
			else
			{
				out.writeInt(((Integer)value).intValue());
			}
			break;
		case MQTTTypedAttribute.TYPE_LONG: out.writeLong(((Long)value).longValue()); break;
		case MQTTTypedAttribute.TYPE_FLOAT: out.writeFloat(((Float)value).floatValue()); break;
		case MQTTTypedAttribute.TYPE_DOUBLE: out.writeDouble(((Double)value).doubleValue()); break;
		default:
			if (value == null)
			{
				out.writeInt(-1);
			}
			else
			{
				byte[] bytes = ((String)value).getBytes("UTF-8");
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
	}

	private static String readString(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length == -1)
		{
			return null;
		}
		if (length < 0 || length > in.available())
		{
			throw new EOFException("Bad string length " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * Writes a remaining length in MQTT's variable-length form (1 to 4 bytes).
	 */
	public static void encodeRemainingLength(DataOutputStream out, int length) throws IOException
	{
		if (length < 0 || length > MAX_REMAINING_LENGTH)
		{
			throw new IOException("Frame too long: " + length);
		}
		do
		{
			int digit = length % 128;
			length = length / 128;
			if (length > 0)
			{
				digit |= 0x80;
			}
			out.writeByte(digit);
		}
		while (length > 0);
	}

	/**
	 * Reads a remaining length written by encodeRemainingLength.
	 */
	public static int decodeRemainingLength(DataInputStream in) throws IOException
	{
		int length = 0;
		int multiplier = 1;
		int count = 0;
		int digit;
		do
		{
			if (++count > 4)
			{
				throw new IOException("Malformed remaining length");
			}
			digit = in.readUnsignedByte();
			length += (digit & 0x7F) * multiplier;
			multiplier *= 128;
		}
		while ((digit & 0x80) != 0);
		return length;
	}

	/**
	 * Reads one whole frame (fixed header, remaining length and the bytes it counts) from a stream,
	 * as a client reads the flows the broker sends. The frame starts at index 0 of the array.
	 * @throws EOFException when the stream ends, before or inside a frame
	 */
	public static byte[] readFrame(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		ByteArrayOutputStream header = new ByteArrayOutputStream(5);
		int first = in.read();
		if (first < 0)
		{
			throw new EOFException();
		}
		header.write(first);
		int length = 0;
		int multiplier = 1;
		int digit;
		do
		{
			if (header.size() > 4)
			{
				throw new IOException("Malformed remaining length");
			}
			digit = in.readUnsignedByte();
			header.write(digit);
			length += (digit & 0x7F) * multiplier;
			multiplier *= 128;
		}
		while ((digit & 0x80) != 0);
		byte[] frame = new byte[header.size() + length];
		System.arraycopy(header.toByteArray(), 0, frame, 0, header.size());
		in.readFully(frame, header.size(), length);
		return frame;
	}
}
