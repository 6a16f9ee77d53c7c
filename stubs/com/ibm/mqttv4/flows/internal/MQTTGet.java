/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: GET (type 4): the client asks a consumer of a session for messages.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

/**
 * GET: messages for the consumer whose ID is the resource ID, in the session of the session ID,
 * with the options of its context (MQTT_GET_COPY, MQTT_GET_COUNT, MQTT_GET_TIMEOUT, MQTT_GET_ALL).
 */
public class MQTTGet extends MQTTMessage
{
	/** Read from the table when decoded; written back into it by getHeader */
	private MQTTGetContext context;

	public MQTTGet()
	{
		super(GET);
		context = new MQTTGetContext();
	}

	public MQTTGet(MqttPayload frame) throws MQTTException
	{
		super(frame);
		context = new MQTTGetContext();
		context.setCopy(getBoolean(GET_COPY, false));
		if (headerProperties.containsKey(GET_COUNT))
		{
			context.setMessagesToRetrieve(getInt(GET_COUNT, 1));
		}
		context.setTimeout(getLong(GET_TIMEOUT, 0));
		context.setAll(getBoolean(GET_ALL, false));
	}

	/** The options; the same object on every call */
	public MQTTGetContext getContext()
	{
		return context;
	}

	public void setContext(MQTTGetContext context)
	{
		this.context = context;
	}

	protected void writeFields()
	{
		headerProperties.put(GET_COPY, new MQTTTypedAttribute(GET_COPY, context.isCopy()));
		if (context.isMessagesToRetrieveSet())
		{
			headerProperties.put(GET_COUNT, new MQTTTypedAttribute(GET_COUNT, context.getMessagesToRetrieve(), false));
		}
		else
		{
			headerProperties.remove(GET_COUNT);
		}
		headerProperties.put(GET_TIMEOUT, new MQTTTypedAttribute(GET_TIMEOUT, context.getTimeout()));
		headerProperties.put(GET_ALL, new MQTTTypedAttribute(GET_ALL, context.isAll()));
	}
}
