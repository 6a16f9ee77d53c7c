package com.ibm.micro.internal.interfaces;

import java.io.Serializable;
import java.util.Comparator;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;

/**
 * Orders the keys of a stored TreeMap by a string: a Token key is turned into its string by
 * tokenToString, any other key (a name looked up) is its own string. The log is not stored
 * with the map, so it is set again when the map is read back.
 */
public abstract class TreeMapComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 200L;

	protected transient ComponentLog log;

	public TreeMapComparator(ComponentLog log) {
		this.log = log;
	}

	public void setLog(ComponentLog log) {
		this.log = log;
	}

	/**
	 * @return the string the token's object is ordered by
	 */
	public abstract String tokenToString(Token token) throws ObjectManagerException;

	public int compare(Object o1, Object o2) {
		String s1 = keyToString(o1);
		String s2 = keyToString(o2);
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.compareTo(s2);
	}

	private String keyToString(Object key) {
		if (key instanceof Token) {
			try {
				return tokenToString((Token) key);
			} catch (ObjectManagerException ome) {
				if (log != null) {
					log.ffdc(ome, false);
				}
				return null;
			}
		}
		return key == null ? null : key.toString();
	}
}
