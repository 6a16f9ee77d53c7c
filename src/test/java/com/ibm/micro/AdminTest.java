/*
 * Tests drive the admin channel of a broker started through OldBroker. A client publishes "open
 * channel" on $SYS/sys and gets back a per-session $SYS topic. Each later command is published on
 * that topic, and its answer is read from the queue that collects what the admin client receives.
 * Commands are refused until "login Admin Admin" succeeds. Each test starts its own broker in the
 * temporary directory, and stop() shuts it down afterwards.
 */
package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.micro.management.MicrobrokerManagerProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The admin channel on $SYS topics of a broker started by Manager.
 */
class AdminTest {

	@TempDir
	File dir;
	OldBroker broker;
	MqttClient admin;
	/**
	 * Every message the admin client receives lands here, and send takes the next entry as the
	 * answer, so a delivery not caused by the command would be read as its answer.
	 */
	BlockingQueue<String> got = new LinkedBlockingQueue<>();

	@AfterEach
	void stop() {
		// The broker is null when a test failed before one was started.
		if (broker != null) broker.stop();
	}

	/** Sends a command on the channel and returns the payload of the answer. */
	String send(String topic, String command) throws Exception {
		admin.publish(topic, command.getBytes(), 0, false);
		// A five-second timeout gives null, which the next line turns into a failure naming the
		// command.
		String r = got.poll(5, TimeUnit.SECONDS);
		assertNotNull(r, "no answer to " + command);
		// Keeps the text between the first '|' and the second-last '|'. For "a|b|c|d" that is
		// indexes 2 to 3, so "b". A '|' inside the payload is kept.
		return r.substring(r.indexOf('|') + 1, r.lastIndexOf('|', r.lastIndexOf('|') - 1));
	}

	/** The broker's micro.cfg as it is saved. */
	Properties config(String name) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(new File(dir, name), "micro.cfg"))) {
			p.load(in);
		}
		return p;
	}

	String openChannel() throws Exception {
		admin = broker.client("admin", true, got);
		String channel = send("$SYS/sys", "open channel");
		// The channel must be a $SYS topic with ten letters after the slash.
		assertTrue(channel.matches("\\$SYS/[A-Za-z]{10}"), channel);
		return channel;
	}

	@Test
	void loginAndCommands() throws Exception {
		broker = OldBroker.create(dir, "adm", "MEMORY").start();
		String ch = openChannel();
		assertEquals("You are not logged in", send(ch, "version"));
		assertEquals("Login failed: Incorrect password.", send(ch, "login Admin nope"));
		assertEquals("Logged in successfully.", send(ch, "login Admin Admin"));
		assertEquals("1.0.2.7 - 200604200843", send(ch, "version"));

		admin.subscribe("watched/+", 0);
		assertTrue(send(ch, "list subs").contains("watched/+"));

		// A successful set answers with the single character of code 0, and the commands below
		// that expect "\0" use the same success mark.
		assertEquals("\0", send(ch, "set MaxClients=5"));
		File saved = new File(dir, "saved.cfg");
		assertEquals("Saved properties to '" + saved + "' successfully.", send(ch, "save props " + saved));
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(saved)) {
			p.load(in);
		}
		assertEquals("5", p.getProperty("MaxClients"));
		assertEquals("Parameter 'MaxClients' has been unset.", send(ch, "unset MaxClients"));

		assertEquals("\0", send(ch, "set tracelevel=3"));
		// The answer is the character whose code is the level just set, 3.
		assertEquals("\3", send(ch, "get tracelevel"));
		String traceFile = send(ch, "get trace to file");
		// A leading code-0 character is followed by the trace file's path, and that file must have
		// content.
		assertEquals('\0', traceFile.charAt(0));
		assertTrue(new File(traceFile.substring(1)).length() > 0, traceFile);

		admin.publish("keep/1", "kept".getBytes(), 0, true);
		assertTrue(send(ch, "clear retained keep/1").startsWith("Retained topic(s) cleared:"));
		admin.subscribe("keep/#", 0);
		// Subscribing after the clear must bring no retained keep/1 within 300 ms.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));

		assertTrue(send(ch, "list sockets").contains(String.valueOf(broker.port)));
		assertEquals("\0", send(ch, "stop socket 1"));
		// With socket 1 stopped, the broker's port refuses new clients.
		assertThrows(Exception.class, () -> broker.client("refused", true));
		// loading the config builds its listeners again; they are started one by one
		assertEquals("Loaded properties from '" + saved + "' successfully.", send(ch, "load props " + saved));
		assertEquals("\0", send(ch, "start socket 1"));
		broker.client("accepted", true).disconnect();
		assertTrue(send(ch, "bogus").startsWith("Unknown command"));

		admin.publish("$SYS/stats", new byte[0], 0, false);
		boolean connections = false;
		int memory = 0;
		String r;
		// Drains answers until two seconds pass with none, because the stats arrive as separate
		// publications.
		while ((r = got.poll(2, TimeUnit.SECONDS)) != null) {
			// One current connection is expected, the admin client, since "accepted" has already
			// disconnected.
			connections |= r.startsWith("$SYS/stats/response/connections/current|1|");
			memory += r.matches("\\$SYS/stats/response/memory/(free|used|maxused)\\|[1-9][0-9]*\\|.*") ? 1 : 0;
		}
		assertTrue(connections);
		// One positive count each for free, used and maxused memory.
		assertEquals(3, memory);

		assertEquals("\0", send(ch, "stop"));
		// Waits up to 50 x 100 ms, 5 seconds, for the broker to stop.
		for (int i = 0; i < 50 && MicrobrokerManagerProvider.getInstance().isBrokerRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(MicrobrokerManagerProvider.getInstance().isBrokerRunning());
	}

	@Test
	void aRemovedLocalListenerCanBeAddedAgain() throws Exception {
		broker = OldBroker.create(dir, "lcl", "MEMORY").start();
		String ch = openChannel();
		send(ch, "login Admin Admin");
		assertEquals("\0", send(ch, "remove socket 2"));
		assertEquals("\0", send(ch, "add locallistener WMQTTLocal:MQTT-LOCAL"));
		Properties p = config("lcl");
		assertEquals("WMQTTLocal:MQTT-LOCAL", p.getProperty("ServerSocket.2"));
	}

	@Test
	void restartKeepsTheBrokerRunning() throws Exception {
		broker = OldBroker.create(dir, "rst", "MEMORY").start();
		String ch = openChannel();
		send(ch, "login Admin Admin");
		assertEquals("\0", send(ch, "restart"));
		MqttClient c = null;
		// Connecting can fail while the broker restarts, so it is retried every 100 ms for up to 5
		// seconds.
		for (int i = 0; i < 50 && c == null; i++) {
			try {
				c = broker.client("after", true);
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertNotNull(c);
		assertTrue(MicrobrokerManagerProvider.getInstance().isBrokerRunning());
		c.disconnect();
	}

	@Test
	void adminusrChangesTheLoginOfTheNamedUser() throws Exception {
		broker = OldBroker.create(dir, "usr", "MEMORY", "Login.2", "bob:old").start();
		String ch = openChannel();
		send(ch, "login Admin Admin");
		assertEquals("\0", send(ch, "adminusr cuser=bob:new"));
		Properties p = config("usr");
		// The named user's entry changes while Login.1 keeps Admin:Admin.
		assertEquals("Admin:Admin", p.getProperty("Login.1"));
		assertEquals("bob:new", p.getProperty("Login.2"));
	}
}
