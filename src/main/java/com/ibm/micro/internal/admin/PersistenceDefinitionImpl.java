package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.PersistenceDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;

public class PersistenceDefinitionImpl implements PersistenceDefinition {
    
    /**
     * The defaults below are used only by the no-argument constructor. The properties constructor
     * overwrites all four fields.
     */
    int persistType = 2;
    
    /**
     * 9007199254740991 is 2^53 - 1.
     */
    long maxObjectStoreSize = 9007199254740991L;
    
    long minObjectStoreSize = 3000L;
    
    long maxLogSize = 3000L;
    
    public PersistenceDefinitionImpl() {
    }
    
    protected PersistenceDefinitionImpl(AdminProperties props) throws AdminException {
        persistType = props.getIntProperty("Type");
        maxObjectStoreSize = props.getLongProperty("MaxObjectStoreSize");
        // The key is spelled "MimObjectStoreSize"; a stored property read under a different
        // spelling would not be found.
        minObjectStoreSize = props.getLongProperty("MimObjectStoreSize");
        maxLogSize = props.getLongProperty("LogSize");
    }

    /**
     * Gets the maximum physical size of the persistence recovery log file.
     * 
     * See {@link #setLogSize(long)}.
     *
     * @return The maximum physical size of the recovery log.
     * 
     */
    public long getMaxLogSize()
    {
        return maxLogSize;
    }

    /**
     * Gets the maximum physical size of the persistent object store.
     * 
     * See {@link #setMaxObjectStoreSize(long)}.
     *
     * @return The maximum physical size of the object store.
     * 
     */
    public long getMaxObjectStoreSize()
    {
        return maxObjectStoreSize;
    }

    /**
     * Gets the minimum physical size of the persistent object store.
     * 
     * See {@link #setMinObjectStoreSize(long)}.
     *
     * @return The minimum physical size of the object store.
     * 
     */
    public long getMinObjectStoreSize()
    {
        return minObjectStoreSize;
    }

    /**
     * Gets the type of persistence supported.
     * 
     * See {@link #setPersistenceType(int)}.
     *
     * @return The type of persistence
     * 
     */
    public int getPersistenceType()
    {
        return persistType;
    }

    /**
     * Sets the maximum physical size of the recovery log file.
     * 
     * Note: the default value is 3000
     *
     * @param maxLogSize
     * 
     * @see #getMaxLogSize()
     */
    public void setLogSize(long maxLogSize)
    {
        // The setter name differs from the getter name (getMaxLogSize), but both use the same
        // field.
        this.maxLogSize = maxLogSize;
    }

    /**
     * Sets the maximum physical size of the persistent object store.
     * 
     * Note: the default value is 9007199254740991
     *
     * @param maxObjectStoreSize
     * 
     * @see #getMaxObjectStoreSize()
     */
    public void setMaxObjectStoreSize(long maxObjectStoreSize)
    {
        this.maxObjectStoreSize = maxObjectStoreSize;
    }

    /**
     * Sets the minimum physical size of the persistent object store.
     * 
     * Note: the default value is 3000
     *
     * @param minObjectStoreSize
     * 
     * @see #getMinObjectStoreSize()
     */
    public void setMinObjectStoreSize(long minObjectStoreSize)
    {
        this.minObjectStoreSize = minObjectStoreSize;
    }

    /**
     * Sets the type of persistence supported.
     * 
     * Note: the default value is 2
     *
     * @see #getPersistenceType()
     */
    public void setPersistenceType(int persistType)
    {
        this.persistType = persistType;
    }
}
