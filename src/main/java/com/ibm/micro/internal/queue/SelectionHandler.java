package com.ibm.micro.internal.queue;

import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageProperties;

/**
 * An interface to be implemented by a class which knows how to interpret a message selector.
 */
public interface SelectionHandler {

    /**
     * Pre-process a message selector string ready for an efficient match against MessageProperties.
     * 
     * @param selection the message selection string.
     * @return a selection object to be used in the match method, this could be the same string if
     *         pre-processing does not add anything.
     * @throws BrokerComponentException
     */
    public Object preProcessSelector(String selection)
                    throws BrokerComponentException;

    /**
     * Match a selection criteria against message properties.
     * 
     * @param selectionObject a processed selection, as returned by preProcessSelector.
     * @param msgProps the properties of a message to be matched.
     * @return false if there is no message match, true if there is.
     * @throws BrokerComponentException
     */
    public boolean isMatch(Object selectionObject, MessageProperties msgProps)
                    throws BrokerComponentException;
}
