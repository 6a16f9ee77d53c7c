package com.ibm.micro.internal.bridge;

import com.ibm.micro.internal.config.BrokerPreferences;

/**
 * The status messages of one direction of a pipe, read from its "notification" node: the topic,
 * quality of service and retain flag they are published with, and the texts sent when the pipe
 * connects, loses its connection, or disconnects cleanly.
 */
public class NotificationSettings {

	private String topic;
	private int qos;
	private boolean retain;
	private String connectedMessage;
	private String disconnectedMessage;
	private String cleanDisconnectedMessage;

	public NotificationSettings(BrokerPreferences prefs) {
		topic = prefs.get("topic", "Status/Bridge");
		qos = Integer.parseInt(prefs.get("qos", "0"));
		retain = "true".equals(prefs.get("retain", "true"));
		connectedMessage = prefs.get("connect.message", null);
		disconnectedMessage = prefs.get("disconnect.message", null);
		cleanDisconnectedMessage = prefs.get("clean.disconnect.message", null);
	}

	public String getTopic() {
		return topic;
	}

	public int getQos() {
		return qos;
	}

	public boolean getRetain() {
		return retain;
	}

	public String getConnectedMessage() {
		return connectedMessage;
	}

	public String getDisconnectedMessage() {
		return disconnectedMessage;
	}

	public String getCleanDisconnectedMessage() {
		return cleanDisconnectedMessage;
	}
}
