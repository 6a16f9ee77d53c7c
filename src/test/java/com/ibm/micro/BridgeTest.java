/*
 * Tests the bridge of broker A against broker B. Each test starts A from a fresh BrokerFactory
 * definition and B in the same temporary directory, builds a pipe definition through A's Bridge,
 * starts the pipe to B's port, and checks with MQTT 3.1 clients on both brokers which publications
 * cross and with what topic and QoS. Received messages become "topic=payload qos" strings on a
 * queue per client, so each check is a string compare after a bounded poll. Connection policies
 * set on TransmissionControl are checked by polling Pipe.isConnected and isTransmit in timed
 * loops. tearDown closes every client, stops and deletes A, and stops B.
 */
package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.DuplicateResourceException;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.MQTTConnectionDefinition;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.NotificationDefinition;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.admin.transmissionControl.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.CalendarConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.ManualConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;
import com.ibm.micro.admin.bridge.TransformationDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;
import com.ibm.micro.bridge.transformation.AddPrefixToResourceName;
import com.ibm.micro.bridge.transformation.AddSuffixToResourceName;
import com.ibm.micro.bridge.transformation.SetResourceName;

/**
 * The bridge of a main-line broker A (started through BrokerFactory), administered through
 * Broker.getBridge(), with pipes to broker B: the older broker started through its Manager in
 * this JVM (one main-line broker runs per JVM).
 */
class BridgeTest {
	@TempDir
	File dir;

	/**
	 * Broker A, set by start; tearDown stops it and deletes its definition by name.
	 */
	private LocalBroker a;
	private int portA;
	private OldBroker b;
	/**
	 * Every client made by connect is kept here, so tearDown can close it even when a test fails
	 * midway.
	 */
	private final List<MqttClient> clients = new ArrayList<>();

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port, which is closed again so broker A can bind it.
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	/** Broker A on 127.0.0.1:port and broker B (memory persistence) */
	LocalBroker start(String name, int port) throws Exception {
		return start(name, port, "MEMORY");
	}

	LocalBroker start(String name, int port, String persistenceB) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		// A stored broker of the same name is deleted before the new definition is created.
		if (f.exists(name)) {
			f.delete(name);
		}
		BrokerDefinition d = f.createBrokerDefinition(name);
		// A's data goes under A in the temporary directory and B's under B, so the two brokers
		// keep separate files.
		d.setDataDirectory(new File(dir, "A").getAbsolutePath());
		d.setPort(port);
		portA = port;
		a = f.create(d);
		a.start();
		// B is named after A with a B suffix and listens on its own port, read later as b.port.
		b = OldBroker.create(new File(dir, "B"), name + "B", persistenceB).start();
		return a;
	}

	@AfterEach
	void tearDown() throws Exception {
		// Exceptions from one client are swallowed so the remaining clients and both brokers are
		// still shut down.
		for (MqttClient c : clients) {
			try {
				if (c.isConnected()) {
					// A quiesce time of 0 and a one-second timeout keep teardown short.
					c.disconnectForcibly(0, 1000);
				}
				c.close();
			} catch (MqttException e) {
			}
		}
		if (a != null) {
			String name = a.getName();
			// stop is called only on a running broker, but the definition is deleted either way.
			if (a.isRunning()) {
				a.stop(false);
			}
			BrokerFactory.INSTANCE.delete(name);
		}
		if (b != null) {
			b.stop();
		}
	}

	MqttClient connect(String id, int port, BlockingQueue<String> got) throws Exception {
		return connect(id, port, got, true);
	}

	MqttClient connect(String id, int port, BlockingQueue<String> got, boolean clean) throws Exception {
		return connect(id, port, got, clean, clients);
	}

	/** An MQTT 3.1 client on 127.0.0.1, kept in clients; what it gets is added to got as "topic=payload qos" */
	static MqttClient connect(String id, int port, BlockingQueue<String> got, boolean clean, List<MqttClient> clients) throws Exception {
		// A null persistence keeps Paho from storing client state on disk.
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, id, null);
		clients.add(c);
		c.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage m) {
				// Each arrival becomes "topic=payload qos"; payload "to B" on out/x at QoS 2 gives
				// "out/x=to B 2".
				got.add(topic + "=" + new String(m.getPayload()) + " " + m.getQos());
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		// With clean false, B keeps the client's subscription after it disconnects, which the
		// notification test relies on to receive a message published while the client was away.
		o.setCleanSession(clean);
		c.connect(o);
		return c;
	}

	static String next(BlockingQueue<String> q) throws InterruptedException {
		// Returns null after 10 seconds, which fails the assertEquals it feeds.
		return q.poll(10, TimeUnit.SECONDS);
	}

	/** A pipe definition to B with an outbound flow from A's topic out/# and an inbound one from B's in/# */
	PipeDefinition pipeTo(Bridge bridge, String name, int portB, int qos) throws Exception {
		// The out and in flows carry out/# and in/# at the given qos, while out0 and in0 carry
		// out0/# and in0/# at QoS 0, so a test can see the flow's QoS on what arrives.
		PipeDefinition pd = bridge.createPipeDefinition(name);
		MQTTConnectionDefinition cd = bridge.createMQTTConnectionDefinition("toB");
		cd.setHost("127.0.0.1");
		cd.setPort(portB);
		cd.setKeepalive((short) 30);
		pd.setConnection(cd);
		FlowDefinition out = bridge.createFlowDefinition("out");
		out.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {bridge.createTopicDefinition("out/#")});
		out.setQos(qos);
		pd.addOutboundFlow(out);
		FlowDefinition in = bridge.createFlowDefinition("in");
		in.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {bridge.createTopicDefinition("in/#")});
		in.setQos(qos);
		pd.addInboundFlow(in);
		FlowDefinition out0 = bridge.createFlowDefinition("out0");
		out0.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {bridge.createTopicDefinition("out0/#")});
		out0.setQos(0);
		pd.addOutboundFlow(out0);
		FlowDefinition in0 = bridge.createFlowDefinition("in0");
		in0.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {bridge.createTopicDefinition("in0/#")});
		in0.setQos(0);
		pd.addInboundFlow(in0);
		return pd;
	}

	static void waitConnected(Pipe p) throws Exception {
		// Polls every 100 ms for up to 100 tries, about 10 seconds.
		for (int i = 0; i < 100 && !p.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(p.isConnected(), "pipe connected");
	}

	@Test
	void pipeCarriesTopicsBothWays() throws Exception {
		start("BridgeTopics", freePort());
		int portB = b.port;
		Bridge bridge = a.getBridge();
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "AtoB", portB, 2));
		pipe.start();
		waitConnected(pipe);

		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		MqttClient cb = connect("cb", portB, gotB);
		// The subscriptions are at QoS 2, so the QoS seen on arrival is the one the flow sent
		// with.
		ca.subscribe(new String[] {"in/#", "in0/#"}, new int[] {2, 2});
		cb.subscribe(new String[] {"out/#", "out0/#"}, new int[] {2, 2});
		ca.publish("out/x", "to B".getBytes(), 2, false);
		assertEquals("out/x=to B 2", next(gotB));
		cb.publish("in/y", "to A".getBytes(), 2, false);
		assertEquals("in/y=to A 2", next(gotA));
		ca.publish("out0/x", "to B at 0".getBytes(), 2, false);
		// Published at 2 but received at 0, because the out0 flow forwards at its own QoS.
		assertEquals("out0/x=to B at 0 0", next(gotB), "sent on at the flow's QoS");
		cb.publish("in0/y", "to A at 0".getBytes(), 2, false);
		assertEquals("in0/y=to A at 0 0", next(gotA));
		ca.publish("other/x", "stays".getBytes(), 0, false);
		cb.publish("other/y", "stays".getBytes(), 0, false);
		// 300 ms of silence on both sides shows that topics outside every flow stay local.
		assertNull(gotB.poll(300, TimeUnit.MILLISECONDS), "no flow has other/#");
		assertNull(gotA.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void transformationsRenameTheTarget() throws Exception {
		start("BridgeTransform", freePort());
		Bridge bridge = a.getBridge();
		PipeDefinition pd = pipeTo(bridge, "Renames", b.port, 2);
		TransformationDefinitionList outList = bridge.createTransformationDefinitionList();
		TransformationDefinition prefix = bridge.createTransformationDefinition("prefix");
		prefix.setClassName(AddPrefixToResourceName.class.getName());
		prefix.setInput("prefix", "pre/");
		// Outbound transformations run in list order: out/x gets the prefix first, giving
		// pre/out/x, then the suffix, giving pre/out/x/suf.
		outList.addTransformation(prefix);
		TransformationDefinition suffix = bridge.createTransformationDefinition("suffix");
		suffix.setClassName(AddSuffixToResourceName.class.getName());
		suffix.setInput("suffix", "/suf");
		outList.addTransformation(suffix);
		pd.getOutboundFlow("out").setTransformations(outList);
		TransformationDefinitionList inList = bridge.createTransformationDefinitionList();
		TransformationDefinition set = bridge.createTransformationDefinition("set");
		set.setClassName(SetResourceName.class.getName());
		// Inbound, the target name is replaced outright, so in/y arrives on A as fixed.
		set.setInput("resourceName", "fixed");
		inList.addTransformation(set);
		pd.getInboundFlow("in").setTransformations(inList);
		Pipe pipe = bridge.addPipe(pd);
		pipe.start();
		waitConnected(pipe);

		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		MqttClient cb = connect("cb", b.port, gotB);
		ca.subscribe("fixed", 2);
		// pre/# matches only renamed topics, so cb would not see an unrenamed out/x.
		cb.subscribe("pre/#", 2);
		ca.publish("out/x", "renamed".getBytes(), 2, false);
		assertEquals("pre/out/x/suf=renamed 2", next(gotB));
		cb.publish("in/y", "set".getBytes(), 2, false);
		assertEquals("fixed=set 2", next(gotA));
	}

	@Test
	void notificationsAndMessagesKeptWhileTheRemoteBrokerIsAway() throws Exception {
		// B uses LOGGING persistence here, and the test needs cb's subscription on B to outlast
		// B's stop and start.
		start("BridgeNotify", freePort(), "LOGGING");
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		AlwaysConnectedConnectionPolicyDefinition always = tc.createAlwaysConnectedConnectionPolicyDefinition();
		// A retry interval of 1 lets the pipe reconnect soon after B comes back.
		always.setConnectionRetryInterval(1);
		tc.setConnectionPolicy(always);
		PipeDefinition pd = pipeTo(bridge, "Notify", b.port, 2);
		NotificationDefinition status = bridge.createNotificationDefinition("status");
		status.setConnectedMessage("up");
		status.setDisconnectedMessage("down");
		// The connected and disconnected messages are published on A, where ca's subscription to
		// Status/Bridge receives them at QoS 0.
		pd.setLocalNotification(status);
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		// Subscribed before the pipe starts, so the first up message is not missed.
		ca.subscribe("Status/Bridge", 0);
		MqttClient cb = connect("cb", b.port, gotB, false);
		cb.subscribe("out/#", 2);
		// cb subscribes with clean session false and then leaves, so B holds the subscription for
		// the message sent while cb and B are away.
		cb.disconnect();

		Pipe pipe = bridge.addPipe(pd);
		pipe.start();
		assertEquals("Status/Bridge=up 0", next(gotA), "connect message on A's status topic");
		b.stop();
		assertEquals("Status/Bridge=down 0", next(gotA), "disconnect message when B goes away");
		assertFalse(pipe.isConnected());
		// Published while B is down, so A holds the message for the pipe until the connection is
		// back.
		ca.publish("out/x", "while away".getBytes(), 2, false);
		b.start();
		assertEquals("Status/Bridge=up 0", next(gotA), "reconnected");
		// Reconnecting cb with clean false picks up the held message through the kept
		// subscription.
		connect("cb", b.port, gotB, false);
		assertEquals("out/x=while away 2", next(gotB), "sent once B is back");
	}

	@Test
	void pipeAdmin() throws Exception {
		start("BridgeAdmin", freePort());
		Bridge bridge = a.getBridge();
		assertArrayEquals(new String[0], bridge.getPipeNames());
		bridge.addPipe(pipeTo(bridge, "Admin", b.port, 2));
		assertArrayEquals(new String[] {"Admin"}, bridge.getPipeNames());
		// A second pipe with the same name is refused, and the names list still holds only the
		// first.
		assertThrows(DuplicateResourceException.class, () -> bridge.addPipe(pipeTo(bridge, "Admin", b.port, 2)));
		assertThrows(ResourceNotFoundException.class, () -> bridge.getPipe("None").start());
		Pipe pipe = bridge.getPipe("Admin");
		// addPipe returns a stopped pipe, so start is a separate step.
		assertFalse(pipe.isRunning(), "a pipe added is not started");
		assertFalse(pipe.isConnected());
		pipe.start();
		assertTrue(pipe.isRunning());
		waitConnected(pipe);
		// stop both halts the pipe and drops its connection to B.
		pipe.stop();
		assertFalse(pipe.isRunning());
		assertFalse(pipe.isConnected());
		pipe.start();
		waitConnected(pipe);
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		ca.publish("out/x", "after restart".getBytes(), 2, false);
		assertEquals("out/x=after restart 2", next(gotB));
		bridge.deletePipe("Admin");
		assertArrayEquals(new String[0], bridge.getPipeNames());
		ca.publish("out/x", "no pipe".getBytes(), 2, false);
		// After deletePipe nothing crosses, shown by 500 ms of silence.
		assertNull(gotB.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void messagesHeldWhileStoppedAreSentAndThePipeStillStopsAndDeletes() throws Exception {
		start("BridgeHeld", freePort());
		Bridge bridge = a.getBridge();
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "Held", b.port, 2));
		pipe.start();
		waitConnected(pipe);
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		pipe.stop();
		// This publication reaches A while the pipe is stopped.
		connect("ca", portA, gotA).publish("out/x", "held".getBytes(), 2, false);
		pipe.start();
		// The held message goes out once the pipe starts again.
		assertEquals("out/x=held 2", next(gotB), "sent after the restart");
		pipe.stop();
		bridge.deletePipe("Held");
		assertArrayEquals(new String[0], bridge.getPipeNames());
	}

	static void waitDisconnected(Pipe p, int seconds, String why) throws Exception {
		// Makes seconds * 10 polls of 100 ms, so a value of 5 gives 50 polls.
		for (int i = 0; i < seconds * 10 && p.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(p.isConnected(), why);
	}

	@Test
	void manualPolicyConnectsOnlyWhileTransmitting() throws Exception {
		start("BridgeManual", freePort());
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		ManualConnectionPolicyDefinition manual = tc.createManualConnectionPolicyDefinition();
		tc.setConnectionPolicy(manual);
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "Manual", b.port, 2));
		pipe.start();
		// Half a second gives a connection time to appear if the manual policy were to make one.
		Thread.sleep(500);
		assertFalse(pipe.isConnected(), "manual: no connection until transmit start");
		assertFalse(tc.isTransmit());
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		ca.publish("out/x", "held".getBytes(), 2, false);
		// With no connection, the message stays on A.
		assertNull(gotB.poll(500, TimeUnit.MILLISECONDS));
		// transmitStart connects the pipe and sends what was held.
		tc.transmitStart();
		waitConnected(pipe);
		assertTrue(tc.isTransmit());
		assertEquals("out/x=held 2", next(gotB));
		// transmitStop disconnects but leaves the pipe running, so a later transmitStart can
		// reconnect.
		tc.transmitStop();
		waitDisconnected(pipe, 5, "transmit stop disconnects");
		assertFalse(tc.isTransmit());
		assertTrue(pipe.isRunning());
		tc.transmitStart();
		waitConnected(pipe);
		// transmitAsPolicy hands control back to the manual policy, which disconnects and clears
		// isTransmit.
		tc.transmitAsPolicy();
		waitDisconnected(pipe, 5, "transmit as policy: the manual policy disconnects");
		assertFalse(tc.isTransmit());
	}

	@Test
	void queueAsTargetAndAsSource() throws Exception {
		start("BridgeQueues", freePort());
		com.ibm.micro.admin.MessagingEngine me = a.getMessagingEngine();
		// Q1 exists on A before any flow names it as a target or a source.
		me.createStaticQueue(me.createQueueDefinition("Q1"));
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("Queues");
		MQTTConnectionDefinition cd = bridge.createMQTTConnectionDefinition("toB");
		cd.setHost("127.0.0.1");
		cd.setPort(b.port);
		cd.setKeepalive((short) 30);
		pd.setConnection(cd);
		FlowDefinition in = bridge.createFlowDefinition("inq");
		in.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {bridge.createTopicDefinition("inq/#")});
		// The inbound flow puts what is published on B under inq/# onto A's queue Q1.
		in.setTarget(bridge.createQueueDefinition("Q1"));
		pd.addInboundFlow(in);
		FlowDefinition out = bridge.createFlowDefinition("outq");
		// The outbound flow reads Q1 and publishes each message on B's topic back/q, so a message
		// travels from B to Q1 and back to B.
		out.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {bridge.createQueueDefinition("Q1")});
		out.setTarget(bridge.createTopicDefinition("back/q"));
		pd.addOutboundFlow(out);
		Pipe pipe = bridge.addPipe(pd);
		pipe.start();
		waitConnected(pipe);
		BlockingQueue<String> gotB = new LinkedBlockingQueue<>();
		MqttClient cb = connect("cb", b.port, gotB);
		cb.subscribe("back/q", 2);
		cb.publish("inq/a", "via Q1".getBytes(), 2, false);
		assertEquals("back/q=via Q1 2", next(gotB), "put on A's queue by the inbound flow, sent on from it by the outbound one");
	}

	@Test
	void aQueueSourceReadBackKeepsItsExclusiveSetting() throws Exception {
		start("BridgeExclusive", freePort());
		com.ibm.micro.admin.MessagingEngine me = a.getMessagingEngine();
		me.createStaticQueue(me.createQueueDefinition("Q1"));
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("Excl");
		MQTTConnectionDefinition cd = bridge.createMQTTConnectionDefinition("toB");
		cd.setHost("127.0.0.1");
		cd.setPort(b.port);
		cd.setKeepalive((short) 30);
		pd.setConnection(cd);
		FlowDefinition out = bridge.createFlowDefinition("outq");
		com.ibm.micro.admin.bridge.QueueDefinition q1 = bridge.createQueueDefinition("Q1");
		// Non-exclusive is set on the source, and the test reads the pipe's stored definition back
		// to see that the setting was kept.
		q1.setExclusive(false);
		out.setSources(new com.ibm.micro.admin.bridge.DestinationDefinition[] {q1});
		out.setTarget(bridge.createTopicDefinition("back/q"));
		pd.addOutboundFlow(out);
		bridge.addPipe(pd);
		com.ibm.micro.admin.bridge.DestinationDefinition[] sources =
				bridge.getPipe("Excl").getDefinition().getOutboundFlow("outq").getSources();
		assertFalse(((com.ibm.micro.admin.bridge.QueueDefinition) sources[0]).isExclusive());
	}

	@Test
	void inboundFlowIntoALocalQueueOfNoOtherFlow() throws Exception {
		start("BridgeQueueIn", freePort());
		com.ibm.micro.admin.MessagingEngine me = a.getMessagingEngine();
		me.createStaticQueue(me.createQueueDefinition("QA.IN"));
		Bridge bridge = a.getBridge();
		PipeDefinition pd = pipeTo(bridge, "QueueIn", b.port, 1);
		// The in flow now targets QA.IN, and no outbound flow reads that queue, so what arrives
		// stays there and its depth can be counted.
		pd.getInboundFlow("in").setTarget(bridge.createQueueDefinition("QA.IN"));
		Pipe pipe = bridge.addPipe(pd);
		pipe.start();
		waitConnected(pipe);
		// cb's own arrivals are not checked, so a throwaway queue is passed.
		MqttClient cb = connect("cb", b.port, new LinkedBlockingQueue<>());
		cb.publish("in/a", "one".getBytes(), 1, false);
		cb.publish("in/b", "two".getBytes(), 1, false);
		// QA.IN is the only static queue created on A in this test.
		com.ibm.micro.admin.Queue qa = me.getStaticQueues()[0];
		// Waits up to 10 seconds for both QoS 1 publications to be put on the queue.
		for (int i = 0; i < 100 && qa.getCurrentDepth() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, qa.getCurrentDepth(), "both put on QA.IN");
	}

	@Test
	void pipesStartWithTheBroker() throws Exception {
		start("BridgeRestart", freePort());
		Bridge bridge = a.getBridge();
		// The pipe is started before the broker stops, so the restart has a running pipe to bring
		// back.
		bridge.addPipe(pipeTo(bridge, "Again", b.port, 2)).start();
		a.stop(false);
		a.start();
		Pipe pipe = a.getBridge().getPipe("Again");
		assertTrue(pipe.isRunning(), "the broker's start starts its pipes");
		waitConnected(pipe);
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		connect("ca", portA, gotA).publish("out/x", "after broker restart".getBytes(), 2, false);
		assertEquals("out/x=after broker restart 2", next(gotB));
	}

	@Test
	void policyWithInvalidWatermarksIsRefused() throws Exception {
		start("BridgePolicy", freePort());
		TransmissionControl tc = a.getBridge().createTransmissionControl();
		MessageBasedConnectionPolicyDefinition p = tc.createMessageBasedConnectionPolicyDefinition();
		// A priority high watermark of 3 below a low watermark of 5 makes the policy invalid.
		p.setMessagePriorityHighWatermark(3);
		p.setMessagePriorityLowWatermark(5);
		AdminException e = assertThrows(AdminException.class, () -> tc.setConnectionPolicy(p));
		assertTrue(e.getMessage().contains("Priority High Water Mark must be greater than Priority Low Water Mark"), e.getMessage());
		// The refused policy leaves the transmission control on its always-connected policy.
		assertTrue(tc.getConnectionPolicyDefinition() instanceof AlwaysConnectedConnectionPolicyDefinition, "the policy is unchanged");
	}

	@Test
	void messageBasedPolicyConnectsAtTheVolumeHighWatermark() throws Exception {
		start("BridgeVolume", freePort());
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		MessageBasedConnectionPolicyDefinition policy = tc.createMessageBasedConnectionPolicyDefinition();
		// Two queued messages reach the volume high watermark; the idle timeout of 3 decides when
		// an unused connection is dropped.
		policy.setMessageVolumeHighWatermark(2);
		policy.setIdleTimeout(3);
		tc.setConnectionPolicy(policy);
		assertEquals(2, ((MessageBasedConnectionPolicyDefinition) tc.getConnectionPolicyDefinition()).getMessageVolumeHighWatermark());
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "Volume", b.port, 2));
		pipe.start();
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		MqttClient ca = connect("ca", portA, gotA);
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		ca.publish("out/x", "one".getBytes(), 2, false);
		// With only one message, A holds it and stays disconnected for a second of waiting.
		assertNull(gotB.poll(1000, TimeUnit.MILLISECONDS), "one message is below the watermark");
		assertFalse(pipe.isConnected());
		ca.publish("out/x", "two".getBytes(), 2, false);
		// The second message reaches the watermark, so the pipe connects and both messages arrive
		// in order.
		assertEquals("out/x=one 2", next(gotB), "two reach it");
		assertEquals("out/x=two 2", next(gotB));
		// isTransmit goes false once the queue is sent down to the low watermark; this is checked
		// for up to 5 seconds.
		for (int i = 0; i < 50 && tc.isTransmit(); i++) {
			Thread.sleep(100);
		}
		assertFalse(tc.isTransmit(), "sent down to the low watermark: no longer sending");
		// The connection outlasts transmission until the idle timeout ends it.
		assertTrue(pipe.isConnected(), "but still connected until idle");
		waitDisconnected(pipe, 10, "disconnected after the idle timeout");
	}

	@Test
	void messageBasedPolicyConnectsAtThePriorityHighWatermark() throws Exception {
		start("BridgePriority", freePort());
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		MessageBasedConnectionPolicyDefinition policy = tc.createMessageBasedConnectionPolicyDefinition();
		// MQTT 3 publications have priority 0; no messages is -1; the volume is not watched
		policy.setMessagePriorityHighWatermark(0);
		policy.setMessagePriorityLowWatermark(-1);
		policy.setMessageVolumeHighWatermark(0);
		policy.setIdleTimeout(1);
		tc.setConnectionPolicy(policy);
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "Priority", b.port, 2));
		pipe.start();
		// Half a second with nothing queued must not bring a connection.
		Thread.sleep(500);
		assertFalse(pipe.isConnected(), "nothing queued");
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		connect("ca", portA, gotA).publish("out/x", "urgent".getBytes(), 2, false);
		// A priority-0 message meets the high watermark of 0 and connects at once.
		assertEquals("out/x=urgent 2", next(gotB), "a message at the priority high watermark connects");
		waitDisconnected(pipe, 10, "disconnected once the queue is empty and idle");
	}

	@Test
	void calendarPolicyConnectsInsideTheWindowForTheMaximumDuration() throws Exception {
		start("BridgeCalendar", freePort());
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		CalendarConnectionPolicyDefinition policy = tc.createCalendarConnectionPolicyDefinition();
		Calendar now = Calendar.getInstance();
		// At second 56 this waits 7 seconds, reaching second 3 of the next minute, and the
		// duration below becomes 7; at second 20 there is no wait and the duration is 24.
		if (now.get(Calendar.SECOND) >= 54) {
			Thread.sleep(7000);
			now = Calendar.getInstance();
		}
		// a window that opened at the start of this minute and closes 4 seconds from now
		policy.setConnectDaysOfWeek(-1);
		policy.setConnectHours(now.get(Calendar.HOUR_OF_DAY));
		policy.setConnectMinutes(now.get(Calendar.MINUTE));
		policy.setMaximumConnectionDuration(now.get(Calendar.SECOND) + 4);
		tc.setConnectionPolicy(policy);
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "Calendar", b.port, 2));
		pipe.start();
		// Inside the window the policy connects and transmits.
		waitConnected(pipe);
		assertTrue(tc.isTransmit());
		// Allows up to 10 seconds for the window to close and drop the connection, after which
		// isTransmit must be false.
		waitDisconnected(pipe, 10, "the window closes after the maximum connection duration");
		assertFalse(tc.isTransmit());
	}

	/** The only test with a wait of a minute: the tariff policy's shortest connection frequency */
	@Test
	void tariffPolicyConnectsAtStartAndAtTheFrequency() throws Exception {
		start("BridgeTariff", freePort());
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		TariffBasedConnectionPolicyDefinition policy = tc.createTariffBasedConnectionPolicyDefinition();
		// A frequency of 1 makes the next connection come a minute after the first; the idle
		// timeout of 2 and the maximum duration of 30 bound each connection.
		policy.setConnectionFrequency(1);
		policy.setIdleTimeout(2);
		policy.setMaximumConnectionDuration(30);
		tc.setConnectionPolicy(policy);
		Pipe pipe = bridge.addPipe(pipeTo(bridge, "Tariff", b.port, 2));
		// Timed from just before the pipe starts, to check that the second connection comes at
		// least 59 seconds later.
		long started = System.currentTimeMillis();
		pipe.start();
		waitConnected(pipe);
		// The connection made at start ends after the idle timeout, since there is nothing to
		// send.
		waitDisconnected(pipe, 10, "disconnected after the idle timeout");
		BlockingQueue<String> gotA = new LinkedBlockingQueue<>(), gotB = new LinkedBlockingQueue<>();
		connect("cb", b.port, gotB).subscribe("out/#", 2);
		connect("ca", portA, gotA).publish("out/x", "next period".getBytes(), 2, false);
		// Between periods the message stays on A.
		assertNull(gotB.poll(1000, TimeUnit.MILLISECONDS), "held until the next period");
		// Allows up to 70 seconds for the next period's connection to send the message.
		assertEquals("out/x=next period 2", gotB.poll(70, TimeUnit.SECONDS), "connected again at the frequency");
		assertTrue(System.currentTimeMillis() - started >= 59000, "a minute after the start");
		waitDisconnected(pipe, 10, "and idle again");
	}
}
