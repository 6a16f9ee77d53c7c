/*
 * Stand-in for the outside topic and selector matching library: an operator node of a selector
 * tree. Its type is worked out when it is built: identifiers without a type take the type the
 * operator needs, and operands that cannot fit make the operator INVALID.
 */
package com.ibm.ws.sib.matchspace;

import java.util.regex.Pattern;

public class Operator extends Selector {

	private int op;
	private Selector[] operands;

	/** LIKE: the compiled pattern; TOPIC_LIKE: the levels of the topic pattern. */
	private Object pattern = null;

	public Operator(int op, Selector operand) {
		this(op, new Selector[] { operand }, null);
	}

	public Operator(int op, Selector left, Selector right) {
		this(op, new Selector[] { left, right }, null);
	}

	private Operator(int op, Selector[] operands, Object pattern) {
		this.op = op;
		this.operands = operands;
		this.pattern = pattern;
		this.type = check();
	}

	/**
	 * @param operand an identifier of type TOPIC
	 * @param topic a topic pattern: levels split by "/", "+" for any one level, "#" for any
	 *        number of levels (none included)
	 * @return the test that the operand's topic matches the pattern
	 */
	public static Operator topicLike(Selector operand, String topic) {
		return new Operator(TOPIC_LIKE, new Selector[] { operand }, levels(topic));
	}

	/**
	 * @param operand a string identifier
	 * @param like a pattern where "%" is any characters and "_" any one character
	 * @param escape the character that makes the next one plain, or null for none
	 * @return the test that the operand matches the pattern; INVALID if the pattern is not well formed
	 */
	public static Selector like(Selector operand, String like, Character escape) {
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < like.length(); i++) {
			char c = like.charAt(i);
			if (escape != null && c == escape.charValue()) {
				if (++i == like.length()) {
					return Literal.invalid("LIKE pattern ends with its escape character: " + like);
				}
				c = like.charAt(i);
			} else if (c == '%') {
				regex.append(".*");
				continue;
			} else if (c == '_') {
				regex.append('.');
				continue;
			}
			// only ASCII characters have a meaning in a regular expression
			if (c < 128 && !Character.isLetterOrDigit(c)) {
				regex.append('\\');
			}
			regex.append(c);
		}
		return new Operator(LIKE, new Selector[] { operand }, Pattern.compile(regex.toString(), Pattern.DOTALL));
	}

	public int getOp() {
		return op;
	}

	public Selector[] getOperands() {
		return operands;
	}

	/**
	 * @return the levels of the topic pattern of a TOPIC_LIKE operator, else null
	 */
	public String[] getTopicLevels() {
		return (op == TOPIC_LIKE) ? (String[]) pattern : null;
	}

	/**
	 * Gives an untyped identifier the type wanted.
	 * @return whether the selector has the type wanted
	 */
	private static boolean fit(Selector s, int want) {
		if (s instanceof Identifier && s.getType() == UNKNOWN) {
			((Identifier) s).setType(want);
		}
		return s.getType() == want;
	}

	private int check() {
		for (int i = 0; i < operands.length; i++) {
			if (operands[i] == null || operands[i].getType() == INVALID) {
				return INVALID;
			}
		}
		switch (op) {
		case AND:
		case OR:
		case NOT:
			for (int i = 0; i < operands.length; i++) {
				if (!fit(operands[i], BOOLEAN)) {
					return INVALID;
				}
			}
			return BOOLEAN;
		case EQ:
		case NE:
			int left = operands[0].getType();
			int right = operands[1].getType();
			if (left == UNKNOWN && right != UNKNOWN) {
				fit(operands[0], right);
			} else if (right == UNKNOWN && left != UNKNOWN) {
				fit(operands[1], left);
			}
			// two identifiers are compared by the values they turn out to have
			left = operands[0].getType();
			right = operands[1].getType();
			return (left == right || left == UNKNOWN || right == UNKNOWN) ? BOOLEAN : INVALID;
		case LT:
		case GT:
		case LE:
		case GE:
			return (fit(operands[0], NUMERIC) && fit(operands[1], NUMERIC)) ? BOOLEAN : INVALID;
		case PLUS:
		case MINUS:
		case TIMES:
		case DIV:
		case NEG:
			for (int i = 0; i < operands.length; i++) {
				if (!fit(operands[i], NUMERIC)) {
					return INVALID;
				}
			}
			return NUMERIC;
		case LIKE:
			return fit(operands[0], STRING) ? BOOLEAN : INVALID;
		case ISNULL:
			return (operands[0] instanceof Identifier) ? BOOLEAN : INVALID;
		case TOPIC_LIKE:
			return (operands[0].getType() == TOPIC) ? BOOLEAN : INVALID;
		default:
			return INVALID;
		}
	}

	public Object evaluate(EvalCache cache) throws BadMessageFormatMatchingException {
		if (type == INVALID) {
			return null;
		}
		switch (op) {
		case AND: {
			Object result = Boolean.TRUE;
			for (int i = 0; i < operands.length; i++) {
				Object v = operands[i].evaluate(cache);
				if (Boolean.FALSE.equals(v)) {
					return Boolean.FALSE;
				}
				if (!(v instanceof Boolean)) {
					result = null;
				}
			}
			return result;
		}
		case OR: {
			Object result = Boolean.FALSE;
			for (int i = 0; i < operands.length; i++) {
				Object v = operands[i].evaluate(cache);
				if (Boolean.TRUE.equals(v)) {
					return Boolean.TRUE;
				}
				if (!(v instanceof Boolean)) {
					result = null;
				}
			}
			return result;
		}
		case NOT: {
			Object v = operands[0].evaluate(cache);
			return (v instanceof Boolean) ? Boolean.valueOf(!((Boolean) v).booleanValue()) : null;
		}
		case EQ:
		case NE: {
			Object a = operands[0].evaluate(cache);
			Object b = operands[1].evaluate(cache);
			Boolean equal = null;
			if (a instanceof Number && b instanceof Number) {
				equal = Boolean.valueOf(compare((Number) a, (Number) b) == 0);
			} else if ((a instanceof String && b instanceof String) || (a instanceof Boolean && b instanceof Boolean)) {
				equal = Boolean.valueOf(a.equals(b));
			}
			if (equal == null || op == EQ) {
				return equal;
			}
			return Boolean.valueOf(!equal.booleanValue());
		}
		case LT:
		case GT:
		case LE:
		case GE: {
			Object a = operands[0].evaluate(cache);
			Object b = operands[1].evaluate(cache);
			if (!(a instanceof Number && b instanceof Number)) {
				return null;
			}
			int c = compare((Number) a, (Number) b);
			return Boolean.valueOf(op == LT ? c < 0 : op == GT ? c > 0 : op == LE ? c <= 0 : c >= 0);
		}
		case NEG: {
			Object a = operands[0].evaluate(cache);
			if (!(a instanceof Number)) {
				return null;
			}
			return isFloat((Number) a) ? (Object) Double.valueOf(-((Number) a).doubleValue())
					: (Object) Long.valueOf(-((Number) a).longValue());
		}
		case PLUS:
		case MINUS:
		case TIMES:
		case DIV: {
			Object a = operands[0].evaluate(cache);
			Object b = operands[1].evaluate(cache);
			if (!(a instanceof Number && b instanceof Number)) {
				return null;
			}
			return arithmetic((Number) a, (Number) b);
		}
		case LIKE: {
			Object a = operands[0].evaluate(cache);
			if (!(a instanceof String)) {
				return null;
			}
			return Boolean.valueOf(((Pattern) pattern).matcher((String) a).matches());
		}
		case ISNULL:
			return Boolean.valueOf(operands[0].evaluate(cache) == null);
		case TOPIC_LIKE: {
			Object a = operands[0].evaluate(cache);
			if (!(a instanceof String)) {
				return null;
			}
			return Boolean.valueOf(matches((String[]) pattern, 0, levels((String) a), 0));
		}
		default:
			return null;
		}
	}

	private static boolean isFloat(Number n) {
		return n instanceof Double || n instanceof Float;
	}

	private static int compare(Number a, Number b) {
		if (isFloat(a) || isFloat(b)) {
			double x = a.doubleValue();
			double y = b.doubleValue();
			return (x < y) ? -1 : (x > y) ? 1 : 0;
		}
		long x = a.longValue();
		long y = b.longValue();
		return (x < y) ? -1 : (x > y) ? 1 : 0;
	}

	private Object arithmetic(Number a, Number b) {
		if (isFloat(a) || isFloat(b)) {
			double x = a.doubleValue();
			double y = b.doubleValue();
			double r = (op == PLUS) ? x + y : (op == MINUS) ? x - y : (op == TIMES) ? x * y : x / y;
			return Double.valueOf(r);
		}
		long x = a.longValue();
		long y = b.longValue();
		if (op == DIV && y == 0) {
			return null;
		}
		long r = (op == PLUS) ? x + y : (op == MINUS) ? x - y : (op == TIMES) ? x * y : x / y;
		return Long.valueOf(r);
	}

	/**
	 * @return the levels of a topic; "a//b/" has the levels "a", "", "b" and ""
	 */
	public static String[] levels(String topic) {
		return topic.split("/", -1);
	}

	/**
	 * Whether the topic levels from li on match the pattern levels from pi on: "+" matches any
	 * one level, "#" any number of levels (none included), any other level only itself.
	 */
	public static boolean matches(String[] pattern, int pi, String[] levels, int li) {
		if (pi == pattern.length) {
			return li == levels.length;
		}
		if (pattern[pi].equals("#")) {
			for (int k = li; k <= levels.length; k++) {
				if (matches(pattern, pi + 1, levels, k)) {
					return true;
				}
			}
			return false;
		}
		if (li == levels.length) {
			return false;
		}
		if (pattern[pi].equals("+") || pattern[pi].equals(levels[li])) {
			return matches(pattern, pi + 1, levels, li + 1);
		}
		return false;
	}

	private static final String[] NAMES = { "=", "<>", "<", ">", "<=", ">=", "+", "-", "*", "/", "-", "LIKE",
			"IS NULL", "TOPIC LIKE", "", "NOT", "AND", "OR" };

	public String toString() {
		String name = NAMES[op - EQ];
		if (operands.length == 1) {
			if (op == LIKE || op == ISNULL || op == TOPIC_LIKE) {
				Object p = pattern;
				if (op == TOPIC_LIKE) {
					StringBuffer topic = new StringBuffer();
					for (int i = 0; i < ((String[]) pattern).length; i++) {
						topic.append(i == 0 ? "" : "/").append(((String[]) pattern)[i]);
					}
					p = topic;
				}
				return "(" + operands[0] + " " + name + (op == ISNULL ? "" : " " + p) + ")";
			}
			return "(" + name + " " + operands[0] + ")";
		}
		return "(" + operands[0] + " " + name + " " + operands[1] + ")";
	}
}
