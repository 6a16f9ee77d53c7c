/*
 * Runs a broker with database persistence on an embedded H2 file in the test's temporary
 * directory. A durable subscriber's subscription, two messages queued for it while it is away and
 * one retained message all have to come back after a stop and start. The test then opens an admin
 * channel through $SYS and uses SQL to read and change the MB_SUBS table.
 */
package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Database persistence (-persistence=RDB) with RDB_URL and RDB_Driver pointed at an embedded H2
 * database.
 */
class RDBTest {

	@TempDir
	File dir;
	OldBroker broker;

	@AfterEach
	void stop() {
		if (broker != null) broker.stop();
	}

	@Test
	void durableStateSurvivesRestartAndAdminQueriesTheDatabase() throws Exception {
		// The H2 URL names a file inside the per-test temporary directory, so the data outlives
		// the stop and start below but not the test.
		broker = OldBroker.create(dir, "rdb", "RDB", "RDB_URL", "jdbc:h2:" + new File(dir, "db").getAbsolutePath(),
				"RDB_Driver", "org.h2.Driver").start();
		MqttClient d = broker.client("durable", false);
		d.subscribe("q/+", 2);
		d.disconnect();
		MqttClient pub = broker.client("pub", true);
		pub.publish("q/1", "one".getBytes(), 1, false);
		pub.publish("q/2", "two".getBytes(), 2, false);
		pub.publish("r/1", "kept".getBytes(), 1, true);
		pub.disconnect();

		// The same broker object is stopped and started again, so only what was written to H2 is
		// there to be delivered afterwards.
		broker.stop();
		broker.start();

		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		d = broker.client("durable", false, got);
		// The two queued messages may arrive in either order, so both orders are accepted. Each
		// string holds topic, payload, QoS and retained flag, matching the publish arguments
		// above.
		String a = got.poll(5, TimeUnit.SECONDS), b = got.poll(5, TimeUnit.SECONDS);
		assertTrue(("q/1|one|1|false".equals(a) && "q/2|two|2|false".equals(b))
				|| ("q/1|one|1|false".equals(b) && "q/2|two|2|false".equals(a)), a + " " + b);
		d.subscribe("r/1", 1);
		assertEquals("r/1|kept|1|true", got.poll(5, TimeUnit.SECONDS));

		d.publish("$SYS/sys", "open channel".getBytes(), 0, false);
		// The second |-separated field of the reply is the channel topic that the admin commands
		// below are sent to.
		String ch = got.poll(5, TimeUnit.SECONDS).split("\\|")[1];
		d.publish(ch, "login Admin Admin".getBytes(), 0, false);
		assertNotNull(got.poll(5, TimeUnit.SECONDS));
		d.publish(ch, "execute sql SELECT CLIENTID, TOPIC, QOS FROM MB_SUBS ORDER BY TOPIC".getBytes(), 0, false);
		String table = got.poll(5, TimeUnit.SECONDS);
		// ORDER BY TOPIC puts q/+ before r/1, so the durable row at QoS 2 must appear before the
		// r/1 row.
		assertTrue(table.matches("(?s).*durable +\\| *q/\\+ +\\| *2 .*r/1 .*"), table);
		d.publish(ch, "execute sql DELETE FROM MB_SUBS WHERE TOPIC = 'r/1'".getBytes(), 0, false);
		assertTrue(got.poll(5, TimeUnit.SECONDS).contains("1 row(s) updated."));
		d.disconnect();
	}
}
