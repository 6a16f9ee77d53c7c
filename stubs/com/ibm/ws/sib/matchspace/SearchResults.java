/*
 * Stand-in for the outside topic and selector matching library: what a search hands each
 * matching target to.
 */
package com.ibm.ws.sib.matchspace;

public interface SearchResults {

	/**
	 * Called by MatchSpace.search once for each target whose conjunction the searched topic and
	 * message satisfy. A target added under several conjunctions (duplicates of one target) is
	 * handed on once for each conjunction that matches.
	 * @param target the matching target
	 */
	public void addTarget(MatchTarget target);
}
