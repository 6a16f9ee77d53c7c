/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the map type that TreeMap implements.
 */
package com.ibm.ws.objectManager;

/**
 * A transactional map from key Tokens to value Tokens.
 */
public interface Map {

	Token get(Object key, Transaction transaction) throws ObjectManagerException;

	Token put(Token key, Token value, Transaction transaction) throws ObjectManagerException;

	Token remove(Object key, Transaction transaction) throws ObjectManagerException;

	boolean containsKey(Object key, Transaction transaction) throws ObjectManagerException;

	long size();

	Collection keyCollection();

	Collection values();
}
