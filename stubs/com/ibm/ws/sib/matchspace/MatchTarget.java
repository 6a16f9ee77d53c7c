/*
 * Stand-in for the outside topic and selector matching library: the thing a match space finds,
 * extended by the user of the match space to carry its own object.
 */
package com.ibm.ws.sib.matchspace;

public abstract class MatchTarget implements Cloneable {

	/** The kind of target, chosen by the user of the match space. */
	private int type;

	protected MatchTarget(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns a copy of this target (a shallow copy of the subclass's fields), for adding the same
	 * object to the match space under a further conjunction; the copy is removed on its own.
	 */
	public MatchTarget duplicate() {
		try {
			return (MatchTarget) clone();
		} catch (CloneNotSupportedException e) {
			// MatchTarget is Cloneable, so clone always works
			throw new IllegalStateException(e.toString());
		}
	}
}
