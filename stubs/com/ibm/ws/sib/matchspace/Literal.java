/*
 * Stand-in for the outside topic and selector matching library: a constant in a selector (a
 * string, a number or a boolean); also stands for a selector that could not be parsed.
 */
package com.ibm.ws.sib.matchspace;

public class Literal extends Selector {

	private Object value;

	/**
	 * @param value a String, Long, Double or Boolean
	 */
	public Literal(Object value) {
		this.value = value;
		if (value instanceof String) {
			type = STRING;
		} else if (value instanceof Number) {
			type = NUMERIC;
		} else if (value instanceof Boolean) {
			type = BOOLEAN;
		} else {
			type = INVALID;
		}
	}

	/**
	 * Returns a selector of type INVALID.
	 * @param reason why the selector is invalid
	 */
	public static Literal invalid(String reason) {
		Literal l = new Literal(reason);
		l.type = INVALID;
		return l;
	}

	public Object getValue() {
		return value;
	}

	public Object evaluate(EvalCache cache) {
		return type == INVALID ? null : value;
	}

	public String toString() {
		if (type == INVALID) {
			return "<invalid: " + value + ">";
		}
		return (type == STRING) ? "'" + value + "'" : String.valueOf(value);
	}
}
