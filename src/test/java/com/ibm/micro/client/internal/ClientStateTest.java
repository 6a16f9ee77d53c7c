/*
 * Tests ClientState's handling of outgoing QoS 2 exchanges, restore from persistence and incoming
 * QoS 2 deliveries. Each test shares one MemoryPersistence store and one Recorder callback with
 * the ClientState that state() builds on them, so a test can fill the store before calling
 * restoreState. Flows are driven by hand: get takes the next wire message, notifySent marks it
 * written, and notifyReceived feeds in acknowledgements made by ack. The assertions inspect store
 * keys made of a prefix and a message id: s- for a sent publication, sc- for its confirm and r-
 * for a received one.
 */
package com.ibm.micro.client.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttPersistable;
import com.ibm.micro.client.internal.wire.MqttAck;
import com.ibm.micro.client.internal.wire.MqttConfirm;
import com.ibm.micro.client.internal.wire.MqttSend;
import com.ibm.micro.client.internal.wire.MqttWireMessage;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * ClientState's bookkeeping of QoS 2 exchanges and restore, with the client's v4 wire messages.
 */
class ClientStateTest
{
	/**
	 * Records arrivals and completed tokens in place of an application callback, and fails the
	 * test at once if any delivery fails.
	 */
	static class Recorder extends CommsCallback
	{
		Vector arrived = new Vector();
		Vector completed = new Vector();

		Recorder()
		{
			super(null, null, null);
		}

		public void messageArrived(MqttSend send)
		{
			arrived.add(send);
		}

		public void deliveryComplete(MqttDeliveryToken token)
		{
			completed.add(token);
		}

		public void deliveryFailed(MqttDeliveryToken token, MqttException e)
		{
			fail("delivery failed " + e);
		}
	}

	/**
	 * JUnit creates a new test object for each method, so every test starts with an empty store
	 * and an empty Recorder.
	 */
	MemoryPersistence store = new MemoryPersistence();
	Recorder callback = new Recorder();

	ClientState state() throws MqttException
	{
		return new ClientState(store, new CommsTokenStore(), callback, true, 0);
	}

	static MqttAck ack(byte type, int id)
	{
		MqttAck ack = new MqttAck(type);
		ack.setMessageId(id);
		return ack;
	}

	static MqttSend send(String text, int qos)
	{
		MqttMessage m = new MqttMessage(text);
		m.setQos(qos);
		return new MqttSend((byte) 1, "q", m);
	}

	@Test
	void qos2SendCompletesItsTokenOnlyWhenTheConfirmIsAcknowledged() throws Exception
	{
		ClientState state = state();
		state.connected();
		// send queues the QoS 2 publication, get returns it as it goes on the wire, and notifySent
		// records it as written before the acknowledgement arrives. The id is read from the sent
		// message because ClientState assigns it.
		MqttDeliveryTokenImpl token = state.send(send("x", 2));
		MqttWireMessage sent = state.get();
		state.notifySent(sent);
		int id = sent.getMessageId();
		state.notifyReceived(ack(MqttAck.ACK_SEND, id));

		// After ACK_SEND the state queues a confirm with the same id and keeps both the
		// publication and the confirm persisted. The token stays incomplete until then.
		MqttWireMessage confirm = state.get();
		assertTrue(confirm instanceof MqttConfirm);
		assertEquals(id, confirm.getMessageId());
		assertTrue(store.containsKey("s-" + id) && store.containsKey("sc-" + id));
		assertFalse(token.isComplete());

		// Only ACK_CONFIRM completes the token and passes it to the callback, after which both
		// store entries are removed.
		state.notifySent(confirm);
		state.notifyReceived(ack(MqttAck.ACK_CONFIRM, id));
		assertTrue(token.isComplete());
		token.waitForCompletion();
		assertEquals(Arrays.asList(token), callback.completed);
		assertFalse(store.keys().hasMoreElements());
	}

	@Test
	void restoreQueuesConfirmsBeforeSendsAndDropsATruncatedEntry() throws Exception
	{
		// Four entries are stored: a QoS 1 send at 5, a QoS 2 send at 65534 with its confirm, and
		// a send at 3 whose header bytes are cut short. restoreState must queue the confirm first.
		// Because 65534 already has its confirm, the next message is the send at 5, rebuilt with
		// its payload, QoS and destination. The unreadable entry is deleted.
		MqttSend qos1 = send("one", 1);
		qos1.setMessageId(5);
		MqttSend qos2 = send("two", 2);
		qos2.setMessageId(65534);
		final MqttSend cut = send("cut", 1);
		cut.setMessageId(3);
		store.put("s-5", qos1);
		store.put("s-65534", qos2);
		store.put("sc-65534", new MqttConfirm(ack(MqttAck.ACK_SEND, 65534)));
		// Returns the real header without its last three bytes, so parsing it runs out of data.
		store.put("s-3", new MqttPersistable() {
			public byte[] getHeaderBytes() throws com.ibm.micro.client.MqttPersistenceException
			{
				byte[] h = cut.getHeaderBytes();
				return Arrays.copyOf(h, h.length - 3);
			}

			public byte[] getPayloadBytes()
			{
				return new byte[0];
			}
		});

		ClientState state = state();
		state.restoreState();
		MqttWireMessage first = state.get();
		MqttWireMessage second = state.get();
		assertTrue(first instanceof MqttConfirm && first.getMessageId() == 65534);
		assertTrue(second instanceof MqttSend && second.getMessageId() == 5);
		MqttMessage restored = ((MqttSend) second).getMessage();
		assertEquals("one", restored.getStringPayload());
		assertEquals(1, restored.getQos());
		assertEquals("q", ((MqttSend) second).getDestinationName());
		assertFalse(store.containsKey("s-3"));
	}

	@Test
	void aTruncatedConfirmIsDroppedAndItsPublicationKept() throws Exception
	{
		MqttSend qos2 = send("two", 2);
		qos2.setMessageId(7);
		final MqttConfirm confirm = new MqttConfirm(ack(MqttAck.ACK_SEND, 7));
		store.put("s-7", qos2);
		store.put("sc-7", new MqttPersistable() {
			public byte[] getHeaderBytes() throws com.ibm.micro.client.MqttPersistenceException
			{
				byte[] h = confirm.getHeaderBytes();
				return Arrays.copyOf(h, h.length - 3);
			}

			public byte[] getPayloadBytes()
			{
				return new byte[0];
			}
		});

		// With its confirm unreadable, the publication is all that remains of exchange 7, and
		// restore keeps it instead of dropping the whole exchange.
		state().restoreState();
		assertTrue(store.containsKey("s-7"), "the QoS 2 publication is kept");
		assertFalse(store.containsKey("sc-7"));
	}

	@Test
	void receivedQos2IsCommittedOnArrivalAndHandedOnOnlyWhenReleased() throws Exception
	{
		// Builds an incoming QoS 2 publication as the v4 wire carries it: an MQTTExtendedSend is
		// encoded to bytes and parsed back, so ClientState receives the same object a real receive
		// would produce.
		MQTTExtendedSend delivery = new MQTTExtendedSend();
		delivery.setMessageID(9);
		delivery.setSessionID(ClientComms.CONSUMER_SESSION);
		delivery.setResourceID(2);
		delivery.setDestinationType((byte) 0);
		delivery.setDestinationName("t/a");
		delivery.setQoS(2);
		delivery.setPayload("body".getBytes("UTF-8"), 0);
		MqttSend in = new MqttSend(new MQTTExtendedSend(new MqttPayload(delivery.toBytes(), 0)));

		ClientState state = state();
		state.connected();
		state.notifyReceived(in);
		// On arrival the message is persisted as r-9 and a commit for the consumer session naming
		// id 9 is queued, but the callback is not yet told.
		assertTrue(store.containsKey("r-9"));
		assertTrue(callback.arrived.isEmpty());
		MQTTExtendedConfirm commit = new MQTTExtendedConfirm(new MqttPayload(state.get().toBytes(), 0));
		assertEquals(ClientComms.CONSUMER_SESSION, commit.getResourceID());
		assertArrayEquals(new int[] {9}, commit.getReceivedMessageIDs());

		// The broker's MqttConfirm for 9 releases the message to the callback, and
		// deliveryComplete then empties the store.
		state.notifyReceived(new MqttConfirm(9));
		assertEquals(Arrays.asList(in), callback.arrived);
		state.deliveryComplete(in);
		assertFalse(store.keys().hasMoreElements());
	}
}
