/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: the manager that owns the log file, the stores
 * and the transactions.
 */
package com.ibm.ws.objectManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Owns a log file, the ObjectStores made through it and their transactions.
 * <pre>
 *   ObjectManager om = new ObjectManager(dataDir + "/MBLog", logSize);
 *   ObjectStore store = om.createObjectStore("MBStore", ObjectStore.LOGGED);
 *   ObjectStore memory = om.createObjectStore("MBMemStore", ObjectStore.IN_MEMORY);
 *   Transaction t = om.getTransaction();
 *   ... new TreeMap(comparator, t, store) ... om.putNamedObject("MyTable", map.getToken(), t);
 *   t.commit(false);
 *   ...
 *   om.shutdown();
 * </pre>
 * Store files are kept beside the log file, named as their stores. The log file is made empty when
 * missing; it holds records only while a LOGGED store exists (then it starts with a short header,
 * so it is never empty again).
 */
public class ObjectManager {

	private static final int LOG_MAGIC = 0x4d424c31; // "MBL1"
	private static final int LOG_HEADER_LENGTH = 4;

	private final File logFile;
	private final File directory;
	private final long logFileSize;
	private RandomAccessFile log;
	/** Payloads of the log records found at start, replayed into LOGGED stores as they are made. */
	private Vector recovered = new Vector();
	private final Hashtable stores = new Hashtable();
	/** Store names in the order made. */
	private final Vector storeNames = new Vector();
	private final Vector activeTransactions = new Vector();
	private boolean stopped = false;

	/**
	 * Opens the log file, making it when missing, and reads back the records it holds.
	 *
	 * @param logFileName path of the log file; store files go in the same directory.
	 * @param logFileSize the most bytes the log may hold, or 0 for no limit. A commit that would
	 *        pass it first checkpoints the LOGGED stores (rewrites their files, empties the log); a
	 *        commit whose changes alone pass it fails with LogFileFullException.
	 */
	public ObjectManager(String logFileName, long logFileSize) throws ObjectManagerException {
		this.logFile = new File(logFileName).getAbsoluteFile();
		this.directory = logFile.getParentFile();
		this.logFileSize = logFileSize;
		try {
			directory.mkdirs();
			log = new RandomAccessFile(logFile, "rw");
			if (log.length() > 0) {
				readLog();
			}
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot open log file " + logFile, e);
		}
	}

	/**
	 * Makes a store of the given kind (ObjectStore.IN_MEMORY, SAVED_AT_SHUTDOWN or LOGGED), reading
	 * back what its file and the log hold for it.
	 */
	public synchronized ObjectStore createObjectStore(String storeName, int kind) throws ObjectManagerException {
		checkRunning();
		if (stores.get(storeName) != null) {
			throw new ObjectManagerException("Object store exists: " + storeName);
		}
		ObjectStore store = new ObjectStore(this, storeName, kind, new File(directory, storeName));
		Hashtable images = new Hashtable();
		long savedNextId = 0;
		if (kind != ObjectStore.IN_MEMORY) {
			savedNextId = store.read(images);
		}
		if (kind == ObjectStore.LOGGED) {
			writeLogHeader();
			savedNextId = Math.max(savedNextId, replay(storeName, images));
		}
		stores.put(storeName, store);
		storeNames.addElement(storeName);
		store.load(images, savedNextId);
		if (kind != ObjectStore.IN_MEMORY && !store.file.exists()) {
			// The store file exists from the start, so the files on disk show the kind of store.
			store.save();
		}
		return store;
	}

	/**
	 * @return a new active transaction.
	 */
	public Transaction getTransaction() throws ObjectManagerException {
		synchronized (this) {
			checkRunning();
			Transaction transaction = new Transaction(this);
			activeTransactions.addElement(transaction);
			return transaction;
		}
	}

	/**
	 * @return the Token named in any store (looked at in the order they were made), or null.
	 */
	public Token getNamedObject(String name, Transaction transaction) throws ObjectManagerException {
		synchronized (this) {
			checkRunning();
			for (Enumeration e = storeNames.elements(); e.hasMoreElements();) {
				ObjectStore store = (ObjectStore) stores.get(e.nextElement());
				Token token = (Token) store.directory.names.get(name);
				if (token != null) {
					return token;
				}
			}
			return null;
		}
	}

	/**
	 * Names the object in its own store, within the transaction; the name lasts as long as the
	 * store does.
	 * @return the Token the name had in that store, or null.
	 */
	public Token putNamedObject(String name, Token token, Transaction transaction) throws ObjectManagerException {
		NamedObjects directory = token.objectStore.directory;
		transaction.lock(directory);
		Hashtable names = new Hashtable(directory.names);
		Token previous = (Token) names.put(name, token);
		directory.names = names;
		transaction.replace(directory);
		return previous;
	}

	/**
	 * Backs out the active transactions, saves the SAVED_AT_SHUTDOWN and LOGGED stores, empties
	 * the log and closes it. The ObjectManager cannot be used afterwards.
	 */
	public void shutdown() throws ObjectManagerException {
		Transaction[] active;
		synchronized (this) {
			if (stopped) {
				return;
			}
			active = (Transaction[]) activeTransactions.toArray(new Transaction[0]);
		}
		for (int i = 0; i < active.length; i++) {
			active[i].stop();
		}
		synchronized (this) {
			try {
				for (Enumeration e = stores.elements(); e.hasMoreElements();) {
					ObjectStore store = (ObjectStore) e.nextElement();
					if (store.kind != ObjectStore.IN_MEMORY) {
						store.save();
					}
				}
				emptyLog();
			} finally {
				stopped = true;
				try {
					log.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	/**
	 * Takes the lock on object for transaction, waiting up to a minute while another transaction
	 * holds it. With copy set, a newly taken lock keeps a copy of the object for backout.
	 */
	synchronized void lock(ManagedObject object, Transaction transaction, boolean copy) throws ObjectManagerException {
		checkRunning();
		long giveUp = System.currentTimeMillis() + 60000;
		while (object.lockedBy != null && object.lockedBy != transaction) {
			long wait = giveUp - System.currentTimeMillis();
			if (wait <= 0) {
				throw new ObjectManagerException("Object locked by another transaction: " + object.token);
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new ObjectManagerException("Interrupted waiting for a lock on " + object.token, e);
			}
		}
		if (object.lockedBy == null) {
			object.beforeImage = copy ? object.copy() : null;
			object.lockedBy = transaction;
		}
	}

	/** Releases the locks of the transaction. */
	synchronized void release(Transaction transaction) {
		for (Enumeration e = transaction.objects.elements(); e.hasMoreElements();) {
			ManagedObject object = (ManagedObject) e.nextElement();
			if (object.lockedBy == transaction) {
				object.lockedBy = null;
				object.beforeImage = null;
			}
		}
		notifyAll();
	}

	synchronized void ended(Transaction transaction) {
		activeTransactions.removeElement(transaction);
	}

	/**
	 * Writes the transaction's changes to LOGGED stores to the log, then makes all its changes
	 * visible and releases its locks. When this throws, nothing has been made visible.
	 */
	synchronized void commit(Transaction transaction) throws ObjectManagerException {
		checkRunning();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream record = new DataOutputStream(bytes);
			IdentityHashMap written = new IdentityHashMap();
			int count = 0;
			for (Enumeration e = transaction.objects.elements(); e.hasMoreElements();) {
				ManagedObject object = (ManagedObject) e.nextElement();
				Transaction.Change change = transaction.getChange(object);
				if (change.deleted || change.added || change.replaced) {
					// Written here (or, added and deleted, not at all), so not again as a collection.
					written.put(object, object);
				}
				if (object.token.objectStore.kind != ObjectStore.LOGGED || (change.added && change.deleted)) {
					continue;
				}
				if (change.deleted) {
					writeChange(record, object.token, null);
					count++;
				} else if (change.added || change.replaced) {
					writeChange(record, object.token, image(object, transaction));
					count++;
				}
			}
			for (Enumeration e = transaction.collections.elements(); e.hasMoreElements();) {
				ManagedObject collection = (ManagedObject) e.nextElement();
				if (written.get(collection) == null && collection.token.objectStore.kind == ObjectStore.LOGGED) {
					writeChange(record, collection.token, image(collection, transaction));
					count++;
				}
			}
			if (count > 0) {
				ByteArrayOutputStream whole = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(whole);
				out.writeInt(count);
				out.write(bytes.toByteArray());
				appendLog(whole.toByteArray());
			}
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot write the log file " + logFile, e);
		}

		for (Enumeration e = transaction.collections.elements(); e.hasMoreElements();) {
			Object collection = e.nextElement();
			if (collection instanceof TreeMap) {
				((TreeMap) collection).commit(transaction);
			} else {
				((LinkedList) collection).commit(transaction);
			}
		}
		for (Enumeration e = transaction.objects.elements(); e.hasMoreElements();) {
			ManagedObject object = (ManagedObject) e.nextElement();
			Transaction.Change change = transaction.getChange(object);
			if (change.deleted) {
				object.token.objectStore.forget(object.token);
			} else if (change.added) {
				object.inStore = true;
			}
		}
		release(transaction);
	}

	private void writeChange(DataOutputStream record, Token token, byte[] image) throws IOException {
		record.writeUTF(token.storeName);
		record.writeLong(token.id);
		if (image == null) {
			record.writeInt(-1);
		} else {
			record.writeInt(image.length);
			record.write(image);
		}
	}

	/**
	 * Serializes the object; a TreeMap or LinkedList is written as it will be once the transaction
	 * commits, or as committed when transaction is null.
	 */
	byte[] image(ManagedObject object, Transaction transaction) throws ObjectManagerException {
		if (object instanceof TreeMap) {
			synchronized (object) {
				((TreeMap) object).imageOf(transaction);
				try {
					return serialize(object);
				} finally {
					((TreeMap) object).imageDone();
				}
			}
		}
		if (object instanceof LinkedList) {
			synchronized (object) {
				((LinkedList) object).imageOf(transaction);
				try {
					return serialize(object);
				} finally {
					((LinkedList) object).imageDone();
				}
			}
		}
		return serialize(object);
	}

	private byte[] serialize(Object object) throws ObjectManagerException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot serialize " + object.getClass().getName(), e);
		}
	}

	/**
	 * Reads back a serialized object; each Token in it becomes its store's Token for that number.
	 */
	Object deserialize(byte[] bytes) throws ObjectManagerException {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				{
					enableResolveObject(true);
				}

				protected Object resolveObject(Object object) {
					if (object instanceof Token) {
						Token token = (Token) object;
						ObjectStore store = (ObjectStore) stores.get(token.storeName);
						// An IN_MEMORY store's objects never outlive their run, so its saved Tokens name nothing.
						return store == null || store.kind == ObjectStore.IN_MEMORY ? token : store.resolve(token.id);
					}
					return object;
				}
			};
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot read back a stored object", e);
		} catch (ClassNotFoundException e) {
			throw new ObjectManagerException("Cannot read back a stored object", e);
		}
	}

	/** Writes the log header when the log is empty, so LOGGED stores can log. */
	private void writeLogHeader() throws ObjectManagerException {
		try {
			if (log.length() == 0) {
				log.seek(0);
				log.writeInt(LOG_MAGIC);
				log.getFD().sync();
			}
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot write the log file " + logFile, e);
		}
	}

	private void appendLog(byte[] payload) throws IOException, ObjectManagerException {
		long needed = 4 + payload.length + 8;
		if (logFileSize > 0 && log.length() + needed > logFileSize) {
			checkpoint();
			if (LOG_HEADER_LENGTH + needed > logFileSize) {
				throw new LogFileFullException("Log file " + logFile + " of " + logFileSize + " bytes cannot hold a transaction of " + needed + " bytes");
			}
		}
		CRC32 crc = new CRC32();
		crc.update(payload);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(payload.length);
		out.write(payload);
		out.writeLong(crc.getValue());
		log.seek(log.length());
		log.write(bytes.toByteArray());
		log.getFD().sync();
	}

	/** Rewrites the files of the LOGGED stores and empties the log. */
	private void checkpoint() throws ObjectManagerException {
		for (Enumeration e = stores.elements(); e.hasMoreElements();) {
			ObjectStore store = (ObjectStore) e.nextElement();
			if (store.kind == ObjectStore.LOGGED) {
				store.save();
			}
		}
		emptyLog();
	}

	/** Cuts the log back to its header, if it has one. */
	private void emptyLog() throws ObjectManagerException {
		try {
			if (log.length() > LOG_HEADER_LENGTH) {
				log.setLength(LOG_HEADER_LENGTH);
				log.getFD().sync();
			}
			recovered = new Vector();
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot write the log file " + logFile, e);
		}
	}

	/**
	 * Reads the whole records of the log; a record cut short or damaged (a crash while it was
	 * written) and anything after it is dropped from the file.
	 */
	private void readLog() throws IOException, ObjectManagerException {
		log.seek(0);
		if (log.length() < LOG_HEADER_LENGTH || log.readInt() != LOG_MAGIC) {
			throw new ObjectManagerException("Not a log file: " + logFile);
		}
		long end = LOG_HEADER_LENGTH;
		long length = log.length();
		while (length - end >= 4) {
			log.seek(end);
			int size = log.readInt();
			if (size < 0 || length - end - 4 < (long) size + 8) {
				break;
			}
			byte[] payload = new byte[size];
			log.readFully(payload);
			CRC32 crc = new CRC32();
			crc.update(payload);
			if (log.readLong() != crc.getValue()) {
				break;
			}
			recovered.addElement(payload);
			end += 4 + size + 8;
		}
		if (end < length) {
			log.setLength(end);
		}
	}

	/**
	 * Applies the recovered log records of the store to its images, oldest first.
	 * @return a number above every number the records name, so that none is given out again.
	 */
	private long replay(String storeName, Hashtable images) throws ObjectManagerException {
		long nextId = 0;
		try {
			for (Enumeration e = recovered.elements(); e.hasMoreElements();) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) e.nextElement()));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					String name = in.readUTF();
					Long id = new Long(in.readLong());
					int size = in.readInt();
					byte[] image = null;
					if (size >= 0) {
						image = new byte[size];
						in.readFully(image);
					}
					if (name.equals(storeName)) {
						nextId = Math.max(nextId, id.longValue() + 1);
						if (image == null) {
							images.remove(id);
						} else {
							images.put(id, image);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot read the log file " + logFile, e);
		}
		return nextId;
	}

	private void checkRunning() throws ObjectManagerException {
		if (stopped) {
			throw new ObjectManagerException("Object manager has shut down");
		}
	}
}
