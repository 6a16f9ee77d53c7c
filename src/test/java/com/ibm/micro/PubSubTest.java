package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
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
		if (broker != null) broker.stop();
	}

	static BlockingQueue<String> collect(MqttClient c, String filter, int qos) throws Exception {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		c.subscribe(filter, qos, (t, m) -> q.add(t + "|" + new String(m.getPayload()) + "|" + m.getQos() + "|" + m.isRetained()));
		return q;
	}

	@Test
	void publishAndSubscribeAtEachQos() throws Exception {
		broker = OldBroker.create(dir, "ps", "MEMORY").start();
		MqttClient sub = broker.client("sub", true);
		MqttClient pub = broker.client("pub", true);
		BlockingQueue<String> got = collect(sub, "a/+/c", 2);
		for (int qos = 0; qos <= 2; qos++) {
			pub.publish("a/b/c", ("m" + qos).getBytes(), qos, false);
			assertEquals("a/b/c|m" + qos + "|" + qos + "|false", got.poll(5, TimeUnit.SECONDS));
		}
		sub.unsubscribe("a/+/c");
		pub.publish("a/b/c", "gone".getBytes(), 1, false);
		assertNull(got.poll(500, TimeUnit.MILLISECONDS));
		sub.disconnect();
		pub.disconnect();
	}
}
