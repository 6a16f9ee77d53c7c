package com.ibm.micro.payloads;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A payload of named values (type 3), which travels as the Java serialized form of its table.
 */
public class MapPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 3;

	private Hashtable map;

	public MapPayload(Hashtable map) {
		this.map = map;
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
		return ObjectPayload.serialize(map);
	}
}
