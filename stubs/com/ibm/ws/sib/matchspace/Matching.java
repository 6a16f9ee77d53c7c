/*
 * Stand-in for the outside topic and selector matching library: the factory of the library's
 * objects (match spaces, identifiers, selector parsers and operators, topic syntax checkers).
 */
package com.ibm.ws.sib.matchspace;

import com.ibm.ws.sib.matchspace.selector.impl.SelectorParser;
import com.ibm.ws.sib.matchspace.tools.MatchParser;
import com.ibm.ws.sib.matchspace.tools.PositionAssigner;
import com.ibm.ws.sib.matchspace.tools.Resolver;
import com.ibm.ws.sib.matchspace.tools.TopicSyntaxChecker;
import com.ibm.ws.sib.matchspace.tools.Transformer;

public class Matching {

	private static Matching instance = null;

	private static Transformer transformer = new Transformer();

	/**
	 * @return the one Matching
	 */
	public static synchronized Matching getInstance() {
		if (instance == null) {
			instance = new Matching();
		}
		return instance;
	}

	public static Transformer getTransformer() {
		return transformer;
	}

	/**
	 * @return an identifier of the name, with no type yet
	 */
	public Identifier createIdentifier(String name) {
		return new Identifier(name);
	}

	/**
	 * @return a checker of the topic syntax (see TopicSyntaxChecker)
	 */
	public TopicSyntaxChecker createMQSITopicSyntaxChecker() {
		return new TopicSyntaxChecker();
	}

	/**
	 * @return a resolver that gives each identifier the position of its name and nothing more
	 */
	public Resolver createMinimalResolver() {
		return new Resolver() {
			public void resolve(Identifier id, PositionAssigner positionAssigner) {
				id.setOrdinalPosition(positionAssigner.assign(id.getName()));
			}
		};
	}

	public PositionAssigner createPositionAssigner() {
		return new PositionAssigner();
	}

	/**
	 * @param rootId the identifier standing for the topic (of type Selector.TOPIC)
	 * @param enableCacheing whether a search reads each value of a message only once
	 */
	public MatchSpace createMatchSpace(Identifier rootId, boolean enableCacheing) {
		return new MatchSpace(rootId, enableCacheing);
	}

	public EvalCache createEvalCache() {
		return new EvalCache();
	}

	/**
	 * @param id the identifier standing for the topic (of type Selector.TOPIC)
	 * @param topic a topic that may hold the wildcards "+" and "#" (see TopicSyntaxChecker)
	 * @return the test that the topic matches
	 */
	public Selector createMQSITopicLikeOperator(Identifier id, String topic) {
		return Operator.topicLike(id, topic);
	}

	/**
	 * Primes a parser with a selector text.
	 * @param parser a parser made here before, to use again, or null for a new one
	 * @param selector the text of a message selector
	 * @param strict whether only the message selector syntax is accepted; it is the only syntax
	 *        this parser knows, so both values parse alike
	 * @return the parser, ready for getSelector
	 */
	public MatchParser primeMatchParser(MatchParser parser, String selector, boolean strict) {
		SelectorParser p = (parser instanceof SelectorParser) ? (SelectorParser) parser : new SelectorParser();
		p.prime(selector);
		return p;
	}

	/**
	 * @param op the operator, one of the operator codes of Selector (46 is AND)
	 * @return the operator over the two operands; of type Selector.INVALID if they do not fit it
	 */
	public Selector createOperator(int op, Selector left, Selector right) {
		return new Operator(op, left, right);
	}
}
