/*
 * The failure the bridge, its pipes, connectors and transformations report: a message number of
 * the bridge's message catalogue with its inserts, or a plain text.
 */
package com.ibm.micro.bridge.transformation;

import com.ibm.micro.eventlog.common.IComponentLog;

/**
 * A bridge failure identified by a message number of the bridge's catalogue.
 */
public class BridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	/** message number, 0 for an exception made from a text */
	private long msgId = 0;

	/** inserts of the message, or null */
	private Object[] inserts = null;

	/** text set by setMessage, or given to the constructor */
	private String message = null;

	public BridgeException(long msgId) {
		this(msgId, null);
	}

	public BridgeException(long msgId, Object[] inserts) {
		super();
		this.msgId = msgId;
		this.inserts = inserts;
	}

	public BridgeException(String message) {
		super(message);
		this.message = message;
	}

	public long getMsgId() {
		return msgId;
	}

	public Object[] getInserts() {
		return inserts;
	}

	/**
	 * Sets the text of this exception from the log's catalogue.
	 * @param log the log whose catalogue holds the message
	 */
	public void setMessage(IComponentLog log) {
		if (log != null && msgId != 0) {
			message = log.formatMessage(msgId, inserts);
		}
	}

	/**
	 * @return the text set from the catalogue or given, else the number and the inserts
	 */
	public String getMessage() {
		if (message != null) {
			return message;
		}
		StringBuffer sb = new StringBuffer(String.valueOf(msgId));
		if (inserts != null) {
			for (int i = 0; i < inserts.length; i++) {
				sb.append(i == 0 ? " " : ", ").append(inserts[i]);
			}
		}
		return sb.toString();
	}
}
