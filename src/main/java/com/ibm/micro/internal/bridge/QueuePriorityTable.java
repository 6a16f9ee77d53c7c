package com.ibm.micro.internal.bridge;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The queues a pipe sends from, each with the highest priority of the messages it holds
 * (-1 when empty) and its depth. Callers synchronize on the table.
 */
public class QueuePriorityTable {

	/** queue name to Integer highest priority */
	private Hashtable priorities = new Hashtable();

	/** queue name to Long depth */
	private Hashtable depths = new Hashtable();

	public QueuePriorityTable() {
	}

	public void setHighestPriorityForQueue(String queueName, int priority) {
		priorities.put(queueName, new Integer(priority));
	}

	public void setDepthForQueue(String queueName, long depth) {
		depths.put(queueName, new Long(depth));
	}

	/**
	 * @return the highest priority held on any queue, -1 when every queue is empty
	 */
	public int getCurrentHighestPriority() {
		int highest = -1;
		Enumeration e = priorities.elements();
		while (e.hasMoreElements()) {
			int priority = ((Integer) e.nextElement()).intValue();
			if (priority > highest) {
				highest = priority;
			}
		}
		return highest;
	}

	/**
	 * @return the sum of the depths of the queues
	 */
	public long getCurrentOverallDepth() {
		long depth = 0;
		Enumeration e = depths.elements();
		while (e.hasMoreElements()) {
			depth += ((Long) e.nextElement()).longValue();
		}
		return depth;
	}

	/**
	 * @return the queues whose highest priority is the one given
	 */
	public String[] getQueuesForPriority(int priority) {
		Vector queues = new Vector();
		Enumeration e = priorities.keys();
		while (e.hasMoreElements()) {
			String queueName = (String) e.nextElement();
			if (((Integer) priorities.get(queueName)).intValue() == priority) {
				queues.addElement(queueName);
			}
		}
		String[] result = new String[queues.size()];
		queues.copyInto(result);
		return result;
	}

	public Enumeration getQueueNames() {
		return priorities.keys();
	}
}
