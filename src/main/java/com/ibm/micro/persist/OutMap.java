package com.ibm.micro.persist;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The outbound message ID mappings of one client, held both ways: message ID to
 * publication ID and publication ID to message ID.
 */
public class OutMap implements Serializable {

	private Hashtable byMsgId = new Hashtable(); /* <Integer:Long> */
	private Hashtable byPubId = new Hashtable(); /* <Long:Integer> */

	/**
	 * Add a mapping; an earlier mapping of the same message ID is replaced.
	 */
	public void add(Long pubID, Integer msgID) {
		remove(msgID);
		byMsgId.put(msgID, pubID);
		byPubId.put(pubID, msgID);
	}

	/**
	 * Remove the mapping of a message ID.
	 * @return the publication ID it mapped to, or null
	 */
	public Long remove(Integer msgID) {
		Long pubID = (Long) byMsgId.remove(msgID);
		if (pubID != null) {
			byPubId.remove(pubID);
		}
		return pubID;
	}

	public Hashtable getByMsgId() {
		return byMsgId;
	}

	public Hashtable getByPubId() {
		return byPubId;
	}
}
