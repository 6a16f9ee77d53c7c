/*
 * Runs one connection of the client over a socket (or a broker's in-VM connection), speaking the broker's v4 protocol: a sender
 * thread writes what ClientState.get() hands out and reports it with notifySent; a receiver thread
 * reads frames, turns each into the client's wire message and passes it to
 * ClientState.notifyReceived; a CommsCallback thread serves the application.
 *
 * v4 does its work in sessions: a message a client sends at QoS 1 or 2 is held by the server until
 * the client commits it with a CONFIRM listing it, and a commit must list exactly what the session
 * holds. So that every commit lists one message, the client opens PRODUCER_SESSIONS sessions (as
 * many as ClientState lets publications be in flight) and gives each QoS 1 or 2 send a session of
 * its own until its exchange ends. A QoS 0 send needs no commit and goes in the first session.
 * The sessions (and a START) are written right behind the CONNECT, without message ids, and their
 * answers stay with the comms; so they come before whatever ClientState restores on connect, and
 * ClientState's queues hold only what it restores there.
 * The answers are mapped to ClientState's ack types thus:
 *   QoS 0 send:  ACK of SEND -> ack 3 (releases the id; ClientState completed it when sent).
 *   QoS 1 send:  the sender writes a CONFIRM right after the SEND; the ACK of SEND is passed over
 *                and the ACK of that CONFIRM -> ack 5, which completes the send.
 *   QoS 2 send:  ACK of SEND -> ack 5; ClientState answers with its MqttConfirm (the commit); the
 *                ACK of that CONFIRM -> ack 6.
 *   a NACK of SEND or CONFIRM -> nack 5 (6 for the CONFIRM of a QoS 2 send); the rest by request
 *   type: 1 connect, 7 create, 8 delete, 9 start (ping), 10 stop.
 * Messages come to the client in its CONSUMER_SESSION, one at a time per session: the client takes
 * a QoS 0 one with an ACK, a QoS 1 one with a CONFIRM (both once the application has it), a QoS 2
 * one with a CONFIRM on arrival (ClientState's ack); the server's ACK of that CONFIRM is the
 * release (MqttConfirm) after which ClientState delivers it.
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttCallback;
import com.ibm.micro.client.MqttClient;
import com.ibm.micro.client.MqttClientPersistence;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.internal.wire.MqttAck;
import com.ibm.micro.client.internal.wire.MqttConfirm;
import com.ibm.micro.client.internal.wire.MqttConnect;
import com.ibm.micro.client.internal.wire.MqttDisconnect;
import com.ibm.micro.client.internal.wire.MqttNack;
import com.ibm.micro.client.internal.wire.MqttRegister;
import com.ibm.micro.client.internal.wire.MqttSend;
import com.ibm.micro.client.internal.wire.MqttStart;
import com.ibm.micro.client.internal.wire.MqttWireMessage;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The network side of a connected client.
 */
public class ClientComms
{
	/** Sessions for sending: ids 1 to PRODUCER_SESSIONS */
	public static final int PRODUCER_SESSIONS = 10;
	/** The session messages are delivered in */
	public static final int CONSUMER_SESSION = PRODUCER_SESSIONS + 1;

	/** Type of an MQTT 3.1 CONNACK, which an MQTT 3.1 server answers a v4 CONNECT with */
	private static final byte MQTT3_CONNACK = 2;

	private InputStream in;
	private OutputStream out;
	private ClientState clientState;
	private CommsTokenStore tokenStore = new CommsTokenStore();
	private CommsCallback callback;
	private String clientId;

	private Thread sender;
	private Thread receiver;
	private volatile boolean running = false;
	/** Set when the connect has been acknowledged */
	private volatile boolean connected = false;
	/** Set when the application asked for the disconnect (or a failed connect ends it) */
	private boolean disconnecting = false;

	/** Guards the session tables; the sender waits on it for the connect to complete */
	private Object lock = new Object();
	private Vector freeSessions = new Vector();
	/** Sessions the server has created on connect, and its refusal of one */
	private int sessionsCreated = 0;
	private MqttException sessionRefusal = null;
	/** Message id (Integer) of each send in progress to its QoS (Integer) */
	private Hashtable sendQos = new Hashtable();
	/** Message id (Integer) of each QoS 1 or 2 send in progress to its session (Integer) */
	private Hashtable sessionOf = new Hashtable();

	/**
	 * Builds the state of a connection over the streams of an open socket or in-VM connection;
	 * closing them ends the connection.
	 */
	public ClientComms(MqttClient client, MqttCallback appCallback, MqttClientPersistence persistence, InputStream in,
			OutputStream out, int keepAliveSecs) throws MqttException
	{
		this.in = in;
		this.out = out;
		this.clientId = client.getClientId();
		callback = new CommsCallback(client, appCallback, this);
		clientState = new ClientState(persistence, tokenStore, callback, true, keepAliveSecs);
		callback.setClientState(clientState);
		for (int i = 1; i <= PRODUCER_SESSIONS; i++)
		{
			freeSessions.addElement(new Integer(i));
		}
	}

	/**
	 * Connects: sends the connect, followed by the creates of the sessions and a start; returns
	 * when the connect and the sessions are answered.
	 * @throws MqttException the server's refusal, or the failure that ended the connection
	 */
	public void connect(MqttConnect connect) throws MqttException
	{
		running = true;
		callback.start("MqttCallback:" + clientId);
		sender = new Thread(new Runnable() { public void run() { send(); } }, "MqttSend:" + clientId);
		receiver = new Thread(new Runnable() { public void run() { receive(); } }, "MqttReceive:" + clientId);
		sender.setDaemon(true);
		receiver.setDaemon(true);
		receiver.start();
		sender.start();

		try
		{
			MqttDeliveryTokenImpl connectToken = clientState.send(connect);
			connectToken.waitForCompletion();
			synchronized (lock)
			{
				while (running && sessionsCreated < CONSUMER_SESSION && sessionRefusal == null)
				{
					try
					{
						lock.wait(100);
					}
					catch (InterruptedException e)
					{
						throw ExceptionHelper.createMqttException(e);
					}
				}
				if (sessionRefusal != null)
				{
					throw sessionRefusal;
				}
				if (!running)
				{
					throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CONNECTION_LOST);
				}
				connected = true;
				lock.notifyAll();
			}
		}
		catch (MqttException e)
		{
			shutdown(e, true);
			throw e;
		}
	}

	public boolean isConnected()
	{
		return connected && running;
	}

	/**
	 * Queues a message; the token completes with its answer.
	 */
	public MqttDeliveryTokenImpl send(MqttWireMessage message) throws MqttException
	{
		if (!isConnected())
		{
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		return clientState.send(message);
	}

	/**
	 * Waits up to quiesceTimeout ms for the messages in flight, sends a disconnect and closes.
	 */
	public void disconnect(long quiesceTimeout) throws MqttException
	{
		if (!isConnected())
		{
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		clientState.quiesce(quiesceTimeout);
		synchronized (lock)
		{
			// The server closes the connection on the disconnect: that is no loss to report
			disconnecting = true;
		}
		clientState.send(new MqttDisconnect());
		// The sender ends once it has written the disconnect
		try
		{
			sender.join(10000);
		}
		catch (InterruptedException e)
		{
		}
		shutdown(ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_DISCONNECTING), true);
	}

	/**
	 * Ends the connection: closes the streams, fails the open exchanges, closes persistence, stops
	 * the threads and, unless the application ended it (requested), reports the loss to it.
	 */
	void shutdown(Throwable cause, boolean requested)
	{
		boolean wasConnected;
		synchronized (lock)
		{
			if (!running)
			{
				return;
			}
			running = false;
			disconnecting = disconnecting || requested;
			wasConnected = connected;
			connected = false;
			lock.notifyAll();
		}
		try
		{
			in.close();
			out.close();
		}
		catch (IOException e)
		{
		}
		MqttException reason = ExceptionHelper.createMqttException(cause);
		clientState.disconnected(reason, false);
		callback.stop();
		if (wasConnected && !disconnecting)
		{
			callback.connectionLost(reason);
		}
	}

	/**
	 * The sender thread.
	 */
	private void send()
	{
		try
		{
			while (running)
			{
				MqttWireMessage message = clientState.get();
				if (message == null)
				{
					// Nothing may go before the connect is acknowledged
					synchronized (lock)
					{
						if (running)
						{
							lock.wait(100);
						}
					}
					continue;
				}
				byte[] bytes = encode(message);
				// Reported before the write, so that an answer read at once finds the message sent
				if (!(message instanceof MqttAck))
				{
					clientState.notifySent(message);
				}
				if (bytes != null)
				{
					out.write(bytes);
					out.flush();
				}
				if (message instanceof MqttDisconnect)
				{
					return;
				}
			}
		}
		catch (Throwable t)
		{
			shutdown(t, false);
		}
	}

	/**
	 * The bytes of a message, with the session it goes in for a send or confirm (a QoS 1 send is
	 * followed by its CONFIRM); null for a message that is not sent.
	 */
	private byte[] encode(MqttWireMessage message) throws IOException
	{
		if (message instanceof MqttSend)
		{
			MqttSend send = (MqttSend)message;
			int qos = send.getMessage().getQos();
			Integer id = new Integer(send.getMessageId());
			synchronized (lock)
			{
				sendQos.put(id, new Integer(qos));
				send.setSessionId((qos == 0) ? 1 : sessionFor(id));
			}
			byte[] bytes = send.toBytes();
			if (qos == 1)
			{
				MqttConfirm commit = new MqttConfirm(send.getMessageId());
				commit.setSessionId(send.getSessionId());
				byte[] confirm = commit.toBytes();
				byte[] both = new byte[bytes.length + confirm.length];
				System.arraycopy(bytes, 0, both, 0, bytes.length);
				System.arraycopy(confirm, 0, both, bytes.length, confirm.length);
				bytes = both;
			}
			return bytes;
		}
		else if (message instanceof MqttConfirm)
		{
			MqttConfirm confirm = (MqttConfirm)message;
			Integer id = new Integer(confirm.getMessageId());
			synchronized (lock)
			{
				if (!sendQos.containsKey(id))
				{
					// A confirm restored from persistence: its send went in an earlier connection
					sendQos.put(id, new Integer(2));
				}
				confirm.setSessionId(sessionFor(id));
			}
			return confirm.toBytes();
		}
		else if (message instanceof MqttConnect)
		{
			// The sessions and the start follow the connect at once, so that they come before
			// anything ClientState hands out once connected (messages restored from persistence
			// too). They have no message id and are answered to the comms only.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(message.toBytes());
			for (int i = 1; i <= CONSUMER_SESSION; i++)
			{
				bytes.write(new MqttRegister(MqttRegister.RESOURCE_SESSION, 0, i, null).toBytes());
			}
			bytes.write(new MqttStart().toBytes());
			return bytes.toByteArray();
		}
		return message.toBytes();
	}

	/**
	 * The session of a send in progress, taking a free one for a new send. Called under lock.
	 */
	private int sessionFor(Integer id)
	{
		Integer session = (Integer)sessionOf.get(id);
		if (session == null)
		{
			// More than PRODUCER_SESSIONS exchanges open can only follow a restore; they share
			// the first session
			session = freeSessions.isEmpty() ? new Integer(1) : (Integer)freeSessions.remove(0);
			sessionOf.put(id, session);
		}
		return session.intValue();
	}

	/**
	 * Ends a send's exchange and frees its session. Called under lock.
	 */
	private void release(Integer id)
	{
		sendQos.remove(id);
		Integer session = (Integer)sessionOf.remove(id);
		if (session != null && !sessionOf.containsValue(session))
		{
			freeSessions.addElement(session);
		}
	}

	/**
	 * The receiver thread.
	 */
	private void receive()
	{
		try
		{
			while (running)
			{
				byte[] frame = MQTTTypedAttributeEncoder.readFrame(in);
				MqttWireMessage message = decode(frame);
				if (message != null)
				{
					clientState.notifyReceived(message);
				}
			}
		}
		catch (MQTTException e)
		{
			// A frame that is not a v4 flow; a truncated one has an EOFException as its cause
			shutdown(e.getCause() != null ? e.getCause() : e, false);
		}
		catch (Throwable t)
		{
			shutdown(t, false);
		}
	}

	/**
	 * The client's wire message for a frame from the server, or null for one the client passes
	 * over.
	 * @throws IOException for a frame the client does not expect from a server
	 * @throws MqttException with reason 6 for an MQTT 3.1 connect acknowledgement: the server
	 * does not speak this protocol
	 */
	MqttWireMessage decode(byte[] frame) throws IOException, MQTTException, MqttException
	{
		MqttPayload payload = new MqttPayload(frame, 0);
		byte type = (byte)((frame[0] >>> 4) & 0x0F);
		switch (type)
		{
		case MQTTMessage.SEND:
			return new MqttSend(new MQTTExtendedSend(payload));
		case MQTTMessage.ACK:
			return mapAck(new MQTTExtendedAck(payload));
		case MQTTMessage.NACK:
			return mapNack(new MQTTNack(payload));
		case MQTT3_CONNACK:
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_PROTOCOL_REFUSED);
		default:
			throw new IOException("Unexpected " + MQTTMessage.MESSAGE_TYPES[type] + " from the server");
		}
	}

	private MqttWireMessage mapAck(MQTTAck ack)
	{
		byte request = ack.getRequestType();
		if (request == MQTTMessage.CREATE && ack.getMessageID() == 0)
		{
			synchronized (lock)
			{
				sessionsCreated++;
				lock.notifyAll();
			}
			return null;
		}
		if (request == MQTTMessage.CONFIRM && ack.getSessionID() == CONSUMER_SESSION)
		{
			// The receipt of a delivered message is committed: the server releases it
			return new MqttConfirm(ack.getMessageID());
		}
		if (request == MQTTMessage.SEND || request == MQTTMessage.CONFIRM)
		{
			Integer id = new Integer(ack.getMessageID());
			synchronized (lock)
			{
				Integer qos = (Integer)sendQos.get(id);
				if (qos == null)
				{
					return null;
				}
				switch (qos.intValue())
				{
				case 0:
					release(id);
					return new MqttAck(MqttAck.ACK_SEND_QOS0, ack);
				case 1:
					if (request == MQTTMessage.SEND)
					{
						return null;
					}
					release(id);
					return new MqttAck(MqttAck.ACK_SEND, ack);
				default:
					if (request == MQTTMessage.SEND)
					{
						return new MqttAck(MqttAck.ACK_SEND, ack);
					}
					release(id);
					return new MqttAck(MqttAck.ACK_CONFIRM, ack);
				}
			}
		}
		return new MqttAck(request, ack);
	}

	private MqttWireMessage mapNack(MQTTNack nack)
	{
		byte request = nack.getRequestType();
		if (request == MQTTMessage.CREATE && nack.getMessageID() == 0)
		{
			synchronized (lock)
			{
				sessionRefusal = ExceptionHelper.createMqttException(nack.getReasonCode());
				lock.notifyAll();
			}
			return null;
		}
		if (request == MQTTMessage.CONFIRM && nack.getSessionID() == CONSUMER_SESSION)
		{
			// The receipt could not be committed: the server keeps the message for redelivery
			return null;
		}
		if (request == MQTTMessage.SEND || request == MQTTMessage.CONFIRM)
		{
			Integer id = new Integer(nack.getMessageID());
			synchronized (lock)
			{
				Integer qos = (Integer)sendQos.get(id);
				if (qos == null)
				{
					return null;
				}
				release(id);
				if (qos.intValue() == 0)
				{
					return new MqttNack(MqttAck.ACK_SEND_QOS0, nack);
				}
				return new MqttNack((request == MQTTMessage.SEND || qos.intValue() == 1) ? MqttAck.ACK_SEND : MqttAck.ACK_CONFIRM, nack);
			}
		}
		return new MqttNack(request, nack);
	}
}
