package com.ibm.micro.internal.bridge.connection.jms.common;

import java.io.Serializable;

/**
 * The send state stored in the broker with a QoS 2 message while it is sent: the flag the
 * sync-queue message carries once the send has been committed.
 */
public class JMSState implements Serializable {
	private static final long serialVersionUID = 200L;

	private boolean msgState;

	public JMSState(boolean msgState) {
		this.msgState = msgState;
	}

	public boolean getMsgState() {
		return msgState;
	}
}
