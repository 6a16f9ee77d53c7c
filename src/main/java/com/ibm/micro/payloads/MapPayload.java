/*
 * Holds named values in a Hashtable and writes them as a typed attribute table, which
 * PayloadFactory reads back into a new map for type 3.
 */
package com.ibm.micro.payloads;

import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A payload of named values (type 3), which travels as an attribute table (the layout a v4
 * client writes a map body in).
 */
public class MapPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 3;

	private Hashtable map;

	public MapPayload(Hashtable map) {
		// A null map becomes an empty one, so keys, get, put and serialize never meet a null
		// table.
		this.map = (map == null) ? new Hashtable() : map;
	}

	public Enumeration keys() {
		return map.keys();
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public int getType() {
		return TYPE;
	}

	public MessagePayloadBuffer serialize() throws MessagePayloadException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Each value is first turned into its typed attribute form, then the whole table is
			// encoded into the byte stream.
			MQTTTypedAttributeEncoder.encodeAttributes(out, MQTTTypedAttributeEncoder.convertToTypedAttributeValues(map));
			out.close();
			return new MessagePayloadBuffer(bytes.toByteArray(), 0);
		} catch (IOException e) {
			throw new MessagePayloadException(e.getMessage(), e);
		}
	}
}
