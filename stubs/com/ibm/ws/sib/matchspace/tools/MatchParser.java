/*
 * Stand-in for the outside topic and selector matching library: a parser primed with the text of
 * a selector (see Matching.primeMatchParser).
 */
package com.ibm.ws.sib.matchspace.tools;

import com.ibm.ws.sib.matchspace.Selector;

public interface MatchParser {

	/**
	 * Parses the text the parser was primed with.
	 * @return the selector tree; a selector of type Selector.INVALID if the text does not follow
	 *         the grammar or its types do not fit
	 * @throws com.ibm.ws.sib.matchspace.selector.impl.TokenMgrError if the text holds something
	 *         that is no token (an unknown character, an unterminated string, a bad number)
	 */
	public Selector getSelector();
}
