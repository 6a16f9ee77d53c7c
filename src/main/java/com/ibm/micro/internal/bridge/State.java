package com.ibm.micro.internal.bridge;

import java.io.Serializable;

/**
 * The send state an earlier connector stored with a QoS 2 message in the broker: it holds no
 * flag, so on recovery only a sync-queue message's presence tells whether the send completed.
 */
public class State implements Serializable {
	private static final long serialVersionUID = 200L;
}
