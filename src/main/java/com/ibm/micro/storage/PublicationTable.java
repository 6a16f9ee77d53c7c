package com.ibm.micro.storage;

import com.ibm.micro.Microbroker;
import com.ibm.micro.persist.PubSubPersistence;
import com.ibm.micro.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory table of publications indexed by publication ID, backed by the
 * persistence store.
 */
public class PublicationTable extends Hashtable {

	/**
	 * Highest ID handed out or restored by rebuild(); getNextPubID() starts searching just above
	 * it, and undoNextPubId() steps it back by one after a failed store.
	 */
	private long nextPubID = 0;
	private PubSubPersistence Persist = null;
	
	
/**
 * Create a new publication table
 */
	public PublicationTable() {
		super();
	}
/**
 * CReate a new publication table with an initial capacity
 * 
 * @param initialSize
 *            number of entries in the table
 */
	public PublicationTable(int initialSize) {
		super(initialSize);
	}
/**
 * Create a new Publication Table
 * @param initialSize initial number of entries in the table
 * @param loadFactor load factor of the table
 */
	public PublicationTable(int initialSize, float loadFactor) {
		super(initialSize, loadFactor);
	}
/**
 * Attaches the persistence store
 * 
 * @param persist
 */
	public void setPersistenceInterface(PubSubPersistence persist) {
		this.Persist = persist;
		PublicationPointer.setPersistenceInterface(persist);
		}
/**
 * Rebuild the publication table from the persistence store
 */
	public synchronized void rebuild() {
		// The empty client ID is passed before the publications are loaded, so any recipient state
		// under that ID is cleared before it can count towards numRecipients().
		Persist.removePubRecipient("");
		Vector pubs = Persist.getPub();
		if (pubs != null) {
			for (int c = 0; c < pubs.size(); c++) {
				Publication pub = (Publication) pubs.elementAt(c);
				// Drop enabled, non-retained publications that nobody is waiting for
				if (pub.numRecipients() == 0 && pub.enabled && !pub.retain) {
					Persist.removePub(pub.getID());
					// Decrementing c keeps the index on the element that slid into the freed slot;
					// without it every element after a dropped one would be skipped.
					pubs.removeElementAt(c--);
					} else {
					// Only kept publications raise the counter, so new IDs are allocated above the
					// highest survivor; after restoring 3, 7 and 5, the next new ID is 8.
					if (pub.getID() > nextPubID)
						nextPubID = pub.getID();
						}
				}
			
			// Every element is cast to PublicationPointer here, so getPub() must return
			// PublicationPointer instances or this throws ClassCastException.
			addAll(pubs);
			}		
		}
/**
 * Add all the publications to the publication table
 * 
 * @param pubs
 */
	private void addAll(Vector pubs) {
		if (pubs != null) {
			Enumeration i = pubs.elements();
			while (i.hasMoreElements()) {
				PublicationPointer pubPointer = (PublicationPointer) i.nextElement();
				// Keys are always Long objects; every lookup in this class wraps the primitive ID
				// in a Long, as a long key would never match.
				put(new Long(pubPointer.getID()), pubPointer);
				}
			}
		}
/**
 * Add a publication to the publication table
 * 
 * @param pub
 * 
 * @return the ID of the publication
 * 
 * @throws PublicationException
 *             publication not able to be stored in the persistent store
 */
	public synchronized long put(Publication pub) throws PublicationException {
		// QoS 0 publications that are not retained are neither stored nor given an ID, so callers
		// get 0 back.
		long newID = 0;
		if (pub.QoS > 0 || pub.retain) {
			if (pub.getID() <= 0) {
				newID = getNextPubID();
				pub.setID(newID);
				} else {
				newID = pub.getID();
				}
			// this should only ever be a new publication 
			if (put(new Long(newID), new PublicationPointer(pub)) != null) {
				// but if there is an existing one - delete it
				Persist.removePub(newID);
				}
			// When the store fails the table entry is taken back out and the ID counter is stepped
			// back, so the failed publication is neither in memory nor holding its ID.
			if (!Persist.putPub(pub)) {
				remove(new Long(newID));
				undoNextPubId();
				Microbroker.trace.traceOneArg((byte) 1, this, (short) 505, pub.getIDAsLong());
				throw new PublicationException();
				}
			}
		return newID;
		}
/**
 * remove a publication from the table
 * 
 * @param pubID
 *            ID of the publication
 * @param removeIfRetained
 *            if this publication is retained remove it if this param is set
 * 
 *  
 * @throws PublicationNotFoundException
 *             pubID NOT found in the table
 */
	public synchronized void remove(long pubID, boolean removeIfRetained) throws PublicationNotFoundException {
		Long key = new Long(pubID);
		PublicationPointer pub = (PublicationPointer) get(key);
		if (pub != null) {
			// A non-retained publication is dropped regardless of removeIfRetained; a retained one
			// survives unless that flag is set.
			if (!pub.retain) {
				remove(key);
				Persist.removePub(pubID);
				} else {
				if (removeIfRetained) {
					pub.retain = false;
					// Once retain is cleared the publication lives only while recipients remain;
					// with some still pending, only its retain flag is removed from the store.
					if (pub.numRecipients() == 0) {
						remove(key);
						Persist.removePub(pubID);
						} else {
						Persist.removePubRetain(pubID);
						}
					}
				}
			} else {
			Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 503, key, new Boolean(removeIfRetained));
			throw new PublicationNotFoundException();
			}
		}
/**
 * Remove a publicatoin recipient
 * 
 * @param pubID
 * @param clientID
 * 
 * @return true if the client was removed, FALSE if the the pubID /clientID
 *         could not be found
 */
	public synchronized boolean removeRecipient(long pubID, String clientID) {
		Long key = new Long(pubID);
		PublicationPointer pub = (PublicationPointer) get(key);
		if (pub == null) {
			return false;
			} else {
			PublicationRecipient recipient = pub.removeRecipient(clientID);
			// Only recipients with QoS above 0 were written to the store, so only those need a
			// persistent delete.
			if (recipient != null && recipient.QoS > 0) {
				Persist.removePubRecipient(pub.getID(), clientID);
				}
			if (pub.QoS > 0) {
				try {
					// The last recipient of a non-retained QoS 1 or 2 publication removes the
					// publication itself, from memory and store.
					if (pub.numRecipients() == 0 && !pub.retain) {
						remove(pub.getID(), false);
						}
					}
				catch (PublicationException pe) {
					return false;
					} 
				}
			}
		return true;
		}
/**
 * Add a recipient to a publication 
 * 
 * @param pub
 * @param clientID
 * @param QoS
 * @throws PublicationRecipientException 
 * 			   Publication recipient QoS was >0 but was not stored in the persistent store
 */
	public synchronized void addRecipient(Publication pub, String clientID, int QoS) throws PublicationRecipientException {
		
		int resolvedQoS = pub.addRecipient(clientID, QoS);
		// Recipient QoS comes from pub.addRecipient, not the requested value; only a result above
		// 0 is persisted, and the in-memory recipient stays even when persisting fails.
		if ((resolvedQoS > 0) && !Persist.addPubRecipient(pub.getID(), clientID, resolvedQoS)) {
			Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 504, pub.getIDAsLong(), clientID);
			throw new PublicationRecipientException();
			
			} 
		}
/**
 * Set the recipient status to dup
 * 
 * @param pubID
 * @param clientID
 * @throws PublicationNotFoundException
 * 				No publication was found to set recipient status as DUP for
 */
	public synchronized void setRecipientDup(long pubID, String clientID) throws PublicationNotFoundException {
		
		Long key = new Long(pubID);
		PublicationPointer pub = (PublicationPointer) get(key);
		if (pub != null) {
			pub.setRecipientDup(clientID);
			Persist.setPubDup(pubID, clientID);
			} else {
			Microbroker.trace.traceTwoArgs((byte) 1, this, (short) 502, key, clientID);
			throw new PublicationNotFoundException();
			}
		}
/**
 * Get a publication
 * 
 * @param pubID
 * @return publication pubID
 * 
 * @throws PublicationNotFoundException pubID doesn't exist in the table
 * @throws PublicationStateException pubID Publication record is disabled
 */
	public synchronized Publication get(long pubID) throws PublicationNotFoundException,PublicationStateException {
		Long key = new Long(pubID);		
		if (containsKey(key)) {
			PublicationPointer pub = (PublicationPointer) get(key);
			// Disabled publications stay in the table but are not handed out; enable() clears that
			// state.
			if(pub.enabled) {
			return pub.getPub();
			} else  {
				Microbroker.trace.traceOneArg((byte) 1,this, (short) 500,key);
				throw new PublicationStateException();
			}

			} else {
			Microbroker.trace.traceOneArg((byte) 1, this, (short) 501, key);
			throw new PublicationNotFoundException();
			}

		}
/**
 * re-enable a publication 
 * 
 * @param pubID
 * @throws PublicationException the persistence store failed to enable the publication
 * @throws PublicationNotFoundException pubID doesn't exist in the table
 */
	public synchronized void enable(long pubID) throws PublicationException, PublicationNotFoundException {
		Long key = new Long(pubID);
		PublicationPointer pub = (PublicationPointer) get(key);
		if (pub != null) {
			// The store is updated first, so a failed enable leaves the in-memory flag unchanged.
			if (!Persist.enablePub(pubID)) {
				Microbroker.trace.traceOneArg((byte) 1, this, (short) 506, key);
				throw new PublicationException();
				}
			pub.enabled = true;
			} else {
			Microbroker.trace.traceOneArg((byte) 1, this, (short) 507, key);
			throw new PublicationNotFoundException();
			}
		}
/**
 * @return an unused publication id
 */
	private long getNextPubID() {
		boolean goodID = false;
		while (!goodID) {
			// Wraps before incrementing so the counter never overflows; after Long.MAX_VALUE the
			// search restarts at 1, skipping IDs still in use.
			if (nextPubID >= Long.MAX_VALUE) {
				nextPubID = 0;
			}
			nextPubID++;
			if (!this.containsKey(new Long(nextPubID))) {
				goodID = true;
			}
		}
		return nextPubID;
	}

	private void undoNextPubId() {
		nextPubID--;
		}
	/**
	 * Dump a formatted output of the publiction lookup tables to byte array 
	 * @return byte array containing output
	 */
	public synchronized byte[] dump() {
		String[] cols = { "PubID", "Recip", "QoS", "Topic", "Data", "Ret", "Ena" };
		int[] widths = { 8, 5, 3, 100, 100, 3, 3 };
		byte[] out = StringUtils.tableTop("Publications Lookup Table (size: " + size() + ")", cols, widths);

		if (!isEmpty()) {

			Long key;
			Publication pub;
			String data;

			Enumeration i = keys();
			while (i.hasMoreElements()) {
				key = (Long) i.nextElement();
				pub = ((PublicationPointer) get(key)).getPub();
				// The message bytes are decoded with the platform default charset, so binary
				// payloads appear garbled.
				data = new String(pub.msg);

				cols = new String[] { "" + pub.getID(), "" + pub.numRecipients(), "" + pub.QoS, pub.topic, data,
						(pub.retain ? "T" : "F"), (pub.enabled ? "T" : "F") };
				out = StringUtils.concat(out, StringUtils.tableRow(cols, widths));				
			}
		}
		out = StringUtils.concat(out, StringUtils.tableEnd(widths));
		return out;
	}
	/**
	 * Create a snapshot of the publication table and return it as a byte array.
	 * 
	 * @return byte array of publication 
	 * @throws IOException
	 */
	public synchronized byte[] getSnaphot() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
		DataOutputStream os = new DataOutputStream(baos);
		// An empty table writes one UTF string holding a single space so the snapshot is never
		// zero bytes.
		if (!this.isEmpty()) {
			Enumeration i = keys();
			while (i.hasMoreElements()) {
				Long key = (Long) i.nextElement();
				Publication pub = ((PublicationPointer) get(key)).getPub();
				// Each entry is seven writeUTF strings in a fixed order; writeUTF throws
				// UTFDataFormatException if a string encodes to over 65535 bytes, which can happen
				// for a large message.
				os.writeUTF(String.valueOf(pub.getID()));
				os.writeUTF(String.valueOf(pub.numRecipients()));
				os.writeUTF(String.valueOf(pub.QoS));
				os.writeUTF(pub.topic);
				os.writeUTF(new String(pub.msg));
				os.writeUTF(String.valueOf(pub.retain));
				os.writeUTF(String.valueOf(pub.enabled));
				}
			} else {
			os.writeUTF(" ");
			}
		os.close();
		return baos.toByteArray();
		}
	}
