/*
 * Runs a main-line broker whose JMS bridge pipes connect to an ActiveMQ broker embedded in the
 * same JVM. The tests check messages crossing in both directions, message types and properties,
 * the mapping between QoS and delivery mode, the retry of a refused QoS 2 commit, and durable
 * inbound subscriptions. Each test calls start to create a fresh named broker, builds a
 * PipeDefinition from the jndi and flow helpers, and starts it through startPipe. The test's own
 * JMS connection reaches ActiveMQ over the in-VM transport to read target queues and publish to
 * source topics.
 */
package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.apache.activemq.command.TransactionId;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.DestinationDefinition;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.JNDIConnectionDefinition;
import com.ibm.micro.admin.bridge.MQJMSConnectionDefinition;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.admin.transmissionControl.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;

/**
 * JMS pipes of a main-line broker (started through BrokerFactory, administered through
 * Broker.getBridge()) to an ActiveMQ broker embedded in this JVM as the remote JMS provider.
 */
class JMSBridgeTest {
	static final String AMQ = "jmsremote";

	@TempDir
	File dir;

	private LocalBroker a;
	/**
	 * Set by start; mqtt connects Paho clients to this port.
	 */
	private int portA;
	private BrokerService amq;
	private int amqPort;
	/**
	 * Test-side JMS connection, started in startRemote so the consumers created later receive
	 * without another start call.
	 */
	private Connection jms;
	/**
	 * Passed to BridgeTest.connect and walked by tearDown, which disconnects and closes each
	 * client in it.
	 */
	private final List<MqttClient> clients = new ArrayList<>();
	/** set to make the remote end refuse the next transaction commit */
	private final AtomicBoolean refuseCommit = new AtomicBoolean();

	@BeforeEach
	void startRemote() throws Exception {
		amq = new BrokerService();
		// The plugin wraps the ActiveMQ broker chain so every transaction commit passes through
		// this filter; while refuseCommit is set, one commit fails with a JMSException, and
		// getAndSet clears the flag so the next commit goes through.
		amq.setPlugins(new BrokerPlugin[] {b -> new BrokerFilter(b) {
			public void commitTransaction(ConnectionContext context, TransactionId xid, boolean onePhase) throws Exception {
				if (refuseCommit.getAndSet(false)) {
					throw new javax.jms.JMSException("commit refused");
				}
				super.commitTransaction(context, xid, onePhase);
			}
		}});
		amq.setBrokerName(AMQ);
		// No persistence, no JMX and no advisory topics keep the remote broker in memory and free
		// of extra destinations between tests.
		amq.setPersistent(false);
		amq.setUseJmx(false);
		amq.setAdvisorySupport(false);
		amqPort = BridgeTest.freePort();
		amq.addConnector("tcp://127.0.0.1:" + amqPort);
		amq.start();
		amq.waitUntilStarted();
		jms = new ActiveMQConnectionFactory("vm://" + AMQ + "?create=false").createConnection();
		jms.start();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Clients are forced off before the local broker stops; a failing client's MqttException
		// is swallowed so cleanup of the others goes on.
		for (MqttClient c : clients) {
			try {
				if (c.isConnected()) {
					c.disconnectForcibly(0, 1000);
				}
				c.close();
			} catch (MqttException e) {
			}
		}
		// a is null when a test failed before start; the definition is deleted even when stopped,
		// and start also deletes a leftover of the same name.
		if (a != null) {
			String name = a.getName();
			if (a.isRunning()) {
				a.stop(false);
			}
			BrokerFactory.INSTANCE.delete(name);
		}
		jms.close();
		amq.stop();
		amq.waitUntilStopped();
		// Undoes the JNDI system property set by the MQ JMS test so later tests' initial contexts
		// don't pick it up.
		System.clearProperty("java.naming.factory.initial");
	}

	/**
	 * Creates a broker definition under the temporary directory on a free port and starts it; sets
	 * a and portA, which mqtt and the tests use afterwards.
	 */
	void start(String name) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists(name)) {
			f.delete(name);
		}
		BrokerDefinition d = f.createBrokerDefinition(name);
		d.setDataDirectory(new File(dir, "A").getAbsolutePath());
		portA = BridgeTest.freePort();
		d.setPort(portA);
		a = f.create(d);
		a.start();
	}

	/**
	 * Messages arriving for the client go to got; the assertions read them through BridgeTest.next
	 * as "topic=payload qos", e.g. "from/jms=from JMS 2".
	 */
	MqttClient mqtt(String id, BlockingQueue<String> got) throws Exception {
		return BridgeTest.connect(id, portA, got, true, clients);
	}

	/** A JNDI connection to the embedded provider: queue key outQ, topic key inT, sync queue key syncQ */
	JNDIConnectionDefinition jndi(Bridge bridge) throws Exception {
		// The queue.<name> and topic.<name> properties follow ActiveMQ's JNDI convention, binding
		// the keys outQ, inT and syncQ to the destinations bridge.out, bridge.in and bridge.sync.
		JNDIConnectionDefinition cd = bridge.createJNDIConnectionDefinition("toJMS");
		cd.setInitialContext("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		cd.setURL("vm://" + AMQ + "?create=false");
		cd.setConnectionFactoryKey("ConnectionFactory");
		cd.addJNDIProperty("queue.outQ", "bridge.out");
		cd.addJNDIProperty("topic.inT", "bridge.in");
		cd.addJNDIProperty("queue.syncQ", "bridge.sync");
		// Points the pipe's QoS 2 state at bridge.sync, which jndiPipeCarriesMessagesBothWays
		// browses.
		cd.setSyncQKey("syncQ");
		return cd;
	}

	FlowDefinition flow(Bridge bridge, String name, DestinationDefinition source, DestinationDefinition target) throws Exception {
		FlowDefinition f = bridge.createFlowDefinition(name);
		f.setSources(new DestinationDefinition[] {source});
		f.setTarget(target);
		// Every flow starts at QoS 2; tests that need 0 or 1 override it on the returned
		// definition.
		f.setQos(2);
		return f;
	}

	Pipe startPipe(Bridge bridge, PipeDefinition pd) throws Exception {
		Pipe pipe = bridge.addPipe(pd);
		pipe.start();
		// Tests publish only after this wait returns.
		BridgeTest.waitConnected(pipe);
		return pipe;
	}

	int durableSubscriptions() throws Exception {
		// Counts durable subscriptions across all topics of the embedded broker, read directly
		// from its topic region.
		return ((TopicRegion) ((RegionBroker) amq.getRegionBroker()).getTopicRegion()).getDurableSubscriptions().size();
	}

	MessageConsumer consumer(String queue) throws Exception {
		// Non-transacted, auto-acknowledge: a message taken by receive is acknowledged and won't
		// be redelivered to a later receive.
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		return s.createConsumer(s.createQueue(queue));
	}

	@Test
	void jndiPipeCarriesMessagesBothWays() throws Exception {
		start("JMSBoth");
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("ToJMS");
		pd.setConnection(jndi(bridge));
		// Outbound, any topic under out/ goes to JMS queue bridge.out; inbound, JMS topic
		// bridge.in goes to MQTT topic from/jms.
		pd.addOutboundFlow(flow(bridge, "out", bridge.createTopicDefinition("out/#"), bridge.createJNDIDefinition("outQ")));
		pd.addInboundFlow(flow(bridge, "in", bridge.createJNDIDefinition("inT"), bridge.createTopicDefinition("from/jms")));
		startPipe(bridge, pd);

		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient c = mqtt("c", got);
		c.subscribe("from/jms", 2);
		MessageConsumer out = consumer("bridge.out");
		c.publish("out/x", "to JMS".getBytes(), 2, false);
		Message m = out.receive(10000);
		assertTrue(m instanceof BytesMessage, "an MQTT body reaches the JMS queue as bytes");
		byte[] body = new byte[(int) ((BytesMessage) m).getBodyLength()];
		((BytesMessage) m).readBytes(body);
		assertEquals("to JMS", new String(body));
		assertEquals(javax.jms.DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
		// A second message within 300 ms would mean the QoS 2 flow delivered a duplicate.
		assertNull(out.receive(300), "QoS 2: sent once");
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Browsing leaves the state message on bridge.sync; a second browser is opened to fetch
		// the element whose presence the first one showed.
		Message state = s.createBrowser(s.createQueue("bridge.sync")).getEnumeration().hasMoreElements()
				? (Message) s.createBrowser(s.createQueue("bridge.sync")).getEnumeration().nextElement() : null;
		assertNotNull(state, "the QoS 2 send left its state on the sync queue");
		// The state message names its pipe and, under Name, the broker that owns it.
		assertEquals("ToJMS", state.getStringProperty("pipe"));
		assertEquals("JMSBoth", state.getStringProperty("Name"));

		MessageProducer p = s.createProducer(s.createTopic("bridge.in"));
		p.send(s.createTextMessage("from JMS"));
		// The producer keeps JMS's default persistent delivery mode, which the inbound flow turns
		// into QoS 2 on from/jms.
		assertEquals("from/jms=from JMS 2", BridgeTest.next(got), "a persistent JMS message arrives at QoS 2");
	}

	@Test
	void messagesKeepTheirTypeBodyAndProperties() throws Exception {
		start("JMSTypes");
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("Loop");
		pd.setConnection(jndi(bridge));
		// A loop: JMS topic bridge.in enters as MQTT topic loop/x, which matches loop/# and leaves
		// to queue bridge.out, so each message crosses the broker twice.
		pd.addInboundFlow(flow(bridge, "in", bridge.createJNDIDefinition("inT"), bridge.createTopicDefinition("loop/x")));
		pd.addOutboundFlow(flow(bridge, "out", bridge.createTopicDefinition("loop/#"), bridge.createJNDIDefinition("outQ")));
		startPipe(bridge, pd);
		MessageConsumer out = consumer("bridge.out");
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer p = s.createProducer(s.createTopic("bridge.in"));

		TextMessage text = s.createTextMessage("some text");
		text.setStringProperty("colour", "red");
		text.setIntProperty("count", 3);
		// Persistent, priority 7, time-to-live 0 (no expiry); priority 7 differs from the default
		// 4, so the check below shows priority was carried.
		p.send(text, javax.jms.DeliveryMode.PERSISTENT, 7, 0);
		Message m = out.receive(10000);
		assertTrue(m instanceof TextMessage, "text stays text through the broker");
		assertEquals("some text", ((TextMessage) m).getText());
		assertEquals("red", m.getStringProperty("colour"));
		assertEquals(3, m.getIntProperty("count"));
		assertEquals(7, m.getJMSPriority(), "JMSPriority is carried");

		BytesMessage bytes = s.createBytesMessage();
		bytes.writeBytes(new byte[] {1, 2, 3});
		bytes.setBooleanProperty("flag", true);
		p.send(bytes);
		m = out.receive(10000);
		assertTrue(m instanceof BytesMessage);
		byte[] body = new byte[(int) ((BytesMessage) m).getBodyLength()];
		((BytesMessage) m).readBytes(body);
		assertArrayEquals(new byte[] {1, 2, 3}, body);
		assertTrue(m.getBooleanProperty("flag"));

		MapMessage map = s.createMapMessage();
		map.setString("name", "value");
		map.setLong("number", 42L);
		p.send(map);
		m = out.receive(10000);
		assertTrue(m instanceof MapMessage);
		assertEquals("value", ((MapMessage) m).getString("name"));
		assertEquals(42L, ((MapMessage) m).getLong("number"));
		// Equal counts of map names show no entries were added or dropped on the way.
		assertEquals(Collections.list(map.getMapNames()).size(), Collections.list(((MapMessage) m).getMapNames()).size());
	}

	@Test
	void mqjmsPipeRunsAgainstTheStandIn() throws Exception {
		// The standard JNDI property points default initial contexts of this JVM at ActiveMQ's
		// factory; it is set before start and cleared in tearDown.
		System.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		start("JMSMQ");
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("ToQM");
		MQJMSConnectionDefinition cd = bridge.createMQJMSConnectionDefinition("toQM");
		// Queue manager QM1 is named, but host and port lead to the embedded ActiveMQ's TCP
		// connector.
		cd.setQueueManager("QM1");
		cd.setHost("127.0.0.1");
		cd.setPort(amqPort);
		pd.setConnection(cd);
		pd.addOutboundFlow(flow(bridge, "out", bridge.createTopicDefinition("out/#"), bridge.createQueueDefinition("bridge.out")));
		pd.addInboundFlow(flow(bridge, "in", bridge.createQueueDefinition("bridge.in"), bridge.createTopicDefinition("from/qm")));
		startPipe(bridge, pd);

		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient c = mqtt("c", got);
		c.subscribe("from/qm", 2);
		MessageConsumer out = consumer("bridge.out");
		c.publish("out/x", "to QM".getBytes(), 2, false);
		Message m = out.receive(10000);
		assertNotNull(m);
		byte[] body = new byte[(int) ((BytesMessage) m).getBodyLength()];
		((BytesMessage) m).readBytes(body);
		assertEquals("to QM", new String(body));
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// No sync queue key is set on this connection definition, so the state is looked for on
		// fmb.sync.q.
		assertTrue(s.createBrowser(s.createQueue("fmb.sync.q")).getEnumeration().hasMoreElements(), "the default sync queue holds the state");

		s.createProducer(s.createQueue("bridge.in")).send(s.createTextMessage("from QM"));
		// Inbound from queue bridge.in; the default persistent delivery mode arrives as QoS 2.
		assertEquals("from/qm=from QM 2", BridgeTest.next(got));
	}

	@Test
	void qos2SendThatFailsIsSentOnceAfterReconnecting() throws Exception {
		start("JMSRetry");
		Bridge bridge = a.getBridge();
		TransmissionControl tc = bridge.createTransmissionControl();
		AlwaysConnectedConnectionPolicyDefinition always = tc.createAlwaysConnectedConnectionPolicyDefinition();
		// A 1-second retry interval lets the pipe reconnect soon after the refused commit, within
		// the 10-second receive below.
		always.setConnectionRetryInterval(1);
		tc.setConnectionPolicy(always);
		PipeDefinition pd = bridge.createPipeDefinition("Retry");
		pd.setConnection(jndi(bridge));
		pd.addOutboundFlow(flow(bridge, "out", bridge.createTopicDefinition("out/#"), bridge.createJNDIDefinition("outQ")));
		startPipe(bridge, pd);
		MessageConsumer out = consumer("bridge.out");
		MqttClient c = mqtt("c", new LinkedBlockingQueue<String>());
		// Only the next commit on the remote broker is refused, which is the pipe's send of the
		// message published below.
		refuseCommit.set(true);
		c.publish("out/x", "once".getBytes(), 2, false);
		Message m = out.receive(10000);
		assertNotNull(m, "sent again once the pipe is connected again");
		// A copy arriving within a second would show the refused first attempt had also been
		// delivered.
		assertNull(out.receive(1000), "and only once");
		c.publish("out/x", "next".getBytes(), 2, false);
		m = out.receive(10000);
		byte[] body = new byte[(int) ((BytesMessage) m).getBodyLength()];
		((BytesMessage) m).readBytes(body);
		assertEquals("next", new String(body));
		// The message published after the retry goes through exactly once too.
		assertNull(out.receive(500));
	}

	@Test
	void durableInboundFlowKeepsMessagesWhileStoppedAndIsRemovedWithThePipe() throws Exception {
		start("JMSDurable");
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("Durable");
		pd.setConnection(jndi(bridge));
		FlowDefinition in = flow(bridge, "in", bridge.createJNDIDefinition("inT"), bridge.createTopicDefinition("from/jms"));
		// A durable subscription on bridge.in lets the remote broker hold publications while the
		// pipe is stopped.
		in.setDurable(true);
		pd.addInboundFlow(in);
		Pipe pipe = startPipe(bridge, pd);
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// Subscribed before the stop so the client is there to receive the held message once the
		// pipe starts again.
		mqtt("c", got).subscribe("from/jms", 2);
		pipe.stop();
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer p = s.createProducer(s.createTopic("bridge.in"));
		p.send(s.createTextMessage("while stopped"));
		pipe.start();
		assertEquals("from/jms=while stopped 2", BridgeTest.next(got), "kept by the durable subscription");
		// One durable subscription exists on the remote broker while the pipe is defined.
		assertEquals(1, durableSubscriptions());
		bridge.deletePipe("Durable");
		assertEquals(0, durableSubscriptions(), "deleting the pipe removes its durable subscription");
	}

	@Test
	void qualityOfServiceMapsToDeliveryMode() throws Exception {
		start("JMSQos");
		Bridge bridge = a.getBridge();
		PipeDefinition pd = bridge.createPipeDefinition("Qos");
		pd.setConnection(jndi(bridge));
		FlowDefinition out1 = flow(bridge, "out1", bridge.createTopicDefinition("q1/#"), bridge.createJNDIDefinition("outQ"));
		// Both outbound flows share outQ, so the two receives below get the messages in publish
		// order, q1/x then q0/x.
		out1.setQos(1);
		pd.addOutboundFlow(out1);
		FlowDefinition out0 = flow(bridge, "out0", bridge.createTopicDefinition("q0/#"), bridge.createJNDIDefinition("outQ"));
		out0.setQos(0);
		pd.addOutboundFlow(out0);
		pd.addInboundFlow(flow(bridge, "in", bridge.createJNDIDefinition("inT"), bridge.createTopicDefinition("from/jms")));
		startPipe(bridge, pd);
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient c = mqtt("c", got);
		c.subscribe("from/jms", 2);
		MessageConsumer out = consumer("bridge.out");
		c.publish("q1/x", "one".getBytes(), 2, false);
		assertEquals(javax.jms.DeliveryMode.PERSISTENT, out.receive(10000).getJMSDeliveryMode(), "QoS 1: persistent");
		// Published at QoS 2 yet received non-persistent, so the flow's QoS 0, not the
		// publication's, sets the delivery mode.
		c.publish("q0/x", "zero".getBytes(), 2, false);
		assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, out.receive(10000).getJMSDeliveryMode(), "QoS 0: non-persistent");
		Session s = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer p = s.createProducer(s.createTopic("bridge.in"));
		// Inbound, the delivery mode chooses the MQTT QoS: non-persistent gives 0.
		p.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
		p.send(s.createTextMessage("light"));
		assertEquals("from/jms=light 0", BridgeTest.next(got), "a non-persistent JMS message arrives at QoS 0");
	}
}
