package com.ibm.mqttdirect.security.access;

import java.util.HashSet;

import javax.security.auth.Subject;

/**
 * Holds the access rights of one client: one set of capabilities each for
 * Queue Read, Queue Write, Topic Read and Topic Write access.
 */
public class ClientAccessControlRecord {
	// indexed by operation: queue read, queue write, topic read, topic write
	private final HashSet[] accessRights = new HashSet[4];

	final Subject clientName;

	/**
	 * Class constructor.
	 * 
	 * @param clientId
	 *            Client ID
	 */
	ClientAccessControlRecord(Subject clientId) {
		this.clientName = clientId;
		accessRights[0] = new HashSet();
		accessRights[1] = new HashSet();
		accessRights[2] = new HashSet();
		accessRights[3] = new HashSet();
	}

	/**
	 * @param clientId
	 *            Client ID
	 * @param queueReadAC
	 *            Set of ACLs
	 * @param queueWriteAC
	 *            Set of ACLs
	 * @param topicReadAC
	 *            Set of ACLs
	 * @param topicWriteAc
	 *            Set of ACLs
	 */
	ClientAccessControlRecord(Subject clientId, HashSet queueReadAC,
			HashSet queueWriteAC, HashSet topicReadAC, HashSet topicWriteAc) {
		clientName = clientId;
		accessRights[0] = queueReadAC;
		accessRights[1] = queueWriteAC;
		accessRights[2] = topicReadAC;
		accessRights[3] = topicWriteAc;
	}

	/**
	 * This routine add a set of capabilities
	 * 
	 * @param operation
	 *            type of access
	 * @param aSet
	 *            of capabilities
	 * @throws AccessException
	 */
	void addNewRights(int operation, HashSet aSet) throws AccessException {
		if (operation < 0 || operation > 3) {
			throw new AccessException("Unknown access type " + operation);
		}

		accessRights[operation].addAll(aSet);
	}

	/**
	 * Get the matching rights
	 * 
	 * @param operation
	 *            type of access
	 * @return the set of access rights
	 * @throws AccessException
	 */
	HashSet getAcessRights(int operation) throws AccessException {
		if (operation < 0 || operation > 3) {
			throw new AccessException("Unknown access type " + operation);
		}
		return accessRights[operation];
	}
}
