package com.ibm.mqttdirect.security.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

public class CertificatePrincipal implements Principal, Serializable, IAccessRightExtractor {
    private static final long serialVersionUID = 1L;
    private Object certificate;
    private HashSet queueRead;
    private HashSet queueWrite;
    private HashSet topicRead;
    private HashSet topicWrite;

    public CertificatePrincipal(Object c) {
        certificate = c;
        queueRead = new HashSet();
        queueWrite = new HashSet();
        topicRead = new HashSet();
        topicWrite = new HashSet();
    }

    /**
     * Return the name for this <code>Principal</code>.
     *
     * @return the name for this <code>Principal</code>.
     */
    public String getName() {
        return certificate.toString();
    }

    /**
     * Two <code>CertificatePrincipal</code>s are equal if their certificates are equal.
     * 
     * @return true if the given object is an equal <code>CertificatePrincipal</code>.
     */
    public boolean equals(Object o) {
        if (!(o instanceof CertificatePrincipal)) {
            return false;
        }
        return ((CertificatePrincipal) o).certificate.equals(certificate);
    }

    /**
     * Consistent with {@link #equals(Object)}: based on the certificate.
     *
     * @return the hash code of the certificate.
     */
    public int hashCode() {
        return certificate == null ? 0 : certificate.hashCode();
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
