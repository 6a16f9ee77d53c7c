package com.ibm.micro.internal.queue;

import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.ws.sib.matchspace.BadMessageFormatMatchingException;
import com.ibm.ws.sib.matchspace.EvalCache;
import com.ibm.ws.sib.matchspace.Identifier;
import com.ibm.ws.sib.matchspace.MatchSpaceKey;
import com.ibm.ws.sib.matchspace.Matching;
import com.ibm.ws.sib.matchspace.QuerySyntaxException;
import com.ibm.ws.sib.matchspace.Selector;
import com.ibm.ws.sib.matchspace.tools.MatchParser;

/**
 * Message selectors (the JMS selector syntax) for queues, parsed and evaluated with the
 * MatchSpace library against the message properties.
 */
public class MSSelectionHandler implements SelectionHandler {
	private Matching matching;

	public MSSelectionHandler() {
		matching = Matching.getInstance();
	}

	/**
	 * @return the parsed and resolved selector
	 * @throws BrokerComponentException if the selector is not valid
	 */
	public Object preProcessSelector(String selection) throws BrokerComponentException {
		MatchParser parser = matching.primeMatchParser(null, selection, true);
		Selector selector = parser.getSelector();
		if (selector.getType() != Selector.INVALID) {
			selector = Matching.getTransformer().resolve(selector, matching.createMinimalResolver(), matching.createPositionAssigner());
		}
		if (selector.getType() == Selector.INVALID) {
			throw new BrokerComponentException(new QuerySyntaxException(selection));
		}
		return selector;
	}

	/**
	 * @return true if the selector evaluates to true on the message properties
	 */
	public boolean isMatch(Object selectionObject, MessageProperties msgProps) throws BrokerComponentException {
		final MessageProperties props = msgProps;
		EvalCache cache = matching.createEvalCache();
		cache.prime(null, new MatchSpaceKey() {
			public Object getIdentifierValue(Identifier identifier, boolean ignoreType) {
				return props == null ? null : props.get(identifier.getName());
			}
		}, false);
		try {
			return Boolean.TRUE.equals(((Selector) selectionObject).evaluate(cache));
		} catch (BadMessageFormatMatchingException e) {
			throw new BrokerComponentException(e);
		}
	}
}
