/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: CONTROL (type 14): a connection-level command chosen by a control type (1 = clear\n * the rolled-back session IDs the broker keeps for the client).
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * CONTROL: a command chosen by getControlType() (MQTT_CONTROL_TYPE, 0 when absent).
 */
public class MQTTControl extends MQTTMessage
{
	/** Clear the rolled-back session IDs held for the client */
	public static final byte CLEAR_ROLLED_BACK_SESSIONS = 1;

	public MQTTControl()
	{
		super(CONTROL);
	}

	public MQTTControl(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	public byte getControlType()
	{
		return getByte(CONTROL_TYPE, (byte) 0);
	}

	public void setControlType(byte controlType)
	{
		headerProperties.put(CONTROL_TYPE, new MQTTTypedAttribute(CONTROL_TYPE, controlType));
	}
}
