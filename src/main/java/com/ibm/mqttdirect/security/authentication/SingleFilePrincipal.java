package com.ibm.mqttdirect.security.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * The <code>Principal</code> of a user authenticated against the password file,
 * carrying the queues and topics the user may read and write.
 */
public class SingleFilePrincipal implements Principal, Serializable, IAccessRightExtractor {
    private static final long serialVersionUID = 1L;
    private String name;
    private HashSet queueRead;
    private HashSet queueWrite;
    private HashSet topicRead;
    private HashSet topicWrite;

    public SingleFilePrincipal(UserRecord user) {
        name = user.name;
        queueRead = new HashSet();
        queueWrite = new HashSet();
        topicRead = new HashSet();
        topicWrite = new HashSet();
    }

    /**
     * Return the name for this <code>Principal</code>.
     *
     * @return the user's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Two <code>SingleFilePrincipal</code>s are equal if they name the same user.
     * 
     * @return true if the given object is an equal <code>SingleFilePrincipal</code>.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SingleFilePrincipal)) {
            return false;
        }
        return ((SingleFilePrincipal) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public void addQueueReadPermission(String queueName) {
        queueRead.add(queueName);
    }

    public void addQueueWritePermission(String queueName) {
        queueWrite.add(queueName);
    }

    public void addTopicReadPermission(String topicName) {
        topicRead.add(topicName);
    }

    public void addTopicWritePermission(String topicName) {
        topicWrite.add(topicName);
    }

    public Set getQueueReadSet() {
        return queueRead;
    }

    public Set getQueueWriteSet() {
        return queueWrite;
    }

    public Set getTopicReadSet() {
        return topicRead;
    }

    public Set getTopicWriteSet() {
        return topicWrite;
    }

}
