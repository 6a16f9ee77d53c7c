/*
 * Stand-in for the outside topic and selector matching library: simple tests that must all be
 * true, one disjunct of a selector in disjunctive normal form (see tools.Transformer).
 */
package com.ibm.ws.sib.matchspace;

public class Conjunction {

	private Selector[] tests;

	public Conjunction(Selector[] tests) {
		this.tests = tests;
	}

	public Selector[] getTests() {
		return tests;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tests.length; i++) {
			sb.append(i == 0 ? "" : " AND ").append(tests[i]);
		}
		return sb.toString();
	}
}
