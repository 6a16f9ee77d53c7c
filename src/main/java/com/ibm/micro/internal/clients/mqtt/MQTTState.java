package com.ibm.micro.internal.clients.mqtt;

import java.io.Serializable;

/**
 * The send state of a flow that waits for its acknowledgement: its message
 * id, and whether it has been marked to be sent again as a duplicate.
 */
public class MQTTState implements Serializable {
	private static final long serialVersionUID = 200L;

	private int msgId;
	private boolean retrying = false;

	public MQTTState(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	public boolean isRetrying() {
		return retrying;
	}

	public void setRetrying() {
		retrying = true;
	}
}
