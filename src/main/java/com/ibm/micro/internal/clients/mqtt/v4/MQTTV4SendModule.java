/*
 * Sends v4 flows to the client: the replies the receive module builds and the messages its
 * sessions deliver. A v4 client's messages reach it through its sessions' consumers (see
 * MessageDispatcherProvider), not through the client's own queue, so there is no queue to drain
 * and nothing to retry here; handleSend(MQTTMessage) turns one flow into a packet for the module
 * below.
 */
package com.ibm.micro.internal.clients.mqtt.v4;

import com.ibm.micro.internal.clients.mqtt.MQTTSendModule;
import com.ibm.micro.internal.clients.mqtt.PayloadTraceHelper;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * Send module handling v4 messages sent to the client
 *
 */
public class MQTTV4SendModule extends MQTTSendModule
{
	/**
	 * Sends one flow down the stack.
	 * @return true if the flow could not be sent
	 */
	public boolean handleSend(MQTTMessage mqttFlow)
	{
		try
		{
			Packet p = new Packet();
			p.addHeader(mqttFlow.getHeader());
			MqttPayload mqttpl = mqttFlow.getPayload();
			if (mqttpl != null)
			{
				p.setPayload(mqttpl.payload);
				p.setOffset(mqttpl.offset);
			}

			// trace the outgoing flow, including its payload at dump level
			byte traceLevel = trace.getTraceLevel();
			if ((traceLevel & 0x40) == 64)
			{
				trace.traceManyArgs((byte) 64, this, (short) 10019,
					new Object[] {MQTTMessage.MESSAGE_TYPES[mqttFlow.getMessageType()],
						clientId, new Integer(mqttFlow.getMessageID()), new Integer(0),
						PayloadTraceHelper.getLength(mqttpl), PayloadTraceHelper.format(mqttpl)});
			}
			else if ((traceLevel & 8) == 8)
			{
				trace.traceFourArgs((byte) 8, this, (short) 10018,
					MQTTMessage.MESSAGE_TYPES[mqttFlow.getMessageType()],
					clientId, new Integer(mqttFlow.getMessageID()), new Integer(0));
			}

			dispatcher.dispatchSend(downModule, parentModule, p);
			return false;
		}
		catch (RuntimeException e)
		{
			log.ffdc(1709L, new Object[] {clientId, MQTTMessage.MESSAGE_TYPES[mqttFlow.getMessageType()],
					new Integer(mqttFlow.getMessageID()), "0"}, e, false);
			return true;
		}
	}

	/**
	 * Nothing waits on the client's own queue for a v4 client.
	 */
	public void messageAvailable(String queueName)
	{
	}

	/**
	 * Nothing waits on the client's own queue for a v4 client.
	 */
	protected void handleSend()
	{
	}

	/**
	 * Nothing waits for an acknowledgement to be sent again: a v4 client names what it received in
	 * its confirm.
	 */
	protected void handleRetry()
	{
	}

	/**
	 * Sessions start delivering when the client sends START; there is nothing to start here.
	 */
	public void startSending()
	{
	}

	/**
	 * Runs work for the client's sessions on the dispatcher of the protocol module, so it never
	 * overlaps the handling of the client's own packets.
	 * @return the timer's ID
	 */
	protected int addTimer(int timeout, Runnable work)
	{
		return dispatcher.addTimer(timeout, false, parentModule, work);
	}

	/**
	 * Runs the work addTimer was given, while the client is connected.
	 */
	protected void handleTimeOut(Object token)
	{
		if (token instanceof Runnable)
		{
			if (sending)
			{
				((Runnable)token).run();
			}
		}
		else
		{
			super.handleTimeOut(token);
		}
	}
}
