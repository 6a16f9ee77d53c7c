package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.MessagingEngine;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.DestinationDefinition;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.admin.internal.bridge.MQTTConnectionDefinitionImpl;
import com.ibm.micro.admin.transmissionControl.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;

/**
 * Pipes with protocolVersion=5 from a main-line broker A (BrokerFactory, in this JVM) through the
 * client library over the v4 protocol: to a main-line broker B (the example StartBroker in a JVM
 * of its own, one main-line broker running per JVM), and to the older broker, which speaks MQTT
 * 3.1 only, so the pipe falls back to version 3.
 */
class V5BridgeTest {
	@TempDir
	File dir;

	private LocalBroker a;
	private int portA;
	private Process b;
	private OldBroker old;
	private final List<MqttClient> clients = new ArrayList<>();
	private com.ibm.micro.client.MqttClient v4;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	void startA(String name) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists(name)) {
			f.delete(name);
		}
		BrokerDefinition d = f.createBrokerDefinition(name);
		d.setDataDirectory(new File(dir, "A").getAbsolutePath());
		portA = freePort();
		d.setPort(portA);
		a = f.create(d);
		a.start();
	}

	/** Broker B: the main line's example start, in a JVM of its own; returns its port */
	int startB() throws Exception {
		int port = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + new File(dir, "prefsB").getAbsolutePath(),
				"com.ibm.micro.examples.StartBroker", "RemoteB", new File(dir, "B").getAbsolutePath(), String.valueOf(port));
		pb.redirectErrorStream(true);
		b = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(b.getInputStream()));
		String line;
		StringBuilder log = new StringBuilder();
		while ((line = out.readLine()) != null && !line.startsWith("Broker RemoteB")) {
			log.append(line).append('\n');
		}
		assertNotNull(line, "broker B started: " + log);
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
		return port;
	}

	@AfterEach
	void tearDown() throws Exception {
		for (MqttClient c : clients) {
			try {
				if (c.isConnected()) {
					c.disconnectForcibly(0, 1000);
				}
				c.close();
			} catch (MqttException e) {
			}
		}
		if (v4 != null && v4.isConnected()) {
			v4.disconnect();
		}
		if (a != null) {
			String name = a.getName();
			if (a.isRunning()) {
				a.stop(false);
			}
			BrokerFactory.INSTANCE.delete(name);
		}
		if (b != null) {
			b.destroy();
			b.waitFor(10, TimeUnit.SECONDS);
		}
		if (old != null) {
			old.stop();
		}
	}

	MqttClient connect(String id, int port, BlockingQueue<String> got) throws Exception {
		return BridgeTest.connect(id, port, got, true, clients);
	}

	static String next(BlockingQueue<String> q) throws InterruptedException {
		return q.poll(10, TimeUnit.SECONDS);
	}

	static DestinationDefinition[] sources(DestinationDefinition d) {
		return new DestinationDefinition[] {d};
	}

	/** A connection to 127.0.0.1:port with protocolVersion=5 (kept in the connection's preferences as the admin API keeps its other keys) */
	static MQTTConnectionDefinitionImpl v5Connection(int port) throws Exception {
		MQTTConnectionDefinitionImpl cd = new MQTTConnectionDefinitionImpl("toB") {
			{
				setProperty("protocolVersion", "5");
			}
		};
		cd.setHost("127.0.0.1");
		cd.setPort(port);
		cd.setKeepalive((short) 30);
		return cd;
	}

	/** A pipe with topic flows out/# (A to B) and in/# (B to A) */
	static PipeDefinition topicPipe(Bridge bridge, String name, int port) throws Exception {
		PipeDefinition pd = bridge.createPipeDefinition(name);
		pd.setConnection(v5Connection(port));
		FlowDefinition out = bridge.createFlowDefinition("out");
		out.setSources(sources(bridge.createTopicDefinition("out/#")));
		out.setQos(2);
		pd.addOutboundFlow(out);
		FlowDefinition in = bridge.createFlowDefinition("in");
		in.setSources(sources(bridge.createTopicDefinition("in/#")));
		in.setQos(2);
		pd.addInboundFlow(in);
		return pd;
	}

	static void waitConnected(Pipe p) throws Exception {
		for (int i = 0; i < 100 && !p.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(p.isConnected(), "pipe connected");
	}

	@Test
	void v5PipeCarriesTopicsAndQueuesBothWays() throws Exception {
		int portB = startB();
		startA("V5Bridge");
		MessagingEngine meA = a.getMessagingEngine();
		meA.createStaticQueue(meA.createQueueDefinition("QA"));

		Bridge bridge = a.getBridge();
		PipeDefinition pd = topicPipe(bridge, "V5", portB);
		// Queue flows: B's queue QB.IN to A's queue QA, and QA to B's queue QB.OUT. The admin API
		// takes only topics at the remote end of an MQTT pipe, so the flows are made with topics
		// and turned to B's queues in the broker's preferences, read again when A restarts.
		FlowDefinition inq = bridge.createFlowDefinition("inq");
		inq.setSources(sources(bridge.createTopicDefinition("QB.IN")));
		inq.setTarget(bridge.createQueueDefinition("QA"));
		pd.addInboundFlow(inq);
		FlowDefinition outq = bridge.createFlowDefinition("outq");
		outq.setSources(sources(bridge.createQueueDefinition("QA")));
		outq.setTarget(bridge.createTopicDefinition("QB.OUT"));
		pd.addOutboundFlow(outq);
		bridge.addPipe(pd);
		a.stop(false);
		Preferences pipePrefs = Preferences.userRoot().node("/MicroBroker/Brokers/V5Bridge/Bridge/pipe/V5");
		Preferences source = pipePrefs.node("inbound/flow/inq/source");
		source.node(source.childrenNames()[0]).put("sourceType", "QUEUE");
		pipePrefs.node("outbound/flow/outq").put("targetType", "QUEUE");
		pipePrefs.flush();
		a.start();
		Pipe pipe = a.getBridge().getPipe("V5");
		if (!pipe.isRunning()) {
			pipe.start();
		}
		waitConnected(pipe);

		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		MqttClient cb = connect("cb", portB, gotB);
		ca.subscribe("in/#", 2);
		cb.subscribe("out/#", 2);
		ca.publish("out/x", "to B".getBytes(), 2, false);
		assertEquals("out/x=to B 2", next(gotB));
		cb.publish("in/y", "to A".getBytes(), 2, false);
		assertEquals("in/y=to A 2", next(gotA));

		// Sent to B's queue QB.IN and read from QB.OUT by a client of the library on B: a text
		// body and a property cross both ways
		BlockingQueue<String> gotV4 = new LinkedBlockingQueue<>();
		v4 = new com.ibm.micro.client.MqttClient("tcp://127.0.0.1:" + portB, "v4b");
		v4.setCallback(new com.ibm.micro.client.MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void deliveryComplete(MqttDeliveryToken token) {
			}

			public void deliveryFailed(MqttDeliveryToken token, com.ibm.micro.client.MqttException e) {
			}

			public void messageArrived(MqttDestination d, com.ibm.micro.client.MqttMessage m) throws Exception {
				gotV4.add(d.getName() + "=" + (m.getPayloadType() == 3 ? m.getMapPayload().toString() : m.getStringPayload())
						+ " " + m.getPayloadType() + " " + m.getProperties().get("colour"));
			}
		});
		v4.connect(new com.ibm.micro.client.MqttConnectOptions());
		v4.getQueue("QB.OUT").startListening(2);
		com.ibm.micro.client.MqttMessage m = new com.ibm.micro.client.MqttMessage("round trip");
		m.setQos(2);
		m.getProperties().put("colour", "blue");
		v4.getQueue("QB.IN").send(m).waitForCompletion();
		assertEquals("QB.OUT=round trip 2 blue", next(gotV4), "through A's queue and back");
		com.ibm.micro.client.MqttProperties map = new com.ibm.micro.client.MqttProperties();
		map.put("n", Integer.valueOf(7));
		v4.getQueue("QB.IN").send(new com.ibm.micro.client.MqttMessage(map)).waitForCompletion();
		assertEquals("QB.OUT={n=7} 3 null", next(gotV4), "a map body");

		// Deleting the pipe ends its subscriptions and its listening on QB.IN at B, each answered
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> a.getBridge().deletePipe("V5"));
		assertArrayEquals(new String[0], a.getBridge().getPipeNames());
	}

	/** local=true: the client library reaches the named broker of this JVM through its in-VM listener */
	@Test
	void localPipeToABrokerOfThisJvm() throws Exception {
		startA("V5Local");
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("Local");
		MQTTConnectionDefinitionImpl cd = v5Connection(0);
		cd.setLocal(true);
		cd.setBroker("V5Local");
		pd.setConnection(cd);
		FlowDefinition out = bridge.createFlowDefinition("out");
		out.setSources(sources(bridge.createTopicDefinition("out/#")));
		out.setTarget(bridge.createTopicDefinition("looped/out"));
		pd.addOutboundFlow(out);
		FlowDefinition in = bridge.createFlowDefinition("in");
		in.setSources(sources(bridge.createTopicDefinition("in/#")));
		in.setTarget(bridge.createTopicDefinition("looped/in"));
		pd.addInboundFlow(in);
		Pipe pipe = bridge.addPipe(pd);
		pipe.start();
		waitConnected(pipe);

		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient c = connect("c", portA, got);
		c.subscribe("looped/#", 2);
		c.publish("out/x", "out".getBytes(), 2, false);
		assertEquals("looped/out=out 2", next(got));
		c.publish("in/y", "in".getBytes(), 2, false);
		assertEquals("looped/in=in 2", next(got));
	}

	@Test
	void fallsBackToVersion3AgainstTheOlderBroker() throws Exception {
		startA("V5Fallback");
		old = OldBroker.create(new File(dir, "old"), "OldB", "MEMORY").start();
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		AlwaysConnectedConnectionPolicyDefinition always = tc.createAlwaysConnectedConnectionPolicyDefinition();
		always.setConnectionRetryInterval(1);
		tc.setConnectionPolicy(always);
		Pipe pipe = bridge.addPipe(topicPipe(bridge, "Fallback", old.port));
		pipe.start();
		waitConnected(pipe);

		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		MqttClient cb = connect("cb", old.port, gotB);
		ca.subscribe("in/#", 2);
		cb.subscribe("out/#", 2);
		ca.publish("out/x", "to old".getBytes(), 2, false);
		assertEquals("out/x=to old 2", next(gotB));
		cb.publish("in/y", "from old".getBytes(), 2, false);
		assertEquals("in/y=from old 2", next(gotA));
	}
}
