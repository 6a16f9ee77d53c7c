/*
 * Decodes each packet a v4 client sends, runs the matching broker work and answers with an ack or
 * nack. handleReceive is the single entry point. It reads the message type from the first byte,
 * lets only a connect through before a broker connection exists, decodes the packet and calls the
 * matching receive overload. It then commits the broker transaction and sends the reply through
 * the v4 send module, or backs out and may stop the parent module. Requests whose answer comes
 * back later (stop, get, and consumer, producer and session deletes) are parked in messagesToAck
 * under their message ID until getOriginatingMessage takes them out. The connect overload must
 * succeed first, because it creates the broker connection, keep-alive timer, will, send module
 * state and message dispatcher that every other overload relies on.
 */
package com.ibm.micro.internal.clients.mqtt.v4;

import com.ibm.micro.internal.clients.SecureBrokerConnectionImpl;
import com.ibm.micro.internal.clients.mqtt.MQTTReceiveModule;
import com.ibm.micro.internal.clients.mqtt.PayloadTraceHelper;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.ManagedProperties;
import com.ibm.micro.internal.diagnostics.BrokerException;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.IllegalQueueAccessException;
import com.ibm.micro.spi.LifecycleMessage;
import com.ibm.micro.spi.MessageConsumer;
import com.ibm.micro.spi.MessageProducer;
import com.ibm.micro.spi.QueueFullException;
import com.ibm.micro.spi.QueueInUseException;
import com.ibm.micro.spi.QueueLockedException;
import com.ibm.micro.spi.QueueNotFoundException;
import com.ibm.micro.spi.QueueSizeException;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.micro.spi.Session;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTConfirm;
import com.ibm.mqttv4.flows.internal.MQTTConnect;
import com.ibm.mqttv4.flows.internal.MQTTControl;
import com.ibm.mqttv4.flows.internal.MQTTCreate;
import com.ibm.mqttv4.flows.internal.MQTTDelete;
import com.ibm.mqttv4.flows.internal.MQTTDisconnect;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTNullMessage;
import com.ibm.mqttv4.flows.internal.MQTTSend;
import com.ibm.mqttv4.flows.internal.MQTTStart;
import com.ibm.mqttv4.flows.internal.MQTTStop;
import com.ibm.mqttv4.flows.internal.MQTTUndo;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;
import com.ibm.mqttv4.types.internal.MQTTDestination;
import com.ibm.mqttv4.types.internal.MQTTGetContext;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.security.auth.login.LoginException;

/**
 * Receive module handling v4 messages received from the client
 *
 */
public class MQTTV4ReceiveModule extends MQTTReceiveModule
{
	/**
	 * Pending requests keyed by Integer message ID, each waiting for a reply the broker produces
	 * later. Each entry is added just before the broker call so the later reply can find it, and
	 * removed again if that call fails. A second request with the same ID replaces the first
	 * entry.
	 */
	private Hashtable messagesToAck = new Hashtable();

	/**
	 * Set only after broker.clientConnected succeeds, unlike the inherited clientId, which is
	 * taken from the connect packet as soon as it decodes; getClientID therefore returns null
	 * until a connect has fully gone through.
	 */
	private String clientID = null;

	/**
	 * Typed alias of the inherited sendModule, assigned in the constructor, so v4 replies can be
	 * sent with handleSend without casting each time.
	 */
	private MQTTV4SendModule v4SendModule = null;

	/**
	 * Also the default for clientVersion, so a client that sends no version is handled by
	 * receive(MQTTConfirm) the same way as this version and always gets a confirm ack.
	 */
	public static final String MICROBROKER_2_CLIENT_VERSION = "2.0.0.0";
	/**
	 * Defaults that remain when the connect packet carries no client type or version;
	 * receive(MQTTConnect) overwrites each only when the client supplied it.
	 */
	private String clientType = "IBM_MB_JMS";
	private String clientVersion = MICROBROKER_2_CLIENT_VERSION;

	// indicates if authorisation check was for will topic.
	private boolean isWillAuth = true;	
	
	/**
	 * The send module must exist before any packet is handled, and v4SendModule must point at the
	 * same object so replies and connack go through one sender.
	 */
	public MQTTV4ReceiveModule()
	{
		super();
		sendModule = new MQTTV4SendModule();
		v4SendModule = (MQTTV4SendModule)this.sendModule;
	}

	/**
	 * Traces a received message, including its payload when payload tracing is enabled.
	 */
	private void traceMessage(MQTTMessage message)
	{
		// The payload bit (0x40, which equals 64) is tested first, so when both bits are set only
		// the full trace with the payload length and formatted payload is written. Bit 8 alone
		// gives the header-only trace, and neither bit gives no trace at all.
		final byte traceSetting = trace.getTraceLevel();
		if ((traceSetting & 0x40) == 64)
		{
			MqttPayload payload = message.getPayload();
			trace.traceManyArgs((byte) 64, this, (short) 10001,
					new Object[] {
						MQTTMessage.MESSAGE_TYPES[message.getMessageType()],
							clientId, PayloadTraceHelper.formatHeaderProperties(message.getHeaderProperties()),
							PayloadTraceHelper.getLength(payload), PayloadTraceHelper.format(payload)
					});
		}
		else if ((traceSetting & 8) == 8)
		{
			trace.traceThreeArgs((byte) 8, this, (short) 10000, MQTTMessage.MESSAGE_TYPES[message.getMessageType()],
					clientId, PayloadTraceHelper.formatHeaderProperties(message.getHeaderProperties()));
		}
	}

	/**
	 * Runs the whole life of one inbound packet: check, decode, broker work, then either commit
	 * and reply, or back out. The three flags decide the ending. inerror selects backout instead
	 * of reply, stopModuleInError is cleared only for a full queue, and authFailed skips the
	 * commit while still sending the nack.
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException
	{
		/* set when processing fails and the broker work must be backed out */
		boolean inerror = false;		
		
		/* we'll stop the module if there is an error - unless it affects only the local client */
		boolean stopModuleInError = true;
		
		/* will set to true if any part of the authentication fails */
		boolean authFailed = false;
		
		/* reply to send to the client */
		MQTTMessage mqttReply = null;

		/* Remember the current time for keep alive processing */
		lastKeptAlive = System.currentTimeMillis();

		// The message type is the high four bits of the first byte at the packet offset; for
		// example a first byte of 0x31 shifts right to 3, the send case, and 0xC0 gives 12, the
		// ack case.
		MqttPayload buffer = new MqttPayload(packet.getRawPayloadRef(), packet.getOffset());
		// Starts at 0 so the catch blocks below can still index MESSAGE_TYPES when reading the
		// first byte itself fails.
		byte msgType = 0;
		// Everything up to the commit sits in one try, so any failure in decoding or broker work
		// ends in the shared backout path after the catches.
		try
		{
			// Get the message type
			msgType = (byte)((buffer.payload[buffer.offset]>>>4) & 0x0F);

			// Only a connect is allowed before the broker connection exists
			if (broker == null && msgType != 1)
			{
				// Thrown into the MQTTException catch below, so a client that sends anything but a
				// connect first is logged, and the module is stopped because stopModuleInError is
				// still true.
				throw new MQTTException(1758L, new Object[]{protocolStack.toString()});
			}
			else if (broker != null && !broker.isConnected())
			{
				// A connection that exists but is no longer connected drops the packet silently:
				// no commit, no backout, no reply and no module stop.
				return;
			}
			
			// Computed once before the switch. Most cases still decode the message so that the
			// oversize nack (code 4) can refer to it, while an oversize connect is rejected by
			// throwing instead.
			final boolean msgTooBig = isMessageTooBig(buffer, MQTTMessage.MESSAGE_TYPES[msgType]);			

			switch (msgType)
			{
			// For a disconnect the parent module is stopped before the switch ends, yet the commit
			// below still runs because authFailed stays false, and any ack reply is still handed
			// to the send module afterwards.
			case 2: // disconnect
				MQTTDisconnect mqttDisconnect = new MQTTDisconnect(buffer);
				traceMessage(mqttDisconnect);
				mqttReply = receive(mqttDisconnect);
				parentModule.stopModule();
				log.info(1757L, new Object[]{clientId});
				break;
			case 1: // connect
				// An empty connect until decoded, so a connect that fails to decode is still nacked and rethrown as a connect
				MQTTConnect mqttConnect = new MQTTConnect(new MQTTConnectContext());
				try
				{
					// clientId is taken from the connect context straight after decoding, so the
					// trace, the size rejection and every later log insert name the client.
					mqttConnect = new MQTTConnect(buffer);
					clientId = mqttConnect.getConnectContext().getClientId();
					traceMessage(mqttConnect);
					if (msgTooBig)
					{
						// Caught by the outer catch of this case, where
						// handleGenericDecodeException nacks with code 202 and rethrows because
						// the message is a connect.
						throw new MQTTException(202L, null);
					}
					try
					{
						// On success the connect overload has already sent the connack and
						// committed, so mqttReply stays null and nothing more is sent below.
						receive(mqttConnect);
						logClientConnected();
					}
					catch (MQTTException mqttnre)
					{
						// Login and security failures are reported to the client with nack 204
						// instead of being thrown. authFailed then skips the broker commit, but
						// inerror stays false, so the nack is still sent and the module keeps
						// running until the client acts.
						if (mqttnre.getCause() instanceof LoginException)
						{
							authFailed = true;
							log.warning(1759L, new Object[]{clientId});
							mqttReply = new MQTTNack(mqttConnect, (short) 204);
						}
						else if (mqttnre.getCause() instanceof SecurityException)
						{
							authFailed = true;
							log.warning(1767L, new Object[]{clientId});
							mqttReply = new MQTTNack(mqttConnect, (short) 204);
						}
						else if (mqttnre.getCause() instanceof IllegalAccessError)
						{
							// isWillAuth is false only when checkTopicPublishAccess threw during
							// the will check, so the second warning, which also names the will
							// topic, is chosen exactly for a refused will.
							authFailed = true;
							// If authorisation check was for connect see if it was for will topic.
							if (isWillAuth)
							{
								log.warning(1768L,new Object[]{clientId,parentModule.getStack().getParameters().getStackParamValue("peeripaddress")});
							}
							else
							{
								log.warning(1769L,new Object[]{clientId,parentModule.getStack().getParameters().getStackParamValue("peeripaddress"),mqttConnect.getConnectContext().getWillTopic()});
							}														
							mqttReply = new MQTTNack(mqttConnect, (short) 6);
						}
						else
						{
							// Any other connect failure is rewrapped with 202 and the original
							// cause, then handled by the enclosing catch just like a decode
							// failure.
							throw new MQTTException(202L, null, mqttnre);
						}
					}
				}
				catch (MQTTException mqttnre)
				{
					// Sends a nack whose code is the exception's message ID and, for a connect
					// only, rethrows. The rethrow is what sends a failed connect to the backout
					// and module stop below.
					handleGenericDecodeException(mqttnre, mqttConnect);
				}
				break;
			case 7: // create
				MQTTCreate mqttCreate = null;
				try
				{
					// Create is decoded in its extended form; its receive overload sends its own
					// reply and returns nothing, so mqttReply is set here only for an oversize
					// packet.
					mqttCreate = new MQTTExtendedCreate(buffer);
					traceMessage(mqttCreate);
					if (!msgTooBig)
					{
						receive(mqttCreate);
					}
					else
					{
						mqttReply = new MQTTNack(mqttCreate, (short) 4);
					}
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttCreate);
				}
				break;
			case 8: // delete
				MQTTDelete mqttDelete = null;
				try
				{
					// A null reply from receive(mqttDelete) means the answer will come later
					// through messagesToAck.
					mqttDelete = new MQTTExtendedDelete(buffer);
					traceMessage(mqttDelete);

					if (!msgTooBig)
					{
						mqttReply = receive(mqttDelete);
					}
					else
					{
						mqttReply = new MQTTNack(mqttDelete, (short) 4);
					}
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttDelete);
				}
				break;
			case 3: // send
				MQTTSend mqttSend = null;
					// Unlike the other cases, send has no inner try. A decode failure goes
					// straight to the outer MQTTException catch, with no nack, and the module is
					// stopped.
					mqttSend = new MQTTExtendedSend(buffer);
					traceMessage(mqttSend);
					/**
					 * check to see if destination is set
					 * then, check if it is supported
					 */
					if(mqttSend.isDestinationTypeSet() && 
							(mqttSend.getDestinationType()!=0 &&
							mqttSend.getDestinationType()!=1))
					{
						// Only destination types 0 and 1 are accepted; any other explicitly set
						// type is nacked with 301 without touching the broker, while an unset type
						// falls through to receive.
						mqttReply = new MQTTNack(mqttSend, (short) 301);
					}
					else if (!msgTooBig)
					{
						mqttReply = receive(mqttSend);
					}
					else
					{
						mqttReply = new MQTTNack(mqttSend, (short) 4);
					}
				break;
			case 9: // start
				MQTTStart mqttStart = null;
				try
				{
					// Start, stop and control are never size-checked; they always reach their
					// receive overload once decoded.
					mqttStart = new MQTTStart(buffer);
					traceMessage(mqttStart);
					mqttReply = receive(mqttStart);
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttStart);
				}
				break;
			case 10: // stop
				MQTTStop mqttStop = null;
				try
				{
					mqttStop = new MQTTStop(buffer);
					traceMessage(mqttStop);
					mqttReply = receive(mqttStop);
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttStop);
				}
				break;
			case 14: // control
				MQTTControl mqttControl = null;
				try
				{
					mqttControl = new MQTTControl(buffer);
					traceMessage(mqttControl);
					mqttReply = receive(mqttControl);
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttControl);
				}
				break;
			case 4: // get
				MQTTGet mqttGet = null;
				try
				{
					if (!msgTooBig)
					{
						// Get is handled only when the packet is within the size limit; an
						// oversize one is decoded only for its nack.
						mqttGet = new MQTTGet(buffer);
						traceMessage(mqttGet);
						mqttReply = receive(mqttGet);
					}
					else
					{
						mqttReply = new MQTTNack(new MQTTGet(buffer), (short) 4);
					}
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttGet);
				}
				break;
			case 12: // ack
				MQTTAck mqttAck = null;
				try
				{
					mqttAck = new MQTTExtendedAck(buffer);
					traceMessage(mqttAck);
					if (!msgTooBig)
					{
						mqttReply = receive(mqttAck);
					}
					else
					{
						mqttReply = new MQTTNack(mqttAck, (short) 4);
					}
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttAck);
				}
				break;
			case 5: // confirm
				MQTTConfirm mqttConfirm = null;
				try
				{
					mqttConfirm = new MQTTExtendedConfirm(buffer);
					traceMessage(mqttConfirm);
					if (!msgTooBig)
					{
						mqttReply = receive(mqttConfirm);
					}
					else
					{
						mqttReply = new MQTTNack(mqttConfirm, (short) 4);
					}
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttConfirm);
				}
				break;
			case 6: // undo
				MQTTUndo mqttUndo = null;
				try
				{
					if (!msgTooBig)
					{
						mqttUndo = new MQTTUndo(buffer);
						traceMessage(mqttUndo);
						mqttReply = receive(mqttUndo);
					}
					else
					{
						mqttReply = new MQTTNack(new MQTTUndo(buffer), (short) 4);
					}
				}
				catch (MQTTException mqttnre)
				{
					handleGenericDecodeException(mqttnre, mqttUndo);
				}
				break;
			default:
				// The raw packet is traced first. The exception then goes to the MQTTException
				// catch, which overwrites the first insert with clientId, logs it and stops the
				// module.
				traceUnrecognizedPacket(msgType, buffer); // not a supported command
				throw new MQTTException(1703L, new Object[]{clientId, "4", new Byte(msgType)});
			}
			// The single commit for all broker work done for this packet. A failed authentication
			// skips it; the nack built above is then still sent, because inerror stays false.
			if (!authFailed)
			{
				broker.commit(true);				
			}
		}
		// A full queue only affects this client, so the module is kept running
		catch (QueueFullException qfe)
		{
			// Backs out the broker work like any other error, but the module keeps running.
			inerror = true;
			stopModuleInError = false;
		}
		catch (MQTTException mqttnre)
		{
			inerror = true;
			
			// The first insert is always replaced by clientId. A null insert array becomes a
			// one-slot array first, so every logged message starts with the client.
			Object[] inserts = mqttnre.getInserts();
			if ( inserts == null)
			{
				inserts = new Object[1];
			}
			inserts[0]=clientId;
			
			if (mqttnre.getCause() != null)
			{			
				// Decoding failures are traced, anything else is FFDC'd
				log.error(1765L, inserts);	
				
				// Encoding and string-index causes mean the packet bytes could not be decoded, so
				// the raw packet is traced. Every other cause is FFDC'd under the exception's own
				// message ID.
				if ((mqttnre.getCause() instanceof UnsupportedEncodingException) || (mqttnre.getCause() instanceof StringIndexOutOfBoundsException))
				{
					traceBadPacket(MQTTMessage.MESSAGE_TYPES[msgType],buffer,mqttnre.getCause());	
				}
				else
				{
					log.ffdc(mqttnre.getMsgId(), inserts,mqttnre.getCause(),false);
				}
				
			}
			else
			{
				// Without a cause, both the generic 1765 entry and the exception's own message are
				// logged.
				log.error(1765L, inserts);
				log.error(mqttnre.getMsgId(), inserts);
			}
		}
		catch (Throwable t)
		{
			// Catches every remaining failure, including runtime errors while reading the buffer.
			// The bad packet is traced and FFDC'd before the backout.
			inerror = true;
			traceBadPacket(MQTTMessage.MESSAGE_TYPES[msgType],buffer,t);				
			log.ffdc(t,true);
		}
		// Need to rollback for all error cases, if we haven't reached the commit point.
		if (inerror)
		{
			// No backout is attempted when no broker connection exists, as for a rejected first
			// packet. A failing backout is only FFDC'd and never rethrown.
			try
			{
				if (broker != null)
					broker.backout(true);
			}
			catch (BrokerComponentException bce)
			{
				log.ffdc(bce, true);
			}
		}
		else if (mqttReply != null)
		{
			// The send result becomes the error flag, so a reply that cannot be sent also stops
			// the module below.
			inerror = v4SendModule.handleSend(mqttReply);
		}
		
		// The module stops on any error except a full queue, which clears stopModuleInError above.
		if (inerror && stopModuleInError)
		{
			parentModule.stopModule();
		}
		else
		{
			inerror = false;
			stopModuleInError = true;
		}
		
	}

	/**
	 * If the broker is not started, the stop is acked at once. Otherwise the request is parked in
	 * messagesToAck before broker.stop, so the later completion can find it through
	 * getOriginatingMessage, and null is returned because the reply arrives later.
	 */
	public MQTTMessage receive(MQTTStop mqttStop)
	{
		MQTTMessage mqttReply = null;
		// If the broker is not started then return an ACK
		if (!broker.isStarted())
		{
			mqttReply = new MQTTAck(mqttStop);
		}
		else
		{
			try
			{
				messagesToAck.put(new Integer(mqttStop.getMessageID()), mqttStop);
				broker.stop(mqttStop.getMessageID());
			}
			catch (BrokerComponentException e)
			{
				log.ffdc(e, false);
				// The parked entry is removed because no completion will follow a failed stop, and
				// the client gets nack 1100 instead.
				messagesToAck.remove(new Integer(mqttStop.getMessageID()));
				mqttReply = new MQTTNack(mqttStop, (short) 1100);
			}
		}
		return mqttReply;
	}

	/**
	 * Removes as it returns, so each pending request is matched at most once; an unknown or
	 * already matched ID gives null.
	 */
	protected MQTTMessage getOriginatingMessage(int msgId)
	{
		return (MQTTMessage)messagesToAck.remove(new Integer(msgId));
	}

	/**
	 * Looks up the session, then the consumer. Both must exist before the request is parked and
	 * messages are fetched; a missing session gives nack 100 and a missing consumer nack 101, and
	 * success returns null because the get is answered later.
	 */
	public MQTTMessage receive(MQTTGet mqttGet)
	{
		MQTTMessage mqttReply = null;
		Session s = broker.getSession(mqttGet.getSessionID());
		if (s != null)
		{
			int consumerId = mqttGet.getResourceID();
			MessageConsumer consumer = s.getConsumer(consumerId);
			if (consumer != null)
			{
				MQTTGetContext ctx = mqttGet.getContext();
				try
				{
					/*
					 * no Ack to be sent for this message as the sent messages &
					 * the acknowledgement for the get will be sent
					 * asynchronously.
					 */
					messagesToAck.put(new Integer(mqttGet.getMessageID()), mqttGet);

					// The five-argument getMessages is used when the client gave no message count,
					// and the six-argument one passes ctx.getMessagesToRetrieve().
					if (!ctx.isMessagesToRetrieveSet())
					{
						s.getMessages(
							mqttGet.getMessageID(), 
							consumerId, 
							ctx.isCopy(), 
							ctx.getTimeout(),
							ctx.isAll());
					}
					else
					{
						s.getMessages(
							mqttGet.getMessageID(), 
							consumerId, 
							ctx.isCopy(),
							ctx.getMessagesToRetrieve(),
							ctx.getTimeout(),
							ctx.isAll());
					}
				}
				catch (BrokerComponentException e)
				{
					log.ffdc(e, false);
					messagesToAck.remove(new Integer(mqttGet.getMessageID()));
					// The parked entry is dropped before nacking with 900, since the broker will
					// never complete this get.
					mqttReply = new MQTTNack(mqttGet, (short) 900);
				}
			}
			else
			{
				messagesToAck.remove(new Integer(mqttGet.getMessageID()));
				mqttReply = new MQTTNack(mqttGet, (short) 101);
			}
		}
		else
		{
			messagesToAck.remove(new Integer(mqttGet.getMessageID()));
			mqttReply = new MQTTNack(mqttGet, (short) 100);
		}
		return mqttReply;
	}

	/**
	 * Start runs in its own small transaction: broker.start, then commit(false variant not used
	 * here, commit(true)), then ack. A start on an already started broker is acked without doing
	 * anything.
	 */
	public MQTTMessage receive(MQTTStart mqttStart) throws MQTTException
	{
		MQTTMessage mqttReply = null;
		// If the broker is started then return an ACK
		if (broker.isStarted())
		{
			mqttReply = new MQTTAck(mqttStart);

		}
		else
		{
			try
			{
				broker.start(mqttStart.getMessageID());
				broker.commit(true);
				mqttReply = new MQTTAck(mqttStart);
			}
			catch (BrokerComponentException e)
			{
				try
				{
					broker.backout(false);
				}
				catch (BrokerComponentException ce)
				{
					log.ffdc(ce, false);
				}
				// An invalid selector is recognised by the class name of the cause, and is
				// answered with 504 without an FFDC.
				if (e.getCause() != null && (e.getCause().getClass().getName()).equals("com.ibm.ws.sib.matchspace.selector.impl.TokenMgrError"))
				{
					// Invalid selector
					mqttReply = new MQTTNack(mqttStart, (short) 504);
				}
				else
				{
					// A full queue is expected and is not FFDC'd
					if (!(e instanceof QueueFullException))
					{
						log.ffdc(e, false);
					}
					mqttReply = new MQTTNack(mqttStart, (short) 700);
				}
			}
		}
		return mqttReply;
	}

	/**
	 * Chooses the work by resource type. Types 1 and 2 delete a consumer, a durable subscription
	 * or both; 8 deletes a producer; 6 makes a consumer synchronous; 4 and 5 delete a session;
	 * anything else is nacked with 102. Consumer, producer and session deletes succeed with a null
	 * reply because the answer arrives later through messagesToAck.
	 */
	public MQTTMessage receive(MQTTDelete mqttDelete) throws MQTTException
	{
		MQTTMessage mqttReply = null;
		MQTTExtendedDelete extendedDelete = (MQTTExtendedDelete)mqttDelete;
		if (extendedDelete.getResourceType()==1 || extendedDelete.getResourceType()==2)
		{
			// With no destination, only the consumer is deleted. With a destination but no
			// resource ID, only the durable subscription is deleted and answered at once. With
			// both, the consumer is deleted and then the subscription.
			boolean requiresDurableSubDelete = false;
			boolean requiresConsumerDelete = true;
			
			if (extendedDelete.getDestination() != null)
			{
				if(!extendedDelete.isResourceIDSet())
				{
					Session s = broker.getSession(extendedDelete.getSessionID());
					if (s != null)
					{
						try
						{
							// The durable subscription delete is committed here with
							// commit(false), apart from the commit(true) that handleReceive makes
							// later.
							mqttReply = deleteDurableSubscription(extendedDelete, s);
							trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10044, 
									new Object[] {broker.getTransactionDiagnosis(), clientId});
							broker.commit(false);
						}
						catch (BrokerComponentException e)
						{
							try
							{
								broker.backout(false);
							}
							catch (BrokerComponentException ce)
							{
								log.ffdc(ce, false);
							}
							log.ffdc(e, false);
							mqttReply = new MQTTNack(extendedDelete, (short) 602);
						}
					}
					else
					{
						mqttReply = new MQTTNack(extendedDelete, (short) 100);
					}
					
					// mqttReply is never null here, because both branches of the session check
					// above assign it.
					if (extendedDelete.isSessionIDSet())
					{
						//Set session on reply
						mqttReply.setSessionID(extendedDelete.getSessionID());
					}					
					
					requiresConsumerDelete = false;
				}
				else
				{
					requiresDurableSubDelete = true;
				}
			}
			
			if (requiresConsumerDelete)
			{
				Session s = broker.getSession(extendedDelete.getSessionID());
				if (s != null)
				{
					// Parked before deleteConsumer so the later completion can find it. On success
					// mqttReply stays null and the client is answered later.
					messagesToAck.put(new Integer(extendedDelete.getMessageID()), extendedDelete);
					try
					{
						s.deleteConsumer(extendedDelete.getMessageID(), extendedDelete.getResourceID());
						
						if (requiresDurableSubDelete)
						{
							// The reply that deleteDurableSubscription builds is ignored on this
							// path. Only an exception from it changes the outcome, by reaching the
							// backout below.
							deleteDurableSubscription(extendedDelete, s);
						}
						
						trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10045, 
								new Object[] {broker.getTransactionDiagnosis(), clientId});
						
						broker.commit(false);
					}
					catch (BrokerComponentException e)
					{
						try
						{
							broker.backout(false);
						}
						catch (BrokerComponentException ce)
						{
							log.ffdc(ce, false);
						}
						if (e.getCause() instanceof BrokerException)
						{
							BrokerException be = (BrokerException)e.getCause();
							// Broker message 1902 is reported to the client as a consumer not found nack
							if (be.getMsgId() == 1902L)
							{
								mqttReply = new MQTTNack(extendedDelete, (short) 101);
								mqttReply.setSessionID(extendedDelete.getSessionID());
							}
						}
						if (mqttReply == null)
						{
							mqttReply = new MQTTNack(extendedDelete, (short) 600);
							mqttReply.setSessionID(extendedDelete.getSessionID());
							log.ffdc(e, false);
						}
						// Remove message immediately, as it will never be acked
						messagesToAck.remove(new Integer(extendedDelete.getMessageID()));
					}
				}
				else
				{
					mqttReply = new MQTTNack(extendedDelete, (short) 100);
					mqttReply.setSessionID(extendedDelete.getSessionID());
				}
			}				
		}
		else if (extendedDelete.getResourceType()==8)
		{
			Session s = broker.getSession(extendedDelete.getSessionID());
			if (s != null)
			{
				messagesToAck.put(new Integer(extendedDelete.getMessageID()), extendedDelete);
				try
				{
					s.deleteProducer(extendedDelete.getMessageID(), extendedDelete.getResourceID());
					
					trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10046, 
							new Object[] {broker.getTransactionDiagnosis(), clientId});
					
					broker.commit(false);
				}
				catch (BrokerComponentException e)
				{
					try
					{
						broker.backout(false);
					}
					catch (BrokerComponentException ce)
					{
						log.ffdc(ce, false);
					}
					// Whatever the cause, the client is answered
					{
						mqttReply = new MQTTNack(extendedDelete, (short) 600);
						mqttReply.setSessionID(extendedDelete.getSessionID());
						log.ffdc(e, false);
					}
					// Remove message immediately, as it will never be acked
					messagesToAck.remove(new Integer(extendedDelete.getMessageID()));
				}
			}
			else
			{
				mqttReply = new MQTTNack(extendedDelete, (short) 100);
				mqttReply.setSessionID(extendedDelete.getSessionID());
			}
		}
		else if (extendedDelete.getResourceType()==6)
		{
			Session s = broker.getSession(extendedDelete.getSessionID());
			if (s != null)
			{
				// Switching a consumer to synchronous delivery needs no broker transaction, so it
				// is acked at once with the consumer's resource ID.
				MessageConsumer c = s.getConsumer(extendedDelete.getResourceID());
				if (c != null)
				{
					// Remove the listener from the consumer
					c.setAsynchronous(false);
					mqttReply = new MQTTAck(extendedDelete);
					mqttReply.setResourceID(extendedDelete.getResourceID());
				}
				else
				{
					mqttReply = new MQTTNack(extendedDelete, (short) 101);
					mqttReply.setSessionID(extendedDelete.getSessionID());
				}
			}
			else
			{
				mqttReply = new MQTTNack(extendedDelete, (short) 100);
				mqttReply.setSessionID(extendedDelete.getSessionID());
			}
		}
		else if (extendedDelete.getResourceType()==4 || extendedDelete.getResourceType()==5)
		{
			try
			{
				// Session deletes are parked and answered later, like consumer and producer
				// deletes; the session ID to delete is the resource ID of the request.
				messagesToAck.put(new Integer(extendedDelete.getMessageID()), extendedDelete);
				broker.deleteSession(extendedDelete.getMessageID(), extendedDelete.getResourceID());

				trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10047, 
						new Object[] {broker.getTransactionDiagnosis(), clientId});
				
				broker.commit(false);
			}
			catch (BrokerComponentException e)
			{
				try
				{
					broker.backout(false);
				}
				catch (BrokerComponentException ce)
				{
					log.ffdc(ce, false);
				}

				if (e.getCause() instanceof BrokerException)
				{
					BrokerException be = (BrokerException)e.getCause();
					// Broker message 1909 is reported to the client as a not found nack
					if (be.getMsgId() == 1909L)
					{
						mqttReply = new MQTTNack(extendedDelete, (short) 101);
						mqttReply.setSessionID(extendedDelete.getSessionID());
					}
				}
				if (mqttReply == null)
				{
					mqttReply = new MQTTNack(extendedDelete, (short) 600);
					mqttReply.setSessionID(extendedDelete.getSessionID());
					log.ffdc(e, false);
				}
				// Remove message immediately, as it will never be acked
				messagesToAck.remove(new Integer(extendedDelete.getMessageID()));
			}
		}
		else
		{
			// Unknown resource types are nacked with 102 and carry the session ID of the request.
			mqttReply = new MQTTNack(extendedDelete, (short) 102);
			mqttReply.setSessionID(extendedDelete.getSessionID());
		}

		// A null reply means that the result will be returned asynchronously later.
		return mqttReply;
	}

	/**
	 * Disconnects the client from the broker and commits. A disconnect failure is backed out and
	 * rethrown as a v4 MQTTException, while a failed commit is FFDC'd and rethrown. An ack is
	 * returned only when the client asked for one; handleReceive stops the parent module either
	 * way.
	 */
	public MQTTMessage receive(MQTTDisconnect mqttDisconnect) throws MQTTException
	{
		try
		{
			disconnectClient(true);

			trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10048, 
					new Object[] {broker.getTransactionDiagnosis(), clientId});
			
			broker.commit(false);
		}
		catch (com.ibm.mqttv3.internal.MQTTException e)
		{
			try
			{
				broker.backout(false);
			}
			catch (BrokerComponentException ex)
			{
				log.ffdc(ex, false);
			}
			throw new MQTTException(e);
		}
		catch (BrokerComponentException ef)
		{
			log.ffdc(ef, false);
			throw new MQTTException(ef);
		}

		// If the client has requested an ack
		if (mqttDisconnect.isAckRequired())
		{
			return new MQTTAck(mqttDisconnect);
		}
		else
		{
			// No ack requested
			return null;
		}
	}

	/**
	 * Must run once, before any other request. It rejects a second connect with 1710 and otherwise
	 * does these steps in order: record client type and version, merge credentials into the stack
	 * parameters, create the broker connection, check will access, register the client, set the
	 * keep-alive timer and will, send the connack, commit, start the send module, and install the
	 * message dispatcher.
	 */
	public void receive(MQTTConnect connect) throws MQTTException
	{
		try
		{
			if (broker != null)
			{
				throw new MQTTException(1710L, new Object[]{clientId});
			}
			else
			{
				MQTTConnectContext connectContext = connect.getConnectContext();
				
				//Client type might be null (if the attribute was not sent).
				if (connect.getClientType() != null)
				{
					clientType = connect.getClientType();
				}
				
				if (connect.getClientVersion() != null)
				{
					clientVersion = connect.getClientVersion();
				}				
				
				// The user name and password are merged into the stack parameters first, because
				// createBrokerConnection takes these parameters to build the connection.
				StackParameters p = this.parentModule.getStack().getParameters();
				
				if (connectContext.getUsername() != null)
				{
					p.mergeParams("clientname", connectContext.getUsername());
				}
				
				if (connectContext.getPassword() != null)
				{
					p.mergeParams("clientpasswd", connectContext.getPassword().toCharArray());
				}
				
				broker = clientManager.createBrokerConnection(p);

				// Check if trying to set up a will
				if (connectContext.isWill() && broker instanceof SecureBrokerConnectionImpl)
				{
					// Set false around the will-topic check so that if the check throws,
					// handleReceive can tell the refusal came from the will topic and log that
					// topic.
					isWillAuth = false;
					((SecureBrokerConnectionImpl)broker).checkTopicPublishAccess(connectContext.getWillTopic());
					isWillAuth = true;
				}
				
				broker.clientConnected(
					clientId, 
					this.stackManager, 
					new String(connectContext.getProtocolName()),
					(new Byte(connectContext.getProtocolVersion())).toString(),
					true, 
					false,
					connectContext.isDisconnectExisting(),
					0,
					0);
				this.clientID = clientId;

				stackManager.clientConnected(clientId, this.parentModule, this.listenerName);
				// Setup the keep alive
				kaIntervalMillis = connectContext.getKeepAlive();
				// Zero or a negative keep-alive means no timer. For example, a keep-alive of 30000
				// gives a grace of 15000 and a timer of 45000; a keep-alive of 200000 gives a
				// grace of 100000, capped to 60000, and a timer of 260000.
				if (kaIntervalMillis > 0)
				{					
					// Grace is half the keep alive interval, capped at one minute
					kaGraceMillis = (connectContext.getKeepAlive()/2);
					kaGraceMillis = Math.min(kaGraceMillis, 60000);
					kaTimerId = this.dispatcher.addTimer((kaIntervalMillis+kaGraceMillis), true, this.parentModule, "KA");
				}

				// Set up the will if there is one
				if (connectContext.isWill())
				{					
					// The will text is turned into bytes with String.getBytes, so the platform
					// default charset applies. The will is handed to the broker only after the
					// client is registered.
					LifecycleMessage lwt = new LifecycleMessage(connectContext.getWillTopic(), (byte)0, connectContext.getWillQoS(), connectContext.isWillRetained(), connectContext.getWillMessage().getBytes(), 0);

					broker.setWill(lwt);
				}

				// Get rolled back session IDs
				int[] rolledBackSessions = broker.getRolledBackSessionIds(clientID);
				
				// Build a connack message
				MQTTAck connack = new MQTTExtendedAck(connect, rolledBackSessions);
				
				// Use the Send Module directly as commit is forthcoming
				((MQTTV4SendModule)sendModule).handleSend(connack);

				// Manually commit the connection, as an ack for the connect is now being returned.
				broker.commit(true);

				// The send module is initialised and started only after the connack has been sent
				// and the connection committed. A v3 failure from startSending is rewrapped as a
				// v4 MQTTException.
				sendModule.initialize(clientId, broker);
				try
				{
					sendModule.startSending();
				}
				catch (com.ibm.mqttv3.internal.MQTTException e)
				{
					throw new MQTTException(e); 
				}

				// Setup the message dispatcher. Use v4 specific dispatcher
				broker.setMessageDispatcher(new MessageDispatcherProvider((MQTTV4SendModule)sendModule, this, dispatcher, log));
			}
		}
		catch (BrokerComponentException bce)
		{
			// The wrapper carries the broker exception's cause rather than the exception itself.
			// This lets handleReceive test getCause() for LoginException, SecurityException or
			// IllegalAccessError and answer with a nack instead of an error.
			MQTTException mqtte = new MQTTException(1704L, new Object[]{clientId, MQTTMessage.MESSAGE_TYPES[1], new Integer(0)}, bce.getCause());
			throw mqtte;
		}
	}

	/**
	 * Only control type 1 is understood; it clears the client's rolled-back session IDs and is
	 * acked. Every other control type is nacked with 1200 without touching the broker.
	 */
	public MQTTMessage receive(MQTTControl mqttControl) throws MQTTException
	{		
		MQTTMessage reply = null;
		// Check what control type command this is
		switch(mqttControl.getControlType())
		{
		case 1: // reinstate rolled back sessions
			try
			{
				broker.clearRolledBackSessionIds(clientId);
			}
			catch (BrokerComponentException bce)
			{
				MQTTException mqtte = new MQTTException(1763L, new Object[]{clientId}, bce.getCause());
				mqtte.initCause(bce);
				throw mqtte;
			}
			reply = new MQTTAck(mqttControl);			
			break;
		default:
			reply = new MQTTNack(mqttControl, (short) 1200);
		}
		
		return reply;
	}
	
	/**
	 * Always sends its own reply through v4SendModule, and never returns one, so handleReceive has
	 * nothing to send for a create. Resource types 4 and 5 create sessions, 1, 2 and 7 consumers,
	 * 8 producers, 3 and 9 temporary destinations, and 6 turns on asynchronous delivery.
	 */
	public void receive(MQTTCreate mqttCreate) throws QueueFullException, MQTTException
	{
		MQTTExtendedCreate extendedCreate = (MQTTExtendedCreate)mqttCreate;
		if (extendedCreate.getResourceType()==4 || extendedCreate.getResourceType()==5)
		{
			// Refuse new sessions while quiescing
			if(parentModule.isQuiescing())
			{
				// While the parent module is quiescing, new sessions are nacked with 800 and the
				// broker is not called.
				MQTTNack nack = new MQTTNack(extendedCreate, (short) 800);
				nack.setSessionID(extendedCreate.getResourceID());
				v4SendModule.handleSend(nack);
			}
			else
			{
				try
				{
					// Type 5 passes true as the second createSession argument and type 4 passes
					// false; the resource ID is used as the new session's ID and echoed in the
					// reply.
					broker.createSession(extendedCreate.getResourceID(), extendedCreate.getResourceType()==5);
					MQTTAck ack = new MQTTAck(extendedCreate);
					// Need to set the session in the reply
					ack.setSessionID(extendedCreate.getResourceID());
					v4SendModule.handleSend(ack);
				}
				catch (BrokerComponentException e)
				{
					MQTTNack nack = null;
					if (e.getCause() instanceof BrokerException)
					{
						BrokerException be = (BrokerException)e.getCause();
						// Broker message 1908 means the session is already open
						if (be.getMsgId() == 1908L)
						{
							nack = new MQTTNack(extendedCreate, (short) 500);
							nack.setSessionID(extendedCreate.getResourceID());
						}
					}
					else if (e instanceof QueueFullException)
					{
						nack = new MQTTNack(extendedCreate, (short) 501);
						nack.setSessionID(extendedCreate.getResourceID());
					}
					// Covers a BrokerException with any ID but 1908, and any other failure: both
					// are FFDC'd and nacked with 501.
					if (nack==null)
					{
						log.ffdc(e, false);
						nack = new MQTTNack(extendedCreate, (short) 501);
						nack.setSessionID(extendedCreate.getResourceID());
					}
					v4SendModule.handleSend(nack);
				}
			}
		}
		else if (extendedCreate.getResourceType()==1 || extendedCreate.getResourceType()==7 || extendedCreate.getResourceType()==2)
		{			
			MQTTMessage mqttReply = null;
			Session s = broker.getSession(extendedCreate.getSessionID());
			if (s != null)
			{
				try
				{
					if (extendedCreate.getResourceType() == 2)
					{
						// Blank queue name
						extendedCreate.getDestination().setName(null);
						
						MessageConsumer c = s.createConsumer(
							extendedCreate.getMessageID(), 
							extendedCreate.getResourceID(), 
							new MessageDestinationProvider(extendedCreate.getDestination()), 
							extendedCreate.isExclusive());
						// For type 2 the queue name was blanked above, so the ack returns the name
						// taken from the created consumer's destination rather than the one the
						// client sent.
						mqttReply = new MQTTExtendedAck(extendedCreate, c.getDestination().getName(), false);			
					}
					else if (extendedCreate.getResourceType() != 3)
					{
						s.createConsumer(
							extendedCreate.getMessageID(), 
							extendedCreate.getResourceID(), 
							new MessageDestinationProvider(extendedCreate.getDestination()), 
							extendedCreate.isExclusive());
						mqttReply = new MQTTAck(extendedCreate);
					}
					// Need to set the session in the reply
					mqttReply.setSessionID(extendedCreate.getSessionID());

					trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10049, 
							new Object[] {broker.getTransactionDiagnosis(), clientId});
					
					broker.commit(false);
				}
				catch (BrokerComponentException e)
				{
					try
					{
						broker.backout(false);
					}
					catch (BrokerComponentException ce)
					{
						log.ffdc(ce, false);														
					}
					
					// The order of these tests fixes the nack. An access refusal gives 6, with a
					// warning for destination type 0 or 1. Broker message 1911 gives 500, 1914
					// gives 101, and other broker messages give 501. A locked queue gives 502, a
					// queue in use 503, an invalid selector 504, and everything else 501.
					if (e.getCause() instanceof IllegalAccessError)
					{
						if(extendedCreate.getDestination().getDestinationType()==0)
						{
							log.warning(1773L, new String[]{clientId, extendedCreate.getDestination().getName()});
						}
						if(extendedCreate.getDestination().getDestinationType()==1)
						{
							log.warning(1775L, new String[]{clientId, extendedCreate.getDestination().getName()});
						}						
						mqttReply = new MQTTNack(extendedCreate, (short) 6);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}
					else if (e.getCause() instanceof BrokerException)
					{
						BrokerException be = (BrokerException)e.getCause();
						
						if(be.getMsgId() == 1911L)
						{
							// Send the NACK
							mqttReply = new MQTTNack(extendedCreate, (short) 500);
							mqttReply.setSessionID(extendedCreate.getSessionID());
						}
						else if(be.getMsgId() == 1914L)
						{
							// Send the NACK
							mqttReply = new MQTTNack(extendedCreate, (short) 101);
							mqttReply.setSessionID(extendedCreate.getSessionID());
						}
						else
						{
							log.ffdc(e, false);
							mqttReply = new MQTTNack(extendedCreate, (short) 501);
							mqttReply.setSessionID(extendedCreate.getSessionID());
						}
					}
					else if (e instanceof QueueLockedException)
					{
						// Send the NACK
						mqttReply = new MQTTNack(extendedCreate, (short) 502);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}
					else if (e instanceof QueueInUseException)
					{
						// Send the NACK
						mqttReply = new MQTTNack(extendedCreate, (short) 503);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}
					else if (e.getCause()==null)
					{
						mqttReply = new MQTTNack(extendedCreate, (short) 501);
						mqttReply.setSessionID(extendedCreate.getSessionID());
						// Full queues and access failures are expected and not FFDC'd
						if (!(e instanceof QueueFullException || e instanceof IllegalQueueAccessException))
							log.ffdc(e, false);						
					}
					else if (e.getCause().getClass().getName().equals("com.ibm.ws.sib.matchspace.selector.impl.TokenMgrError"))
					{
						// Invalid selector
						mqttReply = new MQTTNack(extendedCreate, (short) 504);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}
					else
					{
						mqttReply = new MQTTNack(extendedCreate, (short) 501);
						mqttReply.setSessionID(extendedCreate.getSessionID());
						// Full queues and access failures are expected and not FFDC'd
						if (!(e instanceof QueueFullException || e instanceof IllegalQueueAccessException))
							log.ffdc(e, false);
					}
				}
			}
			else
			{
				mqttReply = new MQTTNack(extendedCreate, (short) 100);
				mqttReply.setSessionID(extendedCreate.getSessionID());
			}
			v4SendModule.handleSend(mqttReply);
		}
		else if (extendedCreate.getResourceType()==8)
		{
			MQTTMessage mqttReply = null;


			// Producers follow the same pattern as consumers: create, ack with the session ID,
			// then commit(false) or back out. Here broker message 1913 is the one mapped to 500.
			Session s = broker.getSession(extendedCreate.getSessionID());
			if (s != null)
			{
				try
				{
					s.createProducer(
						extendedCreate.getMessageID(), 
						extendedCreate.getResourceID(), 
						new MessageDestinationProvider(extendedCreate.getDestination()), 
						extendedCreate.isExclusive());
					// Need to set the session in the reply
					mqttReply = new MQTTAck(extendedCreate);
					mqttReply.setSessionID(extendedCreate.getSessionID());
					trace.traceManyArgs((byte) 64, MQTTV4ReceiveModule.this, (short) 10050, 
							new Object[] {broker.getTransactionDiagnosis(), clientId});					
					broker.commit(false);
				}
				catch (BrokerComponentException e)
				{
					try
					{
						broker.backout(false);
					}
					catch (BrokerComponentException ce)
					{
						log.ffdc(ce, false);
					}
					// The warnings use the producer message IDs 1772 and 1774, while the consumer
					// path above uses 1773 and 1775.
					if (e.getCause() instanceof IllegalAccessError)
					{
						if(extendedCreate.getDestination().getDestinationType()==0)
						{
							log.warning(1772L, new String[]{clientId, extendedCreate.getDestination().getName()});
						}
						if(extendedCreate.getDestination().getDestinationType()==1)
						{
							log.warning(1774L, new String[]{clientId, extendedCreate.getDestination().getName()});
						}							
						mqttReply = new MQTTNack(extendedCreate, (short) 6);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}
					else if (e.getCause() instanceof BrokerException)
					{
						BrokerException be = (BrokerException)e.getCause();
						if (be.getMsgId() == 1913L)
						{
							mqttReply = new MQTTNack(extendedCreate, (short) 500);
							mqttReply.setSessionID(extendedCreate.getSessionID());
						}
						else
						{
							log.ffdc(e, false);
							mqttReply = new MQTTNack(extendedCreate, (short) 501);
							mqttReply.setSessionID(extendedCreate.getSessionID());
						}
					}
					else if (e instanceof QueueLockedException)
					{
						// Send the NACK
						mqttReply = new MQTTNack(extendedCreate, (short) 502);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}
					else if (e instanceof QueueInUseException)
					{
						// Send the NACK
						mqttReply = new MQTTNack(extendedCreate, (short) 503);
						mqttReply.setSessionID(extendedCreate.getSessionID());
					}			
					else if (e.getCause()==null)
					{
						mqttReply = new MQTTNack(extendedCreate, (short) 501);
						mqttReply.setSessionID(extendedCreate.getSessionID());
						// Full queues and access failures are expected and not FFDC'd
						if (!(e instanceof QueueFullException || e instanceof IllegalQueueAccessException))
							log.ffdc(e, false);
					}
					else
					{
						mqttReply = new MQTTNack(extendedCreate, (short) 501);
						mqttReply.setSessionID(extendedCreate.getSessionID());
						// Full queues and access failures are expected and not FFDC'd
						if (!(e instanceof QueueFullException || e instanceof IllegalQueueAccessException))
							log.ffdc(e, false);
					}
				}
			}
			else
			{
				mqttReply = new MQTTNack(extendedCreate, (short) 100);
				mqttReply.setSessionID(extendedCreate.getSessionID());
			}
			v4SendModule.handleSend(mqttReply);
		}
		else if (extendedCreate.getResourceType()==3 || extendedCreate.getResourceType()==9)
		{
			MQTTMessage mqttReply = null;
			
			// A type 3 request creates a temporary queue and type 9 a temporary topic; the
			// extended ack returns the generated name, with the flag true only for the queue. No
			// commit(false) is made here, so the work is covered by the commit in handleReceive.
			if (extendedCreate.getResourceType()==3)
			{
				try
				{
					String queueName = this.broker.createTemporaryQueue();
					mqttReply = new MQTTExtendedAck(extendedCreate, queueName, true);
				}
				catch (BrokerComponentException ex)
				{
					mqttReply = new MQTTNack(extendedCreate, (short) 501);
				}
			}
			else
			{
				try
				{
					String topicName = this.broker.createTemporaryTopic();
					mqttReply = new MQTTExtendedAck(extendedCreate, topicName, false);
				}
				catch (BrokerComponentException ex)
				{
					mqttReply = new MQTTNack(extendedCreate, (short) 501);
				}
			}
			// Need to set the session in the reply
			mqttReply.setSessionID(extendedCreate.getSessionID());
			v4SendModule.handleSend(mqttReply);
		}
		else if (extendedCreate.getResourceType()==6)
		{			
			MQTTMessage mqttReply = null;
			Session s = broker.getSession(extendedCreate.getSessionID());
			if (s != null)
			{
				// Makes the consumer asynchronous and acks at once. A missing consumer gives 101
				// and a missing session 100.
				MessageConsumer c = s.getConsumer(extendedCreate.getResourceID());
				if (c != null)
				{
					// Set the listener on the consumer
					c.setAsynchronous(true);				
					mqttReply = new MQTTAck(extendedCreate);
					// Need to set the session in the reply
					mqttReply.setSessionID(extendedCreate.getSessionID());
				}
				else
				{
					mqttReply = new MQTTNack(extendedCreate, (short) 101);
					mqttReply.setSessionID(extendedCreate.getSessionID());
				}
			}
			else
			{
				mqttReply = new MQTTNack(extendedCreate, (short) 100);
				mqttReply.setSessionID(extendedCreate.getSessionID());
			}
			v4SendModule.handleSend(mqttReply);
		}
		else
		{
			// Send back a message saying the command is not supported
			MQTTNack nack = new MQTTNack(extendedCreate, (short) 102);
			v4SendModule.handleSend(nack);
		}
	}

	/**
	 * A client ack releases the next asynchronous message. It clears the session's in-flight flag
	 * and calls readyForNextAsyncMessage, and success returns null so no reply is sent. An ack for
	 * a synchronous consumer is nacked with 800.
	 */
	public MQTTMessage receive(MQTTAck mqttAck) throws MQTTException
	{
		MQTTMessage reply = null;
		MQTTExtendedAck extendedAck = (MQTTExtendedAck)mqttAck;
		
			Session s = broker.getSession(extendedAck.getSessionID());
			if (s != null)
			{
				MessageConsumer mc = s.getConsumer(extendedAck.getResourceID());
				if (mc != null)
				{
					if (mc.isAsynchronous())
					{
						s.setAsyncMessageInflight(false);
						mc.readyForNextAsyncMessage();
					}
					else
					{
						reply = new MQTTNack(extendedAck, (short) 800);
						reply.setSessionID(extendedAck.getSessionID());
					}
				}
				else
				{
					reply = new MQTTNack(extendedAck, (short) 101);
					reply.setSessionID(extendedAck.getSessionID());
				}
			}
			else
			{
				reply = new MQTTNack(extendedAck, (short) 100);
				reply.setSessionID(extendedAck.getSessionID());
			}
		return reply;
	}

	/**
	 * Publishes or queues one message for the client. The header ID is removed first so it never
	 * reaches the broker properties. The producer is either the default one for the named
	 * destination (resource ID 0) or the registered one. The result is an ack, a nack, or null for
	 * a full topic queue.
	 */
	public MQTTMessage receive(MQTTSend mqttSend) throws QueueFullException, MQTTException
	{
		MQTTExtendedSend send = (MQTTExtendedSend)mqttSend;
		MQTTMessage reply = null;
		Session s = broker.getSession(send.getSessionID());		
		if (s != null)
		{
			mqttSend.getHeaderProperties().remove("MQTT_MESSAGE_ID");
			
			/**
			 * get the destination type from the message header
			 */
			byte destType = mqttSend.getDestinationType();
			
			int producerID = send.getResourceID();
			MessageProducer producer = null;
			try
			{	
				// Resource ID 0 means no producer was created. A default producer is found or made
				// for the named destination, with type 1 mapped to a queue and every other value
				// to a topic, and QoS fixed at 2.
				if (producerID==0)
				{
					// If no resource ID was sent a default producer is used
					MQTTDestination dest = new MQTTDestination();
					/**
					 * if the message is a queue type
					 * else topic type
					 */
					if (destType==1)
					{
						dest.setDestinationType((byte) 1);
					}
					else
					{
						dest.setDestinationType((byte) 0);
					}	
					
					dest.setName(mqttSend.getDestinationName());
					
					dest.setQoS((byte)2);

					producer = s.getOrCreateProducer(s.getNextMessageID(), new MessageDestinationProvider(dest));
				}
				else
				{
					producer = s.getProducer(producerID);
				}
				
				//Get the Message Expiry
				long expiry = -1;
				if (mqttSend.isExpirySet())
				{
					expiry = mqttSend.getExpiry();
				}
				
				Hashtable props = ManagedProperties.convertJMStoBroker(mqttSend.getHeaderProperties());
				
				// Type 0 builds a publication, which keeps the retained flag. Any other type
				// builds a queued message, which has no retained argument.
				if (destType == 0)
				{
					ManagedMessage pub = producer.createPublication(
					mqttSend.getDestinationName(), 
						mqttSend.getQoS(), 
						mqttSend.isRetained(), 
						mqttSend.getPriority(), 
						expiry, 
						props,
						mqttSend.getPayload().payload, 
						mqttSend.getPayload().offset); 
					producer.send(send.getMessageID(), pub);			
				}
				else
				{
					ManagedMessage qMsg = producer.createQueuedMessage(
					mqttSend.getDestinationName(), 
						mqttSend.getQoS(),
						mqttSend.getPriority(), 
						expiry, 
						props,
						mqttSend.getPayload().payload, 
						mqttSend.getPayload().offset); 
					producer.send(send.getMessageID(), (QueuedMessage)qMsg);
				}
				
				// Send an Ack
				reply = new MQTTAck(send);
			}
			catch (BrokerComponentException e)
			{
				// An access refusal gives 6 and a warning for destination type 0 or 1. Otherwise a
				// full queue gives 303 only for queues, an oversize queue gives 304, a missing
				// queue 302, and anything else is FFDC'd and nacked with 300.
				if (e.getCause() != null && e.getCause() instanceof IllegalAccessError)
				{
					if(destType==1)
					{
						log.warning(1774L, new String[]{clientId, mqttSend.getDestinationName()});
					}
					if(destType==0)
					{
						log.warning(1772L, new String[]{clientId, mqttSend.getDestinationName()});
					}						
					reply = new MQTTNack(send, (short) 6);
				}
				else
				{
					if (e instanceof QueueFullException)
					{
						if(destType == 1)
						{
							reply = new MQTTNack(send, (short) 303);
						}
						// a full topic queue gets no reply
					}
					else if (e instanceof QueueSizeException)
					{
						reply = new MQTTNack(send, (short) 304);
					}
					else if (e instanceof QueueNotFoundException)
					{
						reply = new MQTTNack(send, (short) 302);
					}
					else
					{
						log.ffdc(e, false);
						reply = new MQTTNack(send, (short) 300);
					}
				}
			}
		}
		else
		{
			reply = new MQTTNack(send, (short) 100);
		}
		// The session ID is added only when there is a reply; a full topic queue leaves reply
		// null, so the client gets no answer.
		if (reply != null)
		{
			reply.setSessionID(send.getSessionID());
		}
		return reply;
	}

	/**
	 * The session is looked up by the resource ID of the confirm, not by a session ID. The confirm
	 * commits the session's received and sent message IDs, and the ack is held back only for one
	 * asynchronously delivered message.
	 */
	public MQTTMessage receive(MQTTConfirm mqttConfirm) throws QueueFullException, MQTTException
	{
		MQTTMessage reply = null;
		MQTTExtendedConfirm extendedConfirm = (MQTTExtendedConfirm)mqttConfirm;
		Session s = broker.getSession(extendedConfirm.getResourceID());
		if (s != null)
		{
			try
			{
				int[] rcvdMessageIDs = extendedConfirm.getReceivedMessageIDs();
				
				boolean sendAck = (clientVersion.equals(MICROBROKER_2_CLIENT_VERSION) || //Always use the old behaviour for MB2 clients 
								   s.isTransacted() || //Always send ack for transactional session
								   rcvdMessageIDs.length != 1 || 
								   !s.isMessageAsync(rcvdMessageIDs[0]));
				
				s.commit(extendedConfirm.getMessageID(), extendedConfirm.getReceivedMessageIDs(), extendedConfirm.getSentMessageIDs());
								
				if (sendAck)
				{
					reply = new MQTTAck(extendedConfirm);
					reply.setSessionID(extendedConfirm.getResourceID());
				}
			}
			catch (QueueFullException qfe)
			{
				// QueueFullException is caught before BrokerComponentException because it is a
				// subclass of it; in the other order this catch could not be reached and would not
				// compile.
				reply = new MQTTNack(extendedConfirm, (short) 303);
				reply.setSessionID(extendedConfirm.getResourceID());
			}
			catch (BrokerComponentException e)
			{
				reply = new MQTTNack(extendedConfirm, (short) 400);
				reply.setSessionID(extendedConfirm.getResourceID());
			}
		}
		else
		{
			reply = new MQTTNack(extendedConfirm, (short) 101);
			reply.setSessionID(extendedConfirm.getResourceID());
		}
		return reply;
	}

	/**
	 * Rolls back the session found by the resource ID and acks. A failed rollback is FFDC'd and
	 * nacked with 1000, and a missing session is nacked with 101.
	 */
	public MQTTMessage receive(MQTTUndo mqttUndo) throws MQTTException
	{
		MQTTMessage reply = null;
		Session s = broker.getSession(mqttUndo.getResourceID());		
		if (s != null)
		{
			try
			{
				s.rollback(mqttUndo.getMessageID());
				reply = new MQTTAck(mqttUndo);
				reply.setSessionID(mqttUndo.getResourceID());
			}
			catch (BrokerComponentException e)
			{
				log.ffdc(e, false);
				reply = new MQTTNack(mqttUndo, (short) 1000);
				reply.setSessionID(mqttUndo.getResourceID());
			}
		}
		else
		{
			reply = new MQTTNack(mqttUndo, (short) 101);
			reply.setSessionID(mqttUndo.getResourceID());
		}
		
		return reply;
	}

	/**
	 * Answers a message that failed to decode or process with a nack whose code is the exception's
	 * message ID narrowed to short; for example, 202L becomes 202. A null message is replaced by
	 * an MQTTNullMessage, so the nack can still be built.
	 */
	private void handleGenericDecodeException(MQTTException mqttnre, MQTTMessage message) throws MQTTException
	{
		Object o = message;
		if (o == null)
		{
			o = new MQTTNullMessage();
		}
		MQTTNack nack = new MQTTNack((MQTTMessage)o, (short)mqttnre.getMsgId());
		// Only the nack header is placed in a new packet. It is dispatched straight to the module
		// below, so it does not go through the send module.
		Packet p = new Packet();
		p.addHeader(nack.getHeader());
		this.dispatcher.dispatchSend(this.downModule, this.parentModule, p);
		// A failed connect is rethrown
		if (((MQTTMessage)o).getMessageType() == 1)
		{
			// An MQTTException cause is rethrown as it is. Any other case, including the oversize
			// connect that has no cause, becomes 1704 with the connect type name, so handleReceive
			// backs out and stops the module.
			if (mqttnre.getCause() instanceof MQTTException)
			{
				throw (MQTTException)mqttnre.getCause();
			}
			MQTTException mqtte = new MQTTException(1704L, new Object[]{clientId, MQTTMessage.MESSAGE_TYPES[((MQTTMessage)o).getMessageType()], new Integer(0)}, mqttnre.getCause());
			throw mqtte;
		}
	}
	
	/**
	 * Deletes the durable subscription named by the request's destination. It acks on success,
	 * nacks with 601 when no name is given and 602 when the broker throws IllegalStateException.
	 * Any BrokerComponentException goes to the caller, which backs out.
	 */
	private MQTTMessage deleteDurableSubscription(MQTTExtendedDelete extendedDelete, Session s) throws BrokerComponentException
	{
		MQTTMessage mqttReply = null;
		String durableSubName = extendedDelete.getDestination().getDurableSubscription();
		
		if (durableSubName != null)
		{
			try
			{
				s.deleteDurableSubscription(durableSubName);
				mqttReply = new MQTTAck(extendedDelete);
			}
			catch (IllegalStateException ise)
			{
				// Durable subscriber is still active or has in flight messages
				mqttReply = new MQTTNack(extendedDelete, (short) 602);
			}
		}
		else
		{
			//No durable sub name specified to remove;
			mqttReply = new MQTTNack(extendedDelete, (short) 601);
		}
		
		return mqttReply;
	}
	
	/**
	 * Null until a connect has gone through broker.clientConnected.
	 */
	public String getClientID() {
		return this.clientID;
	}
	
	/**
	 * Returns the value sent by the client at connect, or the initial default when the client sent
	 * none.
	 */
	public String getClientType() {
		return this.clientType;
	}
	
	/**
	 * Returns the version sent at connect, or MICROBROKER_2_CLIENT_VERSION when none was sent;
	 * receive(MQTTConfirm) uses this value to decide whether to send acks.
	 */
	public String getClientVersion() {
		return this.clientVersion;
	}

}
