package com.ibm.micro.persist;

import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.Subscription;

import java.util.Vector;

/**
 * Interface for storage provider plugin, implementing the publish/subscribe engine's
 * store: publications with their recipients, and durable subscriptions.
 */
public interface PubSubPersistence extends BasePersistence {

	/**
	 * Execute a statement directly on the data store.
	 * @return the result as the admin channel shows it, or null if not supported
	 */
	public byte[] execute(String query);

	/**
	 * Publications are stored by ID, and enabled once all their recipients are known.
	 */
	public boolean putPub(Publication pub);
	public boolean enablePub(long pubID);
	public Publication getPub(long pubID);
	public Vector getPub();
	public Vector getPub(String clientID);
	public boolean removePub(long pubID);
	public boolean removePubRetain(long pubID);
	public boolean addPubRecipient(long pubID, String clientID, int QoS);
	public boolean removePubRecipient(long pubID, String clientID);
	public Vector removePubRecipient(String clientID);
	public boolean setPubDup(long pubID, String clientID);
	public byte[] dumpDisabledPubs();

	/**
	 * Subscriptions of clients that are not clean.
	 */
	public boolean putSub(Subscription sub);
	public Vector getSub();
	public boolean removeSub(String clientID, String topic);
	public boolean removeSub(String clientID);
}
