package com.ibm.micro;

import com.ibm.micro.management.Manager;
import com.ibm.micro.management.MicrobrokerManagerProvider;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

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
		return this;
	}

	/** Stops the broker the manager started (persistence is written as on a normal stop). */
	void stop() {
		MicrobrokerManagerProvider.getInstance().stop();
	}

	String uri() {
		return "tcp://127.0.0.1:" + port;
	}

	MqttClient client(String id, boolean clean) throws MqttException {
		MqttClient c = new MqttClient(uri(), id, new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		o.setCleanSession(clean);
		o.setKeepAliveInterval(30);
		c.connect(o);
		return c;
	}
}
