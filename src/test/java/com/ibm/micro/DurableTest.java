/*
 * Checks that a client connected with clean session off keeps its subscriptions and its missed QoS
 * 1 message across a stop and restart of a broker using LOGGING persistence. The same OldBroker is
 * restarted, so the data directory and port stay the same. One of the subscriptions is on a topic
 * with an empty level.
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
 * Durable subscriptions with LOGGING persistence: what a durable client missed, and its
 * subscriptions, survive a broker restart.
 */
class DurableTest {

	@TempDir
	File dir;
	OldBroker broker;

	@AfterEach
	void stop() {
		// Runs even after a failed test so the next test can start its own broker; broker is null
		// when create or start threw.
		if (broker != null) broker.stop();
	}

	@Test
	void durableSubscriptionSurvivesRestart() throws Exception {
		broker = OldBroker.create(dir, "dur", "LOGGING").start();
		MqttClient d = broker.client("durable", false);
		d.subscribe("q/1", 1);
		d.subscribe("e//x", 1); // a topic with an empty level
		d.disconnect();
		MqttClient pub = broker.client("pub", true);
		pub.publish("q/1", "while away".getBytes(), 1, false);
		pub.disconnect();

		broker.stop();
		// The log file in the broker's directory shows that LOGGING persistence wrote to disk
		// before the restart.
		assertTrue(new File(new File(dir, "dur"), "mbdata.log").exists());
		broker.start();

		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		d = broker.client("durable", false, got);
		// Reconnecting with the same id and clean=false delivers the message published while away,
		// still at QoS 1 and not retained.
		assertEquals("q/1|while away|1|false", got.poll(5, TimeUnit.SECONDS));
		pub = broker.client("pub", true);
		pub.publish("e//x", "after restart".getBytes(), 1, false);
		assertEquals("e//x|after restart|1|false", got.poll(5, TimeUnit.SECONDS));
		pub.disconnect();
		d.disconnect();
	}
}
