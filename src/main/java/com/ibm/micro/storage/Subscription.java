/*
 * Holds one subscription's client, QoS, topic and id, and serves as its own Comparator that orders
 * entries by client name only, so topic, QoS and id never affect ordering or equals.
 */
package com.ibm.micro.storage;

import java.io.Serializable;

/**
 * Holds a single subscription entry.
 */
public class Subscription implements Comparator, Serializable {

    public String client = null;
    public int QoS = 0;
    public long id = 0;
    public String topic = null;

    public Subscription() {}

    public Subscription(String client, int QoS, String topic, long id){
        this.client = client;
        this.QoS = QoS;
        this.topic = topic;
        this.id = id;
    }

    public Subscription(String client, int QoS, String topic) {
        this(client, QoS, topic, SubscriptionTable.nextID());
    }

    public String getClient() {
        return client;
    }

    public int getQoS() {
        return QoS;
    }

    public String getTopic() {
        return topic;
    }

    public boolean equals(Subscription sub) {
        return (sub.getClient().equals(this.client));
    }

    /**
     * Both arguments are cast, so a non-Subscription throws ClassCastException, and a null client
     * throws NullPointerException.
     */
    public int compare(Object objA, Object objB) throws ClassCastException {
        Subscription subA = (Subscription)objA; 
        Subscription subB = (Subscription)objB;
        return subA.getClient().compareTo(subB.getClient());
    }

    /**
     * Only the ids are compared; a larger id counts as newer.
     */
    public boolean isNewerThan( Subscription sub ) {
        return ( this.id > sub.id );
    }

}
