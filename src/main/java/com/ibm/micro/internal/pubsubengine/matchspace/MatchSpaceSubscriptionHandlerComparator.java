/*
 * Lets the subscription handler's tree map, which it builds with this comparator and whose log it
 * resets on restore, reduce each entry token to the client key held in its wrapper.
 */
package com.ibm.micro.internal.pubsubengine.matchspace;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.micro.internal.persistence.KeyedWrapper;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;

public class MatchSpaceSubscriptionHandlerComparator extends TreeMapComparator
{
	private static final long serialVersionUID = 200L;

	public MatchSpaceSubscriptionHandlerComparator(ComponentLog log)
	{
		super(log);
	}

	public String tokenToString(Token token) throws ObjectManagerException
	{
		//Just the key
		KeyedWrapper wrappedLinkedList = (KeyedWrapper)token.getManagedObject();
		// A token with no managed object yields a null key instead of failing.
		if(wrappedLinkedList == null)
		{
			return null;
		}
		else
		{
			return wrappedLinkedList.getKey();
		}
	}
}
