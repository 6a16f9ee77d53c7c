/*
 * Tests a broker created and started through OldBroker, using Paho MQTT 3.1 clients and hand-built
 * packets on raw sockets. The tests cover QoS, retained messages, wildcards, wills, keepalive,
 * offline keepalive and protocol errors. Paho clients report arrivals to a BlockingQueue as
 * topic|payload|qos|retained, which is polled with a timeout, and a null poll is how the absence
 * of a message is checked. Raw sockets are used where a packet must be altered or a connection
 * dropped without a DISCONNECT.
 */
package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MQTT 3.1 clients over TCP against a broker started by Manager.
 */
class PubSubTest {

	@TempDir
	File dir;
	OldBroker broker;

	@AfterEach
	void stop() {
		// Each test starts its own broker under its own name and port, so each one must be stopped
		// here before the next starts.
		if (broker != null) broker.stop();
	}

	@Test
	void publishAndSubscribeAtEachQos() throws Exception {
		broker = OldBroker.create(dir, "ps", "MEMORY").start();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient sub = broker.client("sub", true, got);
		MqttClient pub = broker.client("pub", true);
		sub.subscribe("a/+/c", 2);
		// Subscribing at QoS 2 lets each publication keep its own QoS: m0 arrives at 0, m1 at 1,
		// m2 at 2.
		for (int qos = 0; qos <= 2; qos++) {
			pub.publish("a/b/c", ("m" + qos).getBytes(), qos, false);
			assertEquals("a/b/c|m" + qos + "|" + qos + "|false", got.poll(5, TimeUnit.SECONDS));
		}
		// a subscription at QoS 0 downgrades a QoS 2 publication
		sub.subscribe("a/+/c", 0);
		pub.publish("a/b/c", "down".getBytes(), 2, false);
		assertEquals("a/b/c|down|0|false", got.poll(5, TimeUnit.SECONDS));
		sub.unsubscribe("a/+/c");
		pub.publish("a/b/c", "gone".getBytes(), 1, false);
		// No arrival within 500 ms shows the unsubscribe took effect.
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
		sub.disconnect();
		pub.disconnect();
	}

	@Test
	void retainedPublicationGoesToLaterSubscribers() throws Exception {
		broker = OldBroker.create(dir, "ret", "MEMORY").start();
		MqttClient pub = broker.client("pub", true);
		pub.publish("r/1", "first".getBytes(), 1, true);
		pub.publish("r/1", "last".getBytes(), 1, true);
		pub.publish("r/2", "plain".getBytes(), 1, false);
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient sub = broker.client("late", true, got);
		sub.subscribe("r/#", 1);
		// Only the last retained value of r/1 is kept, and r/2 was not retained, so nothing more
		// arrives.
		assertEquals("r/1|last|1|true", got.poll(5, TimeUnit.SECONDS));
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
		pub.disconnect();
		sub.disconnect();
	}

	@Test
	void retainedPublicationOnAnEmptyFirstLevelMatchesPlus() throws Exception {
		broker = OldBroker.create(dir, "ret0", "MEMORY").start();
		MqttClient pub = broker.client("pub", true);
		pub.publish("/a", "kept".getBytes(), 1, true);
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient sub = broker.client("late", true, got);
		// + matches the empty first level of /a.
		sub.subscribe("+/a", 1);
		assertEquals("/a|kept|1|true", got.poll(5, TimeUnit.SECONDS));
		pub.disconnect();
		sub.disconnect();
	}

	/** A CONNECT with a will and the retain bit, which asks for offline keepalive of the given seconds. */
	static byte[] offlineKeepaliveConnect(String id, String willTopic, int seconds) throws Exception {
		byte[] c = OldBroker.connectPacket(id, true, willTopic, "gone");
		// Appends 4 bytes after the CONNECT body and adds 4 to the one-byte remaining length,
		// which holds while the body stays under 128 bytes; e.g. for "dev2" with will
		// "status/dev2"/"gone", 8+1+1+2+6+13+6 = 37 becomes 41, and the seconds go in big-endian.
		byte[] p = java.util.Arrays.copyOf(c, c.length + 4);
		p[1] += 4;
		p[0] |= 0x01; // retain bit
		java.nio.ByteBuffer.wrap(p, c.length, 4).putInt(seconds);
		return p;
	}

	@Test
	void offlineKeepaliveOfWeeksKeepsTheWill() throws Exception {
		broker = OldBroker.create(dir, "ofka", "MEMORY").start();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient sub = broker.client("watcher", true, got);
		sub.subscribe("status/+", 0);
		// two sessions: a will the first one leaves behind is published in the second if it expires
		for (int i = 0; i < 2; i++) {
			try (Socket s = new Socket("127.0.0.1", broker.port)) {
				s.getOutputStream().write(offlineKeepaliveConnect("dev2", "status/dev2", 3000000));
				assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, s.getInputStream().readNBytes(4));
				s.getOutputStream().write(new byte[] { (byte) 0xE0, 0 }); // DISCONNECT
				// -1 shows the broker closed the socket after the DISCONNECT.
				assertEquals(-1, s.getInputStream().read());
			}
		}
		// 3000000 s is some 35 days, so the will is not due yet
		assertNull(got.poll(1500, TimeUnit.MILLISECONDS));
		sub.disconnect();
	}

	@Test
	void offlineKeepaliveIsReadAfterANonAsciiClientId() throws Exception {
		broker = OldBroker.create(dir, "ofka1", "MEMORY").start();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient sub = broker.client("watcher", true, got);
		sub.subscribe("status/+", 0);
		try (Socket s = new Socket("127.0.0.1", broker.port)) {
			// the client id has 3 characters but 4 bytes in UTF-8
			s.getOutputStream().write(offlineKeepaliveConnect("d\u00e9v", "status/dev", 1));
			assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, s.getInputStream().readNBytes(4));
			s.getOutputStream().write(new byte[] { (byte) 0xE0, 0 }); // DISCONNECT
		}
		// the will is kept for the 1 s of offline keepalive, then published
		String m = got.poll(5, TimeUnit.SECONDS);
		assertNotNull(m);
		// Only the topic and payload are checked.
		assertTrue(m.startsWith("status/dev|gone|"), m);
		sub.disconnect();
	}

	@Test
	void willIsPublishedWhenTheConnectionIsLost() throws Exception {
		broker = OldBroker.create(dir, "will", "MEMORY").start();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient sub = broker.client("watcher", true, got);
		sub.subscribe("status/+", 0);
		try (Socket s = new Socket("127.0.0.1", broker.port)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			// connectPacket sets no will QoS or will retain bits, so the will is expected at QoS 0
			// and not retained.
			out.write(OldBroker.connectPacket("dev1", true, "status/dev1", "lost"));
			out.flush();
			byte[] connack = in.readNBytes(4);
			assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, connack);
		}
		assertEquals("status/dev1|lost|0|false", got.poll(5, TimeUnit.SECONDS));
		sub.disconnect();
	}

	@Test
	void keepaliveIsKeptByPingsAndExpiresWithoutThem() throws Exception {
		broker = OldBroker.create(dir, "ka", "MEMORY").start();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// A 1-second keepalive for the Paho client too, so it has to ping throughout the test to
		// stay connected.
		MqttClient pinger = broker.client("pinger", true, got, 1);
		pinger.subscribe("status/+", 0);
		try (Socket s = new Socket("127.0.0.1", broker.port)) {
			s.getOutputStream().write(OldBroker.connectPacket("silent", true, "status/silent", "expired", 1));
			assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, s.getInputStream().readNBytes(4));
			// the silent client sends nothing within keepalive and grace, so its will is published
			assertEquals("status/silent|expired|0|false", got.poll(5, TimeUnit.SECONDS));
			// After publishing the will, the broker closes the silent connection.
			assertEquals(-1, s.getInputStream().read());
		}
		// the idle Paho client kept its connection with PINGREQ/PINGRESP all along
		assertTrue(pinger.isConnected());
		pinger.disconnect();
	}

	@Test
	void packetTheBrokerNeverReceivesClosesTheConnection() throws Exception {
		broker = OldBroker.create(dir, "odd", "MEMORY").start();
		try (Socket s = new Socket("127.0.0.1", broker.port)) {
			s.getOutputStream().write(OldBroker.connectPacket("odd", true, null, null));
			assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, s.getInputStream().readNBytes(4));
			s.getOutputStream().write(new byte[] { (byte) 0x90, 3, 0, 1, 0 }); // SUBACK
			assertEquals(-1, s.getInputStream().read());
		}
		// the failure is captured in the broker's dump directory
		String[] dumps = new File(new File(dir, "odd"), "dump").list((d, n) -> n.startsWith("ffdc"));
		assertEquals(1, dumps.length);
	}

	@Test
	void connectWithAnUnknownProtocolIsRefused() throws Exception {
		broker = OldBroker.create(dir, "bad", "MEMORY").start();
		byte[] p = OldBroker.connectPacket("c", true, null, null);
		p[8] = 'x'; // MQIsdp -> MQIsdx
		try (Socket s = new Socket("127.0.0.1", broker.port)) {
			s.getOutputStream().write(p);
			// The CONNACK carries return code 1 instead of 0, refusing the connection.
			assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x01 }, s.getInputStream().readNBytes(4));
		}
	}

	@Test
	void wildcardsMatchByTopicLevel() throws Exception {
		broker = OldBroker.create(dir, "wild", "MEMORY").start();
		// expected[i] lists, in publish order, the topics that filters[i] must match; the order
		// matters because the comparison is on the list's string form.
		String[] filters = { "#", "a/#", "a/+", "+", "+/+", "a/+/c", "/a", "a//c", "+/b/#" };
		// For example, + matches only one-level topics, so it takes a and x but not /a, which has
		// two levels, the first one empty.
		String[] topics = { "a", "a/b", "a/b/c", "x", "/a", "a//c", "x/b/y/z" };
		String[] expected = {
				"[a, a/b, a/b/c, x, /a, a//c, x/b/y/z]",
				"[a, a/b, a/b/c, a//c]",
				"[a/b]",
				"[a, x]",
				"[a/b, /a]",
				"[a/b/c, a//c]",
				"[/a]",
				"[a//c]",
				"[a/b, a/b/c, x/b/y/z]" };
		List<BlockingQueue<String>> queues = new ArrayList<>();
		List<MqttClient> clients = new ArrayList<>();
		for (int i = 0; i < filters.length; i++) {
			BlockingQueue<String> q = new LinkedBlockingQueue<>();
			MqttClient c = broker.client("s" + i, true, q);
			c.subscribe(filters[i], 1);
			queues.add(q);
			clients.add(c);
		}
		MqttClient pub = broker.client("p", true);
		for (String t : topics) {
			pub.publish(t, t.getBytes(), 1, false);
		}
		for (int i = 0; i < filters.length; i++) {
			// Counting commas gives how many messages to wait for, e.g. 4 for a/#; a 5-second
			// timeout ends the loop early, so a missing message shows up in the comparison.
			int n = expected[i].split(",").length;
			List<String> got = new ArrayList<>();
			String m;
			while (got.size() < n && (m = queues.get(i).poll(5, TimeUnit.SECONDS)) != null) {
				// Keeps only the topic, the text before the first |.
				got.add(m.substring(0, m.indexOf('|')));
			}
			assertEquals(expected[i], got.toString(), "filter " + filters[i]);
		}
		// The pause gives any extra delivery time to land, so the emptiness check below can catch
		// it.
		Thread.sleep(300);
		for (int i = 0; i < filters.length; i++) {
			assertTrue(queues.get(i).isEmpty(), "filter " + filters[i] + " got " + queues.get(i));
		}
		for (MqttClient c : clients) c.disconnect();
		pub.disconnect();
	}
}
