/*
 * The client: connects to a broker at tcp://host:port or ssl://host:port, or to a broker of this
 * JVM at local://brokerName (its in-VM connection), over the broker's v4 protocol (see com.ibm.micro.client.internal.ClientComms), sends messages to its topics and
 * queues, subscribes to topics (durably if asked) and listens on queues. Arrived messages, the end
 * of each send and a lost connection go to the MqttCallback. Each topic subscription and each
 * queue listened on is a consumer of the client's consumer session, with an id of its own.
 */
package com.ibm.micro.client;

import com.ibm.micro.client.internal.ClientComms;
import com.ibm.micro.client.internal.ExceptionHelper;
import com.ibm.micro.client.internal.MemoryPersistence;
import com.ibm.micro.client.internal.MqttDeliveryTokenImpl;
import com.ibm.micro.client.internal.wire.MqttConnect;
import com.ibm.micro.client.internal.wire.MqttRegister;
import com.ibm.micro.client.internal.wire.MqttSend;
import com.ibm.micro.client.internal.wire.MqttUnregister;
import com.ibm.mqttdirect.modules.local.bindings.LocalAdapter;
import com.ibm.mqttdirect.modules.local.server.j2se.LocalListener;
import com.ibm.mqttv4.types.internal.MQTTDestination;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A client of the broker.
 */
public class MqttClient
{
	/** Milliseconds disconnect waits for the messages in flight */
	private static final long QUIESCE_TIMEOUT = 30000;

	private String serverURI;
	private String clientId;
	private boolean secure;
	/** local://: host is the name of a broker of this JVM */
	private boolean local;
	private String host;
	private int port;

	private MqttCallback callback = null;
	private ClientComms comms = null;
	private MqttServerDetails serverDetails = null;

	/** Consumer id (Integer) to its MqttTopic or MqttQueue */
	private Hashtable consumers = new Hashtable();
	/** Topic name to consumer id (Integer) */
	private Hashtable topicConsumers = new Hashtable();
	/** Topic names subscribed durably */
	private Hashtable durableTopics = new Hashtable();
	/** Queue name to consumer id (Integer) */
	private Hashtable queueConsumers = new Hashtable();
	private int lastConsumerId = 0;

	/**
	 * A client for the server at tcp://host:port, ssl://host:port or local://brokerName, with a
	 * client id.
	 * @throws MqttException 32101 for another form of URI
	 */
	public MqttClient(String serverURI, String clientId) throws MqttException
	{
		if (clientId == null)
		{
			throw new IllegalArgumentException("No client id");
		}
		this.serverURI = serverURI;
		this.clientId = clientId;
		String rest;
		if (serverURI.startsWith("tcp://"))
		{
			rest = serverURI.substring(6);
		}
		else if (serverURI.startsWith("ssl://"))
		{
			secure = true;
			rest = serverURI.substring(6);
		}
		else if (serverURI.startsWith("local://"))
		{
			local = true;
			host = serverURI.substring(8);
			return;
		}
		else
		{
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_INVALID_URI);
		}
		int colon = rest.lastIndexOf(':');
		try
		{
			host = rest.substring(0, colon);
			port = Integer.parseInt(rest.substring(colon + 1));
		}
		catch (RuntimeException e)
		{
			throw new MqttException(MqttException.REASON_CODE_INVALID_URI, e);
		}
	}

	public String getClientId()
	{
		return clientId;
	}

	public String getServerURI()
	{
		return serverURI;
	}

	public void setCallback(MqttCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Connects, finishing what the persistence store holds of an earlier connection unless the
	 * options purge it.
	 * @throws MqttException the server's refusal (for example 6, the server is an MQTT 3.1
	 * server; 204 login failed), or one whose cause is the network failure
	 */
	public synchronized void connect(MqttConnectOptions options) throws MqttException
	{
		if (isConnected())
		{
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_CONNECTED);
		}
		MqttClientPersistence persistence = options.getPersistence();
		if (persistence == null)
		{
			persistence = new MemoryPersistence();
		}
		InputStream in;
		OutputStream out;
		Socket socket = null;
		try
		{
			if (local)
			{
				LocalAdapter adapter = LocalListener.connect(host);
				if (adapter == null)
				{
					throw new IOException("No started local listener for broker " + host);
				}
				in = adapter.getClientInputStream();
				out = adapter.getClientOutputStream();
			}
			else
			{
				SocketFactory factory = options.getSocketFactory();
				if (factory == null)
				{
					factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
				}
				socket = factory.createSocket(host, port);
				socket.setTcpNoDelay(true);
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}
		}
		catch (IOException e)
		{
			closeQuietly(socket);
			throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR, e);
		}
		boolean connected = false;
		try
		{
			persistence.open(clientId, serverURI);
			consumers.clear();
			topicConsumers.clear();
			durableTopics.clear();
			queueConsumers.clear();
			comms = new ClientComms(this, callback, persistence, in, out, options.getKeepAliveInterval());
			comms.connect(new MqttConnect(clientId, options));
			connected = true;
		}
		finally
		{
			if (!connected)
			{
				closeQuietly(socket);
			}
		}
		// The v4 connect acknowledgement reports nothing about the server
		serverDetails = new MqttServerDetails(null, -1, -1);
	}

	/**
	 * Waits for the messages in flight (up to 30 seconds) and disconnects.
	 * @throws MqttException 32104 when not connected
	 */
	public synchronized void disconnect() throws MqttException
	{
		if (comms == null)
		{
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		comms.disconnect(QUIESCE_TIMEOUT);
	}

	public boolean isConnected()
	{
		return comms != null && comms.isConnected();
	}

	public MqttTopic getTopic(String name)
	{
		return new MqttTopic(name, this);
	}

	public MqttQueue getQueue(String name)
	{
		return new MqttQueue(name, this);
	}

	/**
	 * What the server reported about itself on connect; null before the first connect.
	 */
	public MqttServerDetails getServerDetails()
	{
		return serverDetails;
	}

	/**
	 * Subscribes to topics, each with its options; returns when the server has accepted them all.
	 * A durable subscription is named after its topic. A topic already subscribed is left as it is.
	 */
	public void subscribe(String[] topics, MqttSubscriptionOptions[] options) throws MqttException
	{
		Vector ids = new Vector();
		Vector tokens = new Vector();
		for (int i = 0; i < topics.length; i++)
		{
			if (topicConsumers.containsKey(topics[i]))
			{
				continue;
			}
			MQTTDestination destination = new MQTTDestination();
			destination.setDestinationType(MQTTDestination.TOPIC);
			destination.setName(topics[i]);
			destination.setQoS((byte)options[i].getQos());
			if (options[i].isDurable())
			{
				destination.setDurable(true);
				destination.setDurableSubscription(topics[i]);
				durableTopics.put(topics[i], topics[i]);
			}
			Integer id = addConsumer(getTopic(topics[i]));
			topicConsumers.put(topics[i], id);
			Vector registered;
			try
			{
				registered = register(id, destination);
			}
			catch (MqttException e)
			{
				consumers.remove(id);
				topicConsumers.remove(topics[i]);
				durableTopics.remove(topics[i]);
				throw e;
			}
			ids.addElement(id);
			tokens.addElement(registered);
		}
		MqttException failure = null;
		for (int i = 0; i < tokens.size(); i++)
		{
			try
			{
				waitFor((Vector)tokens.elementAt(i));
			}
			catch (MqttException e)
			{
				// Not subscribed: forgotten, so that it can be asked for again
				MqttDestination topic = (MqttDestination)consumers.remove(ids.elementAt(i));
				topicConsumers.remove(topic.getName());
				durableTopics.remove(topic.getName());
				failure = e;
			}
		}
		if (failure != null)
		{
			throw failure;
		}
	}

	/**
	 * Ends the subscriptions to topics (durable ones included); returns when the server has.
	 */
	public void unsubscribe(String[] topics) throws MqttException
	{
		Vector tokens = new Vector();
		for (int i = 0; i < topics.length; i++)
		{
			Integer id = (Integer)topicConsumers.remove(topics[i]);
			if (id == null)
			{
				continue;
			}
			MQTTDestination destination = null;
			if (durableTopics.remove(topics[i]) != null)
			{
				destination = new MQTTDestination();
				destination.setDestinationType(MQTTDestination.TOPIC);
				destination.setName(topics[i]);
				destination.setDurable(true);
				destination.setDurableSubscription(topics[i]);
			}
			tokens.addElement(comms().send(new MqttUnregister(MqttUnregister.RESOURCE_CONSUMER, ClientComms.CONSUMER_SESSION, id.intValue(), destination)));
			consumers.remove(id);
		}
		waitFor(tokens);
	}

	/**
	 * Sends a message to a topic or queue.
	 */
	MqttDeliveryToken send(MqttDestination destination, MqttMessage message) throws MqttException
	{
		byte type = (destination instanceof MqttQueue) ? MQTTDestination.QUEUE : MQTTDestination.TOPIC;
		return comms().send(new MqttSend(type, destination.getName(), message));
	}

	void startListening(MqttQueue queue, int qos) throws MqttException
	{
		if (queueConsumers.containsKey(queue.getName()))
		{
			return;
		}
		MQTTDestination destination = new MQTTDestination();
		destination.setDestinationType(MQTTDestination.QUEUE);
		destination.setName(queue.getName());
		destination.setQoS((byte)qos);
		Integer id = addConsumer(queue);
		queueConsumers.put(queue.getName(), id);
		try
		{
			waitFor(register(id, destination));
		}
		catch (MqttException e)
		{
			// Not listening: forgotten, so that it can be asked for again
			consumers.remove(id);
			queueConsumers.remove(queue.getName());
			throw e;
		}
	}

	void stopListening(MqttQueue queue) throws MqttException
	{
		Integer id = (Integer)queueConsumers.remove(queue.getName());
		if (id != null)
		{
			consumers.remove(id);
			comms().send(new MqttUnregister(MqttUnregister.RESOURCE_CONSUMER, ClientComms.CONSUMER_SESSION, id.intValue(), null)).waitForCompletion();
		}
	}

	/**
	 * The topic or queue of a consumer of this client, or null.
	 */
	public MqttDestination getConsumerDestination(int consumerId)
	{
		return (MqttDestination)consumers.get(new Integer(consumerId));
	}

	private synchronized Integer addConsumer(MqttDestination destination)
	{
		Integer id = new Integer(++lastConsumerId);
		consumers.put(id, destination);
		return id;
	}

	/**
	 * Creates a consumer and makes it asynchronous, so the server delivers to it unasked; returns
	 * the tokens of both requests.
	 */
	private Vector register(Integer id, MQTTDestination destination) throws MqttException
	{
		Vector tokens = new Vector();
		tokens.addElement(comms().send(new MqttRegister(MqttRegister.RESOURCE_CONSUMER, ClientComms.CONSUMER_SESSION, id.intValue(), destination)));
		tokens.addElement(comms().send(new MqttRegister(MqttRegister.RESOURCE_ASYNC_CONSUMER, ClientComms.CONSUMER_SESSION, id.intValue(), null)));
		return tokens;
	}

	private static void waitFor(Vector tokens) throws MqttException
	{
		for (int i = 0; i < tokens.size(); i++)
		{
			((MqttDeliveryTokenImpl)tokens.elementAt(i)).waitForCompletion();
		}
	}

	private static void closeQuietly(Socket socket)
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// Nothing more can be done
			}
		}
	}

	private ClientComms comms() throws MqttException
	{
		if (comms == null)
		{
			throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		return comms;
	}
}
