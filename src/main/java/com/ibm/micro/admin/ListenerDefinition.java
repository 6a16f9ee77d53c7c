package com.ibm.micro.admin;

import java.util.Enumeration;

/**
 * Represents a ListenerDefinition.
 */
public interface ListenerDefinition {

    /**
     * Returns the definition name
     *
     * @return String
     */
    String getName();


    /**
     * Adds a listener parameter
     * @param key key of the parameter
     * @param value value of the parameter
     */
    void putParameter(String key, String value);

    /**
     * Returns the value of a listener param
     * @param key key of the parameter
     * @return String value of the parameter
     */
    String getParameter(String key);

    /**
     * Returns an enumeration of the parameter keys
     * @return Enumeration
     */
    Enumeration getParameters();
    
    /**
     * Get the quiesce timeout
     * @return int
     * @throws AdminException Any other exception
     */
    int getQuiesceTimeout()
        throws AdminException;
    
    /**
     * Set the quiesce timeout
     * @param timeout timeout
     */
    void setQuiesceTimeout(int timeout);
}
