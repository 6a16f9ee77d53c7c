/*
 * Stand-in for the outside topic and selector matching library: gives each identifier name a
 * position of its own, the same each time it is asked for the name.
 */
package com.ibm.ws.sib.matchspace.tools;

import java.util.Hashtable;

public class PositionAssigner {

	private Hashtable positions = new Hashtable();

	/**
	 * @return the position of the name, given it on first use (0, 1, 2, ...)
	 */
	public synchronized int assign(String name) {
		Integer position = (Integer) positions.get(name);
		if (position == null) {
			position = Integer.valueOf(positions.size());
			positions.put(name, position);
		}
		return position.intValue();
	}
}
