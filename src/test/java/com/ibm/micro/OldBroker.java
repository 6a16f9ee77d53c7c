package com.ibm.micro;

import com.ibm.micro.management.Manager;
import com.ibm.micro.management.MicrobrokerManagerProvider;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

/**
 * Test helper: creates and starts the older broker through Manager's main, on a free port of
 * 127.0.0.1 in a given data directory, and stops it through the manager.
 */
final class OldBroker {

	final String name;
	final File dataDir;
	final int port;

	private OldBroker(String name, File dataDir, int port) {
		this.name = name;
		this.dataDir = dataDir;
		this.port = port;
	}

	/** Manager -create with autostart=false, then the listener moved to a free port on 127.0.0.1. */
	static OldBroker create(File dataDir, String name, String persistence, String... extraCfg) throws IOException {
		Manager.main(new String[] { "-create", "-name=" + name, "-datadir=" + dataDir.getAbsolutePath(),
				"-persistence=" + persistence, "-autostart=false" });
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File cfg = new File(new File(dataDir, name), "micro.cfg");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(cfg)) {
			p.load(in);
		}
		p.setProperty("ServerSocket.1", "WMQTT:127.0.0.1:" + port + ":MQTT-" + port);
		for (int i = 0; i + 1 < extraCfg.length; i += 2) {
			p.setProperty(extraCfg[i], extraCfg[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(cfg)) {
			p.store(out, null);
		}
		return new OldBroker(name, dataDir, port);
	}

	/** Manager -start. */
	OldBroker start() {
		Manager.main(new String[] { "-start", "-name=" + name, "-datadir=" + dataDir.getAbsolutePath() });
		if (!MicrobrokerManagerProvider.getInstance().isBrokerRunning()) {
			throw new IllegalStateException("broker " + name + " did not start");
		}
		shutdownThread = shutdownThread();
		return this;
	}

	/** The thread the broker runs its shutdown on (and registers as the JVM shutdown hook). */
	private Thread shutdownThread;

	private static Thread shutdownThread() {
		try {
			Field f = MicrobrokerManagerProvider.class.getDeclaredField("microbrokerInstance");
			f.setAccessible(true);
			Object mb = f.get(MicrobrokerManagerProvider.getInstance());
			if (mb == null) {
				return null;
			}
			f = Microbroker.class.getDeclaredField("shutdownThread");
			f.setAccessible(true);
			return (Thread) f.get(mb);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops the broker the manager started (persistence is written as on a normal stop). The
	 * broker's shutdown thread closes the static broker log when it runs, so it is waited for
	 * before the next broker of this JVM starts.
	 */
	void stop() {
		Thread last = shutdownThread();
		MicrobrokerManagerProvider.getInstance().stop();
		try {
			if (last != null) last.join(10000);
			if (shutdownThread != null) shutdownThread.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	String uri() {
		return "tcp://127.0.0.1:" + port;
	}

	MqttClient client(String id, boolean clean) throws MqttException {
		return client(id, clean, null);
	}

	/** A Paho MQTT 3.1 client; messages that arrive go to sink as "topic|payload|qos|retained". */
	MqttClient client(String id, boolean clean, final BlockingQueue<String> sink) throws MqttException {
		return client(id, clean, sink, 30);
	}

	MqttClient client(String id, boolean clean, final BlockingQueue<String> sink, int keepAlive) throws MqttException {
		MqttClient c = new MqttClient(uri(), id, new MemoryPersistence());
		if (sink != null) {
			c.setCallback(new MqttCallback() {
				public void connectionLost(Throwable cause) {
				}

				public void messageArrived(String topic, MqttMessage m) {
					sink.add(topic + "|" + new String(m.getPayload()) + "|" + m.getQos() + "|" + m.isRetained());
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
		}
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		o.setCleanSession(clean);
		o.setKeepAliveInterval(keepAlive);
		c.connect(o);
		return c;
	}

	/** An MQTT 3 CONNECT packet, with a will when willTopic is given. */
	static byte[] connectPacket(String id, boolean clean, String willTopic, String willMsg) throws IOException {
		return connectPacket(id, clean, willTopic, willMsg, 30);
	}

	/** An MQTT 3 CONNECT packet with the given keepalive in seconds. */
	static byte[] connectPacket(String id, boolean clean, String willTopic, String willMsg, int keepAlive) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeUTF("MQIsdp");
		d.writeByte(3);
		d.writeByte((clean ? 0x02 : 0) | (willTopic != null ? 0x04 : 0));
		d.writeShort(keepAlive);
		d.writeUTF(id);
		if (willTopic != null) {
			d.writeUTF(willTopic);
			d.writeUTF(willMsg);
		}
		byte[] b = body.toByteArray();
		byte[] p = new byte[b.length + 2];
		p[0] = 0x10;
		p[1] = (byte) b.length;
		System.arraycopy(b, 0, p, 2, b.length);
		return p;
	}
}
