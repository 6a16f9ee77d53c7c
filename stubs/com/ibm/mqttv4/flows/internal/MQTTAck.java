/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: ACK (type 12): the positive answer to a request, carrying its message ID and type.\n * A client also sends an ACK (see MQTTExtendedAck) to release the next asynchronous message.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * ACK: answers the request with the same message ID; MQTT_REQUEST_TYPE is the type of that
 * request. Session and resource IDs are not copied from the request; the sender sets them.
 */
public class MQTTAck extends MQTTMessage
{
	/**
	 * An ACK answering a request.
	 */
	public MQTTAck(MQTTMessage request)
	{
		super(ACK);
		setMessageID(request.getMessageID());
		headerProperties.put(REQUEST_TYPE, new MQTTTypedAttribute(REQUEST_TYPE, request.getMessageType()));
	}

	public MQTTAck(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	/** The type of the request answered; 0 when not given */
	public byte getRequestType()
	{
		return getByte(REQUEST_TYPE, (byte) 0);
	}
}
