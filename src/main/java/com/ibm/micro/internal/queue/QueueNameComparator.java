/*
 * Maps each queue Token to its queue's name for the TreeMapComparator base; QueueManagerComponent
 * builds its backing TreeMap with this comparator and looks queues up by name.
 */
package com.ibm.micro.internal.queue;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.interfaces.TreeMapComparator;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.Token;

public class QueueNameComparator extends TreeMapComparator {

    private static final long serialVersionUID = 200L;

    public QueueNameComparator(ComponentLog log) {
        super(log);
    }

    public String tokenToString(Token token) throws ObjectManagerException {
        String results = null;

        AbstractQueue q = (AbstractQueue) token.getManagedObject();

        // A Token whose queue object is gone yields null instead of throwing.
        if (q != null) {
            results = q.getName();
        }

        return results;
    }
}
