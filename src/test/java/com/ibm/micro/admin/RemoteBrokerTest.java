/*
 * Tests remote administration of a broker over MQTT. Before each test, start creates a new broker
 * named RemoteTest on a free port and gets a RemoteBroker for its TCP address. tearDown logs off,
 * stops the broker if it still runs and deletes its definition. Most tests log on as Admin and
 * then check what the remote side reports against the LocalBroker held in the same JVM.
 * channelRules instead speaks the admin protocol through two raw Paho clients made by connect,
 * whose callbacks put topic and payload pairs into queues that the test polls.
 */
package com.ibm.micro.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;
import com.ibm.mqttclient.factory.MqttProperties;

/**
 * The main line's remote administration: a broker made and started through BrokerFactory,
 * administered over MQTT through BrokerFactory.getByAddress.
 */
class RemoteBrokerTest {
	/**
	 * JUnit gives each test a new temporary directory, used as the broker's data directory, so no
	 * test sees state persisted by another.
	 */
	@TempDir
	File dir;

	private LocalBroker broker;
	private RemoteBroker remote;
	private String address;

	/**
	 * Binding port 0 makes the OS pick an unused port; the socket is closed again so that the
	 * broker or a listener can bind that number.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@BeforeEach
	void start() throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		// Removes a definition of the same name left over from an earlier run, so each test starts
		// from a new definition.
		if (f.exists("RemoteTest")) {
			f.delete("RemoteTest");
		}
		BrokerDefinition d = f.createBrokerDefinition("RemoteTest");
		d.setDataDirectory(dir.getAbsolutePath());
		int port = freePort();
		d.setPort(port);
		broker = f.create(d);
		broker.start();
		// The remote side reaches the broker on the loopback address at the port the definition
		// was given.
		address = "tcp://127.0.0.1:" + port;
		remote = f.getByAddress(address, new MqttProperties());
	}

	@AfterEach
	void tearDown() throws Exception {
		// Logoff comes first, while the broker may still be running to receive it; stopStopsBroker
		// leaves the broker stopped and then starts it again, so the check guards only the stop.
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
		// The trace level is set remotely and read back twice: through the remote proxy and
		// through the local broker. The local read shows that the request changed the broker
		// itself.
		remote.getTrace().setTraceLevel((byte) 7);
		assertEquals(7, remote.getTrace().getTraceLevel());
		assertEquals(7, broker.getTrace().getTraceLevel(), "the remote call reached the broker");

		remote.logoff();
		assertThrows(BrokerNotConnectedException.class, () -> remote.getName(), "logoff ends the session");
	}

	@Test
	void refusedLogonLeavesRequestsRefused() throws Exception {
		// No broker listens on a newly freed port, so logon there fails with
		// ResourceNotFoundException rather than an authorisation error.
		RemoteBroker nowhere = BrokerFactory.INSTANCE.getByAddress("tcp://127.0.0.1:" + freePort());
		assertThrows(ResourceNotFoundException.class, () -> nowhere.logon("Admin", "Admin"), "no broker at that address");
		// A refused logon leaves the session unauthorised, so later requests raise
		// AuthorizationException, unlike the BrokerNotConnectedException seen after a logoff. A
		// correct logon afterwards still succeeds.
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
		// The RemoteBroker's own MQTT connection is the broker's only client, and its client id
		// starts with "Admin-".
		assertEquals(1, clients.length, "the admin connection is the one client");
		assertTrue(clients[0].getName().startsWith("Admin-"));
		assertTrue(clients[0].isConnected());

		// A listener added through the remote Communications is started at once. After stop(false)
		// it reports not started, and after remove a lookup by its name throws
		// ResourceNotFoundException.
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
		// A remote stop is not awaited here, so the test polls up to 100 times at 50 ms, about
		// five seconds, for the broker to report that it is no longer running.
		for (int i = 0; i < 100 && broker.isRunning(); i++) {
			Thread.sleep(50);
		}
		assertFalse(broker.isRunning());
		broker.start();
		assertTrue(broker.isRunning(), "a broker stopped remotely can be started again in its JVM");
	}

	@Test
	void restartComesBack() throws Exception {
		remote.logon("Admin", "Admin");
		// Uptime counts from the latest start, so after restart it must fall below the old value
		// plus 2000 ms. The same name being returned shows the remote side logged on again by
		// itself.
		long up = remote.getUptime();
		remote.restart();
		assertTrue(broker.isRunning());
		assertEquals("RemoteTest", remote.getName(), "logged on again after the restart");
		assertTrue(remote.getUptime() < up + 2000);
	}

	/**
	 * restart and logoff are sent and then the connection is closed: each must still reach the
	 * broker. A restart shows in an uptime below the one the old start would have; a lost logoff
	 * would leave the client id logged on, so a wrong password would pass.
	 */
	@Test
	void restartAndLogoffEachReachBroker() throws Exception {
		for (int i = 0; i < 3; i++) {
			remote.logon("Admin", "Admin");
			// t and elapsed bracket the restart call. Without a restart the uptime would be at
			// least up + elapsed: with up 3000 and elapsed 400, a reading under 3400 proves a new
			// start.
			long up = remote.getUptime(), t = System.currentTimeMillis();
			remote.restart();
			long elapsed = System.currentTimeMillis() - t;
			assertTrue(remote.getUptime() < up + elapsed, "restart " + i + " took effect");
			remote.logoff();
			assertThrows(AuthorizationException.class, () -> remote.logon("Admin", "wrong"), "logoff " + i + " took effect");
		}
	}

	/**
	 * The admin channel as any MQTT client sees it: only "open channel" on $SYS/sys opens one,
	 * replies go to the asking client only, a channel serves only the client that opened it,
	 * and a request the provider cannot answer does not end it.
	 */
	@Test
	void channelRules() throws Exception {
		// Each queue entry is {topic, payload bytes}, filled by the callback of the client made by
		// connect.
		BlockingQueue<Object[]> got1 = new LinkedBlockingQueue<>(), got2 = new LinkedBlockingQueue<>();
		MqttClient c1 = connect("raw1", got1), c2 = connect("raw2", got2);
		// raw2 subscribes to every $SYS topic, so a reply or channel message leaking beyond its
		// asker would reach got2, which the end of the test requires to be empty.
		c2.subscribe("$SYS/#", 0);

		// A payload other than the open request on $SYS/sys is answered with a fixed hint on
		// $SYS/response.
		c1.publish("$SYS/sys", "hello".getBytes(), 0, false);
		Object[] r = got1.poll(5, TimeUnit.SECONDS);
		assertEquals("$SYS/response", r[0]);
		assertEquals("To open a channel, send 'OPEN CHANNEL'", new String((byte[]) r[1]));
		c1.publish("$SYS/sys", "OPEN CHANNEL".getBytes(), 0, false);
		String channel = new String((byte[]) got1.poll(5, TimeUnit.SECONDS)[1]);
		// The channel topic returned is $SYS/ followed by ten letters, and later requests are
		// published to it.
		assertTrue(channel.matches("\\$SYS/[A-Za-z]{10}"), channel);

		// The requests are built with the shared AdminRequest type and sent as raw bytes. raw2
		// publishes a valid logon on raw1's channel, then raw1 sends two requests of its own. The
		// reply checked shows that raw2's logon logged no one on, and raw1's own logon then
		// returns code 0.
		AdminRequest logon = new AdminRequest((byte) 0, (byte) 10, (byte) 0);
		logon.addProperty(new StringAdminProperty("AdminUser", "Admin"));
		logon.addProperty(new StringAdminProperty("AdminPwd", "Admin"));
		c2.publish(channel, logon.toByteArray(), 0, false);
		c1.publish(channel, new AdminRequest((byte) 0, (byte) 12, (byte) 0).toByteArray(), 0, false);
		c1.publish(channel, new AdminRequest((byte) 1, (byte) 0, (byte) 1).toByteArray(), 0, false);
		r = got1.poll(5, TimeUnit.SECONDS);
		assertEquals(channel, r[0]);
		assertEquals(7, new AdminResponse((byte[]) r[1]).getReason(), "raw2's logon on raw1's channel logged no one on");
		c1.publish(channel, logon.toByteArray(), 0, false);
		assertEquals(0, new AdminResponse((byte[]) got1.poll(5, TimeUnit.SECONDS)[1]).getReturnCode());

		// The RemoteBroker's own channel is unaffected by the raw clients' traffic: it logs on and
		// is answered as usual.
		remote.logon("Admin", "Admin");
		assertEquals("RemoteTest", remote.getName());
		c1.disconnect();
		c2.disconnect();
		// After both disconnects, raw2 has received nothing. A zero-timeout poll on got1 shows
		// that raw1 got no replies beyond those already taken.
		assertNull(got2.poll(200, TimeUnit.MILLISECONDS), "raw2 saw nothing of the others' channels");
		assertNull(got1.poll(0, TimeUnit.SECONDS));
	}

	/**
	 * Connects with MQTT 3.1 and in-memory persistence. Every arriving message is queued as
	 * {topic, payload}, and delivery and connection-loss events are ignored.
	 */
	private MqttClient connect(String id, final BlockingQueue<Object[]> got) throws Exception {
		MqttClient c = new MqttClient(address, id, new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		c.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage m) {
				got.add(new Object[] { topic, m.getPayload() });
			}
			public void deliveryComplete(IMqttDeliveryToken t) {
			}
			public void connectionLost(Throwable cause) {
			}
		});
		c.connect(o);
		return c;
	}
}
