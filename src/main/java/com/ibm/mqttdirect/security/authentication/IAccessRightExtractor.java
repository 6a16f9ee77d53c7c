package com.ibm.mqttdirect.security.authentication;

import java.util.Set;

/**
 * Extract lists of topic or queue names that the authenticated user has read or
 * write access to for use by the access controller interface.
 */
public interface IAccessRightExtractor {
    public Set getQueueReadSet();

    public Set getQueueWriteSet();

    public Set getTopicWriteSet();

    public Set getTopicReadSet();
}
