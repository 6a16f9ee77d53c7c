/*
 * Holds a bridge status notification as named properties: the topic it publishes on and messages
 * for connect, disconnect and clean disconnect. Retain and QoS are read with defaults.
 * PipeDefinitionImpl calls validate before it stores these settings, so they are only stored when
 * at least one of the three messages is set.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.NotificationDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class NotificationDefinitionImpl extends SharedBridgeProperties implements NotificationDefinition{

	private static final String TOPIC = "topic";
	private static final String DEFAULT_QOS_STRING = "0";
	private static final String CONNECT_MSG = "connect.message";
	private static final String DISCONNECT_MSG = "disconnect.message";
	private static final String CLEAN_DISCONNECT_MSG = "clean.disconnect.message";	
	
	public NotificationDefinitionImpl(String name) throws AdminException {
		super(name);
	}
	
	protected NotificationDefinitionImpl(AdminProperties p) {
		super(p);
	}

	public String getTopic() {
		// Falls back to Status/Bridge when no topic is stored.
		return getProperty(TOPIC, "Status/Bridge");
	}

	public void setTopic(String topic) throws AdminException {
		setProperty(TOPIC, topic);
	}
	
	/**
	 * Each message getter that throws raises the count and appends its key name with a trailing
	 * space. Validation fails only when all three are missing; with just connect.message set, the
	 * count ends at 2 and control passes to the parent.
	 */
	protected AdminRequest validate() throws AdminException {
		int notSet = 0;
		String notset = "";
		try {
			getCleanDisconnectedMessage();
		} catch (AdminException ae) {
			notSet ++;
			notset = notset + CLEAN_DISCONNECT_MSG + " ";
		}
		try {
			getConnectedMessage();
		} catch (AdminException ae) {
			notSet ++;
			notset = notset + CONNECT_MSG + " ";
		}
		try {
			getDisconnectedMessage();
		} catch (AdminException ae) {
			notSet ++;
			notset = notset + DISCONNECT_MSG + " ";
		}
		
		if (notSet == 3) {
			throw new InvalidParameterException(BridgeImpl.PROPERTY_REQUIRED + notset);
		}
		return super.validate();
	}

	public String getCleanDisconnectedMessage() throws AdminException {
		return getProperty(CLEAN_DISCONNECT_MSG);
	}

	public String getConnectedMessage() throws AdminException {
		return getProperty(CONNECT_MSG);
	}

	public String getDisconnectedMessage() throws AdminException {
		return getProperty(DISCONNECT_MSG);
	}

	public void setCleanDisconnectedMessage(String msg) throws AdminException {
			setProperty(CLEAN_DISCONNECT_MSG, msg);
	}

	public void setConnectedMessage(String msg) throws AdminException {
		setProperty( CONNECT_MSG , msg);

	}

	public void setDisconnectedMessage(String msg) throws AdminException {
		setProperty(DISCONNECT_MSG, msg);

	}

	public String getRetain() {
		return getRetain("true");
	}

	/**
	 * Reads QoS with a default of "0"; if the stored value cannot be read, the method returns 0
	 * instead of throwing.
	 */
	public int getQos() {
		try {
			return getQos(DEFAULT_QOS_STRING);
		} catch (AdminException e) {
			return 0;
		}
	}

}
