package com.ibm.mqttdirect.security.access;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.security.auth.Subject;

/**
 * This class implements a Queue Read,Queue Write,Topic RegisterInterest,Topic
 * Publish access control . It is possible to add AC rights, and look for a
 * match. There are two matchers. A public one which checks if the client has
 * the right access, given the object he accesses. The other matcher is that
 * used to find if an ACL matches the request.
 * 
 * 
 */
public class ClientAccessControllerJAAS implements IClientAccessController {
       
	/** ACL for Queue Read Access */
	public static final int QUEUE_READ = 0;

	/** ACL for Queue Write Access */
	public static final int QUEUE_WRITE = 1;

	/** ACL for Topic Read (aka Subscription ) Access */
	public static final int TOPIC_READ = 2;

	/** ACL for Topic Write (aka Publish) Access */
	public static final int TOPIC_WRITE = 3;

	private ClientAccessControlRecord clientRecord = null;
	
	
	/**
	 * Test if a client has access to the destination
	 * 
	 * @param clientName
	 * @param dest
	 *            destination
	 * @param operation
	 *            Type of access
	 * @return true if access
	 * @throws AccessException
	 */
	public final boolean isOk(Subject clientName, String dest, int operation) throws AccessException {
		if (clientName != clientRecord.clientName) {
			throw new AccessException("Not the correct client");
		}

		HashSet accessRights =  clientRecord.getAcessRights(operation);
		// now we have the correct set. simply match against what is available
		AccessRightStack destination = createStackFromString(dest);
		Iterator itr = accessRights.iterator();

		while ( itr.hasNext()) {
			AccessRightStack capability = (AccessRightStack)itr.next();

			if (match(capability.copy(), destination.copy())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Class constructor.
	 * @param clientName Name of client
	 */
	public ClientAccessControllerJAAS(Subject clientName) {
		clientRecord = new ClientAccessControlRecord(clientName);
	}

	/**
	 * @param queueReadSet
	 * @param queueWriteSet
	 * @param topicReadSet
	 * @param topicWriteSet
	 */
	public void addNewRights(Set queueReadSet, Set queueWriteSet,Set topicReadSet, Set topicWriteSet) {
		try {
			HashSet queueReadAC = createAccessRightsFromSet(queueReadSet);
			clientRecord.addNewRights(QUEUE_READ, queueReadAC);
			HashSet queueWriteAC = createAccessRightsFromSet(queueWriteSet);
			clientRecord.addNewRights(QUEUE_WRITE, queueWriteAC);
			HashSet topicReadAC = createAccessRightsFromSet(topicReadSet);
			clientRecord.addNewRights(TOPIC_READ, topicReadAC);
			HashSet topicWriteAC = createAccessRightsFromSet(topicWriteSet);
			clientRecord.addNewRights(TOPIC_WRITE, topicWriteAC);
		} catch (AccessException ae) {
			ae.printStackTrace();
		}
		
	}

	private static final HashSet createAccessRightsFromSet(Set setOfString) throws AccessException {
		HashSet res = new HashSet(setOfString.size());

		Iterator itr = setOfString.iterator();
		while ( itr.hasNext()) {
			String ac = (String)itr.next();
			
			res.add(createStackFromString(ac));
		}
		return res;
	}
	
	private static final AccessRightStack createStackFromString(String string) throws AccessException {
		StringBuffer buf = new StringBuffer(string);
		// the given string is split at each '/' and its levels pushed on a stack
		Stack s = new Stack();

		int tmp = 0;
		int index;
		boolean finished = false;
		
		while (!finished) {
			
			index = buf.indexOf("/", tmp);

			if (index == -1) {
				// no further / entries
				s.push(buf.substring(tmp, buf.length()));
				finished = true;
			} else {
				s.push(buf.substring(tmp, index));
				tmp = index + 1;
			}
		}

		return new AccessRightStack(s);
	}

	/**
	 * The ACL match routine. Object considered for matching are a list of atoms
	 * and the special characters '+' and '#'
	 * 
	 * '#' matches any number of levels, '+' matches exactly one level.
	 * 
	 * Splitting the ACL in head and tail makes matching easier when '#' or
	 * '+' is reached.
	 * 
	 * @param cap
	 *            The Capability ACL
	 * @param dest
	 *            The destination ACL
	 * @return true if match is found
	 */
	static final boolean match(AccessRightStack cap, AccessRightStack dest)
			throws AccessException {
		// this is an iterative matching routine. If differences are found
		// return false, otherwise the loop ends with one of the
		// stacks found empty

		while (!cap.isEmpty() && !dest.isEmpty()) {

			if (cap.head().equals("#")) {
				if (cap.tailIsEmpty()) {
					return true;
				}

				// some code to find the next statement in the head of destination
				while (!dest.isEmpty() && !dest.head().equals(cap.afterHead())) {
					dest.pop();
				}

				cap.pop();
			} else if (cap.head().equals("+")) {
				// remove 'level' in both
				cap.pop();
				dest.pop();
			}

			else if (cap.head().equals(dest.head())) {
				// both without symbols, so remove them and continue
				cap.pop();
				dest.pop();
			} else {
				// they did not match
				return false;
			}
		}// end while stops with one list being empty

		// only when both lists are used up do we have a match
		if (cap.isEmpty() && dest.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
}
