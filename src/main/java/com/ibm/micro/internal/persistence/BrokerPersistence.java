/*
 * Opens one object manager with a logged store and an in-memory store, gives both stores and their
 * transactions to the broker's other components, and reports on them for diagnostics and admin GET
 * requests. initialise must run first, because it sets the config, the file paths and the manager
 * that every later call reads. start and stop only flip the started flag. terminate shuts the
 * manager down and clears the manager and both stores, so afterwards createTransaction returns
 * null and the allocate and named-object methods fail on the null fields.
 */
package com.ibm.micro.internal.persistence;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.broker.ComponentAdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminPropertiesAdminProperty;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.ConstantsForPersistence;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.admin.shared.LongAdminProperty;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.interfaces.Lifecycle;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.trace.core.Trace;
import com.ibm.ws.objectManager.ManagedObject;
import com.ibm.ws.objectManager.ObjectManager;
import com.ibm.ws.objectManager.ObjectManagerException;
import com.ibm.ws.objectManager.ObjectStore;
import com.ibm.ws.objectManager.Token;
import com.ibm.ws.objectManager.Transaction;

/**
 * The broker's persistence component, on an object manager whose log file (<code>MBLog</code>)
 * and persistent store file (<code>MBStore</code>) are kept in the broker's data directory. The
 * persistent store lasts as the broker's persistence type says: 0 (none) in memory only,
 * 1 (shutdown) saved when the broker stops, 2 (full) every commit logged. The non-persistent
 * store (<code>MBMemStore</code>) is in memory. The component answers the persistence admin
 * requests (component 5).
 */
public class BrokerPersistence implements Persistence, Lifecycle, ComponentAdminHandler {
	/** The release of the broker whose stores this component writes. */
	public static final int RELEASE_VERSION = 303;

	/**
	 * Kept from initialise so handleAdminRequest can read the persistence node later; a GET made
	 * before initialise ends in a failed response through its catch.
	 */
	private BrokerPreferences config = null;
	private Trace trace = null;
	private FFDC ffdc = null;
	/**
	 * Null before initialise, after a failed initialise and after terminate; createTransaction
	 * returns null in those cases.
	 */
	private ObjectManager objectManager = null;
	private ObjectStore persistentStore = null;
	private ObjectStore nonPersistentStore = null;
	/**
	 * Used only for their lengths, by componentFFDC and the admin size requests.
	 */
	private File logFile = null;
	private File storeFile = null;
	/**
	 * Nothing here checks this flag; componentFFDC only prints it.
	 */
	private boolean started = false;

	public Lifecycle getComponentLifecycle() {
		return this;
	}

	public ComponentAdminHandler getAdminHandler() {
		return this;
	}

	public byte getComponentId() {
		return AdminRequest.COMPONENT_PERSISTENCE;
	}

	/**
	 * Opens the object manager and its stores in the broker's data directory.
	 */
	public void initialise(BrokerPreferences config, Trace trace, FFDC ffdc) throws BrokerComponentException {
		this.config = config;
		this.trace = trace;
		this.ffdc = ffdc;
		BrokerPreferences persistPrefs = config.node(BrokerPreferences.PERSISTENCE_NODE);
		// The default here is the same one handleAdminRequest reports, so an unset type reads back
		// as the type the store was opened with.
		int type = persistPrefs.getInt(BrokerPreferences.PERSIST_TYPE, ObjectStore.LOGGED);
		// The log size is configured in KB (default 3000), as the message size limit is
		long logSize = persistPrefs.getLong(BrokerPreferences.MAX_LOG_SIZE, 3000) * 1024;
		// With no data directory configured, the files go in the working directory.
		File dataDir = new File(config.get(BrokerPreferences.DATA_DIR_KEY, "."));
		logFile = new File(dataDir, BrokerPreferences.LOG_FILE_NAME);
		storeFile = new File(dataDir, BrokerPreferences.OBJECT_STORE_FILE_NAME);
		try {
			// With no maximum configured, logSize is 3000 * 1024 = 3,072,000 bytes.
			objectManager = new ObjectManager(logFile.getPath(), logSize);
			persistentStore = objectManager.createObjectStore(BrokerPreferences.OBJECT_STORE_FILE_NAME, type);
			nonPersistentStore = objectManager.createObjectStore(BrokerPreferences.MEMORY_STORE_NAME, ObjectStore.IN_MEMORY);
		} catch (ObjectManagerException ome) {
			// A store can fail to open after the manager is already open, so the manager is shut
			// down first. A failure during that shutdown is only reported through FFDC, so the
			// caller sees the original cause.
			shutdownObjectManager();
			throw new BrokerComponentException(ome);
		}
	}

	public void start() throws BrokerComponentException {
		started = true;
	}

	public void stop(boolean quiesce) throws BrokerComponentException {
		started = false;
	}

	/**
	 * Saves the stores and closes the object manager.
	 */
	public void terminate() throws BrokerComponentException {
		started = false;
		try {
			if (objectManager != null) {
				objectManager.shutdown();
			}
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		} finally {
			// The references are dropped even when shutdown throws, so a failed terminate still
			// leaves createTransaction returning null.
			objectManager = null;
			persistentStore = null;
			nonPersistentStore = null;
		}
	}

	private void shutdownObjectManager() {
		try {
			if (objectManager != null) {
				objectManager.shutdown();
			}
		} catch (ObjectManagerException ome) {
			if (ffdc != null) {
				ffdc.performFFDC(Thread.currentThread(), ome, false);
			}
		}
		objectManager = null;
	}

	public Transaction createTransaction() throws BrokerComponentException {
		// The field is read once, so the null check and the call use the same manager even if
		// terminate clears the field in between.
		ObjectManager om = objectManager;
		if (om == null) {
			return null;
		}
		try {
			return om.getTransaction();
		} catch (ObjectManagerException ome) {
			throw new BrokerComponentException(ome);
		}
	}

	public ObjectStore getPersistentObjectStore() {
		return persistentStore;
	}

	public ObjectStore getNonPersistentObjectStore() {
		return nonPersistentStore;
	}

	public void allocatePersistent(ManagedObject object) throws ObjectManagerException {
		// This and the methods below assume initialise succeeded and terminate has not run;
		// otherwise the field they use is null.
		persistentStore.allocate(object);
	}

	public void allocateNonPersistent(ManagedObject object) throws ObjectManagerException {
		nonPersistentStore.allocate(object);
	}

	public ManagedObject getNamedObject(String name, Transaction transaction) throws ObjectManagerException {
		Token token = objectManager.getNamedObject(name, transaction);
		// A name that was never stored gives a null token, which is returned as null rather than
		// raised as an error.
		return token == null ? null : token.getManagedObject();
	}

	public void storeNamedObject(Transaction transaction, String name, ManagedObject object) throws ObjectManagerException {
		objectManager.putNamedObject(name, object.getToken(), transaction);
	}

	public int getReleaseVersion() {
		return RELEASE_VERSION;
	}

	public void componentFFDC(Writer writer) {
		try {
			// Before initialise both files are null, so fileSize gives 0 and their names print as
			// null. A file not yet on disk also gives 0. A write failure is ignored, so the dump
			// never throws.
			writer.write("Persistence: log " + logFile + " (" + fileSize(logFile) + " bytes), store " + storeFile + " ("
					+ fileSize(storeFile) + " bytes), started " + started + "\n");
		} catch (IOException e) {
		}
	}

	private static long fileSize(File file) {
		return file == null ? 0 : file.length();
	}

	/**
	 * Answers GET requests: 0 persistence type, 1 log size, 2 and 3 the configured store sizes,
	 * 4 store size, 5 the persistence definition.
	 */
	public AdminResponse handleAdminRequest(Transaction transaction, AdminRequest request) {
		AdminResponse response = new AdminResponse();
		try {
			// Only GET is answered; any other action fails as not implemented before the
			// configuration is touched.
			if (request.getAction() != AdminRequest.ACTION_GET) {
				response.fail(AdminResponse.REASON_ACTION_NOT_IMPLEMENTED);
				return response;
			}
			BrokerPreferences persistPrefs = config.node(BrokerPreferences.PERSISTENCE_NODE);
			switch (request.getType()) {
			case ConstantsForPersistence.REQ_PERSISTENCE_TYPE:
				response.addProperty(new IntAdminProperty(BrokerPreferences.PERSIST_TYPE, persistPrefs.getInt(BrokerPreferences.PERSIST_TYPE, ObjectStore.LOGGED)));
				break;
			case ConstantsForPersistence.REQ_OM_LOG_SIZE:
				// Reports the log file's current length on disk, not the configured maximum, under
				// the maximum-size name.
				response.addProperty(new LongAdminProperty(BrokerPreferences.MAX_LOG_SIZE, fileSize(logFile)));
				break;
			case ConstantsForPersistence.REQ_OBJECT_STORE_MAX_SIZE:
				// The store size limits come from the preferences and are 0 when unset; initialise
				// does not read them.
				response.addProperty(new LongAdminProperty(BrokerPreferences.MAX_OBJECTSTORE_SIZE, persistPrefs.getLong(BrokerPreferences.MAX_OBJECTSTORE_SIZE, 0)));
				break;
			case ConstantsForPersistence.REQ_OBJECT_STORE_MIN_SIZE:
				response.addProperty(new LongAdminProperty(BrokerPreferences.MIN_OBJECTSTORE_SIZE, persistPrefs.getLong(BrokerPreferences.MIN_OBJECTSTORE_SIZE, 0)));
				break;
			case ConstantsForPersistence.REQ_OBJECT_STORE_SIZE:
				response.addProperty(new LongAdminProperty("ObjectStoreSize", fileSize(storeFile)));
				break;
			case ConstantsForPersistence.REQ_PERSISTENCE_DEF:
				AdminProperties definition = new AdminProperties();
				BrokerPreferences.setPersistenceAdminProperties(persistPrefs, definition);
				response.addProperty(new AdminPropertiesAdminProperty(BrokerPreferences.PERSISTENCE_NODE, definition));
				break;
			default:
				response.fail(AdminResponse.REASON_REQUEST_NOT_IMPLEMENTED);
			}
		} catch (Exception e) {
			response.fail(e);
		}
		return response;
	}
}
