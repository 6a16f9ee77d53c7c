/*
 * Stand-in for the outside topic and selector matching library: a parser of message selectors,
 * the conditional expressions of JMS message selectors:
 *
 *   selector   := or
 *   or         := and { OR and }
 *   and        := not { AND not }
 *   not        := NOT not | predicate
 *   predicate  := sum [ ( = | <> | < | > | <= | >= ) sum
 *                     | [NOT] BETWEEN sum AND sum
 *                     | [NOT] IN ( string { , string } )
 *                     | [NOT] LIKE string [ ESCAPE string ]
 *                     | IS [NOT] NULL ]
 *   sum        := product { ( + | - ) product }
 *   product    := unary { ( * | / ) unary }
 *   unary      := ( + | - ) unary | ( selector ) | identifier | string | number | TRUE | FALSE
 *
 * Keywords are not case sensitive; strings are in single quotes ('' is a quote); numbers are
 * integers (Long) or have a point or exponent (Double).
 */
package com.ibm.ws.sib.matchspace.selector.impl;

import java.util.Vector;

import com.ibm.ws.sib.matchspace.Identifier;
import com.ibm.ws.sib.matchspace.Literal;
import com.ibm.ws.sib.matchspace.Operator;
import com.ibm.ws.sib.matchspace.Selector;
import com.ibm.ws.sib.matchspace.tools.MatchParser;

public class SelectorParser implements MatchParser {

	private static final String[] KEYWORDS = { "NOT", "AND", "OR", "BETWEEN", "IN", "LIKE", "ESCAPE", "IS",
			"NULL", "TRUE", "FALSE" };

	/** Token kinds. */
	private static final int END = 0, NAME = 1, KEYWORD = 2, STRING = 3, NUMBER = 4, SYMBOL = 5;

	private String text = "";

	private Vector kinds;
	private Vector values;
	private int next;

	/** A text that does not follow the grammar. */
	private static class GrammarError extends Exception {
		private static final long serialVersionUID = 1L;

		GrammarError(String message) {
			super(message);
		}
	}

	/**
	 * @param text the selector to parse next
	 */
	public void prime(String text) {
		this.text = text;
	}

	public Selector getSelector() {
		tokenize();
		try {
			Selector s = or();
			if (kind() != END) {
				throw new GrammarError("unexpected '" + value() + "'");
			}
			if (s instanceof Identifier && s.getType() == Selector.UNKNOWN) {
				((Identifier) s).setType(Selector.BOOLEAN);
			}
			if (s.getType() != Selector.BOOLEAN && s.getType() != Selector.INVALID) {
				return Literal.invalid("not a condition: " + text);
			}
			return s;
		} catch (GrammarError e) {
			return Literal.invalid(e.getMessage() + " in: " + text);
		}
	}

	private void tokenize() {
		kinds = new Vector();
		values = new Vector();
		next = 0;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isJavaIdentifierStart(c)) {
				int start = i;
				while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
					i++;
				}
				String word = text.substring(start, i);
				String upper = word.toUpperCase();
				boolean keyword = false;
				for (int k = 0; k < KEYWORDS.length; k++) {
					keyword |= KEYWORDS[k].equals(upper);
				}
				add(keyword ? KEYWORD : NAME, keyword ? upper : word);
			} else if (c == '\'') {
				StringBuffer sb = new StringBuffer();
				i++;
				while (true) {
					if (i >= n) {
						throw new TokenMgrError("unterminated string in: " + text);
					}
					char d = text.charAt(i++);
					if (d == '\'') {
						if (i < n && text.charAt(i) == '\'') {
							sb.append('\'');
							i++;
						} else {
							break;
						}
					} else {
						sb.append(d);
					}
				}
				add(STRING, sb.toString());
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
				int start = i;
				boolean approximate = false;
				while (i < n && Character.isDigit(text.charAt(i))) {
					i++;
				}
				if (i < n && text.charAt(i) == '.') {
					approximate = true;
					i++;
					while (i < n && Character.isDigit(text.charAt(i))) {
						i++;
					}
				}
				if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					approximate = true;
					i++;
					if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
						i++;
					}
					int digits = i;
					while (i < n && Character.isDigit(text.charAt(i))) {
						i++;
					}
					if (digits == i) {
						throw new TokenMgrError("bad number '" + text.substring(start, i) + "' in: " + text);
					}
				}
				if (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
					throw new TokenMgrError("bad number '" + text.substring(start, i + 1) + "' in: " + text);
				}
				String number = text.substring(start, i);
				try {
					add(NUMBER, approximate ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number));
				} catch (NumberFormatException e) {
					throw new TokenMgrError("bad number '" + number + "' in: " + text);
				}
			} else if ((c == '<' || c == '>') && i + 1 < n && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
				add(SYMBOL, text.substring(i, i + 2));
				i += 2;
			} else if ("=<>+-*/(),".indexOf(c) >= 0) {
				add(SYMBOL, String.valueOf(c));
				i++;
			} else {
				throw new TokenMgrError("unexpected character '" + c + "' at " + i + " in: " + text);
			}
		}
		add(END, "end");
	}

	private void add(int kind, Object value) {
		kinds.addElement(Integer.valueOf(kind));
		values.addElement(value);
	}

	private int kind() {
		return ((Integer) kinds.elementAt(next)).intValue();
	}

	private Object value() {
		return values.elementAt(next);
	}

	/** Consumes the next token if it is the keyword or symbol given. */
	private boolean accept(String word) {
		if ((kind() == KEYWORD || kind() == SYMBOL) && value().equals(word)) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String word) throws GrammarError {
		if (!accept(word)) {
			throw new GrammarError("expected " + word + " but found '" + value() + "'");
		}
	}

	private String string() throws GrammarError {
		if (kind() != STRING) {
			throw new GrammarError("expected a string but found '" + value() + "'");
		}
		return (String) values.elementAt(next++);
	}

	private Selector or() throws GrammarError {
		Selector s = and();
		while (accept("OR")) {
			s = new Operator(Selector.OR, s, and());
		}
		return s;
	}

	private Selector and() throws GrammarError {
		Selector s = not();
		while (accept("AND")) {
			s = new Operator(Selector.AND, s, not());
		}
		return s;
	}

	private Selector not() throws GrammarError {
		if (accept("NOT")) {
			return new Operator(Selector.NOT, not());
		}
		return predicate();
	}

	private Selector predicate() throws GrammarError {
		Selector left = sum();
		String[] comparisons = { "=", "<>", "<", ">", "<=", ">=" };
		int[] ops = { Selector.EQ, Selector.NE, Selector.LT, Selector.GT, Selector.LE, Selector.GE };
		for (int i = 0; i < comparisons.length; i++) {
			if (kind() == SYMBOL && accept(comparisons[i])) {
				return new Operator(ops[i], left, sum());
			}
		}
		if (accept("IS")) {
			boolean negate = accept("NOT");
			expect("NULL");
			Selector s = new Operator(Selector.ISNULL, left);
			return negate ? new Operator(Selector.NOT, s) : s;
		}
		boolean negate = accept("NOT");
		Selector s;
		if (accept("BETWEEN")) {
			Selector low = sum();
			expect("AND");
			Selector high = sum();
			s = new Operator(Selector.AND, new Operator(Selector.GE, left, low), new Operator(Selector.LE, left, high));
		} else if (accept("IN")) {
			identifier(left, "IN");
			expect("(");
			s = new Operator(Selector.EQ, left, new Literal(string()));
			while (accept(",")) {
				s = new Operator(Selector.OR, s, new Operator(Selector.EQ, left, new Literal(string())));
			}
			expect(")");
		} else if (accept("LIKE")) {
			identifier(left, "LIKE");
			String pattern = string();
			Character escape = null;
			if (accept("ESCAPE")) {
				String e = string();
				if (e.length() != 1) {
					throw new GrammarError("ESCAPE needs one character");
				}
				escape = Character.valueOf(e.charAt(0));
			}
			s = Operator.like(left, pattern, escape);
		} else if (negate) {
			throw new GrammarError("expected BETWEEN, IN or LIKE after NOT but found '" + value() + "'");
		} else {
			return left;
		}
		return negate ? new Operator(Selector.NOT, s) : s;
	}

	private static void identifier(Selector s, String op) throws GrammarError {
		if (!(s instanceof Identifier)) {
			throw new GrammarError(op + " needs an identifier on its left");
		}
	}

	private Selector sum() throws GrammarError {
		Selector s = product();
		while (true) {
			if (accept("+")) {
				s = new Operator(Selector.PLUS, s, product());
			} else if (accept("-")) {
				s = new Operator(Selector.MINUS, s, product());
			} else {
				return s;
			}
		}
	}

	private Selector product() throws GrammarError {
		Selector s = unary();
		while (true) {
			if (accept("*")) {
				s = new Operator(Selector.TIMES, s, unary());
			} else if (accept("/")) {
				s = new Operator(Selector.DIV, s, unary());
			} else {
				return s;
			}
		}
	}

	private Selector unary() throws GrammarError {
		if (accept("-")) {
			return new Operator(Selector.NEG, unary());
		}
		if (accept("+")) {
			return new Operator(Selector.PLUS, new Literal(Long.valueOf(0)), unary());
		}
		if (accept("(")) {
			Selector s = or();
			expect(")");
			return s;
		}
		if (accept("TRUE")) {
			return new Literal(Boolean.TRUE);
		}
		if (accept("FALSE")) {
			return new Literal(Boolean.FALSE);
		}
		int kind = kind();
		Object value = value();
		if (kind == NAME) {
			next++;
			return new Identifier((String) value);
		}
		if (kind == STRING || kind == NUMBER) {
			next++;
			return new Literal(value);
		}
		throw new GrammarError("unexpected '" + value + "'");
	}
}
