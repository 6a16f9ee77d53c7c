/*
 * Queries a broker's persistence state through an AdminHandler. Each method builds an AdminRequest
 * from three byte codes, sends it with processAdminRequest, and reads one named property from the
 * response. The handler is the only state held, so every call fetches fresh values from the broker
 * instead of caching them. getDefinition turns the nested property set into a
 * PersistenceDefinitionImpl.
 */
package com.ibm.micro.internal.admin;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.Persistence;
import com.ibm.micro.admin.PersistenceDefinition;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;

public class PersistenceImpl implements Persistence {
    
    private AdminHandler handler;

    public PersistenceImpl(AdminHandler handler) {
        this.handler = handler;
    }

    /** 
     * @see com.ibm.micro.admin.Persistence#getCurrentObjectStoreSize()
     */
    public long getCurrentObjectStoreSize() throws AdminException {
        AdminRequest req = new AdminRequest((byte) 5, 
                                            (byte) 0,
                                            (byte) 4);
        
        AdminResponse response = handler.processAdminRequest(req);
        // The size is read from the response key "ObjectStoreSize", while getLogSize reads
        // "LogSize"; the two requests differ only in their third byte code.
        return response.getLongProperty("ObjectStoreSize");
    }

    /** 
     * @see com.ibm.micro.admin.Persistence#getLogSize()
     */
    public long getLogSize() throws AdminException {
        AdminRequest req = new AdminRequest((byte) 5, 
                                            (byte) 0,
                                            (byte) 1);
        
        AdminResponse response = handler.processAdminRequest(req);
        return response.getLongProperty("LogSize");
    }

    /**
     * @see com.ibm.micro.admin.Persistence#getDefinition()
     */
    public PersistenceDefinition getDefinition() throws AdminException {
        AdminRequest req = new AdminRequest((byte) 5,
                                            (byte) 0,
                                            (byte) 5);
        
        AdminResponse response = handler.processAdminRequest(req);
        
        // The PersistenceDefinitionImpl constructor reads Type, MaxObjectStoreSize,
        // MimObjectStoreSize and LogSize from this set, and each read may throw AdminException.
        AdminProperties props = response.getAdminPropertiesProperty("Persistence");
        
        return new PersistenceDefinitionImpl(props);
    }
}
