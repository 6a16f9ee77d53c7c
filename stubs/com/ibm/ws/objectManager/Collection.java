/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: a view of a TreeMap's keys or values.
 */
package com.ibm.ws.objectManager;

/**
 * A view of the keys or the values of a map, in key order.
 */
public interface Collection {

	Iterator iterator() throws ObjectManagerException;
}
