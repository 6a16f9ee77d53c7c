/*
 * Stand-in for the outside topic and selector matching library: turns a selector tree into the
 * conjunctions a match space holds.
 */
package com.ibm.ws.sib.matchspace.tools;

import java.util.Vector;

import com.ibm.ws.sib.matchspace.Conjunction;
import com.ibm.ws.sib.matchspace.Identifier;
import com.ibm.ws.sib.matchspace.Operator;
import com.ibm.ws.sib.matchspace.Selector;

public class Transformer {

	/**
	 * Resolves every identifier in the tree.
	 * @return the tree
	 */
	public Selector resolve(Selector tree, Resolver resolver, PositionAssigner positionAssigner) {
		if (tree instanceof Identifier) {
			resolver.resolve((Identifier) tree, positionAssigner);
		} else if (tree instanceof Operator) {
			Selector[] operands = ((Operator) tree).getOperands();
			for (int i = 0; i < operands.length; i++) {
				resolve(operands[i], resolver, positionAssigner);
			}
		}
		return tree;
	}

	/**
	 * Returns the tree in disjunctive normal form: an OR of ANDs of simple tests, where NOT is
	 * left only on simple tests (De Morgan's laws and the distributive laws hold in the
	 * three-valued logic of selectors, so the meaning is kept).
	 */
	public Selector DNF(Selector tree) {
		return distribute(pushNot(tree, false));
	}

	private static boolean is(Selector s, int op) {
		return s instanceof Operator && ((Operator) s).getOp() == op;
	}

	private Selector pushNot(Selector s, boolean negate) {
		if (is(s, Selector.AND) || is(s, Selector.OR)) {
			Selector[] o = ((Operator) s).getOperands();
			int op = ((Operator) s).getOp();
			if (negate) {
				op = (op == Selector.AND) ? Selector.OR : Selector.AND;
			}
			return new Operator(op, pushNot(o[0], negate), pushNot(o[1], negate));
		}
		if (is(s, Selector.NOT)) {
			return pushNot(((Operator) s).getOperands()[0], !negate);
		}
		return negate ? new Operator(Selector.NOT, s) : s;
	}

	private Selector distribute(Selector s) {
		if (is(s, Selector.OR)) {
			Selector[] o = ((Operator) s).getOperands();
			return new Operator(Selector.OR, distribute(o[0]), distribute(o[1]));
		}
		if (is(s, Selector.AND)) {
			Selector[] o = ((Operator) s).getOperands();
			Selector left = distribute(o[0]);
			Selector right = distribute(o[1]);
			if (is(left, Selector.OR)) {
				Selector[] l = ((Operator) left).getOperands();
				return new Operator(Selector.OR, distribute(new Operator(Selector.AND, l[0], right)),
						distribute(new Operator(Selector.AND, l[1], right)));
			}
			if (is(right, Selector.OR)) {
				Selector[] r = ((Operator) right).getOperands();
				return new Operator(Selector.OR, distribute(new Operator(Selector.AND, left, r[0])),
						distribute(new Operator(Selector.AND, left, r[1])));
			}
			return new Operator(Selector.AND, left, right);
		}
		return s;
	}

	/**
	 * Splits a tree in disjunctive normal form into its conjunctions, with the topic tests first
	 * in each (they are the ones a match space files its targets under).
	 * @return the conjunctions, or null for a null tree
	 */
	public Conjunction[] organizeTests(Selector dnf) {
		if (dnf == null) {
			return null;
		}
		Vector disjuncts = new Vector();
		flatten(dnf, Selector.OR, disjuncts);
		Conjunction[] result = new Conjunction[disjuncts.size()];
		for (int i = 0; i < result.length; i++) {
			Vector tests = new Vector();
			flatten((Selector) disjuncts.elementAt(i), Selector.AND, tests);
			Vector ordered = new Vector();
			for (int j = 0; j < tests.size(); j++) {
				if (is((Selector) tests.elementAt(j), Selector.TOPIC_LIKE)) {
					ordered.addElement(tests.elementAt(j));
				}
			}
			for (int j = 0; j < tests.size(); j++) {
				if (!is((Selector) tests.elementAt(j), Selector.TOPIC_LIKE)) {
					ordered.addElement(tests.elementAt(j));
				}
			}
			result[i] = new Conjunction((Selector[]) ordered.toArray(new Selector[ordered.size()]));
		}
		return result;
	}

	private static void flatten(Selector s, int op, Vector into) {
		if (is(s, op)) {
			Selector[] o = ((Operator) s).getOperands();
			for (int i = 0; i < o.length; i++) {
				flatten(o[i], op, into);
			}
		} else {
			into.addElement(s);
		}
	}
}
