/*
 * Drives Manager.main with -create, -start and -delete against temporary data directories. The
 * tests check the written micro.cfg, whether MicrobrokerManagerProvider reports a running broker,
 * and what stays on disk. OldBroker creates, starts and stops the broker through the same Manager
 * entry point. Usage errors end the JVM, so those cases run Manager in a child process.
 */
package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.micro.management.Manager;
import com.ibm.micro.management.MicrobrokerManagerProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Manager's -create, -start and -delete.
 */
class ManagerTest {

	@TempDir
	File dir;

	@Test
	void createStartAndDelete() throws Exception {
		OldBroker broker = OldBroker.create(dir, "mgr", "MEMORY");
		File brokerDir = new File(dir, "mgr");
		File cfg = new File(brokerDir, "micro.cfg");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(cfg)) {
			p.load(in);
		}
		// MEMORY persistence is written to the config as MemPersistence, and the broker name as
		// BrokerName.
		assertEquals("MemPersistence", p.getProperty("PersistenceInterface"));
		assertEquals("mgr", p.getProperty("BrokerName"));
		assertFalse(MicrobrokerManagerProvider.getInstance().isBrokerRunning());

		// creating a broker that exists is refused and leaves its config alone
		byte[] before = Files.readAllBytes(cfg.toPath());
		Manager.main(new String[] { "-create", "-name=mgr", "-datadir=" + dir.getAbsolutePath(), "-persistence=LOGGING",
				"-autostart=false" });
		// Byte-for-byte equality shows the second -create, even with different persistence, left
		// the existing config untouched.
		assertArrayEquals(before, Files.readAllBytes(cfg.toPath()));

		broker.start();
		MqttClient c = broker.client("probe", true);
		assertTrue(c.isConnected());
		c.disconnect();

		// a running broker is not deleted
		Manager.main(new String[] { "-delete", "-name=mgr", "-datadir=" + dir.getAbsolutePath() });
		assertTrue(cfg.exists());
		broker.stop();

		Manager.main(new String[] { "-delete", "-name=mgr", "-datadir=" + dir.getAbsolutePath() });
		// Deleting a stopped broker removes its directory, but one sibling directory whose name
		// starts with mgr- remains and still holds micro.cfg.
		assertFalse(brokerDir.exists());
		String[] left = dir.list((d, n) -> n.startsWith("mgr-"));
		assertEquals(1, left.length);
		assertTrue(new File(new File(dir, left[0]), "micro.cfg").exists());
	}

	@Test
	void startWithABadConfigValueFailsWithoutCrashing() throws Exception {
		// A non-numeric TimeToRetry is the bad value; Manager.main must handle the failed start
		// rather than throw.
		OldBroker.create(dir, "bad", "MEMORY", "TimeToRetry", "soon");
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertDoesNotThrow(() -> Manager.main(new String[] { "-start", "-name=bad", "-datadir=" + dir.getAbsolutePath() }));
		assertFalse(MicrobrokerManagerProvider.getInstance().isBrokerRunning());
		// the failed broker's shutdown thread closes the static log; let it end before the next broker
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) t.join(5000);
		}
		MicrobrokerManagerProvider.getInstance().stop();
	}

	@Test
	void missingNameOrOperationLogsTheUsage() throws Exception {
		// Manager ends the JVM in this case, so it runs in its own
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String cp = System.getProperty("java.class.path");
		for (String[] args : new String[][] { { "-create" }, { "-name=x" } }) {
			// The child JVM uses the test classpath and the temporary directory as its working
			// directory, so the empty-directory check below shows a usage error creates nothing.
			Process p = new ProcessBuilder(java, "-cp", cp, Manager.class.getName(), args[0]).redirectErrorStream(true)
					.directory(dir).start();
			String out = new String(p.getInputStream().readAllBytes());
			// A usage error still exits with status 0.
			assertEquals(0, p.waitFor());
			// "-create" alone lacks a name (message 10), and "-name=x" alone lacks an operation
			// (message 11).
			assertTrue(out.contains(args[0].equals("-create") ? " 10: No broker name" : " 11: No operation"), out);
			assertTrue(out.contains(" 1000: Usage: Manager -create|-start|-delete -name=<broker>"), out);
			assertEquals(0, dir.list().length);
		}
	}
}
