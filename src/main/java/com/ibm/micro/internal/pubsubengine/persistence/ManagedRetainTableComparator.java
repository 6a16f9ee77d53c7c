package com.ibm.micro.internal.pubsubengine.persistence;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.micro.spi.Publication;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;

/**
 * The ManagedRetainTableComparator class is used by the ManagedRetainTable class 
 * to order the retained publications by their topics so they are easy to find. 
 * <p>
 * It extends TreeMapComparator and overrides tokenToString to supply the topic
 * of the Publication stored under the Token.
 */
public class ManagedRetainTableComparator extends TreeMapComparator {
	
	private static final long serialVersionUID = 200L;

	/**
	 * Constructs a ManagedRetainTableComparator
	 * <p>
	 * @param log The log to use, may be null if passed into comparator later
	 */
	public ManagedRetainTableComparator(ComponentLog log) {
		super(log);
	}
	
	/**
	 * Overriding the TreeMapComparator method
	 * Called to convert the supplied Token to a String which is then used by
	 * the compare method of TreeMapComparator
	 * <p>
	 * @param token The token to convert
	 */
	public String tokenToString(Token token) throws ObjectManagerException{

		// The sort key is the topic of the publication behind the token. Tokens whose publications
		// share a topic compare equal, which gives the retain table one entry per topic.
		Publication pub = ((Publication)token.getManagedObject());

		// Use the topic attribute of the Publication as the key
		return pub.getTopic();
	}
}
