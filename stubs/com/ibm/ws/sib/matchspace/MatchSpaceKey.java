/*
 * Stand-in for the outside topic and selector matching library: the message being matched, as
 * the match space sees it.
 */
package com.ibm.ws.sib.matchspace;

public interface MatchSpaceKey {

	/**
	 * Returns the value of an identifier used in a selector, or null if the message has none.
	 * @param identifier the identifier, with its name and the type its selector gave it
	 * @param ignoreType if false, a value that does not fit the identifier's type is returned as null
	 * @return a Boolean, String or Number, or null
	 * @throws BadMessageFormatMatchingException if the message cannot be read
	 */
	public Object getIdentifierValue(Identifier identifier, boolean ignoreType)
			throws BadMessageFormatMatchingException;
}
