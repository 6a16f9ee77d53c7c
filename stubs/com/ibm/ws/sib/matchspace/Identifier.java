/*
 * Stand-in for the outside topic and selector matching library: a name in a selector, whose value
 * comes from the message being matched (or is the topic, for an identifier of type TOPIC).
 */
package com.ibm.ws.sib.matchspace;

public class Identifier extends Selector {

	private String name;

	/** The position a Resolver gave this identifier; -1 until it is resolved. */
	private int position = -1;

	public Identifier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param type the type of value the identifier stands for (see Selector)
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getOrdinalPosition() {
		return position;
	}

	public void setOrdinalPosition(int position) {
		this.position = position;
	}

	public Object evaluate(EvalCache cache) throws BadMessageFormatMatchingException {
		return cache.getValue(this);
	}

	public String toString() {
		return name;
	}
}
