package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

/**
 * Notification messages are sent to MQTT endpoints identifying state changes.
 * Clients interested in this state information should first subscribe to the
 * topics referenced in this API before connecting up using {@link Pipe#start()}.
 * 
 */
public interface NotificationDefinition {
	/**
	 * By default, notification messages sent to a topic are retained.
	 */
	public static final String DEFAULT_RETAIN = "true";
	
	/**
	 * By default, notifications are sent at the most efficient quality of
	 * service (QoS).
	 */
	public static final int DEFAULT_QOS = 0;	
	
	/**
	 * Default value for the topic name:
	 * Status/Bridge/{pipe-name}, where pipe-name is the name of the pipe.
	 */
	public static final String DEFAULT_TOPIC = "Status/Bridge";	
	
	/**
	 * Gets the message to be published when a Pipe is cleanly disconnected. This
	 * should not occur in normal operation.
	 * 
	 */
	public String getCleanDisconnectedMessage() throws AdminException,
			InvalidParameterException;

	/**
	 * Get the message to be published when a Pipe has successfully connected up.
	 * 
	 */
	public String getConnectedMessage() throws AdminException,
			InvalidParameterException;

	/**
	 * Get the message to be published when a Pipe is disconnected and is now in
	 * a retry loop.
	 * 
	 */
	public String getDisconnectedMessage() throws AdminException,
			InvalidParameterException;

	/**
	 * Change the appearance of the clean disconnected message. This message is
	 * published when a pipe cleanly disconnects - a state that usually results
	 * from the pipe being administratively stopped.
	 * 
	 */
	public void setCleanDisconnectedMessage(String payload) throws AdminException,
			InvalidParameterException;

	/**
	 * Set the message published when the pipe has connected up successfully.
	 * 
	 */
	public void setConnectedMessage(String payload) throws AdminException,
			InvalidParameterException;

	/**
	 * Set the message published when the pipe has been disconnected
	 * unexpectedly.
	 * 
	 */
	public void setDisconnectedMessage(String payload) throws AdminException,
			InvalidParameterException;
	
	/**
	 * Get the name of this notification.
	 */
	public String getName();

	/**
	 * Sets the quality of service (QoS) with which the notification message is
	 * sent.
	 * 
	 */
	public void setQos(int qos) throws AdminException, InvalidParameterException;

	/**
	 * Returns the quality of service (QoS) which the notification message is sent.
	 * 
	 */
	public int getQos();

	
	/**
	 * Sets the topic to which notifications are published.
	 * 
	 */
	public void setTopic(String name) throws AdminException, InvalidParameterException;

	/**
	 * Returns the topic to which notifications are published.
	 * 
	 */	
	public String getTopic() throws AdminException;

	/**
	 * Sets the retain value for notification messages.
	 * 
	 */
	public void setRetain(String retain) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns the retain value for notification messages.
	 * 
	 */	
	public String getRetain();

}
