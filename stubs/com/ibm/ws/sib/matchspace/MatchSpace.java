/*
 * Stand-in for the outside topic and selector matching library: holds targets, each under a
 * conjunction of tests, and finds those whose tests a topic and message satisfy. Targets are kept
 * in a tree by the levels of the topic pattern their conjunction tests the root identifier
 * against, so a search walks only the branches the topic can match; the other tests of each
 * conjunction found are then evaluated.
 */
package com.ibm.ws.sib.matchspace;

import java.util.Hashtable;
import java.util.Vector;

public class MatchSpace {

	/** The identifier standing for the topic. */
	private Identifier rootId;

	/** Whether a search remembers each value it reads from the message. */
	private boolean cacheing;

	/** The tree of topic pattern levels. */
	private Node root = new Node();

	/** Entries whose conjunction does not test the topic: tried on every search. */
	private Vector unindexed = new Vector();

	/**
	 * @param rootId the identifier standing for the topic (of type TOPIC)
	 * @param cacheing whether a search reads each value of the message only once
	 */
	public MatchSpace(Identifier rootId, boolean cacheing) {
		this.rootId = rootId;
		this.cacheing = cacheing;
	}

	/**
	 * Adds a target, found when the conjunction is satisfied.
	 * @param expr the tests; null for none (the target matches every topic and message)
	 * @param target the target
	 */
	public synchronized void addTarget(Conjunction expr, MatchTarget target) throws MatchingException {
		if (target == null) {
			throw new MatchingException("null target");
		}
		Entry entry = new Entry(expr, target);
		if (entry.topic == null) {
			unindexed.addElement(entry);
		} else {
			Node node = root;
			for (int i = 0; i < entry.topic.length; i++) {
				Node next = (Node) node.children.get(entry.topic[i]);
				if (next == null) {
					next = new Node();
					node.children.put(entry.topic[i], next);
				}
				node = next;
			}
			node.entries.addElement(entry);
		}
	}

	/**
	 * Removes a target added with the same conjunction.
	 * @throws MatchingException if the target is not in the match space under that conjunction
	 */
	public synchronized void removeTarget(Conjunction expr, MatchTarget target) throws MatchingException {
		String[] topic = topicLevels(expr);
		boolean removed = (topic == null) ? remove(unindexed, expr, target) : remove(root, topic, 0, expr, target);
		if (!removed) {
			throw new MatchingException("target not found: " + expr);
		}
	}

	/**
	 * Hands each target whose conjunction is satisfied to the results.
	 * @param topic the topic (a String) to match; its levels are taken as they are, so "+" and
	 *        "#" in it are plain levels
	 * @param key the message whose values selectors test; null to test the topic only
	 * @param cache the cache to evaluate in
	 * @param results what the matching targets are handed to
	 * @throws MatchingException if the topic is not a String
	 * @throws BadMessageFormatMatchingException if the message cannot be read
	 */
	public synchronized void search(Object topic, MatchSpaceKey key, EvalCache cache, SearchResults results)
			throws MatchingException, BadMessageFormatMatchingException {
		if (!(topic instanceof String)) {
			throw new MatchingException("topic is not a string: " + topic);
		}
		Vector found = new Vector();
		collect(root, Operator.levels((String) topic), 0, found);
		found.addAll(unindexed);
		cache.prime(topic, key, cacheing);
		for (int i = 0; i < found.size(); i++) {
			Entry entry = (Entry) found.elementAt(i);
			if (entry.satisfied(cache, key != null)) {
				results.addTarget(entry.target);
			}
		}
	}

	/**
	 * Gathers the entries of every node whose pattern matches the levels from i on.
	 */
	private void collect(Node node, String[] levels, int i, Vector found) {
		if (i == levels.length) {
			found.addAll(node.entries);
		}
		Node any = (Node) node.children.get("#");
		if (any != null) {
			for (int k = i; k <= levels.length; k++) {
				collect(any, levels, k, found);
			}
		}
		if (i < levels.length) {
			// a "+" or "#" level of the topic is reached through the wildcard branches only, so
			// it is not matched twice
			if (!levels[i].equals("+") && !levels[i].equals("#")) {
				Node next = (Node) node.children.get(levels[i]);
				if (next != null) {
					collect(next, levels, i + 1, found);
				}
			}
			Node one = (Node) node.children.get("+");
			if (one != null) {
				collect(one, levels, i + 1, found);
			}
		}
	}

	private boolean remove(Node node, String[] topic, int i, Conjunction expr, MatchTarget target) {
		if (i == topic.length) {
			return remove(node.entries, expr, target);
		}
		Node next = (Node) node.children.get(topic[i]);
		if (next == null || !remove(next, topic, i + 1, expr, target)) {
			return false;
		}
		if (next.entries.isEmpty() && next.children.isEmpty()) {
			node.children.remove(topic[i]);
		}
		return true;
	}

	private static boolean remove(Vector entries, Conjunction expr, MatchTarget target) {
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.elementAt(i);
			if (entry.target == target && entry.expr == expr) {
				entries.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the index of the test of the conjunction that matches the root identifier against a
	 *         topic pattern, or -1 if there is none
	 */
	private int topicTest(Selector[] tests) {
		for (int i = 0; i < tests.length; i++) {
			if (tests[i] instanceof Operator && ((Operator) tests[i]).getOp() == Selector.TOPIC_LIKE) {
				Selector id = ((Operator) tests[i]).getOperands()[0];
				if (id instanceof Identifier && ((Identifier) id).getName().equals(rootId.getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	private String[] topicLevels(Conjunction expr) {
		if (expr == null) {
			return null;
		}
		int t = topicTest(expr.getTests());
		return (t < 0) ? null : ((Operator) expr.getTests()[t]).getTopicLevels();
	}

	private static class Node {
		/** Pattern level -> Node. */
		Hashtable children = new Hashtable();
		/** Entries whose topic pattern ends here. */
		Vector entries = new Vector();
	}

	private class Entry {
		Conjunction expr;
		MatchTarget target;
		/** The topic pattern the entry is filed under; null if unindexed. */
		String[] topic = null;
		/** The tests left to evaluate. */
		Selector[] rest;

		Entry(Conjunction expr, MatchTarget target) {
			this.expr = expr;
			this.target = target;
			Selector[] tests = (expr == null) ? new Selector[0] : expr.getTests();
			int t = topicTest(tests);
			if (t < 0) {
				rest = tests;
			} else {
				topic = ((Operator) tests[t]).getTopicLevels();
				rest = new Selector[tests.length - 1];
				System.arraycopy(tests, 0, rest, 0, t);
				System.arraycopy(tests, t + 1, rest, t, tests.length - t - 1);
			}
		}

		/**
		 * @param withMessage false to evaluate only the topic tests
		 */
		boolean satisfied(EvalCache cache, boolean withMessage) throws BadMessageFormatMatchingException {
			for (int i = 0; i < rest.length; i++) {
				if (!withMessage
						&& !(rest[i] instanceof Operator && ((Operator) rest[i]).getOp() == Selector.TOPIC_LIKE)) {
					continue;
				}
				if (!Boolean.TRUE.equals(rest[i].evaluate(cache))) {
					return false;
				}
			}
			return true;
		}
	}
}
