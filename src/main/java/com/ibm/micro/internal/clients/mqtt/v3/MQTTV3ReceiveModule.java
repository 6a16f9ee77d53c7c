package com.ibm.micro.internal.clients.mqtt.v3;

import com.ibm.micro.internal.clients.mqtt.MQTTPersistedFlow;
import com.ibm.micro.internal.clients.mqtt.MQTTReceiveModule;
import com.ibm.micro.internal.clients.mqtt.PayloadTraceHelper;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageState;
import com.ibm.micro.spi.ObjectMessage;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.Subscription;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttcore.internal.MQTTAck;
import com.ibm.mqttcore.internal.MQTTConnack;
import com.ibm.mqttcore.internal.MQTTConnect;
import com.ibm.mqttcore.internal.MQTTDisconnect;
import com.ibm.mqttcore.internal.MQTTException;
import com.ibm.mqttcore.internal.MQTTMessage;
import com.ibm.mqttcore.internal.MQTTPingReq;
import com.ibm.mqttcore.internal.MQTTPingResp;
import com.ibm.mqttcore.internal.MQTTPubRec;
import com.ibm.mqttcore.internal.MQTTPubRel;
import com.ibm.mqttcore.internal.MQTTPublish;
import com.ibm.mqttcore.internal.MQTTSuback;
import com.ibm.mqttcore.internal.MQTTSubscribe;
import com.ibm.mqttcore.internal.MQTTUnsubscribe;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.security.access.AuthorizationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.security.auth.login.LoginException;

public class MQTTV3ReceiveModule extends MQTTReceiveModule
{
	public MQTTV3ReceiveModule()		
	{
		super();
		sendModule = new MQTTV3SendModule();
	}

	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException	
	{
		MQTTMessage response = null;
		boolean inerror = false;
		boolean stopModuleInError = true;
		MqttPayload buffer = new MqttPayload(packet.getRawPayloadRef(), packet.getOffset());
		byte msgType = 0;
		// Every incoming packet counts as keepalive activity, including ones that are later
		// rejected or discarded.
		lastKeptAlive = System.currentTimeMillis();
		try
		{
			// The message type is the top four bits of the first header byte. For example, 0x30
			// shifts down to 3, which is PUBLISH.
			msgType = (byte)((buffer.payload[buffer.offset] >>> 4)&0x0F);

			// Before a CONNECT succeeds, broker is null, so any other packet type is rejected here
			// instead of failing later with a null broker.
			if(broker == null && msgType != 1)
			{
				// Every other packet must follow a CONNECT
				throw new MQTTException(1758, new Object[] {protocolStack.toString()});
			}

			// Check there's a connection to the broker and therefore that 
			// everything is operating as expected.
			// If not, discard the packet for now
			if(broker != null && !broker.isConnected())
			{
				return;
			}

			boolean msgTooBig = false;
			if((buffer.payload.length - buffer.offset) > maxMessageSize)
			{
				msgTooBig = true;

				// Only every 500th oversized packet is logged. The counter is reset to 0 and then
				// incremented, so the 1st, 501st, 1001st and so on are logged.
				if(numLargeMessages%500==0)
				{ 
					log.error(1761, new Object[] {clientId, MQTTMessage.MSG_TYPES[msgType], Integer.toString(maxMessageSize), 
							 Integer.toString(buffer.payload.length-buffer.offset)});
					numLargeMessages=0;
				}
				numLargeMessages++;
			}

			// Process the packet based on the msgType
			switch(msgType)
			{
				// CONNECT - Connect has to be specially handled
				//           It needs to return a CONNACK when it succeeds *and* when
				//           it fails. So we catch exceptions to avoid having the 
				//           framework send back an exception message and ensure that
				// 			 the CONNECT is processed *before* the CONNACK is sent back
				case 1:
				{
					try
					{
						MQTTConnect mqttConnect = new MQTTConnect(buffer);
						// The CONNECT is still parsed before this check so that the CONNACK below
						// can be built. An oversized CONNECT is refused with return code 3.
						if(msgTooBig)
                        {
                            throw new MQTTException(3, null);
                        }
						try
                        {
                            receive(mqttConnect);
                        }
                        catch(MQTTException mqttnre)
                        {
                            // Any failure inside receive(MQTTConnect) becomes return code 3. The
                            // original exception rides along as the cause and is rethrown after
                            // the CONNACK has been sent.
                            throw new MQTTException(3, null, mqttnre);
                        }

						// Successful connection is provided the ClientID if completed successfully
						log.info(1756, new Object[] {clientId, protocolStack.toString(), protocolStack.getPeerAddr()});
					}
					catch(MQTTException mqttnre)
					{
						// Connection failed for some reason - respond with a corresponding CONNACK
						// and ensure the connect exception is sent back to the peer.
						MQTTConnack connack = new MQTTConnack((byte)mqttnre.getMsgId());
						Packet p = new Packet();
						p.addHeader(connack.getHeader());

						// Send the CONNACK directly back to the peer
						trace.traceTwoArgs((byte)1, this, (short)10015, clientId, new Byte(connack.getConnackReturnCode()));
						// The CONNACK goes straight to the peer, not through the broker queue,
						// because a failed connect may have no broker connection.
						dispatcher.dispatchSend(downModule, parentModule, p);

						// Fail the connection
						if(mqttnre.getCause() instanceof MQTTException)
						{
							// The wrapped cause is rethrown so the outer handler logs the real
							// reason and stops the module.
							throw (MQTTException)mqttnre.getCause();
						}
						else
						{
							MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[1], new Integer(0)}, mqttnre.getCause());
							mqtte.initCause(mqttnre.getCause());
							throw mqtte;
						}
					}
					break;
				}

				// PUBLISH
				case 3:
				{
					MQTTPublish mqttPublish = new MQTTPublish(buffer);

					// Messages larger than the specified length are treated as no-ops
					if(!msgTooBig)
                    {
                        response = receive(mqttPublish);
                    }
                    else
                    {
                        // Send back an appropriate ACK-type message to the client.
                        switch(mqttPublish.getQoS())
                        {
                            case 1: // QoS 1:
                                response=new MQTTAck((byte)4,mqttPublish.getMsgId());
                                break;
                            case 2: // QoS 2:
                                response=new MQTTPubRec(mqttPublish.getMsgId());
                                break;
                        }
                    }
					break;
				}

				// PUBACK / PUBCOMP
				case 4:
				case 7:
				{
					MQTTAck mqttAck = new MQTTAck(buffer);
					receive(mqttAck);
					break;
				}

				// PUBREC
				case 5:
				{
					MQTTPubRec mqttPubrec = new MQTTPubRec(buffer);
					receive(mqttPubrec);
					break;
				}

				// PUBREL
				case 6:
				{
					MQTTPubRel mqttPubrel = new MQTTPubRel(buffer);
					response = receive(mqttPubrel);
					break;
				}
				
				// SUBSCRIBE
				case 8:
				{
					MQTTSubscribe mqttSubscribe = new MQTTSubscribe(buffer);

					// Messages larger than the specified length are treated as no-ops
					if(!msgTooBig)
                    {
                        receive(mqttSubscribe);
                    }
                    else
                    {
                        // Answer with a SUBACK granting QoS 0 for every topic
                        byte replyQoS[] = new byte[mqttSubscribe.getNumTopics()];
                        for(int i = 0; i < replyQoS.length; i++)
                        {
                            replyQoS[i] = 0;
                        }
                        response = new MQTTSuback(mqttSubscribe.getMsgId(), replyQoS);
                    }
					break;
				}

				// UNSUBSCRIBE
				case 10:
				{
					MQTTUnsubscribe mqttUnsubscribe = new MQTTUnsubscribe(buffer);
					response = receive(mqttUnsubscribe);
					break;
				}

				// PINGREQ
				case 12:
				{
					MQTTPingReq mqttPingreq = new MQTTPingReq(buffer);
					response = receive(mqttPingreq);
					break;
				}

				// PINGRESP - discarded
				case 13:
				break;

				// DISCONNECT - Unexpected clean disconnect can result in this
				case 14:
				{
					MQTTDisconnect mqttDisconnect = new MQTTDisconnect(buffer);
					receive(mqttDisconnect);
					// After a DISCONNECT the module is stopped directly, even though no error
					// occurred.
					parentModule.stopModule();
					log.info(1757, new Object[] {clientId});
					break;
				}

				// Specified protocol type not supported
				default:
				{
					traceUnrecognizedPacket(msgType, buffer);
					throw new MQTTException(1703, new Object[] {clientId,"3",new Byte(msgType)});
				}
			}
			// Broker work done for this packet is committed only when the switch completes without
			// an exception. On error, the inerror path backs it out instead.
			broker.commit(true);
		}
		catch(QueueFullException qfe)
		{
			// Don't trash the connection as a result of this
			inerror = true;
			// A full queue backs out this packet's work but keeps the connection open.
			stopModuleInError = false;
		}
		catch(MQTTException mqttnre)
		{
			inerror = true;
			Object[] inserts = mqttnre.getInserts();
			// clientId replaces the first insert because the exception may have been built before
			// clientId was known.
			inserts[0] = clientId;
			if(mqttnre.getCause() instanceof LoginException)
			{
				log.warning(1759, new Object[] {clientId});
			}
			else if(mqttnre.getCause() != null)
			{
				log.ffdc(mqttnre.getMsgId(), inserts, mqttnre.getCause(), false);
			}
			else
			{
				log.error(mqttnre.getMsgId(), inserts);
			}
		}
		catch(Throwable t)
		{
			inerror = true;
			traceBadPacket(MQTTMessage.MSG_TYPES[msgType], buffer, t);
			log.ffdc(t, true);
		}

		// Something went wrong, or this module gets no response message
		if(inerror)
		{
			// Backout any messages that were destined to this subscriber
			try
			{
				if(broker!=null) broker.backout(true);
			}
			catch(BrokerComponentException bce)
			{
				log.ffdc(bce, true);
			}
		}
		else if(response != null)
		{
			// A failure to send the direct response is handled like any other error and stops the
			// module.
			try
			{
				// Send back a response message
				Packet p = new Packet();
				p.addHeader(response.getHeader());
				MqttPayload payload = response.getPayload();
				if(payload != null)
				{
					p.setPayload(payload.payload);
					p.setOffset(payload.offset);
				}
				dispatcher.dispatchSend(downModule, parentModule, p);
			}
			catch(MQTTException mqtte)
			{
				log.error(mqtte.getMsgId(), mqtte.getInserts(), mqtte.getCause());
				inerror = true;
			}
		}

		// If all was well above, then there's nothing left to do
		// Otherwise, kill the parentModule
		if(inerror && stopModuleInError)
		{
			parentModule.stopModule();
		}
		else
		{
			inerror = false;
			stopModuleInError = true;
		}
	}

	// ACK
	public void receive(MQTTAck mqttack) throws MQTTException
	{
		trace.traceThreeArgs((byte)8, this, (short)10003, MQTTMessage.MSG_TYPES[mqttack.getMsgType()], clientId, new Integer(mqttack.getMsgId()));
		((MQTTV3SendModule)sendModule).handleAck(new com.ibm.mqttv3.internal.MQTTAck(new MqttPayload(mqttack.getHeader(), 0)));
	}

	// CONNECT
	public void receive(MQTTConnect connect) throws MQTTException
	{
		try
		{
			// Strip any credentials supplied in the client identifier before tracing it
			String tracedClientId = connect.getClientId();
			// The client identifier may carry a user name and password after a colon. Only the
			// part before the first colon is traced. For example, "dev1:user:pw" is traced as
			// "dev1".
			if(tracedClientId != null && tracedClientId.indexOf(':') >= 0)
			{
				tracedClientId = tracedClientId.substring(0, tracedClientId.indexOf(':'));
			}
			trace.traceManyArgs((byte)8, this, (short)10004, new Object[] {
							MQTTMessage.MSG_TYPES[connect.getMsgType()],
							tracedClientId,
							new Integer(connect.getMsgId()),
							connect.getProtocolName(),
							new Byte(connect.getProtocolVersion()),
							new Integer(connect.getKeepaliveInterval()),
							new Boolean(connect.isCleanSession()),
							connect.getWillTopic(),
							new Integer(connect.getWillQoS())});

			// broker should only be null for first connect attempt
			if(broker != null)
			{
				// A second CONNECT on the same connection is an error.
				throw new MQTTException(1710, new Object[] {clientId});
			}

			// If this is the first attempt, setup the broker connection and remember details
			// of the potentially required will message
			String tmpId = connect.getClientId();
			//Extract the clientId in case user provides username and password
			//1) tmpId = "ClientId"
			//2) tmpId="username:password" treat username as clientId and pw as actual user password
			//3) tmpid="ClntId:username:password"
			String[] parts = tmpId.split(":");
			StackParameters p = parentModule.getStack().getParameters();
			char[] pw=null;
			String name=null;
			// split drops trailing empty strings. "id:" gives one part, so clientId is the whole
			// "id:". "a:b:c:d" gives four parts and also falls to the default, so the full string
			// becomes clientId with no name or password.
			switch(parts.length)
			{
				case 2://user.pw
					clientId=parts[0];
					name=clientId;
					pw=parts[1].toCharArray();
					break;
				case 3://  client:user:pw
					clientId=parts[0];
					name=parts[1];
					pw=parts[2].toCharArray();
					break;
				default://clientId
					clientId=tmpId;
			}

			// The name and password are merged into the stack parameters before the broker
			// connection is created from those same parameters. In the default case both are null.
			p.mergeParams("clientname", name);
			p.mergeParams("clientpasswd", pw);
			broker = clientManager.createBrokerConnection(parentModule.getStack().getParameters());
			// The session is durable exactly when the client did not ask for a clean session.
			broker.clientConnected(clientId, stackManager, connect.getProtocolName(), (new Byte(connect.getProtocolVersion())).toString(), !connect.isCleanSession(), true);
			stackManager.clientConnected(clientId, parentModule, listenerName);
			// The timer fires after the interval plus a grace of half the interval, with the grace
			// capped at 60 s. For example, a 60 s keepalive gives 60000 + 30000 = 90000 ms. A 200
			// s keepalive gives 200000 + 60000 = 260000 ms. A keepalive of 0 sets no timer.
			kaIntervalMillis = connect.getKeepaliveInterval()*1000;
			if(kaIntervalMillis > 0)
			{
				kaGraceMillis = connect.getKeepaliveInterval()*500;
				kaGraceMillis = Math.min(kaGraceMillis, 60000);
				kaTimerId = dispatcher.addTimer(kaIntervalMillis+kaGraceMillis, true, parentModule, "KA");
			}

			if(connect.hasWill())
			{
				PayloadBuffer lwtPayload = new PayloadBuffer(connect.getWillMessage().payload, connect.getWillMessage().offset);
				lwt = new LastWillAndTestament(connect.getWillTopic(),
											   lwtPayload,
											   connect.getWillQoS(),
											   connect.isWillRetained());
			}

			// Inform the peer that the connect succeeded
			MQTTConnack connack = new MQTTConnack((byte)0);

			// Wrap the flow in an message
			MQTTPersistedFlow bConnack =
				new MQTTPersistedFlow(
									  connack.getMsgId(),
									  connack.getHeader(),
									  connack.getPayload());

			// Place the flow wrapper into the ObjectMessage
			ObjectMessage queuedConnack = broker.createObjectMessage(clientId, 0, -1, bConnack);
			// The CONNACK is queued and committed before sending starts. This puts it on the queue
			// before any flow that startSending can deliver.
			broker.putToDefaultQueue(queuedConnack);
			broker.commit(true);

			sendModule.startSending(clientId, broker);
		}
		catch(BrokerComponentException bce)
		{
			MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[1], new Integer(0)}, bce.getCause());
			if(bce.getCause() == null)
			{
				mqtte.initCause(bce);
			}
			throw mqtte;
		}
	}

	// DISCONNECT
	public void receive(MQTTDisconnect disconnect) throws MQTTException
	{
		disconnectClient();
	}

	// PINGREQ
	public MQTTMessage receive(MQTTPingReq pingreq)		
	{
		trace.traceThreeArgs((byte)8, this, (short)10006, MQTTMessage.MSG_TYPES[pingreq.getMsgType()], clientId, new Integer(pingreq.getMsgId()));
		MQTTPingResp pingresp = new MQTTPingResp();
		return pingresp;
	}

	// PUBLISH
	public MQTTMessage receive(MQTTPublish publication) throws	QueueFullException, MQTTException
	{
		byte traceLevel = trace.getTraceLevel();

		// Trace bit 0x40 selects the detailed record including the payload. Otherwise bit 8
		// selects the summary record.
		if((traceLevel&0x40) == 64)
		{
			MqttPayload payload = publication.getPayload();
			trace.traceManyArgs((byte)64, this, (short)10008,
				new Object[] {MQTTMessage.MSG_TYPES[publication.getMsgType()],
						  clientId,
						  new Integer(publication.getMsgId()),
						  new Integer(publication.getQoS()),
						  publication.getTopic(),
						  new Boolean(publication.isRetained()),
						  new Boolean(publication.isDuplicate()),
						  PayloadTraceHelper.getLength(payload),
						  PayloadTraceHelper.format(payload)});
		}
		else if((traceLevel&8) == 8)
		{
			trace.traceManyArgs((byte)8, this, (short)10007,
				new Object[] {MQTTMessage.MSG_TYPES[publication.getMsgType()],
						  clientId,
						  new Integer(publication.getMsgId()),
						  new Integer(publication.getQoS()),
						  publication.getTopic(),
						  new Boolean(publication.isRetained()),
						  new Boolean(publication.isDuplicate())});
		}

		MQTTMessage response = null;
		try
		{
			PayloadBuffer pubPayload = new PayloadBuffer(publication.getPayload().payload, publication.getPayload().offset);
			Publication pub = broker.createPublication(clientId, publication.getTopic(), publication.getQoS(), publication.isRetained(), 0, (Hashtable)null, pubPayload);
			switch(publication.getQoS())
			{
				// QoS 0:
				// Publish without acknowledgement
				case 0:
				break;

				// QoS 1:
				// Publish and acknowledge with a PUBACK
				case 1:
				response = new MQTTAck((byte)4,publication.getMsgId());
				break;

				// QoS 2:
				// Handshake only - don't deliver; Advance protocol state machine; Send PUBREC
				case 2:
				// For QoS 2, the publication is parked under its message id as a string and is not
				// published yet. receive(MQTTPubRel) publishes it when the matching PUBREL
				// arrives.
				broker.addReceiveState((new Integer(publication.getMsgId())).toString(), pub, null);
				response = new MQTTPubRec(publication.getMsgId());
				return response;

				// Unknown QoS: nothing is published
				default:
				// An unrecognised QoS value returns null, so nothing is published and nothing is
				// sent back.
				return response;
			}
			broker.publish(pub);
		}
		catch(QueueFullException qfe)
		{
			// Don't trash the connection as a result of this
			throw qfe;
		}
		catch(BrokerComponentException bce)
		{
			// Don't disconnect the client - just log a message and don't deliver the publication
			if(bce.getCause() instanceof AuthorizationException)
			{
				log.warning(1763, new String[] {clientId, publication.getTopic()});

				// An unauthorised publish is still acknowledged according to its QoS, so the
				// client does not retry it. The publication itself is not delivered.
				switch(publication.getQoS())
				{
					// QoS 1:
					case 1:
						response = new MQTTAck((byte)4,publication.getMsgId());
						break;
					// QoS 2:
					case 2:
						response = new MQTTPubRec(publication.getMsgId());
						break;
		
					default:
				}
				return response;
			}
			else
			{
				MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[3], new Integer(publication.getMsgId())});
				mqtte.initCause(bce);
				throw mqtte;
			}
		}
		return response;
	}

	// PUBREC
	public void receive(MQTTPubRec pubrec) throws MQTTException
	{
		trace.traceThreeArgs((byte)8, this, (short)10009, MQTTMessage.MSG_TYPES[pubrec.getMsgType()], clientId, new Integer(pubrec.getMsgId()));
		((MQTTV3SendModule)sendModule).handlePubRec(new com.ibm.mqttv3.internal.MQTTPubRec(new MqttPayload(pubrec.getHeader(), 0)));
	}

	// PUBREL
	public MQTTMessage receive(MQTTPubRel pubrel) throws QueueFullException, MQTTException
	{
		trace.traceThreeArgs((byte)8, this, (short)10010, MQTTMessage.MSG_TYPES[pubrel.getMsgType()], clientId, new Integer(pubrel.getMsgId()));
		MQTTAck pubcomp = null;
		try
		{
			// Removing the state makes a repeated PUBREL for the same id publish nothing.
			MessageState msgState = broker.removeReceiveState((new Integer(pubrel.getMsgId())).toString());
			if(msgState != null)
			{
				broker.publish((Publication)msgState.getMessage());
			}
			// A PUBCOMP is returned even when no state was found for the id.
			pubcomp = new MQTTAck((byte)7, pubrel.getMsgId());
			return pubcomp;
		}
		catch(QueueFullException qfe)
		{
			// Don't trash the connection as a result of this
			throw qfe;
		}
		catch(BrokerComponentException bce)
		{
			MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[6], new Integer(pubrel.getMsgId())});
			mqtte.initCause(bce);
			throw mqtte;
		}
	}

	/**
	 * Joins the topics as "[a, b]". An empty enumeration gives "[]".
	 */
	private String printTopics(Enumeration topics)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		while(topics.hasMoreElements())
		{
			buffer.append(topics.nextElement());
			if(topics.hasMoreElements())
			{
				buffer.append(", ");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

	// SUBSCRIBE
	public void receive(MQTTSubscribe subscribe) throws QueueFullException, MQTTException
	{
		byte traceLevel = trace.getTraceLevel();

		if((traceLevel&0x40) == 64)
		{
			trace.traceManyArgs((byte)64, this, (short)10012, new Object[] {MQTTMessage.MSG_TYPES[subscribe.getMsgType()], clientId, new Integer(subscribe.getMsgId()), new Integer(subscribe.getNumTopics()), new Boolean(subscribe.isDuplicate()), printTopics(subscribe.getTopics())});
		}
		else if((traceLevel&8) == 8)
		{
			trace.traceManyArgs((byte)8, this, (short)10011, new Object[] {MQTTMessage.MSG_TYPES[subscribe.getMsgType()], clientId, new Integer(subscribe.getMsgId()), new Integer(subscribe.getNumTopics()), new Boolean(subscribe.isDuplicate())});
		}

		try
		{
			Enumeration subTopics = subscribe.getTopics();
			Enumeration reqQoS = subscribe.getRequestedQoS();
			int replyQoSOffset = 0;

			// Create an array of bytes for the response
			byte replyQoS[] = new byte[subscribe.getNumTopics()];
			while(subTopics.hasMoreElements())
			{
				String topic = (String)subTopics.nextElement();

				// Quantise the QoS to within the allowed levels
				Byte qos = (Byte)reqQoS.nextElement();
				int iReqQoS = qos.intValue();
				// Requested QoS is clamped to the range 0..2. For example, 3 becomes 2 and -1
				// becomes 0.
				if(iReqQoS > 2)
				{
					iReqQoS = 2;
				}
				else if(iReqQoS < 0)
				{
					iReqQoS = 0;
				}
				// The granted level is recorded before the subscription is attempted.
				replyQoS[replyQoSOffset++] = (byte)iReqQoS;

				String context = null;

				// Subscriptions are durable when the connection is
				boolean durable = broker.isDurableConnection();

				String selector=null;
				Subscription sub = null;
				try
				{
					sub = broker.createSubscription(
												clientId,
												durable,
												topic,
												selector,
												iReqQoS,
												context);
				}
				catch(BrokerComponentException bce)
				{
					// Don't disconnect the client, just don't create the subscription and move on
					if(bce.getCause() != null && bce.getCause() instanceof AuthorizationException)
					{
						log.warning(1764, 
							new String[] {clientId, 
							topic});
						// On an authorisation failure the topic is skipped without a subscription,
						// and the reply keeps the level already stored for it.
						continue;
					}
					else
					{
						throw bce;
					}
				}
				// The SUBACK is queued only after every topic has been handled. Any other broker
				// failure abandons the whole request.
				broker.subscribe(sub);
			}
			// Wrap the SUBACK in a persisted flow
			MQTTSuback suback = new MQTTSuback(subscribe.getMsgId(), replyQoS);
			MQTTPersistedFlow bSuback =
				new MQTTPersistedFlow(
									  suback.getMsgId(),
									  suback.getHeader(),
									  suback.getPayload());

			// Place the flow wrapper into the ObjectMessage
			ObjectMessage queuedSuback = broker.createObjectMessage(clientId, 0, -1, bSuback);
			// The SUBACK goes through the default queue rather than the direct response, so it is
			// ordered behind any deliveries already queued.
			broker.putToDefaultQueue(queuedSuback);
		}
		catch(QueueFullException qfe)
		{
			// Don't trash the connection as a result of this
			throw qfe;
		}
		catch(BrokerComponentException bce)
		{
			MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[8], Integer.toString(subscribe.getMsgId())});
			mqtte.initCause(bce);
			throw mqtte;
		}
		catch(NoSuchElementException nsee)
		{
			// The number of reqQoS didn't match the number of topics
			int numReqQoS = 0;
			Enumeration reqQoS = subscribe.getRequestedQoS();
			while(reqQoS.hasMoreElements())
			{
				numReqQoS++;
				reqQoS.nextElement();
			}
			throw new MQTTException(1699, new Object[] { clientId, 
														 Integer.toString(subscribe.getNumTopics()), 
														 Integer.toString(numReqQoS)});
		}
	}

	// UNSUBSCRIBE
	public MQTTMessage receive(MQTTUnsubscribe unsubscribe) throws MQTTException
	{
		byte traceLevel = trace.getTraceLevel();

		if((traceLevel&0x40) == 64)
		{
			trace.traceManyArgs((byte)64, this, (short)10014, new Object[] {MQTTMessage.MSG_TYPES[unsubscribe.getMsgType()], clientId, new Integer(unsubscribe.getMsgId()), new Integer(unsubscribe.getNumTopics()), new Boolean(unsubscribe.isDuplicate()), printTopics(unsubscribe.getTopics())});
		}
		else if((traceLevel&8) == 8)
		{
			trace.traceManyArgs((byte)8, this, (short)10013, new Object[] {MQTTMessage.MSG_TYPES[unsubscribe.getMsgType()], clientId, new Integer(unsubscribe.getMsgId()), new Integer(unsubscribe.getNumTopics()), new Boolean(unsubscribe.isDuplicate())});
		}

		try
		{
			// Unsubscribe all topics in the list
			Enumeration unsubTopics = unsubscribe.getTopics();
			// Each topic is unsubscribed in turn. A broker failure stops the loop, and any earlier
			// topics stay unsubscribed.
			while(unsubTopics.hasMoreElements())
			{
				String topic = (String)unsubTopics.nextElement();
				Subscription unsub = broker.createUnsubscribe(clientId, topic, null);
				broker.unsubscribe(unsub);
			}
		}
		catch(BrokerComponentException bce)
		{
			MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[10], new Integer(unsubscribe.getMsgId())});
			mqtte.initCause(bce);
			throw mqtte;
		}

		try
		{
			// Message type 11 is UNSUBACK. It is queued to the default queue and the method
			// returns null, so handleReceive sends nothing directly.
			MQTTAck unsuback = new MQTTAck((byte)11, unsubscribe.getMsgId());
			MQTTPersistedFlow bUnsuback =
				new MQTTPersistedFlow(
									  unsuback.getMsgId(),
									  unsuback.getHeader(),
									  unsuback.getPayload());

			// Place the flow wrapper into the ObjectMessage
			ObjectMessage queuedUnsuback = broker.createObjectMessage(clientId, 0, 0, bUnsuback);
			broker.putToDefaultQueue(queuedUnsuback);
			return null;
		}
		catch(BrokerComponentException bce)
		{
			MQTTException mqtte = new MQTTException(1704, new Object[] {clientId, MQTTMessage.MSG_TYPES[10], Integer.toString(unsubscribe.getMsgId())});
			mqtte.initCause(bce);
			throw mqtte;
		}
	}
}
