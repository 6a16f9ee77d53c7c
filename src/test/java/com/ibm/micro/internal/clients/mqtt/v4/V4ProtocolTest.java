/*
 * Tests the v4 protocol over one TCP socket to a broker rebuilt before each test on a free port,
 * with the static queue Q1. Every exchange goes through write, which numbers a message whose id is
 * 0 from the shared counter msgId, and read, which parses one frame by the type in its first
 * byte's high nibble. request pairs one write with one answer of the same id. get and sendAndRead
 * gather the SEND deliveries that come before the ack. The static builders set sessions, resource
 * ids, destinations and timeouts on the request objects, so each test reads as a sequence of acks
 * and nacks with reason codes.
 */
package com.ibm.micro.internal.clients.mqtt.v4;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.QueueDefinition;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.flows.internal.MQTTConnect;
import com.ibm.mqttv4.flows.internal.MQTTControl;
import com.ibm.mqttv4.flows.internal.MQTTDisconnect;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTGet;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;
import com.ibm.mqttv4.flows.internal.MQTTSend;
import com.ibm.mqttv4.flows.internal.MQTTStart;
import com.ibm.mqttv4.flows.internal.MQTTStop;
import com.ibm.mqttv4.flows.internal.MQTTUndo;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * The JMS-style "v4" protocol, spoken over TCP to a broker started through BrokerFactory: sessions,
 * producers and consumers on topics and queues, durable subscriptions, temporary queues,
 * transactions, and nacks with reason codes.
 */
class V4ProtocolTest {
	/**
	 * Destination type codes used by dest and message; any other value, such as 2, is nacked with
	 * reason 301.
	 */
	private static final byte TOPIC = 0, QUEUE = 1;
	/* resource types of CREATE and DELETE */
	private static final byte CONSUMER = 1, TEMP_TOPIC_CONSUMER = 2, TEMP_QUEUE = 3, TEMP_TOPIC = 9, SESSION = 4, TXN_SESSION = 5, ASYNC = 6, PRODUCER = 8;

	@TempDir
	File dir;

	private LocalBroker broker;
	private int port;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	/**
	 * Incremented before use, so the first id written is 1; it is not reset on reconnect, so ids
	 * keep rising across connections in one test.
	 */
	private int msgId = 0;

	@BeforeEach
	void startBroker() throws Exception {
		// Each test starts with a 2048 KB limit; the oversize test replaces this broker with one
		// of 1 KB.
		startBroker(2048);
	}

	/** Starts the broker with the largest packet it takes, in KB */
	private void startBroker(int maxMessageSizeKb) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists("V4Test")) {
			f.delete("V4Test");
		}
		BrokerDefinition d = f.createBrokerDefinition("V4Test");
		d.setDataDirectory(dir.getAbsolutePath());
		// Binding port 0 has the system pick a free port; its number is kept and the socket closed
		// so the broker can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		d.setPort(port);
		d.setMaximumMessageSize(maxMessageSizeKb);
		broker = f.create(d);
		broker.start();
		// Q1 is created after start; every QUEUE test that names Q1 depends on it.
		QueueDefinition q = broker.getMessagingEngine().createQueueDefinition("Q1");
		broker.getMessagingEngine().createStaticQueue(q);
	}

	@AfterEach
	void stopBroker() throws Exception {
		if (socket != null) {
			socket.close();
		}
		if (broker != null) {
			// Stops the broker only if it is running before its definition is deleted.
			if (broker.isRunning()) {
				broker.stop(false);
			}
			BrokerFactory.INSTANCE.delete("V4Test");
		}
	}

	@Test
	void topicProducerToConsumerWithSelector() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		// Consumer 1 and producer 2 live in session 1; the selector lets only messages whose
		// colour property is 'blue' through.
		assertAck(request(create(CONSUMER, 1, 1, dest(TOPIC, "a/b", "colour = 'blue'"))));
		assertAck(request(create(PRODUCER, 1, 2, dest(TOPIC, "a/b", null))));
		assertAck(request(new MQTTStart()));
		assertAck(request(message(1, 2, TOPIC, "a/b", 0, "red", "one")));
		assertAck(request(message(1, 2, TOPIC, "a/b", 0, "blue", "two")));

		// The get collects deliveries until its own ack, so the single result shows the red
		// message was filtered out, not delayed.
		List got = get(1, 1, 2000);
		assertEquals(1, got.size(), "the red message does not match the selector");
		MQTTSend m = (MQTTSend) got.get(0);
		assertEquals("two", text(m));
		assertEquals("a/b", m.getDestinationName());
		assertEquals(1, m.getSessionID());
		assertEquals(1, m.getResourceID(), "delivered for the consumer");
		assertEquals("blue", ((MQTTTypedAttribute) m.getHeaderProperties().get("colour")).getStringValue());
	}

	@Test
	void durableSubscriptionKeepsMessagesWhileItsConsumerIsAway() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(new MQTTStart()));
		MQTTDestination durable = dest(TOPIC, "news", null);
		durable.setDurable(true);
		// Naming the subscription "sub1" ties a later consumer with the same destination to the
		// messages kept for it.
		durable.setDurableSubscription("sub1");
		assertAck(request(create(CONSUMER, 1, 1, durable)));
		// Deleting the consumer by resource id alone leaves the durable subscription in place.
		assertAck(request(delete(CONSUMER, 1, 1, null)));
		MQTTSend kept = message(1, 0, TOPIC, "news", 1, null, "kept");
		assertAck(request(kept));
		// The QoS 1 send is confirmed by its sent id before disconnecting; the test expects it to
		// be kept for sub1.
		assertAck(request(confirm(1, new int[0], new int[] { kept.getMessageID() })));
		MQTTDisconnect bye = new MQTTDisconnect();
		write(bye);
		// After DISCONNECT the broker closes the socket, so read returns -1 at end of stream.
		assertEquals(-1, in.read(), "disconnected");
		socket.close();
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(new MQTTStart()));

		assertAck(request(create(CONSUMER, 1, 3, durable)));
		List got = get(1, 3, 2000);
		assertEquals(1, got.size());
		assertEquals("kept", text((MQTTSend) got.get(0)));

		MQTTExtendedDelete unsubscribe = delete(CONSUMER, 1, 0, durable);
		// Removing the resource id leaves the delete to name the subscription by its durable
		// destination.
		unsubscribe.getHeaderProperties().remove(MQTTMessage.RESOURCE_ID);
		// Reason 602 while consumer 3 is still attached to the subscription.
		assertNack(602, request(unsubscribe), "the subscription's consumer is still there");
		assertAck(request(delete(CONSUMER, 1, 3, null)));
		// write numbers only messages whose id is 0, so clearing it makes the retry go out with a
		// fresh id instead of the one just nacked.
		unsubscribe.setMessageID(0);
		assertAck(request(unsubscribe), "the subscription is deleted once its consumer has gone");
		assertAck(request(message(1, 0, TOPIC, "news", 0, null, "not kept")));
		assertAck(request(create(CONSUMER, 1, 4, durable)));
		assertEquals(0, get(1, 4, 0).size(), "a new subscription has none of the old messages");
	}

	@Test
	void queueGetWithSelectorWaitsForAMessageAndTimesOut() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(create(PRODUCER, 1, 2, dest(QUEUE, "Q1", null))));
		assertAck(request(create(CONSUMER, 1, 1, dest(QUEUE, "Q1", "colour = 'blue'"))));
		assertAck(request(new MQTTStart()));
		assertAck(request(message(1, 2, QUEUE, "Q1", 0, "red", "skipped")));
		assertAck(request(message(1, 2, QUEUE, "Q1", 0, "blue", "chosen")));
		List chosen = get(1, 1, 2000);
		assertEquals(1, chosen.size());
		assertEquals("chosen", text((MQTTSend) chosen.get(0)));

		long start = System.currentTimeMillis();
		assertEquals(0, get(1, 1, 300).size());
		// 250 rather than 300 leaves slack for timer granularity; returning early would mean the
		// skipped red message ended the wait.
		assertTrue(System.currentTimeMillis() - start >= 250, "the get waited for its timeout: only a message the selector skips is there");

		// The 5000 ms get is written without waiting for an answer, so it is pending when the blue
		// message arrives.
		MQTTGet waiting = getRequest(1, 1, 5000);
		write(waiting);
		write(message(1, 2, QUEUE, "Q1", 0, "blue", "queued"));
		List got = new ArrayList();
		MQTTMessage r;
		// The send's own ack has a different id and is passed over; only the ack of the waiting
		// get ends the loop, and SENDs before it are kept.
		while ((r = read()).getMessageType() != MQTTMessage.ACK || r.getMessageID() != waiting.getMessageID()) {
			if (r.getMessageType() == MQTTMessage.SEND) {
				got.add(r);
			}
		}
		assertEquals(1, got.size(), "the waiting get is answered when the message arrives");
		assertEquals("queued", text((MQTTSend) got.get(0)));
		assertEquals(QUEUE, ((MQTTSend) got.get(0)).getDestinationType());
	}

	@Test
	void browseWithSelectorWaitsForItsTimeoutLikeAGet() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(create(PRODUCER, 1, 2, dest(QUEUE, "Q1", null))));
		assertAck(request(create(CONSUMER, 1, 1, dest(QUEUE, "Q1", "colour = 'blue'"))));
		assertAck(request(new MQTTStart()));
		assertAck(request(message(1, 2, QUEUE, "Q1", 0, "red", "skipped")));
		MQTTGet browse = getRequest(1, 1, 300);
		// setCopy marks the get as a browse; request reads one answer only, so an ACK there also
		// means no message was sent first.
		browse.getContext().setCopy(true);
		long start = System.currentTimeMillis();
		assertAck(request(browse), "the browse is answered without messages");
		assertTrue(System.currentTimeMillis() - start >= 250, "the browse waited for its timeout: only a message the selector skips is there");
	}

	@Test
	void aGetOfAllIsAnsweredAfterAnEarlierOneTimedOut() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(create(CONSUMER, 1, 1, dest(QUEUE, "Q1", null))));
		assertAck(request(new MQTTStart()));
		for (int i = 1; i <= 3; i++) {
			MQTTGet g = getRequest(1, 1, 200);
			// The first get is a plain one and the second and third ask for all; each must still
			// be answered at its 200 ms timeout after the earlier one timed out.
			g.getContext().setAll(i > 1);
			assertAck(request(g), "get " + i + " on the empty queue is answered at its timeout");
		}
	}

	@Test
	void temporaryQueueAndTopics() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		// Resource id 0 lets the broker name the queue; the name comes back in the ack.
		MQTTMessage r = request(create(TEMP_QUEUE, 1, 0, null));
		assertAck(r);
		String name = ((MQTTExtendedAck) r).getDestinationName();
		assertTrue(name.startsWith("$TEMP.c1."), name);
		assertAck(request(create(CONSUMER, 1, 1, dest(QUEUE, name, null))));
		assertAck(request(new MQTTStart()));
		assertAck(request(message(1, 0, QUEUE, name, 0, null, "temp")));
		List got = get(1, 1, 2000);
		assertEquals(1, got.size());
		assertEquals("temp", text((MQTTSend) got.get(0)));

		r = request(create(TEMP_TOPIC, 1, 0, null));
		String topic = ((MQTTExtendedAck) r).getDestinationName();
		assertTrue(topic.startsWith("$TEMP/c1/"), topic);
		assertAck(request(create(CONSUMER, 1, 2, dest(TOPIC, topic, null))));
		// The destination name "blanked" is replaced by a generated temporary topic, which must
		// differ from the one made just before.
		r = request(create(TEMP_TOPIC_CONSUMER, 1, 3, dest(TOPIC, "blanked", null)));
		assertAck(r);
		String generated = ((MQTTExtendedAck) r).getDestinationName();
		assertTrue(generated.startsWith("$TEMP/c1/") && !generated.equals(topic), generated);
		assertAck(request(message(1, 0, TOPIC, topic, 0, null, "to the first")));
		assertAck(request(message(1, 0, TOPIC, generated, 0, null, "to the second")));
		assertEquals("to the first", text((MQTTSend) get(1, 2, 2000).get(0)));
		assertEquals("to the second", text((MQTTSend) get(1, 3, 2000).get(0)));
	}

	@Test
	void transactedSessionDeliversOnCommitAndUndoesOnRollback() throws Exception {
		connect("c1");
		assertAck(request(create(TXN_SESSION, 0, 1, null)));
		assertAck(request(create(PRODUCER, 1, 2, dest(QUEUE, "Q1", null))));
		assertAck(request(create(CONSUMER, 1, 1, dest(QUEUE, "Q1", null))));
		assertAck(request(new MQTTStart()));

		MQTTSend first = message(1, 2, QUEUE, "Q1", 1, null, "first");
		assertAck(request(first));
		// A get with timeout 0 returns at once, so an empty list shows the QoS 1 send is held
		// until the commit.
		assertEquals(0, get(1, 1, 0).size(), "not delivered before the commit");
		assertAck(request(confirm(1, new int[0], new int[] { first.getMessageID() })));
		List got = get(1, 1, 2000);
		assertEquals(1, got.size(), "delivered after the commit");
		assertEquals("first", text((MQTTSend) got.get(0)));

		// Rolling back the session returns the message taken by the committed get, so it can be
		// got again.
		assertAck(request(undo(1)));
		got = get(1, 1, 2000);
		assertEquals(1, got.size(), "the rolled back get put the message back");
		assertAck(request(message(1, 2, QUEUE, "Q1", 1, null, "second")));
		// This undo covers both the redelivered get and the "second" send, so the next get finds
		// only "first".
		assertAck(request(undo(1)));
		got = get(1, 1, 2000);
		assertEquals(1, got.size(), "the send was undone with the get");
		assertEquals("first", text((MQTTSend) got.get(0)));
		// Committing with the received id takes the message for good, as the empty get after it
		// shows.
		assertAck(request(confirm(1, new int[] { ((MQTTSend) got.get(0)).getMessageID() }, new int[0])));
		assertEquals(0, get(1, 1, 0).size(), "the commit took the message");
	}

	@Test
	void asynchronousConsumerIsSentEachMessageAfterTheAckOfTheLast() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(create(CONSUMER, 1, 1, dest(TOPIC, "async", null))));
		assertAck(request(new MQTTStart()));
		// Switches consumer 1 of session 1 to push delivery, so messages arrive as SENDs without a
		// get.
		assertAck(request(create(ASYNC, 1, 1, null)));
		MQTTSend m1 = (MQTTSend) sendAndRead(message(1, 0, TOPIC, "async", 0, null, "m1")).get(0);
		assertEquals("m1", text(m1));
		// sendAndRead waits up to half a second after the send's ack; an empty list means m2 is
		// held.
		assertEquals(0, sendAndRead(message(1, 0, TOPIC, "async", 0, null, "m2")).size(), "no second message before the ack");

		// Acknowledging m1 for session 1, consumer 1 releases the next delivery, which arrives
		// without a request.
		MQTTExtendedAck ack = new MQTTExtendedAck(m1);
		ack.setSessionID(1);
		ack.setResourceID(1);
		write(ack);
		assertEquals("m2", text((MQTTSend) readType(MQTTMessage.SEND)));
	}

	@Test
	void confirmOfOneAsynchronousMessageIsAckedOnlyForVersion2Clients() throws Exception {
		for (int v = 0; v < 2; v++) {
			connect("c" + v, v == 0 ? null : "2.1.0.0");
			assertAck(request(create(SESSION, 0, 1, null)));
			assertAck(request(create(CONSUMER, 1, 1, dest(TOPIC, "async" + v, null))));
			assertAck(request(new MQTTStart()));
			assertAck(request(create(ASYNC, 1, 1, null)));
			MQTTSend m = message(1, 0, TOPIC, "async" + v, 1, null, "m");
			assertAck(request(m));
			// Committing the sent message delivers it to the asynchronous consumer, collected here
			// so its id can be confirmed as received.
			List got = sendAndRead(confirm(1, new int[0], new int[] { m.getMessageID() }));
			int received = ((MQTTSend) got.get(0)).getMessageID();
			MQTTExtendedConfirm c = confirm(1, new int[] { received }, new int[0]);
			write(c);
			// A 500 ms read timeout turns the absence of an answer into the SocketTimeoutException
			// expected for v 1.
			socket.setSoTimeout(500);
			if (v == 0) {
				assertEquals(c.getMessageID(), read().getMessageID(), "a client of version 2.0.0.0 has every confirm acked");
			} else {
				assertThrows(java.net.SocketTimeoutException.class, () -> read(), "a newer client has no ack for the confirm of one asynchronous message");
			}
			socket.close();
		}
	}

	@Test
	void requestsOnUnknownResourcesAreNackedWithTheirReasonCodes() throws Exception {
		connect("c1");
		// Reason 100 when the session id names no session.
		assertNack(100, request(create(CONSUMER, 9, 1, dest(TOPIC, "x", null))), "no session 9");
		assertNack(100, request(message(9, 0, TOPIC, "x", 0, null, "lost")), "send on no session");
		assertAck(request(create(SESSION, 0, 1, null)));
		// Reason 500 when the session id is already in use.
		assertNack(500, request(create(SESSION, 0, 1, null)), "session 1 exists");
		// Reason 101 for an unknown resource, whether a consumer to get from or a session to
		// delete.
		assertNack(101, request(getRequest(1, 7, 0)), "no consumer 7");
		assertNack(102, request(create((byte) 11, 1, 1, null)), "no such resource type");
		assertNack(101, request(delete(SESSION, 0, 9, null)), "no session 9 to delete");
		assertNack(301, request(message(1, 0, (byte) 2, "x", 0, null, "lost")), "no such destination type");
		// Reason 400 for a confirm naming a message id the broker never delivered.
		assertNack(400, request(confirm(1, new int[] { 42 }, new int[0])), "message 42 was never sent");
		MQTTControl control = new MQTTControl();
		control.setControlType(MQTTControl.CLEAR_ROLLED_BACK_SESSIONS);
		assertAck(request(control));
		control = new MQTTControl();
		control.setControlType((byte) 7);
		assertNack(1200, request(control), "no such control");
	}

	@Test
	void stopAndDeletesAreAnsweredWhenTheBrokerHasDoneThem() throws Exception {
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(create(CONSUMER, 1, 1, dest(TOPIC, "t", null))));
		assertAck(request(create(PRODUCER, 1, 2, dest(QUEUE, "Q1", null))));
		assertAck(request(new MQTTStart()));
		assertAck(request(new MQTTStop()));
		assertAck(request(delete(CONSUMER, 1, 1, null)));
		assertAck(request(delete(PRODUCER, 1, 2, null)));
		assertAck(request(delete(SESSION, 0, 1, null)));
		// Reason 100 shows session 1 is gone, while the create after it shows its id can be used
		// again.
		assertNack(100, request(create(CONSUMER, 1, 1, dest(TOPIC, "t", null))), "the session is gone");
		assertAck(request(create(SESSION, 0, 1, null)));
	}

	@Test
	void willIsPublishedWhenTheConnectionIsLostNotAfterDisconnect() throws Exception {
		connect("watcher");
		assertAck(request(create(SESSION, 0, 1, null)));
		assertAck(request(create(CONSUMER, 1, 1, dest(TOPIC, "wills", null))));
		assertAck(request(new MQTTStart()));

		// A second connection on its own socket; closing it without DISCONNECT counts as a lost
		// connection and publishes its will to "wills".
		Socket lost = connectWithWill("lost");
		lost.close();
		List got = get(1, 1, 3000);
		assertEquals(1, got.size(), "the will of the lost client");
		assertEquals("lost has gone", text((MQTTSend) got.get(0)));

		Socket leaving = connectWithWill("leaving");
		MQTTDisconnect disconnect = new MQTTDisconnect();
		// This frame bypasses write and its counter, so its id is set here.
		disconnect.setMessageID(1);
		leaving.getOutputStream().write(disconnect.toBytes());
		assertEquals(-1, leaving.getInputStream().read(), "the broker ends the connection");
		leaving.close();
		// The 500 ms get covers the time for a will to arrive; an empty result shows none was
		// published.
		assertEquals(0, get(1, 1, 500).size(), "no will after a DISCONNECT");
	}

	@Test
	void oversizedRequestsAreNackedWithReasonCode4() throws Exception {
		// The per-test broker is stopped and its definition deleted first, as startBroker reuses
		// the name "V4Test".
		broker.stop(false);
		BrokerFactory.INSTANCE.delete("V4Test");
		startBroker(1);
		connect("c1");
		assertAck(request(create(SESSION, 0, 1, null)));
		MQTTGet get = getRequest(1, 1, 0);
		// A 2000-byte payload puts the request above the 1 KB limit.
		get.setPayload(new byte[2000], 0);
		assertNack(4, request(get), "a get larger than 1 KB");
		MQTTUndo undo = undo(1);
		undo.setPayload(new byte[2000], 0);
		assertNack(4, request(undo), "an undo larger than 1 KB");
		// A small undo is still acked, so an oversized request is nacked without ending the
		// connection.
		assertAck(request(undo(1)), "the connection is still served");
	}

	/** Connects a second client, with a will on topic "wills" */
	private Socket connectWithWill(String clientId) throws Exception {
		// The will client has its own socket and 5 s timeout; the caller owns it and must close
		// it.
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		MQTTConnectContext ctx = new MQTTConnectContext();
		ctx.setClientId(clientId);
		ctx.setProtocolName(MQTTConnect.PROTOCOL_NAME.getBytes());
		ctx.setWill("wills", 0, false, clientId + " has gone");
		MQTTConnect c = new MQTTConnect(ctx);
		c.setMessageID(1);
		s.getOutputStream().write(c.toBytes());
		byte[] ack = MQTTTypedAttributeEncoder.readFrame(s.getInputStream());
		// Only the high nibble of the first byte, the flow type, is checked; the answer is not
		// parsed further.
		assertEquals(MQTTMessage.ACK, (ack[0] >>> 4) & 0x0F);
		return s;
	}

	/* the client */

	private void connect(String clientId) throws Exception {
		connect(clientId, null);
	}

	/**
	 * Replaces the shared socket, in and out fields; tests that reconnect close the old socket
	 * first. clientVersion null leaves it unset.
	 */
	private void connect(String clientId, String clientVersion) throws Exception {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(3000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		MQTTConnectContext ctx = new MQTTConnectContext();
		ctx.setClientId(clientId);
		ctx.setProtocolName(MQTTConnect.PROTOCOL_NAME.getBytes());
		ctx.setProtocolVersion(MQTTConnect.PROTOCOL_VERSION);
		MQTTConnect c = new MQTTConnect(ctx);
		c.setClientVersion(clientVersion);
		assertAck(request(c));
	}

	private void write(MQTTMessage m) throws Exception {
		if (m.getMessageID() == 0) {
			m.setMessageID(++msgId);
		}
		out.write(m.toBytes());
		out.flush();
	}

	private MQTTMessage read() throws Exception {
		// readFrame reads one whole frame; the high nibble of its first byte picks the parser.
		// Only ACK, NACK and SEND are expected from the broker, any other type fails the test.
		MqttPayload frame = new MqttPayload(MQTTTypedAttributeEncoder.readFrame(in), 0);
		switch ((frame.payload[0] >>> 4) & 0x0F) {
		case MQTTMessage.ACK:
			return new MQTTExtendedAck(frame);
		case MQTTMessage.NACK:
			return new MQTTNack(frame);
		case MQTTMessage.SEND:
			return new MQTTSend(frame);
		default:
			throw new AssertionError("unexpected flow " + frame.payload[0]);
		}
	}

	private MQTTMessage readType(byte type) throws Exception {
		MQTTMessage m = read();
		// Type names are compared so a failure message shows names rather than codes.
		assertEquals(MQTTMessage.MESSAGE_TYPES[type], MQTTMessage.MESSAGE_TYPES[m.getMessageType()], m.toString());
		return m;
	}

	/** Sends a request and reads its answer */
	private MQTTMessage request(MQTTMessage m) throws Exception {
		write(m);
		MQTTMessage r = read();
		// The answer must carry the request's id, so a delivery arriving before it fails the test;
		// get and sendAndRead are used where deliveries may come first.
		assertEquals(m.getMessageID(), r.getMessageID(), r.toString());
		return r;
	}

	/** Sends a request: the messages delivered before its ack or in the next half second */
	private List sendAndRead(MQTTMessage m) throws Exception {
		write(m);
		List got = new ArrayList();
		boolean acked = false;
		long end = System.currentTimeMillis() + 500;
		// Reads until the ack; after it, reads on only while nothing has arrived and the deadline,
		// 500 ms after the write, has not passed. For m1 the SEND ends the loop; for m2 a 500 ms
		// read timeout breaks it with an empty list.
		while (!acked || (got.isEmpty() && System.currentTimeMillis() < end)) {
			socket.setSoTimeout(acked ? 500 : 5000);
			MQTTMessage r;
			try {
				r = read();
			} catch (java.net.SocketTimeoutException e) {
				break;
			}
			if (r.getMessageType() == MQTTMessage.SEND) {
				got.add(r);
			} else {
				// Any non-SEND frame must be the ack of this request; a nack or another id fails
				// the test.
				assertAck(r);
				assertEquals(m.getMessageID(), r.getMessageID());
				acked = true;
			}
		}
		// Restores the 3000 ms timeout that connect sets.
		socket.setSoTimeout(3000);
		return got;
	}

	/** Gets from a consumer: the messages sent before the get's ack */
	private List get(int session, int consumer, long timeout) throws Exception {
		MQTTGet g = getRequest(session, consumer, timeout);
		write(g);
		List got = new ArrayList();
		MQTTMessage r;
		// Deliveries come before the get's ack, so the first frame that is not a SEND must be that
		// ack.
		while ((r = read()).getMessageType() == MQTTMessage.SEND) {
			got.add(r);
		}
		assertAck(r);
		assertEquals(g.getMessageID(), r.getMessageID());
		return got;
	}

	private static void assertAck(MQTTMessage r) {
		assertAck(r, "");
	}

	private static void assertAck(MQTTMessage r, String why) {
		assertEquals("ACK", MQTTMessage.MESSAGE_TYPES[r.getMessageType()], why + ": " + r);
	}

	private static void assertNack(int reason, MQTTMessage r, String why) {
		assertEquals("NACK", MQTTMessage.MESSAGE_TYPES[r.getMessageType()], why + ": " + r);
		// The cast holds only because the type check above has passed.
		assertEquals(reason, ((MQTTNack) r).getReasonCode(), why);
	}

	private static MQTTDestination dest(byte type, String name, String selector) {
		MQTTDestination d = new MQTTDestination();
		d.setDestinationType(type);
		d.setName(name);
		d.setMessageSelector(selector);
		return d;
	}

	private static MQTTExtendedCreate create(byte type, int session, int resource, MQTTDestination d) {
		MQTTExtendedCreate c = new MQTTExtendedCreate();
		c.setResourceType(type);
		c.setSessionID(session);
		c.setResourceID(resource);
		c.setDestination(d);
		return c;
	}

	private static MQTTExtendedDelete delete(byte type, int session, int resource, MQTTDestination d) {
		MQTTExtendedDelete c = new MQTTExtendedDelete();
		c.setResourceType(type);
		c.setSessionID(session);
		c.setResourceID(resource);
		c.setDestination(d);
		return c;
	}

	/**
	 * producer is the resource id; tests pass 0 where no producer was created. The colour property
	 * is added only when given, for the selector tests.
	 */
	private static MQTTSend message(int session, int producer, byte type, String name, int qos, String colour, String text) {
		MQTTSend s = new MQTTSend();
		s.setSessionID(session);
		s.setResourceID(producer);
		s.setDestinationType(type);
		s.setDestinationName(name);
		s.setQoS(qos);
		if (colour != null) {
			s.getHeaderProperties().put("colour", new MQTTTypedAttribute("colour", colour));
		}
		s.setPayload(text.getBytes(), 0);
		return s;
	}

	private static MQTTGet getRequest(int session, int consumer, long timeout) {
		MQTTGet g = new MQTTGet();
		g.setSessionID(session);
		g.setResourceID(consumer);
		// 0 asks for an immediate answer; the waiting tests use 200 to 5000 ms.
		g.getContext().setTimeout(timeout);
		return g;
	}

	/** A commit: the client's received (the broker's sent) and sent message IDs */
	private static MQTTExtendedConfirm confirm(int session, int[] received, int[] sent) {
		MQTTExtendedConfirm c = new MQTTExtendedConfirm();
		// The session goes in the resource id field, as it does for undo.
		c.setResourceID(session);
		c.setReceivedMessageIDs(received);
		c.setSentMessageIDs(sent);
		return c;
	}

	private static MQTTUndo undo(int session) {
		MQTTUndo u = new MQTTUndo();
		u.setResourceID(session);
		return u;
	}

	private static String text(MQTTSend m) {
		MqttPayload p = m.getPayload();
		// The text runs from the payload's offset to the end of its array, decoded with the
		// default charset.
		return new String(p.payload, p.offset, p.payload.length - p.offset);
	}
}
