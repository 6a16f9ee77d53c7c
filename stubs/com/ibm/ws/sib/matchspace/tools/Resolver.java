/*
 * Stand-in for the outside topic and selector matching library: resolves the identifiers of a
 * selector before it is used.
 */
package com.ibm.ws.sib.matchspace.tools;

import com.ibm.ws.sib.matchspace.Identifier;

public interface Resolver {

	/**
	 * Resolves an identifier: gives it its position.
	 * @param id the identifier
	 * @param positionAssigner where positions come from
	 */
	public void resolve(Identifier id, PositionAssigner positionAssigner);
}
