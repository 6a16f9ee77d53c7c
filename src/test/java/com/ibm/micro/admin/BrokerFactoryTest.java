/*
 * Tests brokers made through the shared BrokerFactory.INSTANCE. Each test builds a definition with
 * a fresh port and the temporary data directory, creates a broker from it, and tearDown stops that
 * broker and deletes it from the factory. The tests cover start, stop and restart, clients dropped
 * by a restart, definitions kept in preferences and read from another JVM, and queue, persistence
 * and trace administration. The last test covers a client callback that throws. Broker names are
 * global to the factory, so each test uses a name of its own.
 */
package com.ibm.micro.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main line's start: brokers made, started and administered through BrokerFactory.
 */
class BrokerFactoryTest {
	@TempDir
	File dir;

	/**
	 * broker and name are what tearDown cleans up; port is set by definition and used by the
	 * clients.
	 */
	private LocalBroker broker;
	private String name;
	private int port;

	/**
	 * Binding port 0 makes the OS pick an unused port, which is then released so the broker can
	 * bind it.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private BrokerDefinition definition(String name) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		// A broker with this name may already be stored, and create refuses a duplicate name, as
		// definitions shows, so it is deleted first.
		if (f.exists(name)) {
			f.delete(name);
		}
		BrokerDefinition d = f.createBrokerDefinition(name);
		d.setDataDirectory(dir.getAbsolutePath());
		port = freePort();
		d.setPort(port);
		this.name = name;
		return d;
	}

	private LocalBroker create(String name) throws Exception {
		broker = BrokerFactory.INSTANCE.create(definition(name));
		return broker;
	}

	@AfterEach
	void tearDown() throws Exception {
		if (broker != null) {
			if (broker.isRunning()) {
				broker.stop(false);
			}
			// Deleting the definition as well lets a later test reuse the name.
			BrokerFactory.INSTANCE.delete(name);
		}
	}

	@Test
	void lifecycle() throws Exception {
		LocalBroker b = create("LifecycleTest");
		assertFalse(b.isRunning());
		b.start();
		assertTrue(b.isRunning());
		assertEquals("LifecycleTest", b.getName());
		assertTrue(b.getVersion().startsWith("2.1"));
		assertEquals(dir.getAbsolutePath(), b.getDefinition().getDataDirectory());
		b.restart();
		assertTrue(b.isRunning());
		b.stop(true);
		assertFalse(b.isRunning());
		// Statistics need a running broker; after a stop this call throws AdminException with
		// exactly this message.
		AdminException e = assertThrows(AdminException.class, () -> b.getMessagesReceived());
		assertEquals("Broker not running", e.getMessage());
		assertEquals("LifecycleTest", b.getDefinition().getName(), "the definition is read from the preferences of a stopped broker");
	}

	/**
	 * A stop starts the shutdown hook's thread; when that thread runs only after the restart's
	 * start (held back here by the hook's lock), it must leave the restarted broker running.
	 */
	@Test
	void restartOutlivesTheStopsLateHookThread() throws Exception {
		LocalBroker b = create("HookRaceTest");
		b.start();
		// The private broker and shutdownHook fields are reached by reflection, so renaming either
		// one makes this test fail with NoSuchFieldException.
		Field f = b.getClass().getDeclaredField("broker");
		f.setAccessible(true);
		Object microbroker = f.get(b);
		f = microbroker.getClass().getDeclaredField("shutdownHook");
		f.setAccessible(true);
		synchronized (f.get(microbroker)) {
			b.restart();
		}
		// The sleep gives the released hook thread time to run before the running state is
		// checked.
		Thread.sleep(500);
		assertTrue(b.isRunning());
	}

	@Test
	void restartEndsTheConnectionsOfMqttClients() throws Exception {
		LocalBroker b = create("RestartClientTest");
		b.start();
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "stays", null);
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		c.connect(o);
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> b.restart(), "a quiesced restart does not wait for the client to leave");
		assertTrue(b.isRunning());
		// Polls up to 50 times at 100 ms, about 5 seconds, for the client to see the dropped
		// connection; the reconnect below shows that the restarted broker accepts it again.
		for (int i = 0; i < 50 && c.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(c.isConnected());
		c.connect(o);
		c.disconnect();
		c.close();
	}

	@Test
	void definitions() throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		LocalBroker b = create("DefinitionTest");
		assertTrue(f.exists("DefinitionTest"));
		assertTrue(java.util.Arrays.asList(f.list()).contains("DefinitionTest"));
		assertSame(b, f.getByName("DefinitionTest"));
		BrokerDefinition again = f.createBrokerDefinition("DefinitionTest");
		again.setDataDirectory(dir.getAbsolutePath());
		// A second definition under a name that is already in use is refused with
		// DuplicateResourceException.
		assertThrows(DuplicateResourceException.class, () -> f.create(again));
		// The child JVM gets the same java.util.prefs.userRoot, so it reads the preferences that
		// this factory wrote.
		assertTrue(brokersListedByANewJvm().contains("DefinitionTest"), "a factory in another JVM finds the broker");
		// 15552000000 ms is 180 days; the value read back must equal this exactly.
		assertEquals(15552000000L, b.getDefinition().getMessageExpiryDefault(), "the message expiry default is read as it was stored");

		f.delete("DefinitionTest");
		// Cleared because the broker is already deleted here, so tearDown skips it.
		broker = null;
		assertFalse(f.exists("DefinitionTest"));
		assertFalse(brokersListedByANewJvm().contains("DefinitionTest"));
		assertThrows(ResourceNotFoundException.class, () -> f.getByName("DefinitionTest"));
	}

	@Test
	void messagingEngineAdmin() throws Exception {
		LocalBroker b = create("EngineAdminTest");
		b.start();
		MessagingEngine me = b.getMessagingEngine();
		QueueDefinition qd = me.createQueueDefinition("Q1");
		qd.setMaximumDepth(7);
		me.createStaticQueue(qd);
		// Creating from the same definition again fails because a queue named Q1 now exists.
		assertThrows(AdminException.class, () -> me.createStaticQueue(qd), "a queue of that name exists");
		Queue[] queues = me.getStaticQueues();
		assertEquals(1, queues.length);
		assertEquals("Q1", queues[0].getName());
		assertEquals(7, queues[0].getMaximumDepth());
		assertEquals(0, queues[0].getCurrentDepth());
		queues[0].clear();
		queues[0].delete(true);
		assertEquals(0, me.getStaticQueues().length);
		assertEquals(0, me.getAllSubscriptions().length);
		assertEquals(0, me.getAllRetainedPublications().length);
		assertEquals(0, b.getPubSubMessagesReceived());
		assertEquals(0, b.getQueueMessagesSent());
	}

	@Test
	void storedValuesAreReadBackThroughTheAdminApi() throws Exception {
		long start = System.currentTimeMillis();
		BrokerDefinition d = definition("ReadBackTest");
		// 3600000 ms is one hour, set before create so it is stored with the definition.
		d.setMessageExpiryDefault(3600000);
		LocalBroker b = broker = BrokerFactory.INSTANCE.create(d);
		b.start();
		assertEquals(3600000, b.getDefinition().getMessageExpiryDefault());

		java.util.concurrent.BlockingQueue<String> got = new java.util.concurrent.LinkedBlockingQueue<>();
		com.ibm.micro.client.MqttClient c = new com.ibm.micro.client.MqttClient("tcp://127.0.0.1:" + port, "queues");
		c.setCallback(new com.ibm.micro.client.MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void deliveryComplete(com.ibm.micro.client.MqttDeliveryToken token) {
			}

			public void deliveryFailed(com.ibm.micro.client.MqttDeliveryToken token, com.ibm.micro.client.MqttException e) {
			}

			public void messageArrived(com.ibm.micro.client.MqttDestination q, com.ibm.micro.client.MqttMessage m) throws Exception {
				got.add(q.getName() + "=" + m.getStringPayload());
			}
		});
		c.connect(new com.ibm.micro.client.MqttConnectOptions());
		// DQ is not defined as a static queue; sending to it creates the dynamic queue that is
		// checked below.
		c.getQueue("DQ").send(new com.ibm.micro.client.MqttMessage("hello")).waitForCompletion();
		c.getQueue("DQ").startListening(1);
		assertEquals("DQ=hello", got.poll(10, java.util.concurrent.TimeUnit.SECONDS));

		Queue[] dynamic = b.getMessagingEngine().getDynamicQueues();
		assertEquals(1, dynamic.length);
		assertEquals("DQ", dynamic[0].getName());
		assertEquals(Queue.QUEUE_LIFECYCLE_DYNAMIC, dynamic[0].getLifecycle());
		long created = dynamic[0].getCreationDateTime().getTime();
		// The creation time must lie between the start of the test and now, so a zero or stale
		// timestamp fails.
		assertTrue(created >= start && created <= System.currentTimeMillis(), "created " + created);
		assertEquals(1, b.getQueueMessagesReceived());
		assertEquals(1, b.getQueueMessagesSent());
		// 5 is the byte length of the payload hello, counted once when received and once when
		// sent.
		assertEquals(5, b.getQueueBytesReceived());
		assertEquals(5, b.getQueueBytesSent());
		c.disconnect();
	}

	@Test
	void persistenceAndTraceAdmin() throws Exception {
		LocalBroker b = create("PersistenceAdminTest");
		b.start();
		Persistence p = b.getPersistence();
		// A freshly started broker already has a non-empty object store and log, and by default it
		// uses FULL_PERSISTENCE.
		assertTrue(p.getCurrentObjectStoreSize() > 0);
		assertTrue(p.getLogSize() > 0, "a fully persistent broker logs its commits");
		assertEquals(PersistenceDefinition.FULL_PERSISTENCE, p.getDefinition().getPersistenceType());

		Trace t = b.getTrace();
		t.setTraceLevel((byte) 7);
		assertEquals(7, t.getTraceLevel());
		// The returned path names the trace file written under the given directory, which must
		// have content after the level is set.
		File traceFile = new File(t.getTraceToFile(dir.getAbsolutePath()));
		assertTrue(traceFile.length() > 0, "trace points at level 1 were recorded");
		t.performFFDC();
		// The FFDC file is looked for in the diagnostics folder under the broker's own name inside
		// the data directory, and exactly one is expected.
		String[] ffdc = new File(dir, "PersistenceAdminTest/diagnostics").list((d, n) -> n.startsWith("FFDC."));
		assertEquals(1, ffdc.length);
	}

	/** @return what BrokerFactory.list() prints in another JVM on the same preferences store */
	private static String brokersListedByANewJvm() throws Exception {
		// The child JVM runs ListBrokers with this JVM's class path and preferences root, and the
		// error stream is merged into the output.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp", System.getProperty("java.class.path"),
				ListBrokers.class.getName());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit code fails the test, with the child's output as the message.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/**
	 * Entry point for the child JVM; it prints the broker names as a list so that the caller can
	 * search the output with contains.
	 */
	public static class ListBrokers {
		public static void main(String[] args) throws Exception {
			System.out.println(java.util.Arrays.asList(BrokerFactory.INSTANCE.list()));
		}
	}

	@Test
	void aDeliveryCallbackThatThrowsEndsTheClientsConnection() throws Exception {
		create("ThrowingCallback").start();
		java.util.concurrent.BlockingQueue<Throwable> lost = new java.util.concurrent.LinkedBlockingQueue<>();
		com.ibm.micro.client.MqttClient c = new com.ibm.micro.client.MqttClient("tcp://127.0.0.1:" + port, "throws");
		c.setCallback(new com.ibm.micro.client.MqttCallback() {
			public void connectionLost(Throwable cause) {
				lost.add(cause);
			}

			public void deliveryComplete(com.ibm.micro.client.MqttDeliveryToken token) {
				// Throwing here, once the send below completes, makes the client end its
				// connection and call connectionLost.
				throw new IllegalStateException("application fault");
			}

			public void deliveryFailed(com.ibm.micro.client.MqttDeliveryToken token, com.ibm.micro.client.MqttException e) {
			}

			public void messageArrived(com.ibm.micro.client.MqttDestination q, com.ibm.micro.client.MqttMessage m) {
			}
		});
		c.connect(new com.ibm.micro.client.MqttConnectOptions());
		// Nothing waits for completion here because completion runs the throwing callback; the
		// test waits on lost instead.
		c.getQueue("DQ").send(new com.ibm.micro.client.MqttMessage("hello"));
		assertNotNull(lost.poll(10, java.util.concurrent.TimeUnit.SECONDS));
		assertFalse(c.isConnected());
	}
}
