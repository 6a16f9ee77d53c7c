package com.ibm.mqttdirect.security.authentication;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Interface a password file needs to be accessed.
 * 
 */
interface IPasswordFile {
    /**
     * Contruct the user/password mapping from the User Id and encoded password
     * found in the specified file.
     * 
     * @param storeLocation the password file to read
     * @return the user records keyed by user name
     */
    public Hashtable createUserRecordsFromFile(File storeLocation) throws IOException;
}
