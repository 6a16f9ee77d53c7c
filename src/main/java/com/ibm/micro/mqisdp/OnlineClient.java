/*
 * Serves one broker-side client connection that speaks the MQIsdp/MQTT wire format. run() loops on
 * process(), which reads one framed packet, decodes it by its type nibble and dispatches it back
 * through the MqttProcessor overloads; those hand the work to the protocol node and queue any
 * replies. A CONNECT must come first: until one is accepted, readPacket rejects every other type
 * and the connection is torn down. Outbound packets go through sendPacket or initialiseClient into
 * the inner ThreadPoolTask, which drains three queues on the protocol node's send thread pool and
 * writes each packet through writePacket. The reader and sender threads share the two id tables:
 * nextMsgId allocates an id, writePacket records it as in flight, and PUBACK or PUBCOMP frees it,
 * which can also restart a send task paused at the limit of ten in-flight messages.
 */
package com.ibm.micro.mqisdp;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.CommsAdapter;
import com.ibm.micro.MemoryMonitor;
import com.ibm.micro.Microbroker;
import com.ibm.micro.diagnostics.MbException;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.utils.StringUtils;
import com.ibm.mqtt.MqttConnack;
import com.ibm.mqtt.MqttConnect;
import com.ibm.mqtt.MqttDisconnect;
import com.ibm.mqtt.MqttPacket;
import com.ibm.mqtt.MqttPingreq;
import com.ibm.mqtt.MqttPingresp;
import com.ibm.mqtt.MqttProcessor;
import com.ibm.mqtt.MqttPuback;
import com.ibm.mqtt.MqttPubcomp;
import com.ibm.mqtt.MqttPublish;
import com.ibm.mqtt.MqttPubrec;
import com.ibm.mqtt.MqttPubrel;
import com.ibm.mqtt.MqttSuback;
import com.ibm.mqtt.MqttSubscribe;
import com.ibm.mqtt.MqttUnsuback;
import com.ibm.mqtt.MqttUnsubscribe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OnlineClient implements Runnable, MQIsdpOutFlow, MqttProcessor {
	
	public static final short	CONNECT			= 1;
	public static final short	CONNACK			= 2;
	public static final short	PUBLISH			= 3;
	public static final short	PUBACK			= 4;
	public static final short	PUBREC			= 5;
	public static final short	PUBREL			= 6;
	public static final short	PUBCOMP			= 7;
	public static final short	SUBSCRIBE		= 8;
	public static final short	SUBACK			= 9;
	public static final short	UNSUBSCRIBE		= 10;
	public static final short	UNSUBACK		= 11;
	public static final short	PINGREQ			= 12;
	public static final short	PINGRESP		= 13;
	public static final short	DISCONNECT		= 14;
	
	/**
	 * Indexed by the packet type code, so msgTypes[3] is "PUBLISH"; slot 0 is null, and readPacket
	 * looks up only codes 1 through 14.
	 */
	public static final String[] msgTypes = {
			null,					/* 0 */
		    "CONNECT",				/* 1 */
		    "CONNACK",				/* 2 */
		    "PUBLISH",				/* 3 */
		    "PUBACK",				/* 4 */
		    "PUBREC",				/* 5 */
		    "PUBREL",				/* 6 */
		    "PUBCOMP",				/* 7 */
		    "SUBSCRIBE",			/* 8 */
		    "SUBACK",				/* 9 */
		    "UNSUBSCRIBE",			/* 10 */
		    "UNSUBACK",				/* 11 */
		    "PINGREQ",				/* 12 */
		    "PINGRESP",				/* 13 */
		    "DISCONNECT"			/* 14 */
		};
	
	/**
	 * The grace added to a client's keepalive is half its interval, capped at GRACE_MAX
	 * milliseconds; see the worked case in process(MqttConnect).
	 */
	private static double		GRACE_FACTOR		= 0.5;
	private static int 			GRACE_MAX			= 60000;
	private static int 			SO_TIMEOUT_INTERVAL	= 15000;	// 15 seconds after keepalive
	
	/**
	 * Compression is offered only when this is true before CONNECT; process(MqttConnect) then ANDs
	 * it with the client's flag and stores the result, which publishOut consults.
	 */
	public boolean				topicNameCompression = false;
	
	private DataInputStream		stream_in 			= null;
	private DataOutputStream	stream_out			= null;
	private	CommsAdapter		clientConnection 	= null;
	private String				clientID 			= null;
	private MQIsdpProtocolNode	protocolNode 		= null;
	private boolean				running;
	private boolean				stopped;
	private boolean				connected 			= false;
	
	private int					myMsgId				= 0;
	
	/**
	 * readLock serialises the reading of a whole frame; writeLock keeps one packet's header and
	 * payload bytes together on the output stream.
	 */
	private Object				readLock;
	private Object				writeLock;
	
	private boolean				cleanstart		= false;
	private boolean				will			= false;
	private String				willTopic		= null;
	private byte[]				willMsg			= null;
	private int					willQoS			= 0;
	private boolean				willRet			= false;
	
	private int					keepAlivePeriod	= 0;
	/**
	 * Each received packet pushes this forward by keepAlivePeriod, which is in milliseconds and
	 * includes the grace; volatile, so getExpiry on another thread sees the latest value.
	 */
	private volatile long		connectionExpires = 0L;
	private boolean				OFKA			= false;
	
	public static final short	CONN_ACCEPT		= 0;
	public static final short	CONN_BADPROT	= 1;
	public static final short	CONN_BADID		= 2;
	public static final short	CONN_UNAVAIL	= 3;
	
	private BrokerProperties	brokerProperties;
	private ThreadPoolTask		task = new ThreadPoolTask();

	/**
	 * Ids handed out for outbound QoS>0 publishes and not yet freed by PUBACK or PUBCOMP; each key
	 * and its value are the same Integer.
	 */
	private Hashtable			outMsgIdsAllocated = new Hashtable();
	/**
	 * Ids of QoS>0 publishes actually written and not yet acknowledged; ThreadPoolTask compares
	 * its size with maxUnackedMsgs, and the table serves as its own lock.
	 */
	private Hashtable			outMsgIdsOnTheWire = null;
	/**
	 * Used both as the in-flight limit and as the most packets one ThreadPoolTask run writes
	 * before giving its pool thread back.
	 */
	private int					maxUnackedMsgs = 10;
	
	public OnlineClient() {
	}

	/**
	 * Throws NullPointerException when broker is null, before any stream is wrapped; both locks
	 * and the in-flight table are created only here.
	 */
	public OnlineClient(BrokerProperties brokerProperties, CommsAdapter comms, MQIsdpProtocolNode broker) throws IOException {
		this.brokerProperties = brokerProperties;
		clientConnection = comms;
		protocolNode = broker;
		
		if (protocolNode == null) throw new NullPointerException("Protocol handler node is null");
		
		stream_in = new DataInputStream(clientConnection.getInputStream());
		stream_out = new DataOutputStream(clientConnection.getOutputStream());
		readLock = new Object();
		writeLock = new Object();
		running = true;
		stopped = false;
		outMsgIdsOnTheWire = new Hashtable();
	}
	
	public CommsAdapter getCommsAdapter() {
		return clientConnection;
	}
		
	/**
	 * With closeInput false, only the output side is closed and connected is cleared, so the read
	 * loop stays alive. With true, it also stops run(), drops the client's ONKA registration and
	 * closes the input and the adapter. Each resource is nulled after closing, so a repeated call
	 * skips it, and close failures are ignored.
	 */
	private synchronized void closeConnection(boolean closeInput) {
		
		connected = false;

		if (stream_out != null) {
			try {
				stream_out.flush();
			} catch (IOException ioe) { }
			try {
				stream_out.close();
			} catch (IOException ioe) { }
			
			stream_out = null;
		}
		
		if (closeInput) {
			running = false;
			
			protocolNode.removeONKA(clientID);

			if (stream_in != null) {
				try {
					stream_in.close();
				} catch (IOException ioe) { }
				stream_in = null;
			}
			if (clientConnection != null) {
				try {
					clientConnection.close();
				} catch (IOException ioe) { }
				clientConnection = null;
			}
		}
	}
	
	/**
	 * Reads and dispatches one packet per pass until process, closeConnection or stopSafe clears
	 * running; stopped then records that the loop has exited.
	 */
	public void run() {
		while ( running ) {
			process();
		}
		stopped = true;
	}

	// should be replaced by an object pool for performance
	private int nextMsgId() {
		// Returns -1 once every id from 1 to 65535 is allocated; otherwise a free id exists, so
		// the loop below terminates.
		if ( outMsgIdsAllocated.size() == 65535 ) {		// check if all possible ids have been allocated
			return -1;
		}
		boolean goodId = false;
		while ( goodId == false ) {
			// Wraps after 65535 back to 1, skipping 0: from 65535 the next candidate is 1, and if
			// 1 is still allocated, 2.
			if ( myMsgId < 65535 ) {
				myMsgId++;
			} else {
				myMsgId = 1;
			}
			Integer msgId = new Integer(myMsgId);
			if ( !outMsgIdsAllocated.contains(msgId) ) {
				outMsgIdsAllocated.put(msgId, msgId);
				goodId = true;
			}
		}
		return myMsgId;			
	}
	
	/**
	 * Seeds the allocated table with ids already in use so nextMsgId skips them; a repeated id
	 * just overwrites its own entry.
	 */
	public void initialiseOutMsgIds(Vector inUseIds) {
		Integer msgId;
		for (Enumeration ids = inUseIds.elements(); ids.hasMoreElements();) {
			msgId = (Integer)(ids.nextElement());
			outMsgIdsAllocated.put(msgId, msgId);
		}
	}

	public String getClientID() {
		return clientID;
	}
	
	/**
	 * Also traces the three send-queue sizes as a side effect.
	 */
	public long getExpiry() {
		task.traceQueues();
		return connectionExpires;
	}
	public synchronized boolean isConnected(){
		return connected;
	}
	
	public boolean supportTopicNameCompression() {
		return topicNameCompression;
	}

	/**
	 * Stops the read loop and closes both directions of the connection.
	 */
	public void stopSafe() {
		running = false;
		closeConnection(true);
	}
	
	// outbound message flow methods
	public MqttPublish publishOut(int msgId,String topic,byte[] msg, int QoS, boolean retain, boolean dup, boolean clientInitialising) {
		
		// Builds a PUBLISH without sending it. QoS 0 gets id 0, and QoS>0 with msgId 0 takes a
		// fresh id, returning null if none is left. A nonzero msgId is a redelivery flagged dup;
		// outside client initialisation, it yields null when that id is no longer on the wire
		// because its ack has already arrived.
		MqttPublish packet = new MqttPublish();
		packet.setDup(false);
		
		if (QoS == 0) {
			packet.setMsgId(0); //0 is an invalid message ID
		} else {
			if (msgId == 0) { // allocate a message id if required
				packet.setMsgId(nextMsgId());
				if (packet.getMsgId()<0) {
					return null; //can only be true if we have exhausted the number of message ids
				}
			} else {
				packet.setMsgId(msgId);
				packet.setDup(true);
				if (!clientInitialising) {
					synchronized(outMsgIdsOnTheWire) {
						if (!outMsgIdsOnTheWire.containsKey(new Integer(packet.getMsgId()))) { // message already acked
							return null;
						}
					}
				}
			}
		}
		
		packet.setQos(QoS);	
		packet.topicName = topic;
		packet.setPayload(msg);
		packet.setRetain(retain);
		
		// True only if both sides agreed to compression in the CONNECT/CONNACK exchange.
		if ( topicNameCompression ) {
			packet.compressTopic();
		}

		return packet;
	}
		
	public MqttPuback pubInAck(int msgId) {
		MqttPuback packet = new MqttPuback();
		packet.setMsgId(msgId);
		return packet;
	}
	
	public MqttPubrec pubInRec(int msgId) {
		MqttPubrec packet = new MqttPubrec();
		packet.setMsgId(msgId);
		return packet;
	}
	
	public MqttPubcomp pubInComp(int msgId) {
		MqttPubcomp packet = new MqttPubcomp();
		packet.setMsgId(msgId);
		return packet;
	}
	
	public MqttPubrel pubOutRel(int msgId, boolean dup) {
		MqttPubrel packet = new MqttPubrel();
		packet.setMsgId(msgId);
		packet.setDup(dup);
		return packet;
	}
	
	public MqttSuback subAck(int msgId, byte[] grantedQoS) {
		MqttSuback packet = new MqttSuback();
		packet.setMsgId(msgId);
		packet.TopicsQoS = grantedQoS;
		return packet;
	}
		
	public MqttUnsuback unSubAck(int msgId) {

		MqttUnsuback packet = new MqttUnsuback();
		packet.setMsgId(msgId);
		return packet;		
	}
	
	/**
	 * Records a QoS>0 publish as in flight before its bytes go out, so an acknowledgement read on
	 * the other thread finds it. Header and payload are written under writeLock so packets from
	 * different threads do not interleave. An IOException is dropped, and so is a
	 * NullPointerException once closeConnection has nulled stream_out; any other failure stops the
	 * client and asks the protocol node to kill it.
	 */
	private void writePacket(MqttPacket packet) {

		try {
			if ((packet.getQos() > 0) && (packet.getMsgType() == PUBLISH)) {
				synchronized (outMsgIdsOnTheWire) {
					Integer imsgId = new Integer(packet.getMsgId());
					outMsgIdsOnTheWire.put(imsgId, imsgId);
				}
			}
			byte[] tmpPayload = packet.getPayload();
			synchronized (writeLock) {
				stream_out.write(packet.toBytes());
				if (tmpPayload != null) {
					stream_out.write(tmpPayload);
				}
			}
			stream_out.flush();
			tmpPayload = null;			
		} catch (IOException ioe) {
			// do nothing
		} catch (NullPointerException npe) {
			// if NPE then we have probably gone offline, so do nothing. 
		} catch (Exception e) {
			
			Microbroker.log.error(1303L, new Object[] { clientID, e.getMessage() }, e);
			running = false;
			protocolNode.killClient(clientID); 
		}

	}
	
	/**
	 * Reads one frame: the type byte, a remaining-length field, then the body. The header bytes
	 * are copied in front so the decoders get the whole frame, with the body starting at
	 * fixedHdrLength. Returns null once running is cleared and throws EOFException when the stream
	 * ends.
	 */
	private MqttPacket readPacket() throws IOException, EOFException, MbException{
		
		byte[] Header = new byte[5]; // Fixed header is 5 bytes max
		byte[] Packet = null;
		int numBytes = 0;
		int multiplier = 1;
		int fixedHdrLength = 1;
		short msgType = 0;
		
		int msgLength = 0;
		
		synchronized(readLock){
			if ( running == false) return null;
						
			numBytes = stream_in.read(Header, 0, 1);
			if ( numBytes < 1 ) throw new EOFException(new StringBuffer().append(numBytes).append(" bytes read").toString()); 

			// now we have the first byte, read the remaining length bytes
			msgLength = 0;
			byte digit;
			// Each byte adds its low 7 bits times a power of 128, and a set top bit means another
			// byte follows. For example, 0x96 0x01 gives 22 + 1*128 = 150, with fixedHdrLength
			// ending at 3. A fifth length byte would not fit in Header and is rejected.
			do {
				if (fixedHdrLength >= Header.length) {
					throw new IOException("Malformed remaining length");
				}
				int nextByte = stream_in.read();
				if (nextByte < 0) throw new EOFException("End of stream while reading remaining length");
				digit = (byte)nextByte;
				Header[fixedHdrLength] = digit;
				msgLength += ((digit & 0x7F) * multiplier);
				multiplier *= 128;
				fixedHdrLength++;
			} while ((digit & 0x80) != 0);
			
			int maxMsgLength = (int) brokerProperties.getLongProperty("MaxMsgL");

			// Check the message doesn't exceed the maximum message length
			if (msgLength > maxMsgLength) {
								
				// Issue a warning
				Microbroker.log.warning(1504L, new Object[]{clientID, String.valueOf(msgLength), String.valueOf(maxMsgLength), "MaxMsgLength" });
				// Allocate enough space for the message up to the maximum allowed length
				Packet = new byte[maxMsgLength + fixedHdrLength];
				// Copy the header in to the packet
				for (int i = 0; i < fixedHdrLength; i++) {
					Packet[i] = Header[i];
				}
				// Read the allowed length
				stream_in.readFully(Packet, fixedHdrLength, maxMsgLength);
				// Only maxMsgLength body bytes are kept; the rest are read one at a time and
				// dropped so the stream stays aligned on the next frame, and the truncated body is
				// still decoded.
				int c = maxMsgLength;
				// Read any remaining portion of the message (which is to be discarded)
				while ( c < msgLength ){
					stream_in.read();
					c++;
				}
				
			} else {

				// The buffer holds header plus body; a zero-length body skips readFully.
				Packet = new byte[msgLength+fixedHdrLength];
											
				for (int i = 0; i < fixedHdrLength; i++ ) {Packet[i] = Header[i];}
					
				// now suck in the remaining packet
				if (msgLength > 0) stream_in.readFully(Packet, fixedHdrLength, msgLength);
			}
				
			// first byte contains the message type, independent of protocol version
			// so now we know the message type...
			msgType = (short)((Packet[0] >>> 4) & 0x0f);
		}
		
		// check that this is a connect packet if we are not connected
		if (!connected) {
			// Before a CONNECT is accepted, any other type ends the connection through the
			// MbException caught in process(). Codes outside 1 to 14, which can only be 0 or 15,
			// are reported as "n(unknown)" because msgTypes has no name for them.
			if (msgType != CONNECT) {
				String rcvMsgType;
				if ((msgType >= CONNECT) && (msgType <= DISCONNECT)) {
					rcvMsgType = msgTypes[msgType];
				} else {
					rcvMsgType = new StringBuffer().append(msgType).append("(unknown)").toString();
				}
				throw new MbException(1506L,
						new Object[]{clientConnection.getAdapterInfo(), rcvMsgType, new Integer(msgLength+fixedHdrLength)});
			}
		}

		// now build the packet and attempt to handle errors without blowing up
		return decodePacket(msgType, Packet, fixedHdrLength);
	}

	/**
	 * Builds the inbound packet for the ten types listed. CONNACK, SUBACK, UNSUBACK, PINGRESP and
	 * codes 0 and 15 fall to default, which traces the body in hex, records an FFDC and throws. A
	 * RuntimeException from a packet constructor is traced and recorded the same way, as the cause
	 * of an MbException, and is then rethrown unchanged for process() to handle.
	 */
	private MqttPacket decodePacket(short msgType, byte[] data, int offset) throws MbException {
		MqttPacket packet = null;
		try {
			switch(msgType) {	
				case(CONNECT):
					packet = new MqttServerConnect(data, offset);
					break;
				case PUBLISH:
					packet = new MqttPublish(data, offset);
					break;
				case SUBSCRIBE:
					packet = new MqttSubscribe(data, offset);
					break;
				case UNSUBSCRIBE:
					packet = new MqttUnsubscribe(data, offset);
					break;
				case PINGREQ:
					packet = new MqttPingreq(data, offset);
					break;
				case DISCONNECT:
					packet = new MqttServerDisconnect(data, offset);
					break;
				case PUBACK:
					packet = new MqttPuback(data, offset);
					break;
				case PUBREC:
					packet = new MqttPubrec(data, offset);
					break;
				case PUBCOMP:
					packet = new MqttPubcomp(data, offset);
					break;
				case PUBREL:
					packet = new MqttPubrel(data, offset);
					break;
				default:
					String hexBytes = StringUtils.toHexString(data, offset, 30);
					String adapterInfo = clientConnection.getAdapterInfo();
					Short sMsgType = new Short(msgType);
					Microbroker.trace.traceFourArgs((byte)1, this, (short)223, clientID, adapterInfo, sMsgType, hexBytes);
					MbException mbe = new MbException(1505L, 
							new Object[]{clientID, adapterInfo, sMsgType});
					Microbroker.log.ffdc(mbe);
					throw mbe;
			}
		} catch (RuntimeException re) {
			String hexBytes = StringUtils.toHexString(data, offset, 30);
			String adapterInfo = clientConnection.getAdapterInfo();
			Short sMsgType = new Short(msgType);
			Microbroker.trace.traceFourArgs((byte)1, this, (short)224, clientID, adapterInfo, sMsgType, hexBytes);
			MbException mbe = new MbException(1507L,
					new Object[]{clientID, adapterInfo, sMsgType});
			mbe.initCause(re);
			Microbroker.log.ffdc(mbe);
			throw re;
		}
		return packet;
	}
	
	/**
	 * A caught failure while reading or dispatching ends the session: running is cleared, a
	 * connected client is killed at the protocol node, and both directions are closed. Each
	 * received packet first extends connectionExpires, so with a 45000 ms period a packet at time
	 * t moves expiry to t+45000.
	 */
	public void process() {									     
									      
    	Exception unexpectedEx = null;
		
        try {
			MqttPacket packet = readPacket();		
			if (packet != null) {
			    connectionExpires = System.currentTimeMillis()+keepAlivePeriod;

			    packet.process(this);		
			} else {
				Microbroker.trace.traceOneArg((byte)1, this, (short)219, clientID);
			}
        }                                            										
        catch(IOException ioe) {
        	
        	unexpectedEx = ioe;
        	
        	// Before CONNECT is accepted, only an interrupted or timed-out read is logged, quoting
        	// the connect window in seconds (30000 ms shows as 30); other I/O errors close the
        	// connection without a log entry.
        	if (connected) {
        		if (ioe.getMessage() != null) {
            		Microbroker.log.warning(1303L, new Object[]{ clientID, ioe.getMessage() });
            	} else {
            		Microbroker.log.warning(1303L, new Object[]{ clientID, ioe.toString() }, ioe);
            	}
        	} else {
        		if (ioe instanceof InterruptedIOException) {
        			int soTimeoutSeconds = protocolNode.getConnectWindow() / 1000;
        			Microbroker.log.error(1312L,
        						new Object[]{ clientConnection.getAdapterInfo(), new Integer(soTimeoutSeconds) });
        		}
        	}

        } catch(MbException mbe) {

        	unexpectedEx = mbe;
            Microbroker.log.warning(mbe.getMsgId(), mbe.getInserts());
        
        } catch(RuntimeException re) {
        	
        	unexpectedEx = re;
        	Microbroker.log.ffdc(1303L, new Object[]{ clientID, re.toString() }, re);
        }
        
        if (unexpectedEx != null) {
			running = false;
			if ( connected ) {
				connected = false;
				if ( clientID != null ) protocolNode.killClient(clientID);
			}
			closeConnection(true);
		}
	}
	
	// process a CONNECT message
	public synchronized void process(MqttConnect connect) {
		// A CONNECT on an already connected session kills the session under its current id and
		// sends no CONNACK. Otherwise the request is validated, then refused with CONN_UNAVAIL
		// when MaxClients is a positive number already reached or memory is flagged full. An
		// unparsable MaxClients leaves -1, which imposes no limit.
		short thisReturnCode = 0;
		MqttServerConnect packet = (MqttServerConnect)connect;
		Microbroker.trace.traceFourArgs((byte)1, this, (short)210, packet.getClientId(), String.valueOf(packet.ProtoVersion),
				String.valueOf(packet.KeepAlive), String.valueOf(packet.CleanStart));
		if (connected) {
			// Client already connected, so disconnect any client currently connected with this id.
			protocolNode.killClient(clientID);
		} else {
			thisReturnCode = packet.validate();
			if ( thisReturnCode == CONN_ACCEPT ) {
			
				// Check Max Clients
				int maxClients = -1;
				try {
					maxClients = Integer.parseInt(brokerProperties.getProperty("MaxClients"));
				} catch(NumberFormatException nfe) {
					// do nothing
				}
				if((maxClients > 0) && (protocolNode.getClientCount() >= maxClients)) {
					Microbroker.log.info(1302L, new Object[]{ packet.getClientId(), clientConnection.getAdapterInfo(), String.valueOf(maxClients)});
					thisReturnCode = CONN_UNAVAIL;
					connected = false;
				} else if (MemoryMonitor.FULL) {
					Microbroker.log.info(1310L, new Object[] { packet.getClientId(), clientConnection.getAdapterInfo() });
					thisReturnCode = CONN_UNAVAIL;
					connected = false;
					
				} else {

					thisReturnCode = CONN_ACCEPT;
					connected = true;
					clientID = packet.getClientId();
					cleanstart = packet.CleanStart;
					will = packet.Will;
					if (will) {
						// The will text is turned into bytes with the platform default charset.
						willMsg = packet.WillMessage.getBytes();
						willTopic = packet.WillTopic;
						willQoS = packet.WillQoS;
						willRet = packet.WillRetain;
					}

					// remove previous keepalive registration for this clientId
					protocolNode.removeONKA(clientID);
					
					// The grace is half the keepalive, capped at GRACE_MAX. KeepAlive 30 gives
					// 15000 ms of grace and a 45000 ms period; KeepAlive 200 gives 100000, cut to
					// 60000, for a 260000 ms period. Without a keepalive nothing is registered
					// with addONKA.
					if ( packet.KeepAlive > 0 ) {
						int graceInterval = (int)(packet.KeepAlive*GRACE_FACTOR*1000);
						if (graceInterval > GRACE_MAX) {
							graceInterval = GRACE_MAX;
						}
						keepAlivePeriod = packet.KeepAlive*1000 + graceInterval;
						connectionExpires = System.currentTimeMillis()+keepAlivePeriod;
						protocolNode.addONKA(this, packet.KeepAlive);
					}
					// soTimeout is the keepalive period plus SO_TIMEOUT_INTERVAL, so 60000 ms for
					// KeepAlive 30. With no keepalive, keepAlivePeriod is still 0 on a fresh
					// client and the value is 15000 ms. A failure to set it is only logged.
					int soTimeout = keepAlivePeriod+SO_TIMEOUT_INTERVAL;
					try {
						clientConnection.setParameter(1, soTimeout);
					} catch (IOException ioe) {
						// Issue an error noting the reason why it could not be set
						Microbroker.log.warning(1313L, new Object[]{ clientID, clientConnection.getAdapterInfo(), new Integer(soTimeout), ioe });
					}
					
					// remove previous OFKA registration for this clientId
					protocolNode.removeOFKA(clientID);
					
					OFKA = packet.OFKA;
					if (OFKA) {
						protocolNode.addOFKA(clientID, packet.OFKASeconds);
					}

				}
			}
			
			// The CONNACK is written directly rather than queued, and goes out whether the client
			// was accepted or refused; the negotiated compression flag is kept for later
			// publishes.
			MqttConnack response = new MqttConnack();
			Microbroker.trace.traceTwoArgs((byte)1, this, (short)211, packet.getClientId(), String.valueOf(thisReturnCode));
			response.returnCode = thisReturnCode;

			// do topic name compression if we have asked for it in connect and the client has echoed it in ack.
			response.topicNameCompression = topicNameCompression & packet.TopicNameCompression;
			topicNameCompression = response.topicNameCompression;
			writePacket(response);
			response = null;
			// The client is registered with the protocol node only after the CONNACK is written. A
			// refused client has only its output closed, while the read loop keeps running.
			if (connected) {
				
				Microbroker.log.info(1300L, new Object[] { packet.getClientId(), clientConnection.getAdapterInfo() });

				// Register the client so we can receive messages for it 
				if (will){
					protocolNode.connect(packet.getClientId(), packet.CleanStart, packet.WillTopic, willMsg, packet.WillQoS, packet.WillRetain, this);
				} else {
					protocolNode.connect(packet.getClientId(), packet.CleanStart, null, null, 0, false, this);
				}

			} else {
				closeConnection(false);
			}		
		}
	}

	// process a DISCONNECT message from the client
	public synchronized void process(MqttDisconnect packet) {
		// Passes the OFKA flag taken from CONNECT to the protocol node, then closes only the
		// output side.
		Microbroker.trace.traceOneArg((byte)1, this, (short)216, clientID);
		protocolNode.disconnect(clientID, OFKA, this);
		closeConnection(false);	
		Microbroker.log.info(1301L, new Object[]{ clientID });
	}

	/**
	 * The PINGRESP is queued, not written directly, so it waits behind packets already in the send
	 * queues.
	 */
	public void process(MqttPingreq packet) {
		Microbroker.trace.traceOneArg((byte)1, this, (short)217, clientID);
		MqttPingresp pingresp = new MqttPingresp();
		Microbroker.trace.traceOneArg((byte)1, this, (short)218, clientID);
		sendPacket(pingresp);
	}
	
	/**
	 * PUBACK ends a QoS 1 outbound flow. The protocol node is told, the id becomes free for
	 * nextMsgId, and messageAck drops it from the in-flight table.
	 */
	public void process(MqttPuback packet) {
		Microbroker.trace.traceTwoArgs((byte)1, this, (short)206, clientID, String.valueOf(packet.getMsgId()));
		protocolNode.pubOutAck(clientID, packet.getMsgId());
		outMsgIdsAllocated.remove(new Integer(packet.getMsgId()));
		messageAck(packet);
	}
	
	/**
	 * PUBCOMP ends a QoS 2 flow the same way; a PUBREC arriving before it leaves the id allocated.
	 */
	public void process(MqttPubcomp packet) {
		Microbroker.trace.traceTwoArgs((byte)1, this, (short)209, clientID, String.valueOf(packet.getMsgId()));
		protocolNode.pubOutComp(clientID, packet.getMsgId());
		outMsgIdsAllocated.remove(new Integer(packet.getMsgId()));
		messageAck(packet);
	}
	
	/**
	 * Resumes the send task only when the in-flight count falls to exactly maxUnackedMsgs-1, for
	 * example from 10 to 9. That is the level at which a run() paused on the in-flight limit may
	 * send again.
	 */
	private void messageAck(MqttPacket packet) {
		boolean resume = false;
		synchronized (outMsgIdsOnTheWire) {
			outMsgIdsOnTheWire.remove(new Integer(packet.getMsgId()));
			if (outMsgIdsOnTheWire.size() == maxUnackedMsgs-1) {
				resume = true;
			} 
		}
		if (resume) {
			task.resume();
		}
	}

	/**
	 * The reply depends on QoS and is queued only when publishIn returns true: PUBACK for QoS 1,
	 * PUBREC for QoS 2, nothing for QoS 0.
	 */
	public void process(MqttPublish packet) {

		Microbroker.trace.traceFourArgs((byte)1, this, (short)200, clientID, String.valueOf(packet.getMsgId()),
				String.valueOf(packet.getQos()), String.valueOf(packet.isDup()));

		// tell the broker of the new message
		boolean success = protocolNode.publishIn(clientID, packet.getMsgId(), packet.topicName, packet.getPayload(), packet.getQos(), packet.isRetain(), packet.isDup(), this);
		if (success == true) {

			// acknowledge the packet
			if (packet.getQos() == 1) { 
				MqttPuback response = pubInAck(packet.getMsgId());
				Microbroker.trace.traceTwoArgs((byte)1, this, (short)201, clientID, String.valueOf(response.getMsgId()));
				sendPacket(response);
			} else if (packet.getQos() == 2) {
				MqttPubrec response = pubInRec(packet.getMsgId());
				Microbroker.trace.traceTwoArgs((byte)1, this, (short)202, clientID, String.valueOf(response.getMsgId()));
				sendPacket(response);
			}
		}
	}
	
	/**
	 * The id stays allocated and in flight here; only PUBCOMP frees it.
	 */
	public void process(MqttPubrec packet) {
		Microbroker.trace.traceTwoArgs((byte)1, this, (short)207, clientID, String.valueOf(packet.getMsgId()));
		protocolNode.pubOutRec(clientID, packet.getMsgId(), this);
	}
	
	/**
	 * A PUBCOMP is queued only if the protocol node accepts the release.
	 */
	public void process(MqttPubrel packet) {
		Microbroker.trace.traceTwoArgs((byte)1, this, (short)203, clientID, String.valueOf(packet.getMsgId()));

		boolean success = protocolNode.pubInRel(clientID, packet.getMsgId(), packet.isDup(), this);
		
		if (success == true) {
			MqttPubcomp response = pubInComp(packet.getMsgId());
			Microbroker.trace.traceTwoArgs((byte)1, this, (short)204, clientID, String.valueOf(response.getMsgId()));
			sendPacket(response);
		}
	}
	
	public void process(MqttSuback packet) {
		// nothing to do
	}
	 
	/**
	 * Requested QoS bytes are widened to ints for the protocol node, and the granted ones are
	 * narrowed back for the SUBACK. writeLock is held throughout, so the send task cannot write
	 * packet bytes while the subscription is registered; the SUBACK itself is only queued. A null
	 * result from subscribeIn sends no SUBACK.
	 */
	public void process(MqttSubscribe packet) {	
		int[] qos = new int[packet.topicsQoS.length];
		for (int c=0;c<qos.length;c++) {
			qos[c]=packet.topicsQoS[c]; // convert to int array
		}
		Microbroker.trace.traceThreeArgs((byte)1, this, (short)212, clientID, String.valueOf(packet.getMsgId()),	String.valueOf(qos.length));
		synchronized(writeLock) {
			qos = protocolNode.subscribeIn(clientID,packet.getMsgId(),packet.topics,qos);
			if(qos!=null) {
				byte[] grantedQoS = new byte[qos.length];
				for (int c=0;c<qos.length;c++) {
					grantedQoS[c]=(byte)qos[c]; // convert to byte array
				}
				MqttSuback response = subAck(packet.getMsgId(),grantedQoS);
				Microbroker.trace.traceTwoArgs((byte)1, this, (short)213, clientID, String.valueOf(response.getMsgId()));
				sendPacket(response);
			}
		}
	}
	
	public void process(MqttUnsuback packet) {
		// nothing to do
	}
	
	/**
	 * The UNSUBACK is queued only when unsubscribeIn reports success.
	 */
	public void process(MqttUnsubscribe packet) {
		Microbroker.trace.traceThreeArgs((byte)1, this, (short)214, clientID, String.valueOf(packet.getMsgId()), String.valueOf(packet.topics.length));

		boolean success = protocolNode.unsubscribeIn(clientID,packet.getMsgId(),packet.topics);	
		if (success == true) {
			MqttUnsuback response = unSubAck(packet.getMsgId());
			Microbroker.trace.traceTwoArgs((byte)1, this, (short)215, clientID, String.valueOf(response.getMsgId()));

			sendPacket(response);
		}
	}
	
	public void process(MqttConnack connack) {
		// nothing to do
	}
	
	public void process(MqttPingresp packet) {
		// nothing to do
	}

	public boolean isCleanStart() {
		return cleanstart;
	}
	
	public boolean hasWill() {
		return will;
	}
	
	/**
	 * Builds a new Publication from the will stored at CONNECT, or returns null when the client
	 * registered none.
	 */
	public Publication getWill() {
		if (will) {
			Publication willPub = new Publication(clientID,willTopic,willMsg,willQoS,willRet);
			return willPub;
		}
		return null;
	}
		
	/**
	 * When queued during client initialisation, a redelivered (dup) publish goes to the ordinary
	 * queue instead of the high-priority one.
	 */
	public void initialiseClient(MqttPacket packet) {
		task.add(packet,true);
	}
	
	/**
	 * Queues the packet for the send thread pool; nothing is written on the caller's thread.
	 */
	public void sendPacket(MqttPacket packet) {
		task.add(packet,false);	
	}

	/**
	 * Drains three queues on a pool thread, changing them only while holding sendBuffer's monitor.
	 * Its running flag means the task is on the pool or about to be, so schedule submits it at
	 * most once at a time.
	 */
	private class ThreadPoolTask implements Runnable {
		 
		private boolean running = false;
		private boolean threadGroupEx = false;
		private Vector sendBuffer = new Vector(); // queuing for all other messages, order is important
		private Vector highPriorityBuffer = new Vector(); // PUBREL, redeliveries
		private Vector retainedBuffer = new Vector(); // retained messages

		public ThreadPoolTask() {
		}
		
		/**
		 * Retained publishes go to retainedBuffer. Dup publishes outside initialisation, and every
		 * PUBREL, go to highPriorityBuffer; everything else goes to sendBuffer in arrival order.
		 * The task is then scheduled if it is not already running.
		 */
		protected void add(MqttPacket packet,boolean clientInitialising) {
			synchronized (sendBuffer) {
				switch(packet.getMsgType()) {
					case(PUBLISH):
						if (packet.isRetain()) { // retained messages
							Microbroker.trace.traceFourArgs((byte)1, this,  (short)220, clientID, String.valueOf(packet.getMsgId()), String.valueOf(packet.getQos()), String.valueOf(packet.isDup()));
							retainedBuffer.addElement(packet);
					}
					else if ((packet.isDup() && !clientInitialising)) { // redeliveries
							Microbroker.trace.traceThreeArgs((byte)1, this, (short)205, clientID, String.valueOf(packet.getMsgId()), String.valueOf(packet.getQos()));
							highPriorityBuffer.addElement(packet);
					} else  { // publications
						Microbroker.trace.traceThreeArgs((byte)1, this, (short)205, clientID, String.valueOf(packet.getMsgId()), String.valueOf(packet.getQos()));
							sendBuffer.addElement(packet);						
					}
						break;
					case(PUBREL):
						Microbroker.trace.traceFourArgs((byte)1, this, (short)208, clientID, String.valueOf(packet.getMsgId()), String.valueOf(packet.getQos()), String.valueOf(packet.isDup()));
						highPriorityBuffer.addElement(packet);
						break;
					default:
						sendBuffer.addElement(packet);
						break;
				}
				schedule();
			}
		}
			
		protected void resume() {
			synchronized (sendBuffer) {
				schedule();
			}			
		}
		
		protected void traceQueues() {
			Microbroker.trace.traceFourArgs((byte)1, this,  (short)222, clientID, new Integer(retainedBuffer.size()), new Integer(highPriorityBuffer.size()), new Integer(sendBuffer.size())); 
		}		
		
		/**
		 * Must be called holding sendBuffer. running is set before addTask so later adds see the
		 * task as scheduled and do not submit it again. If the pool refuses, the flag is reset and
		 * only the first of a series of consecutive failures is logged; a later success clears
		 * threadGroupEx.
		 */
		private void schedule() {
			if (!isRunning()){
				try {
					setRunningState(true);
					protocolNode.getSendThreadPool().addTask(this);
					threadGroupEx = false;
				} catch (MbException e) {
					setRunningState(false);
					// log only the first failure in a row
					if ( !threadGroupEx ) {
						threadGroupEx = true;							
						Microbroker.log.error(e.getMsgId(), e.getInserts(), e);							
					}
				}
			}
		}
		
		private boolean isRunning(){
			return running;
		}
		
		private void setRunningState(boolean isRunning){
			running = isRunning;
		}
		
		/**
		 * Sends high-priority packets first without checking the in-flight limit, then retained
		 * packets, then ordinary ones. Each of the last two is held back while maxUnackedMsgs
		 * publishes are unacknowledged, so with 10 in flight even a queued PUBACK at the head of
		 * sendBuffer waits until messageAck resumes the task. The queues are locked only to take a
		 * packet, so writes happen without blocking add.
		 */
		public void run() {
			MqttPacket packet;
			int pktsSent = 0;
			while (running) {
				packet = null;
				synchronized (sendBuffer) {
					// After 10 packets in one run the task stops and resubmits itself at the end,
					// giving the pool thread back between batches.
					if (pktsSent == maxUnackedMsgs) { // maxUnackedMsgs packets sent, pause and come off thread pool
						setRunningState(false);
					} else 	if (!highPriorityBuffer.isEmpty()) {
						packet = (MqttPacket)highPriorityBuffer.firstElement();
						highPriorityBuffer.removeElementAt(0);
					} else if (!retainedBuffer.isEmpty()) {
						if (outMsgIdsOnTheWire.size() >= maxUnackedMsgs) { // limit reached, pause until some acks implement max inflight limit
							setRunningState(false);
						} else {
							packet = (MqttPacket)retainedBuffer.firstElement();
							retainedBuffer.removeElementAt(0);
						}
					} else if (!sendBuffer.isEmpty()) {
						if (outMsgIdsOnTheWire.size() >= maxUnackedMsgs) { // limit reached, pause until some acks implement max inflight limit
							setRunningState(false);
						} else {
							packet = (MqttPacket)sendBuffer.firstElement();
							sendBuffer.removeElementAt(0);
						} 
					} else {
						setRunningState(false);
					}					
				}
				if (packet != null) {
					writePacket(packet);
					pktsSent++;
				}
			}
			// reschedule if we stopped because the per-run packet limit was reached
			if (pktsSent == maxUnackedMsgs) {
				// Only the per-run cap triggers a resubmit here; a stop on empty queues or on the
				// in-flight limit waits for add or messageAck to schedule the task again.
				synchronized (sendBuffer) {
					schedule();
				}
			}
		}
	}
}
