/*
 * Request-type bytes 0 to 5 and property names for admin requests about persistence.
 * ATT_PERSISTENCE_TYPE has the same text, Type, as AdminRequest.REQUEST_PROPERTY, the name under
 * which a request holds its own type code.
 */
package com.ibm.micro.internal.admin.shared;

public interface ConstantsForPersistence
{
    // request types
    static final byte REQ_PERSISTENCE_TYPE = 0;
    static final byte REQ_OM_LOG_SIZE = 1;
    static final byte REQ_OBJECT_STORE_MAX_SIZE = 2;
    static final byte REQ_OBJECT_STORE_MIN_SIZE = 3;
    static final byte REQ_OBJECT_STORE_SIZE = 4;
    static final byte REQ_PERSISTENCE_DEF = 5;

    // attributes
    static final String ATT_PERSISTENCE_TYPE = "Type";
    static final String ATT_LOG_SIZE = "LogSize";
    static final String ATT_OBJECT_STORE_SIZE = "ObjectStoreSize";
    static final String ATT_MAX_OBJECT_STORE_SIZE = "MaxObjectStoreSize";
    static final String ATT_MIN_OBJECT_STORE_SIZE = "MimObjectStoreSize";    
    static final String ATT_PERSISTENCE_DEF = "Persistence";    
}
