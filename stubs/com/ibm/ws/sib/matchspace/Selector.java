/*
 * Stand-in for the outside topic and selector matching library: a node of a selector tree (an
 * identifier, a literal or an operator over other nodes). Selectors are evaluated with the
 * three-valued logic of message selectors: an unknown value is null.
 */
package com.ibm.ws.sib.matchspace;

public abstract class Selector {

	/** Types of a node: its value's type, or INVALID for a selector that cannot be used. */
	public static final int UNKNOWN = 0;
	public static final int BOOLEAN = -6;
	public static final int STRING = -5;
	public static final int NUMERIC = -1;
	public static final int INVALID = 2;
	/** The type of the identifier that stands for the topic of the message. */
	public static final int TOPIC = 3;

	/** Operators (see Operator). */
	public static final int EQ = 30;
	public static final int NE = 31;
	public static final int LT = 32;
	public static final int GT = 33;
	public static final int LE = 34;
	public static final int GE = 35;
	public static final int PLUS = 36;
	public static final int MINUS = 37;
	public static final int TIMES = 38;
	public static final int DIV = 39;
	public static final int NEG = 40;
	public static final int LIKE = 41;
	public static final int ISNULL = 42;
	public static final int TOPIC_LIKE = 43;
	public static final int NOT = 45;
	public static final int AND = 46;
	public static final int OR = 47;

	protected int type = UNKNOWN;

	/**
	 * @return the type of this node; INVALID if it cannot be used
	 */
	public int getType() {
		return type;
	}

	/**
	 * Evaluates this node for the message the cache was primed with.
	 * @param cache the values of the message being matched
	 * @return a Boolean, String or Number, or null if unknown
	 * @throws BadMessageFormatMatchingException if the message cannot be read
	 */
	public abstract Object evaluate(EvalCache cache) throws BadMessageFormatMatchingException;
}
