/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: NACK (type 13): the negative answer to a request, carrying its message ID and\n * type and a reason code.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * NACK: answers the request with the same message ID; MQTT_REQUEST_TYPE is its type and
 * MQTT_REASON_CODE the reason, for example 4 too big, 6 not authorised, 100 no session, 101 no
 * consumer or resource, 102 unsupported, 202 connect or decode failure, 204 login failed, 300 send
 * failed, 400 commit failed, 500 exists, 501 create failed, 600 delete failed, 700 start failed,
 * 800 quiescing, 900 get failed, 1000 rollback failed, 1100 stop failed, 1200 unknown control.
 */
public class MQTTNack extends MQTTMessage
{
	/**
	 * A NACK answering a request with a reason code.
	 */
	public MQTTNack(MQTTMessage request, short reasonCode)
	{
		super(NACK);
		setMessageID(request.getMessageID());
		headerProperties.put(REQUEST_TYPE, new MQTTTypedAttribute(REQUEST_TYPE, request.getMessageType()));
		headerProperties.put(REASON_CODE, new MQTTTypedAttribute(REASON_CODE, reasonCode));
	}

	public MQTTNack(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	/** The type of the request answered; 0 when not given */
	public byte getRequestType()
	{
		return getByte(REQUEST_TYPE, (byte) 0);
	}

	/** The reason code; 0 when not given */
	public short getReasonCode()
	{
		return getShort(REASON_CODE, (short) 0);
	}
}
