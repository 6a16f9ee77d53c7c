package com.ibm.micro.storage;

/**
 * This interface provides basic comparison service for objects such that
 * sortable data structures can be populated.
 * 
 */

public interface Comparator
{
	/**
	 * A negative, zero or positive result orders o1 before, equal to or after o2.
	 */
	public int compare(Object o1, Object o2) throws ClassCastException;
	public boolean equals(Object obj);
}
