/*
 * Tests MQTT 3.1 behaviour of a broker started through BrokerFactory, using Paho clients and a raw
 * socket client, and tests the Communications admin interface. start makes and starts a broker
 * under the given name on a new free port kept in the port field, which connect uses unless given
 * another port. Every connected Paho client is recorded so that tearDown can disconnect and close
 * it before stopping the broker and deleting its definition. Arriving messages become strings of
 * topic, payload, QoS and a retained mark. Tests read them with next, which waits up to five
 * seconds, and none, which expects nothing within 300 ms.
 */
package com.ibm.micro.internal.clients.mqtt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.AuthorizationException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.Client;
import com.ibm.micro.admin.Communications;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.MQTTTCPListenerDefinition;
import com.ibm.micro.admin.RemoteBroker;

/**
 * MQTT 3.1 clients (Paho) on a main-line broker started through BrokerFactory, and the
 * Communications admin.
 */
class MQTTClientsTest {
	@TempDir
	File dir;

	private LocalBroker broker;
	private String name;
	private int port;
	private final List<MqttClient> clients = new ArrayList<>();

	/**
	 * Binding port 0 makes the OS choose an unused port, and closing the socket frees that number
	 * for the broker or a listener.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/**
	 * Removes any stale definition of the same name. The chosen port is stored before the broker
	 * starts so connect can reach it, and the name is kept for tearDown.
	 */
	LocalBroker start(String name) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists(name)) {
			f.delete(name);
		}
		BrokerDefinition d = f.createBrokerDefinition(name);
		d.setDataDirectory(dir.getAbsolutePath());
		port = freePort();
		d.setPort(port);
		broker = f.create(d);
		this.name = name;
		broker.start();
		return broker;
	}

	@AfterEach
	void tearDown() throws Exception {
		// Each recorded client is disconnected with no quiesce time. Paho errors are ignored so
		// the broker is still stopped and deleted.
		for (MqttClient c : clients) {
			try {
				if (c.isConnected()) {
					c.disconnect(0);
				}
				c.close();
			} catch (MqttException e) {
			}
		}
		if (broker != null) {
			if (broker.isRunning()) {
				broker.stop(false);
			}
			BrokerFactory.INSTANCE.delete(name);
		}
	}

	/** A received message as "topic=payload qos [retained]"; "lost" when the connection is lost */
	MqttClient connect(String id, boolean clean, BlockingQueue<String> got) throws Exception {
		return connect(id, clean, got, port);
	}

	MqttClient connect(String id, boolean clean, BlockingQueue<String> got, int port) throws Exception {
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, id, null);
		clients.add(c);
		c.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				got.add("lost");
			}

			public void messageArrived(String topic, MqttMessage m) {
				// For example, a retained QoS 1 message "kept" on r/x becomes "r/x=kept 1
				// retained".
				got.add(topic + "=" + new String(m.getPayload()) + " " + m.getQos() + (m.isRetained() ? " retained" : ""));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		o.setCleanSession(clean);
		c.connect(o);
		return c;
	}

	static String next(BlockingQueue<String> q) throws InterruptedException {
		return q.poll(5, TimeUnit.SECONDS);
	}

	static String none(BlockingQueue<String> q) throws InterruptedException {
		return q.poll(300, TimeUnit.MILLISECONDS);
	}

	@Test
	void publishAndSubscribeWithWildcardsAtEachQos() throws Exception {
		start("MqttPubSub");
		BlockingQueue<String> got1 = new LinkedBlockingQueue<>(), got2 = new LinkedBlockingQueue<>(), gotP = new LinkedBlockingQueue<>();
		MqttClient c1 = connect("sub1", true, got1);
		MqttClient c2 = connect("sub2", true, got2);
		MqttClient p = connect("pub", true, gotP);
		// c1's a/+/c matches only a/b/c, while c2's a/# also matches a/x. The subscription QoS
		// caps delivery: m2, published at 2, reaches c2 at 1, and a/x, published at 2, also
		// arrives at 1.
		c1.subscribe("a/+/c", 2);
		c2.subscribe("a/#", 1);
		for (int q = 0; q < 3; q++) {
			p.publish("a/b/c", ("m" + q).getBytes(), q, false);
		}
		p.publish("a/x", "other".getBytes(), 2, false);
		assertEquals(Arrays.asList("a/b/c=m0 0", "a/b/c=m1 1", "a/b/c=m2 2"), Arrays.asList(next(got1), next(got1), next(got1)),
				"delivered at the lower of the publication's and the subscription's QoS");
		assertEquals(Arrays.asList("a/b/c=m0 0", "a/b/c=m1 1", "a/b/c=m2 1", "a/x=other 1"), Arrays.asList(next(got2), next(got2), next(got2), next(got2)));
		assertNull(none(got1), "a/x does not match a/+/c");

		c1.unsubscribe("a/+/c");
		p.publish("a/b/c", "after".getBytes(), 1, false);
		assertEquals("a/b/c=after 1", next(got2));
		assertNull(none(got1), "nothing after the unsubscribe");
		assertNull(none(gotP));
	}

	@Test
	void retainedPublicationGoesToLaterSubscribers() throws Exception {
		start("MqttRetained");
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient p = connect("pub", true, got);
		// Only r/x is retained, so a later subscriber receives just that message, marked retained.
		// A new retained publication goes to the existing subscriber unmarked, at its QoS of 0.
		p.publish("r/x", "kept".getBytes(), 1, true);
		p.publish("r/y", "not kept".getBytes(), 1, false);
		MqttClient s = connect("sub", true, got);
		s.subscribe("r/#", 1);
		assertEquals("r/x=kept 1 retained", next(got));
		assertNull(none(got));
		p.publish("r/x", "live".getBytes(), 0, true);
		assertEquals("r/x=live 0", next(got), "a live publication is not flagged retained");
	}

	@Test
	void secondClientWithTheSameIdTakesOver() throws Exception {
		start("MqttTakeOver");
		BlockingQueue<String> got1 = new LinkedBlockingQueue<>(), got2 = new LinkedBlockingQueue<>();
		// A second clean session with id dup drops the first connection, whose callback reports
		// lost. The first connection's subscription to t/1 is not carried over, so only t/2
		// arrives, at the subscribed QoS 0. One client remains.
		connect("dup", true, got1).subscribe("t/1", 0);
		MqttClient c2 = connect("dup", true, got2);
		assertEquals("lost", next(got1));
		c2.subscribe("t/2", 0);
		c2.publish("t/1", "a".getBytes(), 1, false);
		c2.publish("t/2", "b".getBytes(), 1, false);
		assertEquals("t/2=b 0", next(got2), "the first connection's subscriptions went with it");
		assertNull(none(got2));
		assertEquals(1, broker.getCommunications().getNumberOfClients());

		BlockingQueue<String> got3 = new LinkedBlockingQueue<>(), got4 = new LinkedBlockingQueue<>();
		// With clean session false, the t/3 subscription belongs to the id, so the new connection
		// receives c at QoS 1 without subscribing. The two clients counted are dup and durabledup.
		connect("durabledup", false, got3).subscribe("t/3", 1);
		MqttClient c4 = connect("durabledup", false, got4);
		assertEquals("lost", next(got3));
		c2.publish("t/3", "c".getBytes(), 1, false);
		assertEquals("t/3=c 1", next(got4), "a durable session goes on in the new connection");
		assertEquals(2, broker.getCommunications().getNumberOfClients());
		c4.disconnect();
	}

	@Test
	void willIsPublishedWhenTheConnectionIsLostOrKeepAliveRunsOut() throws Exception {
		start("MqttWill");
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		connect("watcher", true, got).subscribe("will/#", 1);

		// The raw client connects with a will on will/lost. Closing its socket without DISCONNECT
		// makes the broker publish the will, which the watcher receives at QoS 1.
		RawClient lost = new RawClient(port);
		lost.connect(3, "lost", true, 0, "will/lost", "gone");
		assertEquals(0x20, lost.read()[0]);
		lost.close();
		assertEquals("will/lost=gone 1", next(got));

		// silent sends nothing after its CONNECT, so the broker closes the connection and read
		// returns null. Its will is then published.
		RawClient silent = new RawClient(port);
		silent.connect(3, "silent", true, 1, "will/silent", "quiet");
		assertEquals(0x20, silent.read()[0]);
		assertNull(silent.read(), "the broker ends a connection silent past its keep-alive");
		assertEquals("will/silent=quiet 1", next(got));
		silent.close();

		RawClient pinging = new RawClient(port);
		pinging.connect(3, "pinging", true, 1, "will/pinging", "x");
		assertEquals(0x20, pinging.read()[0]);
		// pinging sends PINGREQ (0xC0) every 500 ms for about two seconds and gets a PINGRESP each
		// time, so its connection outlives the point where silent was dropped. It ends with
		// DISCONNECT (0xE0), after which no will is sent.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(500);
			pinging.send(0xC0, new byte[0]);
			assertEquals((byte) 0xD0, pinging.read()[0], "PINGRESP");
		}
		pinging.send(0xE0, new byte[0]);
		assertNull(pinging.read(), "DISCONNECT ends the connection");
		pinging.close();
		assertNull(none(got), "no will after a DISCONNECT");
	}

	@Test
	void durableClientGetsWhatWasPublishedWhileAwayAlsoAcrossARestart() throws Exception {
		start("MqttDurable");
		BlockingQueue<String> got = new LinkedBlockingQueue<>(), gotP = new LinkedBlockingQueue<>();
		// durable subscribes at QoS 2 with clean session false, then leaves. While it is away, the
		// QoS 1 and QoS 2 publications are kept and arrive in order on its return, each at its
		// published QoS; the QoS 0 one is not kept.
		MqttClient d = connect("durable", false, got);
		d.subscribe("d/#", 2);
		d.disconnect();
		MqttClient p = connect("pub", true, gotP);
		p.publish("d/1", "while away".getBytes(), 1, false);
		p.publish("d/2", "qos 2".getBytes(), 2, false);
		p.publish("d/3", "qos 0".getBytes(), 0, false);
		d = connect("durable", false, got);
		assertEquals(Arrays.asList("d/1=while away 1", "d/2=qos 2 2"), Arrays.asList(next(got), next(got)));
		assertNull(none(got), "QoS 0 is not kept for an absent client");
		d.disconnect();
		p.publish("d/4", "before restart".getBytes(), 1, false);
		p.disconnect();

		// The same LocalBroker is stopped and started again. The subscription and the queued d/4,
		// kept in the data directory, survive the restart.
		broker.stop(false);
		broker.start();
		d = connect("durable", false, got);
		assertEquals("d/4=before restart 1", next(got));
		p = connect("pub", true, gotP);
		p.publish("d/5", "after restart".getBytes(), 1, false);
		assertEquals("d/5=after restart 1", next(got), "the subscription outlived the restart");

		d.disconnect();
		// Reconnecting the same id with clean session true drops the durable subscription, so d/6
		// is not delivered.
		MqttClient clean = connect("durable", true, got);
		p.publish("d/6", "x".getBytes(), 1, false);
		assertNull(none(got), "a clean session drops the durable state");
		clean.disconnect();
	}

	@Test
	void communicationsAdmin() throws Exception {
		start("MqttCommsAdmin");
		Communications comms = broker.getCommunications();
		BlockingQueue<String> got1 = new LinkedBlockingQueue<>(), got2 = new LinkedBlockingQueue<>();
		// adm1 connects with a clean session and one subscription, and adm2 connects durably. The
		// ids are sorted so the comparison does not depend on the order getClients returns.
		connect("adm1", true, got1).subscribe("x/#", 1);
		connect("adm2", false, got2);
		assertEquals(2, comms.getNumberOfClients());
		List<String> ids = new ArrayList<>();
		for (Client c : comms.getClients()) {
			ids.add(c.getName());
		}
		ids.sort(null);
		assertEquals(Arrays.asList("adm1", "adm2"), ids);
		Client c1 = comms.getClient("adm1");
		assertTrue(c1.isConnected());
		assertEquals("MQIsdp", c1.getProtocol());
		assertEquals("3", c1.getProtocolVersion());
		assertTrue(c1.isCleanSession());
		assertFalse(comms.getClient("adm2").isCleanSession());
		assertEquals(1, c1.getNumberOfSubscriptions());
		// An admin disconnect drops adm1's connection, and its callback reports lost. adm2 remains
		// as the only client.
		c1.disconnect(false);
		assertEquals("lost", next(got1));
		assertEquals(1, comms.getNumberOfClients());

		Listener[] before = comms.getListeners();
		int port2 = freePort();
		// A listener added on a second port starts at once and lists only the clients it accepted.
		// stop drops adm3 and refuses new connections. start and restart each bring the listener
		// back. remove takes it out of the listener list, and the port refuses connections again.
		MQTTTCPListenerDefinition def = comms.createMQTTTCPListenerDefinition(port2);
		Listener l = comms.addListener(def);
		assertEquals(before.length + 1, comms.getListeners().length);
		assertTrue(l.isStarted());
		BlockingQueue<String> got3 = new LinkedBlockingQueue<>();
		MqttClient c3 = connect("adm3", true, got3, port2);
		assertEquals(Arrays.asList("adm3"), Arrays.asList(names(l.getClients())));
		l.stop(false);
		assertEquals("lost", next(got3));
		assertFalse(l.isStarted());
		assertThrows(MqttException.class, () -> connect("adm4", true, got3, port2), "a stopped listener takes no connection");
		l.start();
		assertTrue(l.isStarted());
		connect("adm4", true, got3, port2).disconnect();
		l.restart();
		assertTrue(l.isStarted());
		connect("adm5", true, got3, port2).disconnect();
		l.remove();
		assertEquals(before.length, comms.getListeners().length);
		assertThrows(MqttException.class, () -> connect("adm6", true, got3, port2));
		c3.close();
	}

	@Test
	void aListenerStartedTwiceIsStoppedByItsStop() throws Exception {
		start("MqttListenerTwice");
		Communications comms = broker.getCommunications();
		int port2 = freePort();
		Listener l = comms.addListener(comms.createMQTTTCPListenerDefinition(port2));
		assertTrue(l.isStarted());
		// A start on an already started listener may throw AdminException, which is tolerated.
		// Either way, a single stop must leave the port refusing connections.
		try {
			l.start();
		} catch (AdminException e) {
			// it is already started
		}
		l.stop(false);
		assertThrows(MqttException.class, () -> connect("late", true, new LinkedBlockingQueue<>(), port2), "a stopped listener takes no connection");
	}

	@Test
	void adminChannelOverMqtt() throws Exception {
		start("MqttSysAdmin");
		// someone connects first, so the broker's client count includes it as well as the admin
		// connection. The RemoteBroker is logged off at the end because tearDown handles only the
		// recorded Paho clients.
		connect("someone", true, new LinkedBlockingQueue<>());
		RemoteBroker remote = BrokerFactory.INSTANCE.getByAddress("tcp://127.0.0.1:" + port);
		assertThrows(AuthorizationException.class, () -> remote.logon("Admin", "wrong"));
		remote.logon("Admin", "Admin");
		assertEquals("MqttSysAdmin", remote.getName());
		assertEquals(2, remote.getCommunications().getNumberOfClients(), "the admin client and someone");
		remote.logoff();
	}

	/**
	 * Returns the clients' names in the order of the given array.
	 */
	static String[] names(Client[] cs) throws Exception {
		String[] n = new String[cs.length];
		for (int i = 0; i < cs.length; i++) {
			n[i] = cs[i].getName();
		}
		return n;
	}
}
