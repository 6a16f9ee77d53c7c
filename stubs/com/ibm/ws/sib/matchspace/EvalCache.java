/*
 * Stand-in for the outside topic and selector matching library: the values of the message being
 * matched. MatchSpace.search primes it for each message; if the match space caches, each
 * identifier's value is asked of the message once per search, however many selectors use it.
 */
package com.ibm.ws.sib.matchspace;

import java.util.Hashtable;

public class EvalCache {

	/** Stands in the table for a value the message does not have. */
	private static final Object NONE = new Object();

	private Hashtable values = new Hashtable();
	private boolean keep = false;
	private MatchSpaceKey key = null;
	private Object topic = null;

	/**
	 * Starts the evaluation of one message.
	 * @param topic the value of identifiers of type TOPIC
	 * @param key the message, or null for none
	 * @param keep whether to remember values for the rest of this search
	 */
	public void prime(Object topic, MatchSpaceKey key, boolean keep) {
		values.clear();
		this.topic = topic;
		this.key = key;
		this.keep = keep;
	}

	/**
	 * @return the value of the identifier for the primed message, or null if it has none
	 */
	public Object getValue(Identifier id) throws BadMessageFormatMatchingException {
		if (id.getType() == Selector.TOPIC) {
			return topic;
		}
		if (key == null) {
			return null;
		}
		if (!keep) {
			return key.getIdentifierValue(id, false);
		}
		// The same name may be used with different types in one selector, and the key checks the
		// type, so values are remembered per position (name) and type.
		Object slot = (id.getOrdinalPosition() >= 0)
				? (Object) Integer.valueOf(id.getOrdinalPosition() * 16 + id.getType() + 8)
				: id.getName() + "/" + id.getType();
		Object value = values.get(slot);
		if (value == null) {
			value = key.getIdentifierValue(id, false);
			values.put(slot, value == null ? NONE : value);
		}
		return value == NONE ? null : value;
	}
}
