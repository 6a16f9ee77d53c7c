package com.ibm.micro.storage;

import java.util.Vector;

/**
 * Vector kept in ascending order by the supplied comparator, so lookups can use binary search;
 * elements added with the inherited Vector methods bypass this ordering and break the searches.
 */
public class SortedVector extends Vector {

    private final Comparator comp;

    public SortedVector(Comparator comp) {
        this.comp = comp;
    }

    public SortedVector(Comparator comp, int capacity) {
        super(capacity);
        this.comp = comp;
    }

    public SortedVector(Comparator comp, int capacity, int increment) {
        super(capacity, increment);
        this.comp = comp;
    }


    public Comparator comparator() { return comp; }


    /**
     * Add element to sorted vector.
     */
    public synchronized Object add(Comparator obj) {

        int lo = 0;
        int hi = size();
        while (lo != hi) {
            // Midpoint computed as offset from lo, so lo+hi cannot overflow int; for lo=4, hi=9
            // this gives 6.
            int pos = ((hi-lo) >> 1) + lo;
            // The argument goes first, so a positive result means it sorts after the probed
            // element and the search moves right.
            int diff = comp.compare(obj, elementAt(pos));
            if (diff > 0) {
                lo = pos + 1;
            } else if (diff < 0) {
                hi = pos;
            } else { // diff = 0 -- overwrite
                // An equal element is replaced in place rather than duplicated, so at most one
                // element per comparator key is ever held; the displaced one is returned.
                Object old = elementAt(pos);
                removeElementAt(pos);
                insertElementAt(obj, pos);
                return old;
            }
        }
        // When the loop ends lo equals hi, the first index whose element sorts after obj, so
        // inserting there keeps the order.
        insertElementAt(obj, lo);
        return null;
    }

    /**
     * Recursive form of the public add, with the same results; it searches only the half-open
     * range [lo, hi).
     */
    private synchronized Object add(Comparator obj, int lo, int hi) {
        if (lo == hi) {  // we've reached the bottom of our search
            insertElementAt(obj, lo);  // put in position
            return null;  // no duplicate
        }
        int pos = ((hi-lo) >> 1) + lo;  // get position of middle (comparison point)
        int diff = comp.compare(obj, elementAt(pos));  // compare ours to it's lexicographical position to us
        if (diff > 0) {  // OUR object is 'bigger'
            return add(obj, pos+1, hi);  // try lexicographically higher
        } else if (diff < 0) { // OUR object is 'smaller'
            return add(obj, lo, pos);  // try lexicographically lower
        } else {  // cmp == 0 -- duplicate -- overwrite
            Object old = elementAt(pos);
            removeElementAt(pos);
            insertElementAt(obj, pos);
            return old;
        }
    }


    /**
     * Returns null when empty, so a null result cannot be told apart from an empty vector.
     */
    public synchronized Comparator first() {
        return (!isEmpty() ? (Comparator)elementAt(0) : null);
    }


    /**
     * Remove element from sorted vector.
     */
    public synchronized boolean remove(Comparator obj) {
        int lo = 0;
        int hi = size();
        while (lo != hi) {
            int pos = ((hi-lo) >> 1) + lo;
            int diff = comp.compare(obj, elementAt(pos));
            if (diff > 0) {
                lo = pos + 1;
            } else if (diff < 0) {
                hi = pos;
            } else { // diff = 0
                // Removes only the one element the search lands on; because add never stores equal
                // keys, that is the only match.
                removeElementAt(pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive form of the public remove over the half-open range [lo, hi).
     */
    private synchronized boolean remove(Comparator obj, int lo, int hi) {
        if (lo == hi) {  // we've reached the bottom of our search
            return false;  // no duplicate
        }
        int pos = ((hi-lo) >> 1) + lo;  // get position of middle (comparison point)
        int diff = comp.compare(obj, elementAt(pos));  // compare ours to it's lexicographical position to us
        if (diff > 0) {  // OUR object is 'bigger'
            return remove(obj, pos+1, hi);  // try lexicographically higher
        } else if (diff < 0) { // OUR object is 'smaller'
            return remove(obj, lo, pos);  // try lexicographically lower
        } else {  // diff == 0 -- found it -- remove it
            removeElementAt(pos);
            return true;
        }
    }


    /**
     * Find element in sorted vector.
     */
    public synchronized boolean contains(Comparator obj) {
        int lo = 0;
        int hi = size();
        while (lo != hi) {
            int pos = ((hi-lo) >> 1) + lo;
            int diff = comp.compare(obj, elementAt(pos));
            if (diff > 0) {
                lo = pos + 1;
            } else if (diff < 0) {
                hi = pos;
            } else { // diff = 0 -- found it
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive form of the public contains over the half-open range [lo, hi).
     */
    private synchronized boolean contains(Comparator obj, int lo, int hi) {
        if (lo == hi) {  // we've reached the bottom of our search
            return false;  // we're not here
        }
        int pos = ((hi-lo) >> 1) + lo;  // get position of middle (comparison point)
        int diff = comp.compare(obj, elementAt(pos));  // compare ours to it's lexicographical position to us
        if (diff > 0) {  // OUR object is 'bigger'
            return contains(obj, pos+1, hi);  // try lexicographically higher
        } else if (diff < 0) { // OUR object is 'smaller'
            return contains(obj, lo, pos);  // try lexicographically lower
        } else {  // diff == 0 -- found it
            return true;
        }
    }


    /**
     * Builds the copy while holding the vector's lock, so the array reflects one consistent state.
     */
    public synchronized Object[] toArray() {
        Object[] newArray = new Object[size()];
        copyInto(newArray);
        return newArray;
    }

}
