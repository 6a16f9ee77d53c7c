/*
 * Stand-in for the outside object manager library (com.ibm.ws.objectManager): a small transactional
 * object store written for this broker. This file: one store of ManagedObjects, in memory or backed
 * by a file.
 */
package com.ibm.ws.objectManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A named set of ManagedObjects, made by ObjectManager.createObjectStore. Its kind says how long
 * its objects last:
 * <ul>
 * <li>IN_MEMORY: in memory only; a new ObjectManager starts with it empty.</li>
 * <li>SAVED_AT_SHUTDOWN: saved to its file (named as the store, beside the log file) by
 * ObjectManager.shutdown, and read back when the store is created again.</li>
 * <li>LOGGED: each commit is written to the log file before it returns; the store file is
 * rewritten, and the log emptied, at shutdown and when the log is full. Creating the store again
 * reads its file and replays the log, so every committed transaction survives a crash.</li>
 * </ul>
 * The store file is written whole to a temporary file that then replaces the old one.
 */
public class ObjectStore {

	public static final int IN_MEMORY = 0;
	public static final int SAVED_AT_SHUTDOWN = 1;
	public static final int LOGGED = 2;

	private static final int STORE_MAGIC = 0x4d425331; // "MBS1"
	/** Number of the store's table of named objects. */
	static final long DIRECTORY_ID = 1;

	final ObjectManager objectManager;
	final String name;
	final int kind;
	final File file;

	/** Long number to Token of every object allocated and not yet deleted or backed out. */
	private final Hashtable tokens = new Hashtable();
	private long nextId = DIRECTORY_ID + 1;
	NamedObjects directory;

	ObjectStore(ObjectManager objectManager, String name, int kind, File file) {
		this.objectManager = objectManager;
		this.name = name;
		this.kind = kind;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	/**
	 * Gives the object its Token in this store. The object joins the store when a transaction
	 * that adds it (Transaction.add) commits.
	 */
	public synchronized void allocate(ManagedObject object) throws ObjectManagerException {
		if (object.token != null) {
			throw new ObjectManagerException("Object already allocated: " + object.token);
		}
		Token token = new Token(this, name, nextId++);
		token.managedObject = object;
		object.token = token;
		tokens.put(new Long(token.id), token);
	}

	/**
	 * @return the store's Token for the number, or a Token of no object if there is none.
	 */
	synchronized Token resolve(long id) {
		Token token = (Token) tokens.get(new Long(id));
		if (token == null) {
			token = new Token(this, name, id);
		}
		return token;
	}

	/** Drops a deleted or backed-out object: its Token gives null from now on. */
	synchronized void forget(Token token) {
		ManagedObject object = token.managedObject;
		if (object != null) {
			object.inStore = false;
		}
		token.managedObject = null;
		tokens.remove(new Long(token.id));
	}

	/**
	 * Makes the objects of a store image (Long number to serialized bytes) live, and makes the
	 * table of named objects if the image has none.
	 */
	synchronized void load(Hashtable images, long savedNextId) throws ObjectManagerException {
		nextId = Math.max(nextId, savedNextId);
		for (Enumeration e = images.keys(); e.hasMoreElements();) {
			Long id = (Long) e.nextElement();
			tokens.put(id, new Token(this, name, id.longValue()));
			nextId = Math.max(nextId, id.longValue() + 1);
		}
		for (Enumeration e = images.keys(); e.hasMoreElements();) {
			Long id = (Long) e.nextElement();
			Token token = (Token) tokens.get(id);
			ManagedObject object = (ManagedObject) objectManager.deserialize((byte[]) images.get(id));
			object.token = token;
			object.inStore = true;
			token.managedObject = object;
		}
		Token directoryToken = (Token) tokens.get(new Long(DIRECTORY_ID));
		if (directoryToken == null) {
			directoryToken = new Token(this, name, DIRECTORY_ID);
			directory = new NamedObjects();
			directory.token = directoryToken;
			directory.inStore = true;
			directoryToken.managedObject = directory;
			tokens.put(new Long(DIRECTORY_ID), directoryToken);
		} else {
			directory = (NamedObjects) directoryToken.managedObject;
		}
	}

	/**
	 * Writes the committed state of every object to the store file, replacing it at once. An
	 * object locked by a transaction is written as it was when locked. Called by the
	 * ObjectManager, which holds its lock, so no commit runs meanwhile.
	 */
	void save() throws ObjectManagerException {
		Token[] all;
		long saveNextId;
		synchronized (this) {
			all = (Token[]) tokens.values().toArray(new Token[0]);
			saveNextId = nextId;
		}
		File temp = new File(file.getPath() + ".tmp");
		try {
			FileOutputStream fileOut = new FileOutputStream(temp);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut));
			out.writeInt(STORE_MAGIC);
			out.writeLong(saveNextId);
			int count = 0;
			byte[][] images = new byte[all.length][];
			for (int i = 0; i < all.length; i++) {
				ManagedObject object = all[i].managedObject;
				if (object != null && object.inStore) {
					ManagedObject committed = object.beforeImage != null ? object.beforeImage : object;
					images[i] = objectManager.image(committed, null);
					count++;
				}
			}
			out.writeInt(count);
			for (int i = 0; i < all.length; i++) {
				if (images[i] != null) {
					out.writeLong(all[i].id);
					out.writeInt(images[i].length);
					out.write(images[i]);
				}
			}
			out.flush();
			fileOut.getFD().sync();
			out.close();
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot write object store " + file, e);
		}
	}

	/**
	 * Reads the store file into images (Long number to bytes).
	 * @return the next free number saved in the file, or 0 when there is no file.
	 */
	long read(Hashtable images) throws ObjectManagerException {
		if (!file.exists()) {
			return 0;
		}
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				if (in.readInt() != STORE_MAGIC) {
					throw new ObjectManagerException("Not an object store file: " + file);
				}
				long savedNextId = in.readLong();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					long id = in.readLong();
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					images.put(new Long(id), bytes);
				}
				return savedNextId;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ObjectManagerException("Cannot read object store " + file, e);
		}
	}
}
