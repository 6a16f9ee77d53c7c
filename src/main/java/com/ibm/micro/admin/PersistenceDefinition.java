package com.ibm.micro.admin;

/**
 * Encapsulates persistence configuration of WebSphere MQ MicroBroker
 */
public interface PersistenceDefinition {
	/**
	 * These codes double as indexes into PERSISTENCE_NAMES, so they must stay 0, 1 and 2 in this
	 * order.
	 */
	static public int  NO_PERSISTENCE       = 0;
	/**
	 * Value 1 maps to PERSISTENCE_NAMES[1], "SHUTDOWN_PERSISTENCE".
	 */
	static public int  SHUTDOWN_PERSISTENCE = 1;
	/**
	 * Value 2 maps to PERSISTENCE_NAMES[2]; any new model needs a matching name appended.
	 */
	static public int  FULL_PERSISTENCE  	= 2;

	/**
	 * Indexed by the persistence type, e.g. PERSISTENCE_NAMES[FULL_PERSISTENCE] gives
	 * "FULL_PERSISTENCE". The array is shared and mutable, so callers must not overwrite entries.
	 */
	static public String[] PERSISTENCE_NAMES = {
		"NO_PERSISTENCE",
		"SHUTDOWN_PERSISTENCE",
		"FULL_PERSISTENCE"
	};

	/**
	 * Get the maximum size of the persistent log (retrieved from broker configuration).
	 *
	 * @return long
	 */
	long getMaxLogSize();
	
	/**
	 * Get the maximum size of the object store (retrieved from broker configuration)
	 *
	 * @return long
	 */
	long getMaxObjectStoreSize();
	
	/**
	 * Get the minimum size of the object store (retrieved from broker configuration)
	 *
	 * @return long
	 */
	long getMinObjectStoreSize();

	/**
	 * Returns the persistence model (retrieved from broker configuration)
	 * @return NO_PERSISTENCE, SHUTDOWN_PERSISTENCE or FULL_PERSISTENCE
	 */
	int getPersistenceType();

	/**
	 * Set the maximum size of the persistent log bytes
	 *
	 * @param maxLogSize
	 */
	void setLogSize(long maxLogSize);

	/**
	 * Set the maximum size of the persistent object store bytes
	 *
	 * @param maxObjectStoreSizeSize
	 */
	void setMaxObjectStoreSize(long maxObjectStoreSizeSize);
	
	/**
	 * Set the minimum size of the persistent object store bytes
	 *
	 * @param minObjectStoreSizeSize
	 */
	void setMinObjectStoreSize(long minObjectStoreSizeSize);

	/**
	 * Set the persistence model
	 */
	void setPersistenceType(int type);
	
}
