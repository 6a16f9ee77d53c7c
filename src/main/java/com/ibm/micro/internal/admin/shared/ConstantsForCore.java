/*
 * Request-type bytes and property names for admin requests about the broker core. The seven REQ
 * codes run from 0 to 6 and go in the Type byte of an AdminRequest. They overlap the codes of the
 * other constant sets, so the component byte tells them apart. Interface fields are implicitly
 * public static final, so the missing modifiers change nothing.
 */
package com.ibm.micro.internal.admin.shared;

public interface ConstantsForCore
{
    // request types
    static final byte REQ_VERSION = 0;
    static final byte REQ_NAME = 1;
    static final byte REQ_TRACE_LEVEL = 2;
    static final byte REQ_TRACE = 3;
    static final byte REQ_FFDC = 4;
    static final byte REQ_UPTIME = 5;
    static final byte REQ_DEFINITION = 6;

    // attributes
    static final String ATT_VERSION = "Version";
    static final String ATT_BROKERNAME = "Name";
    static final String ATT_QUIESCE = "Quiesce";
    static final String ATT_UPTIME = "Uptime";
    static final String ATT_TRACE_LEVEL = "TraceLevel";
    static final String ATT_TRACE_INFO = "TraceInfo";
    static final String ATT_DEFINITION = "Definition";
    static final String ATT_MAX_MSG_SIZE = "MaxMsgSize";
    static final String ATT_MAX_NUM_CLIENTS = "MaxNumClients";    
    static final String ATT_ADMIN_USER = "AdminUser";
    static final String ATT_ADMIN_PWD = "AdminPwd";
    static final String ATT_DATA_DIR = "DataDir";
    static final String ATT_LOCAL_OPTIMIZATION_ENABLED = "LocalOptimizationEnabled";    
    static final String ATT_AUTO_START_ENABLED = "AutoStartEnabled";
    static final String ATT_AUTHENTICATION_ENABLED = "AuthenticationEnabled";    
}
