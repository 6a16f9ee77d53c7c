package com.ibm.micro.internal.config;

import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.admin.shared.LongAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.micro.spi.BrokerComponentException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Interface of a high level abstraction of an hierarchical 
 * Preferences data structure.
 */
public abstract class BrokerPreferences {

    // Constants for common preferences tree nodes
    public static final String BRIDGE_KEY = "Bridge";
    /**
     * Absolute path, so node(BROKER_ROOT) always resolves from the tree root.
     */
    public static final String BROKER_ROOT = "/MicroBroker/Brokers";
    public static final String LISTENER_NODE = "Listeners";
    public static final String PERSISTENCE_NODE = "Persistence";
    public static final String QUEUING_NODE = "Queuing";
  
    // Constants for broker specific properties
    public static final String BROKER_NAME_KEY = "Name";
    public static final String DATA_DIR_KEY = "DataDir";
    public static final String DUMP_DIR_KEY = "DumpDir";
    public static final String TRACE_DIR_KEY = "TraceDir";
    public static final String MAX_FFDC_RESTARTS_KEY = "MaxFFDCRestarts"; 
    public static final String MAX_MSG_LENGTH = "MaxMsgSize";
    public static final String MAX_NUM_CLIENTS = "MaxNumClients";
    public static final String LOCAL_OPTIMIZATION_ENABLED = "LocalOptimizationEnabled";
    public static final String ADMIN_USR = "AdminUser";
    public static final String ADMIN_PWD = "AdminPwd";
    public static final String MSG_EXPIRY_DEFAULT = "MsgExpiryDefault";
    public static final String AUTO_START_ENABLED = "AutoStartEnabled";
    public static final String AUTHENTICATION_ENABLED = "AuthenticationEnabled";

    // Constants for persistence specific properties
    public static final String LOG_FILE_NAME = "MBLog";
    public static final String OBJECT_STORE_FILE_NAME = "MBStore";
    public static final String MEMORY_STORE_NAME = "MBMemStore";
    public static final String MAX_LOG_SIZE = "LogSize";   
    public static final String MAX_OBJECTSTORE_SIZE = "MaxObjectStoreSize";
    /**
     * The stored key spelling is "MimObjectStoreSize"; changing it would stop existing stored
     * values from being found.
     */
    public static final String MIN_OBJECTSTORE_SIZE = "MimObjectStoreSize";
    public static final String PERSIST_TYPE = "Type";
    public static final String STACK_DESC_PROP = "StackDescription";
    
    // Constants for queuing specific properties
    public static final String QUEUE_EXPIRY_ENABLED = "ExpiryEnabled";
    public static final String QUEUE_EXPIRY_DEFAULT = "ExpiryDefault";
    public static final String QUEUE_MAX_DEPTH_DEFAULT = "MaxDepthDefault";
    public static final String DYNAMIC_QUEUES_ENABLED = "DynamicQueuesEnabled";
    
    /**
     * Base name for the message bundle loaded once for the shared component log.
     */
    private final String MSG_CAT_NAME = "com.ibm.micro.internal.config.msg"; 
    /**
     * Shared by every instance and set by the first constructor call that loads the bundle.
     */
    protected static ComponentLog log = null; 

    protected BrokerPreferences() {
      // Retried on each construction while still null, for example when an earlier attempt found
      // no bundle.
      if (log == null) {
        initialiseComponentLog();
      } 
    }
    
    /**
     * Set lazily by getPreferences or directly by setPreferences; unsynchronised, so concurrent
     * first calls can each build an instance.
     */
    private static BrokerPreferences singleton = null;

    public static final BrokerPreferences getPreferences() {
        if (singleton == null) {
            try {            	
                // Loaded by name and built through its no-argument constructor.
                Class bUtils = Class.forName("com.ibm.micro.internal.config.BrokerUtilPreferences");
                singleton = (BrokerPreferences)bUtils.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return singleton;
    }

    /**
     * Replaces the instance every later getPreferences call returns; passing null makes the next
     * call build a new one by reflection.
     */
    public static final void setPreferences(BrokerPreferences preferences) {
        singleton = preferences;
    }

    /**
     * Stores the given <code>String</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    abstract public void put(String key, String value);

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return value the value of the requested preference or the supplied default if this preference is not recorded.
     */
    abstract public String get(String key, String def);

    /**
     * Stores the given <code>byte[]</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    abstract public void putByteArray(String key, byte[] value);

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return value the value of the requested preference or the supplied default if this preference is not recorded.
     */
    abstract public byte[] getByteArray(String key, byte[] def);

    /**
     * Stores the given <code>boolean</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    abstract public void putBoolean(String key, boolean value);

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return boolean the value of the requested preference or the supplied default if this preference is not recorded.
     */
    abstract public boolean getBoolean(String key, boolean def);

    /**
     * Stores the given <code>int</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    abstract public void putInt(String key, int value);

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return int the value of the requested preference or the supplied default if this preference is not recorded.
     */
    abstract public int getInt(String key, int def);

    /**
     * Stores the given <code>long</code> value in the preferences node. 
     * 
     * @param key the key for the preference to add.
     * @param value the value of the preference to add.
     */
    abstract public void putLong(String key, long value);

    /**
     * Returns the value of the requested key or the specified default value if the key is not found in the preferences.
     * 
     * @param key the key for the preference to get.
     * @return long the value of the requested preference or the supplied default if this preference is not recorded.
     */
    abstract public long getLong(String key, long def);

    /**
     * Deletes this preference if present. If absent this method does nothing.
     * @param key the key for the preference to delete.
     */
    abstract public void remove(String key);

    /** 
     * Clears the attributes of this node.
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    abstract public void clear() throws BrokerComponentException;

    /**
     * Returns a list of keys that can be used to access preferences
     * attached to this node. 
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     * @return <code>String[]</code>
     */
    abstract public String[] keys() throws BrokerComponentException;

    /**
     * Returns the names of the children of this node. 
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     * @return <code>String[]</code>
     */
    abstract public String[] childrenNames() throws BrokerComponentException;

    /**
     * Returns the parent of this node. 
     * 
     * @return <code>BrokerPreferences</code>
     */
    abstract public BrokerPreferences parent();

    /**
     * Finds a named <code>BrokerPreferences</code> node. 
     * 
     * @param pathname the name of the node. If this starts with "/" then the name is relative to the root, otherwise it is relative to this node.
     * @return <code>BrokerPreferences</code> the requested <code>BrokerPreferences</code> node or a new one if it does not already exist.
     */
    abstract public BrokerPreferences node(String pathname);

    /**
     * Checks that the given name corresponds to a valid node. 
     * 
     * @param pathname the name of the node. If this starts with "/" then the name is relative to the root, otherwise it is relative to this node.
     * @return <code>boolean</code>
     */
    abstract public boolean nodeExists(String pathname);

    /** 
     * Removes this node from the tree.
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    abstract public void removeNode() throws BrokerComponentException;

    /** 
     * Returns the name of this node.
     * 
     * @return <code>String</code>
     */
    abstract public String name();

    /** 
     * Returns the absolute path name of this node.
     * 
     * @return <code>String</code>
     */
    abstract public String absolutePath();

    /** 
     * Makes any changes effective immediately. 
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    abstract public void flush() throws BrokerComponentException;

    /** 
     * Makes any changes effective immediately. In practice there may be no difference between this method and <code>flush()</code>.
     * 
     * @exception BrokerComponentException is thrown if there is a problem communicating with the persistent store.
     */
    abstract public void sync() throws BrokerComponentException;

    /**
     * Export preferences to a <code>OutputStream</code>.
     *
     * @param os the output stream to write to
     * @exception com.ibm.micro.spi.BrokerComponentException thrown if the export fails.
     */
    abstract public void exportPreferences(OutputStream os) throws BrokerComponentException;

    /**
     * Imports preferences from a <code>InputStream</code>.
     *
     * @param is the input stream to read from
     * @exception com.ibm.micro.spi.BrokerComponentException thrown if the import fails.
     */
    abstract public void importPreferences(InputStream is) throws BrokerComponentException;

    /**
     * Called only while log is null, so the log is built from the bundle at most once on success.
     */
    private void initialiseComponentLog() {
      try {
        ResourceBundle messageCatalog = ResourceBundle.getBundle(MSG_CAT_NAME); 
        log = new ComponentLog(messageCatalog, "prefs"); 
      }
      catch (MissingResourceException mre) {
        // log is null whenever this runs from the constructor, so the stack trace path is the one
        // taken.
        if (log != null) log.error(1001L, new Object[]{MSG_CAT_NAME});
        else mre.printStackTrace();
      }
    }

    /**
     * Set adminProperties for the persistence properties.
     * 
     * @param prefs the preferences
     * @param props the admin properties collection
     */
    public static void setPersistenceAdminProperties(BrokerPreferences prefs, AdminProperties props) {
        // Each value falls back to 0 when its key is absent.
        props.addProperty(new IntAdminProperty(BrokerPreferences.PERSIST_TYPE, prefs.getInt(BrokerPreferences.PERSIST_TYPE, 0)));
        props.addProperty(new LongAdminProperty(BrokerPreferences.MAX_OBJECTSTORE_SIZE, prefs.getLong(BrokerPreferences.MAX_OBJECTSTORE_SIZE, 0)));
        props.addProperty(new LongAdminProperty(BrokerPreferences.MIN_OBJECTSTORE_SIZE, prefs.getLong(BrokerPreferences.MIN_OBJECTSTORE_SIZE, 0)));
        props.addProperty(new LongAdminProperty(BrokerPreferences.MAX_LOG_SIZE, prefs.getLong(BrokerPreferences.MAX_LOG_SIZE, 0)));
    }

    /**
     * Set adminProperties for the queuing properties.
     * 
     * @param prefs the preferences
     * @param props the admin properties collection
     */
    public static void setQueuingAdminProperties(BrokerPreferences prefs, AdminProperties props) {
        // Expiry and dynamic queues default to enabled when unset.
        props.addProperty(new BooleanAdminProperty(BrokerPreferences.QUEUE_EXPIRY_ENABLED, prefs.getBoolean(BrokerPreferences.QUEUE_EXPIRY_ENABLED, true)));
        props.addProperty(new LongAdminProperty(BrokerPreferences.QUEUE_EXPIRY_DEFAULT, prefs.getLong(BrokerPreferences.QUEUE_EXPIRY_DEFAULT, 0)));
        props.addProperty(new BooleanAdminProperty(BrokerPreferences.DYNAMIC_QUEUES_ENABLED, prefs.getBoolean(BrokerPreferences.DYNAMIC_QUEUES_ENABLED, true)));
        props.addProperty(new IntAdminProperty(BrokerPreferences.QUEUE_MAX_DEPTH_DEFAULT, prefs.getInt(BrokerPreferences.QUEUE_MAX_DEPTH_DEFAULT, 0)));
    }

    /**
     * Set adminProperties for the general broker properties.
     * 
     * @param prefs the preferences
     * @param props the admin properties collection
     */
    public static void setBrokerAdminProperties(BrokerPreferences prefs, AdminProperties props) {
        // Absent string keys give null values rather than an empty string.
        props.addProperty(new StringAdminProperty(BrokerPreferences.BROKER_NAME_KEY, prefs.get(BrokerPreferences.BROKER_NAME_KEY, null)));
        props.addProperty(new StringAdminProperty(BrokerPreferences.DATA_DIR_KEY, prefs.get(BrokerPreferences.DATA_DIR_KEY, null)));
        props.addProperty(new StringAdminProperty(BrokerPreferences.ADMIN_USR, prefs.get(BrokerPreferences.ADMIN_USR, null)));
        props.addProperty(new StringAdminProperty(BrokerPreferences.ADMIN_PWD, prefs.get(BrokerPreferences.ADMIN_PWD, null)));
        props.addProperty(new IntAdminProperty(BrokerPreferences.MAX_MSG_LENGTH, prefs.getInt(BrokerPreferences.MAX_MSG_LENGTH, 0)));
        props.addProperty(new IntAdminProperty(BrokerPreferences.MAX_NUM_CLIENTS, prefs.getInt(BrokerPreferences.MAX_NUM_CLIENTS, 0)));
        props.addProperty(new LongAdminProperty(BrokerPreferences.MSG_EXPIRY_DEFAULT, prefs.getLong(BrokerPreferences.MSG_EXPIRY_DEFAULT, 0)));
        props.addProperty(new BooleanAdminProperty(BrokerPreferences.LOCAL_OPTIMIZATION_ENABLED, prefs.getBoolean(BrokerPreferences.LOCAL_OPTIMIZATION_ENABLED, false)));
        // Auto start defaults to on, while local optimisation and authentication default to off.
        props.addProperty(new BooleanAdminProperty(BrokerPreferences.AUTO_START_ENABLED, prefs.getBoolean(BrokerPreferences.AUTO_START_ENABLED, true)));
        props.addProperty(new BooleanAdminProperty(BrokerPreferences.AUTHENTICATION_ENABLED, prefs.getBoolean(BrokerPreferences.AUTHENTICATION_ENABLED, false)));
    }
}
