package com.ibm.micro.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mqttclient.factory.MqttProperties;

/**
 * The main line's remote administration: a broker made and started through BrokerFactory,
 * administered over MQTT through BrokerFactory.getByAddress.
 */
class RemoteBrokerTest {
	@TempDir
	File dir;

	private LocalBroker broker;
	private RemoteBroker remote;
	private String address;

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@BeforeEach
	void start() throws Exception {
		// The client manager's start loads these by name; until they are in the build no broker starts.
		String[] needed = { "com.ibm.micro.internal.clients.mqtt.MQTTProtocolModule", "com.ibm.mqttdirect.modules.local.j2se.LocalDeframer" };
		for (int i = 0; i < needed.length; i++) {
			try {
				Class.forName(needed[i]);
			} catch (ClassNotFoundException e) {
				Assumptions.assumeTrue(false, "not in the build yet: " + needed[i]);
			}
		}
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists("RemoteTest")) {
			f.delete("RemoteTest");
		}
		BrokerDefinition d = f.createBrokerDefinition("RemoteTest");
		d.setDataDirectory(dir.getAbsolutePath());
		int port = freePort();
		d.setPort(port);
		broker = f.create(d);
		broker.start();
		address = "tcp://127.0.0.1:" + port;
		remote = f.getByAddress(address, new MqttProperties());
	}

	@AfterEach
	void tearDown() throws Exception {
		if (remote == null) {
			return;
		}
		remote.logoff();
		if (broker.isRunning()) {
			broker.stop(false);
		}
		BrokerFactory.INSTANCE.delete("RemoteTest");
	}

	@Test
	void logonAndBrokerFacts() throws Exception {
		remote.logon("Admin", "Admin");
		assertEquals("RemoteTest", remote.getName());
		assertTrue(remote.getVersion().startsWith("2.1"));
		assertTrue(remote.getUptime() >= 0);
		assertEquals(0, remote.getPubSubMessagesReceived());
		assertEquals(PersistenceDefinition.FULL_PERSISTENCE, remote.getPersistence().getDefinition().getPersistenceType());
		assertTrue(remote.getPersistence().getCurrentObjectStoreSize() > 0);
		remote.getTrace().setTraceLevel((byte) 7);
		assertEquals(7, remote.getTrace().getTraceLevel());
		assertEquals(7, broker.getTrace().getTraceLevel(), "the remote call reached the broker");

		remote.logoff();
		assertThrows(BrokerNotConnectedException.class, () -> remote.getName(), "logoff ends the session");
	}

	@Test
	void wrongPasswordRefused() throws Exception {
		assertThrows(AuthorizationException.class, () -> remote.logon("Admin", "wrong"));
		assertThrows(AuthorizationException.class, () -> remote.getName(), "nothing is answered before a logon");
		remote.logon("Admin", "Admin");
		assertEquals("RemoteTest", remote.getName());
	}

	@Test
	void queuesClientsAndListeners() throws Exception {
		remote.logon("Admin", "Admin");
		MessagingEngine me = remote.getMessagingEngine();
		me.createStaticQueue(me.createQueueDefinition("RQ"));
		Queue[] queues = me.getStaticQueues();
		assertEquals(1, queues.length);
		assertEquals("RQ", queues[0].getName());
		assertEquals(1, broker.getMessagingEngine().getStaticQueues().length);

		Communications c = remote.getCommunications();
		Client[] clients = c.getClients();
		assertEquals(1, clients.length, "the admin connection is the one client");
		assertTrue(clients[0].getName().startsWith("Admin-"));
		assertTrue(clients[0].isConnected());

		MQTTTCPListenerDefinition ld = c.createMQTTTCPListenerDefinition(freePort());
		ld.setNetworkInterface("127.0.0.1");
		MQTTTCPListener l = c.addTCPListener(ld);
		assertTrue(c.getListener(l.getName()).isStarted());
		l.stop(false);
		assertFalse(c.getListener(l.getName()).isStarted());
		l.remove();
		assertThrows(ResourceNotFoundException.class, () -> c.getListener(l.getName()));
	}

	@Test
	void stopStopsBroker() throws Exception {
		remote.logon("Admin", "Admin");
		remote.stop(false);
		for (int i = 0; i < 100 && broker.isRunning(); i++) {
			Thread.sleep(50);
		}
		assertFalse(broker.isRunning());
		broker.start();
		assertTrue(broker.isRunning(), "a broker stopped remotely can be started again in its JVM");
	}

	@Test
	void repliesGoOnlyToRequester() throws Exception {
		MqttClient watcher = new MqttClient(address, "watcher", new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		watcher.connect(o);
		final Vector seen = new Vector();
		watcher.subscribe("$SYS/#", 0, (topic, m) -> seen.addElement(topic));
		remote.logon("Admin", "Admin");
		assertEquals("RemoteTest", remote.getName());
		assertEquals(2, remote.getCommunications().getClients().length);
		watcher.disconnect();
		watcher.close();
		assertEquals(0, seen.size(), "no other client sees the admin channel: " + seen);
	}
}
