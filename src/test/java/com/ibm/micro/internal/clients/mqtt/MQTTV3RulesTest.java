/*
 * Checks how the broker applies MQTT 3.1 rules. Each test calls start, which makes and starts a
 * named broker and connects a Paho 3.1 client whose arrivals are queued in got as "topic=payload"
 * strings. The test then drives the broker with RawClient frames built byte by byte. The helpers
 * connected and subscribed assert the exact CONNACK or SUBACK bytes before returning the raw
 * connection, so a test starts from an accepted session. tearDown disconnects Paho, stops the
 * broker and deletes its definition so that a name can be used again.
 */
package com.ibm.micro.internal.clients.mqtt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;

/**
 * Rules of the MQTT 3.1 protocol modules, driven at the byte level.
 */
class MQTTV3RulesTest {
	@TempDir
	File dir;

	private LocalBroker broker;
	private String name;
	private int port;
	private MqttClient paho;
	/**
	 * Filled by the Paho callback on its own thread; tests poll it with a timeout, so a message
	 * that never came shows as null.
	 */
	private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

	/**
	 * Deletes any broker left with the same name first, so that create is not blocked.
	 * maxMsgSizeKb is the broker's largest message, 1 in the size test.
	 */
	void start(String name, int maxMsgSizeKb) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists(name)) {
			f.delete(name);
		}
		BrokerDefinition d = f.createBrokerDefinition(name);
		d.setDataDirectory(dir.getAbsolutePath());
		port = MQTTClientsTest.freePort();
		d.setPort(port);
		d.setMaximumMessageSize(maxMsgSizeKb);
		broker = f.create(d);
		this.name = name;
		broker.start();
		paho = new MqttClient("tcp://127.0.0.1:" + port, "paho", null);
		paho.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage m) {
				got.add(topic + "=" + new String(m.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		paho.connect(o);
	}

	@AfterEach
	void tearDown() throws Exception {
		if (paho != null) {
			paho.disconnect(0);
			paho.close();
		}
		if (broker != null) {
			broker.stop(false);
			BrokerFactory.INSTANCE.delete(name);
		}
	}

	RawClient connected(String id, boolean clean) throws Exception {
		RawClient c = new RawClient(port);
		c.connect(3, id, clean, 0, null, null);
		// Type 0x20, remaining length 2, a reserved byte and return code 0; other tests expect
		// code 1 for an unknown version and 3 for a second CONNECT.
		assertArrayEquals(new byte[] {0x20, 2, 0, 0}, c.read(), "CONNACK accepted");
		return c;
	}

	RawClient subscribed(String id, boolean clean, String topic, int qos) throws Exception {
		RawClient c = connected(id, clean);
		c.subscribe(1, topic, qos);
		// The SUBACK echoes message id 1 from the subscribe, and its last byte grants exactly the
		// QoS asked for.
		assertArrayEquals(new byte[] {(byte) 0x90, 3, 0, 1, (byte) qos}, c.read(), "SUBACK");
		return c;
	}

	@Test
	void aConnectionMustStartWithAConnectOfAKnownVersion() throws Exception {
		start("RulesConnect", 50);
		try (RawClient c = new RawClient(port)) {
			// 0xC0 is PINGREQ with an empty body; read returns null because the broker closes the
			// socket without a reply.
			c.send(0xC0, new byte[0]);
			assertNull(c.read(), "a PINGREQ before CONNECT ends the connection unanswered");
		}
		try (RawClient c = new RawClient(port)) {
			c.connect(5, "v5", true, 0, null, null);
			assertArrayEquals(new byte[] {0x20, 2, 0, 1}, c.read(), "CONNACK: unacceptable protocol version");
			assertNull(c.read());
		}
		try (RawClient c = connected("twice", true)) {
			c.connect(3, "twice", true, 0, null, null);
			assertArrayEquals(new byte[] {0x20, 2, 0, 3}, c.read(), "a second CONNECT is refused");
			assertNull(c.read());
		}
		// Raw connections are dropped asynchronously, so this polls up to 50 times at 100 ms,
		// about five seconds, until only the Paho connection is counted.
		for (int i = 0; i < 50 && broker.getCommunications().getNumberOfClients() > 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, broker.getCommunications().getNumberOfClients(), "only the Paho client is left");
	}

	@Test
	void anMqtt311ConnectEndsOnlyItsOwnConnectionAndPahoFallsBackTo31() throws Exception {
		start("Rules311", 50);
		paho.subscribe("t", 1);
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "v311", null);
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		assertEquals(MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION,
				assertThrows(MqttException.class, () -> c.connect(o)).getReasonCode(), "CONNACK 1: MQTT 3.1.1 is not served");
		try (RawClient r = new RawClient(port)) {
			// A CONNECT whose body stops after the protocol name and version byte 4, with no
			// flags, keep alive or client id.
			r.send(0x10, new byte[] {0, 6, 'M', 'Q', 'I', 's', 'd', 'p', 4});
			assertNotNull(r.read(), "a version 4 CONNECT cut short is nacked");
			assertNull(r.read(), "and its connection alone ends");
		}
		// With default options Paho tries 3.1.1 and, on return code 1, retries at 3.1; the
		// delivery below shows both that connection and the subscriber from start are still
		// served.
		c.connect();
		c.publish("t", "x".getBytes(), 1, false);
		assertEquals("t=x", got.poll(5, TimeUnit.SECONDS), "the MQTT 3.1 client stayed connected");
		c.disconnect();
		c.close();
	}

	@Test
	void theInFlightWindowHoldsBackMessagesUntilOneIsAcknowledged() throws Exception {
		start("RulesWindow", 50);
		try (RawClient c = subscribed("slow", true, "w", 1)) {
			for (int i = 0; i < 11; i++) {
				paho.publish("w", ("m" + i).getBytes(), 1, false);
			}
			int firstId = 0;
			for (int i = 0; i < 10; i++) {
				byte[] publish = c.read();
				assertEquals(0x32, publish[0], "PUBLISH QoS 1");
				assertTrue(new String(publish).endsWith("m" + i));
				if (i == 0) {
					// Offset 5 is the message id: byte 0 type, byte 1 a one-byte remaining length,
					// bytes 2 and 3 the topic length, byte 4 the one-letter topic "w".
					firstId = RawClient.msgId(publish, 5);
				}
			}
			// readWithin gives an empty array on timeout, so length 0 means no eleventh PUBLISH
			// within 500 ms; the PUBACK 0x40 below frees a slot for it.
			assertEquals(0, c.readWithin(500).length, "ten wait for their acknowledgement, the eleventh is held back");
			c.ack(0x40, firstId);
			assertTrue(new String(c.read()).endsWith("m10"));
		}
	}

	@Test
	void anUnacknowledgedMessageIsSentAgainAsADuplicateWhenTheClientReturns() throws Exception {
		start("RulesResend", 50);
		// clean false keeps the session, and close drops the socket without DISCONNECT, leaving
		// the QoS 2 delivery unacknowledged.
		RawClient c = subscribed("returns", false, "r", 2);
		paho.publish("r", "once".getBytes(), 2, false);
		byte[] first = c.read();
		assertEquals(0x34, first[0], "PUBLISH QoS 2, not a duplicate");
		int id = RawClient.msgId(first, 5);
		c.close();

		c = connected("returns", false);
		byte[] again = c.read();
		// 0x3C is 0x34 with the DUP bit 0x08 set.
		assertEquals(0x3C, again[0], "PUBLISH QoS 2 with the DUP flag");
		assertEquals(id, RawClient.msgId(again, 5));
		c.ack(0x50, id);
		assertArrayEquals(new byte[] {0x62, 2, (byte) (id >> 8), (byte) id}, c.read(), "PUBREL");
		c.ack(0x70, id);
		assertEquals(0, c.readWithin(500).length, "nothing more once completed");
		c.close();
	}

	@Test
	void aQos2PublicationIsPublishedOnceWhenReleased() throws Exception {
		start("RulesQos2", 50);
		paho.subscribe("q", 2);
		try (RawClient c = connected("sender", true)) {
			c.publish("q", 2, 7, "exactly once");
			assertArrayEquals(new byte[] {0x50, 2, 0, 7}, c.read(), "PUBREC");
			assertNull(got.poll(300, TimeUnit.MILLISECONDS), "not published before the PUBREL");
			c.ack(0x62, 7);
			assertArrayEquals(new byte[] {0x70, 2, 0, 7}, c.read(), "PUBCOMP");
			// A second PUBREL for id 7 still gets a PUBCOMP, yet the message reaches Paho only
			// once, as the two polls below check.
			c.ack(0x62, 7);
			assertArrayEquals(new byte[] {0x70, 2, 0, 7}, c.read(), "a repeated PUBREL is completed again");
			assertEquals("q=exactly once", got.poll(5, TimeUnit.SECONDS));
			assertNull(got.poll(300, TimeUnit.MILLISECONDS), "and not published again");
		}
	}

	@Test
	void anOversizedPublicationIsAcknowledgedButNotPublished() throws Exception {
		start("RulesSize", 1);
		paho.subscribe("big", 1);
		try (RawClient c = connected("big", true)) {
			// 1100 'x' characters, made from the NUL chars of a new char array, which is more than
			// the 1 KB limit set in start.
			c.publish("big", 1, 3, new String(new char[1100]).replace('\0', 'x'));
			assertArrayEquals(new byte[] {0x40, 2, 0, 3}, c.read(), "PUBACK");
			c.publish("big", 1, 4, "small");
			assertArrayEquals(new byte[] {0x40, 2, 0, 4}, c.read());
			assertEquals("big=small", got.poll(5, TimeUnit.SECONDS), "only the message within the limit is published");
			assertNull(got.poll(300, TimeUnit.MILLISECONDS));
		}
	}
}
