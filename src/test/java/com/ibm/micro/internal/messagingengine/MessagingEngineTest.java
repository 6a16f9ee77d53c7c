/*
 * Starts a real messaging engine, with its queue manager and a persistence component that stores
 * to a temporary directory, then drives it through subscribe, publish, queue put and get, and
 * admin requests. Each helper opens its own transaction on the shared persistence and commits it,
 * so every step is stored before the next one runs. Deliveries are read back as comma-joined
 * payload text from the queue a test names: "$SYS." plus the client id for a subscription, or the
 * queue's own name. setUp and tearDown bracket each test with startEngine and stopEngine. A test
 * may stop and restart the engine in between to check what survives or to change a preference.
 */
package com.ibm.micro.internal.messagingengine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.eventlog.common.FFDC;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.IntAdminProperty;
import com.ibm.micro.internal.clients.ClientInformation;
import com.ibm.micro.internal.clients.ClientManager;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.PublicationMessageImpl;
import com.ibm.micro.internal.clients.persistence.SubscribeMessageImpl;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.config.BrokerUtilPreferences;
import com.ibm.micro.internal.interfaces.QueueHandle;
import com.ibm.micro.internal.persistence.BrokerPersistence;
import com.ibm.micro.internal.pubsubengine.matchspace.PSEMatchspaceProvider;
import com.ibm.micro.internal.queue.CreateOptions;
import com.ibm.micro.internal.queue.GetOptions;
import com.ibm.micro.internal.queue.OpenOptions;
import com.ibm.micro.internal.queue.QueueManagerComponent;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.Publication;
import com.ibm.micro.spi.Subscription;
import com.ibm.micro.trace.types.TraceGroup;
import com.ibm.ws.objectManager.Transaction;

/**
 * The messaging engine as Microbroker makes it, on the persistence component. The client
 * manager is out of scope here: clients are given as connected.
 */
class MessagingEngineTest {
	/**
	 * JUnit gives each test a fresh directory, used as the broker's DataDir, so no stored state
	 * passes from one test to the next.
	 */
	@TempDir
	File dir;

	private BrokerPreferences prefs;
	private BrokerPersistence persistence;
	private MessagingEngineProvider engine;

	/**
	 * A failure data capture handler that does nothing, handed to every lifecycle initialise call.
	 */
	private static final FFDC NO_FFDC = new FFDC() {
		public void performFFDC(Thread t, Throwable e, boolean fatal) {
		}
	};

	/** A client manager whose clients are all connected. */
	private static ClientManager connectedClients() {
		return (ClientManager) Proxy.newProxyInstance(MessagingEngineTest.class.getClassLoader(), new Class[] { ClientManager.class },
				(proxy, m, args) -> {
					if (m.getName().equals("isStarted")) {
						return Boolean.TRUE;
					}
					if (m.getName().equals("getClientInformation")) {
						// The client id is the second argument, after the transaction, as the
						// subscribe helpers pass it.
						final String id = (String) args[1];
						return Proxy.newProxyInstance(MessagingEngineTest.class.getClassLoader(), new Class[] { ClientInformation.class },
								(p2, m2, a2) -> {
									if (m2.getName().equals("isConnected")) {
										return Boolean.TRUE;
									}
									if (m2.getName().equals("getClientId")) {
										return id;
									}
									// Any other boolean method answers false, because a proxy
									// cannot return null for a primitive boolean; the remaining
									// methods get null.
									return m2.getReturnType() == boolean.class ? Boolean.FALSE : null;
								});
					}
					return null;
				});
	}

	/**
	 * Builds a new persistence and engine over the same preferences, so a second call after
	 * stopEngine reopens the stores in the same DataDir. Persistence is started first, and the
	 * queue manager and engine are given it, and the engine its client manager, before the
	 * engine's initialise and start run.
	 */
	private void startEngine() throws Exception {
		persistence = new BrokerPersistence();
		persistence.getComponentLifecycle().initialise(prefs, new TraceGroup().newPerThreadTrace("test"), NO_FFDC);
		persistence.getComponentLifecycle().start();
		QueueManagerComponent queueManager = new QueueManagerComponent();
		engine = new MessagingEngineProvider(new PSEMatchspaceProvider(), queueManager);
		queueManager.setPersistence(persistence);
		engine.setPersistence(persistence);
		engine.setClientManager(connectedClients());
		engine.getComponentLifecycle().initialise(prefs, new TraceGroup().newPerThreadTrace("test"), NO_FFDC);
		engine.getComponentLifecycle().start();
	}

	/**
	 * Stops in the reverse order of startEngine: the engine before the persistence it uses.
	 */
	private void stopEngine() throws Exception {
		engine.getComponentLifecycle().stop(false);
		engine.getComponentLifecycle().terminate();
		persistence.getComponentLifecycle().stop(false);
		persistence.getComponentLifecycle().terminate();
	}

	@BeforeEach
	void setUp() throws Exception {
		// Preferences are handed to initialise, so a value put here, or put later before another
		// startEngine, applies to the next start.
		prefs = new BrokerUtilPreferences().node("MessagingEngineTest");
		prefs.put("Name", "MessagingEngineTest");
		prefs.put("DataDir", dir.getAbsolutePath());
		prefs.node("Persistence").putInt("Type", 2);
		startEngine();
	}

	@AfterEach
	void tearDown() throws Exception {
		stopEngine();
		// Removing the node stops values a test adds, such as MsgExpiryDefault, from reaching the
		// next test.
		prefs.removeNode();
	}

	/**
	 * Each subscription is created and registered in its own transaction and committed; durable,
	 * qos and the selector are the only inputs the tests vary.
	 */
	private void subscribe(String clientId, String topic, boolean durable, int qos, String selector) throws Exception {
		Transaction t = persistence.createTransaction();
		Subscription sub = SubscribeMessageImpl.createSubcription(clientId, durable, topic, qos, 4, false, null, selector, null,
				connectedClients().getClientInformation(t, clientId), t, persistence.getPersistentObjectStore());
		engine.subscribe(t, sub);
		t.commit(false);
	}

	/**
	 * Every publication comes from client id "publisher", which the no-local test depends on;
	 * props are the message properties a selector is checked against.
	 */
	private void publish(String topic, String text, boolean retained, Hashtable props) throws Exception {
		Transaction t = persistence.createTransaction();
		Publication pub = PublicationMessageImpl.createPublication("publisher", topic, 1, retained, 4, props,
				new PayloadBuffer(text.getBytes("UTF-8"), 0), t, persistence.getPersistentObjectStore());
		engine.publishMessage(t, pub);
		t.commit(false);
	}

	/** Gets every message waiting on the queue, in the order the queue gives them. */
	private String received(String queueName) throws Exception {
		// All gets run in one transaction that commits at the end, so the messages read are taken
		// off the queue.
		Transaction t = persistence.createTransaction();
		QueueHandle h = engine.openQueue(queueName, new OpenOptions("reader", null, OpenOptions.GET), t);
		StringBuffer sb = new StringBuffer();
		Message[] got;
		// The loop ends when get returns null or an array whose first slot is null; only the first
		// message of each array is read.
		while ((got = h.getQueue().get(h, new GetOptions(), t)) != null && got[0] != null) {
			ManagedMessage m = (ManagedMessage) got[0];
			// The text runs from the payload offset to the end of the array; "one" then "two" give
			// "one,two", and an empty queue gives "".
			sb.append(sb.length() == 0 ? "" : ",").append(new String(m.getPayload().payload, m.getPayload().offset,
					m.getPayload().payload.length - m.getPayload().offset, "UTF-8"));
		}
		engine.closeQueue(h, t);
		t.commit(false);
		return sb.toString();
	}

	private AdminResponse admin(AdminRequest request) throws Exception {
		Transaction t = persistence.createTransaction();
		// The request runs in its own committed transaction.
		AdminResponse r = engine.getAdminHandler().handleAdminRequest(t, request);
		t.commit(false);
		return r;
	}

	@Test
	void wildcardSubscriptionGetsMatchingPublicationsOnlyAndRetainedOnesLater() throws Exception {
		// "a/+/c" matches a/b/c only, "a/#" matches a/b/c and a/b/d, and x/b/c matches neither.
		subscribe("c1", "a/+/c", false, 1, null);
		subscribe("c2", "a/#", false, 1, null);
		publish("a/b/c", "one", false, null);
		publish("a/b/d", "two", false, null);
		publish("x/b/c", "three", false, null);
		assertEquals("one", received("$SYS.c1"));
		assertEquals("one,two", received("$SYS.c2"));

		// The second retained publication on r/1 replaces the first, so c3, subscribing after
		// both, gets just "newer".
		publish("r/1", "kept", true, null);
		publish("r/1", "newer", true, null);
		subscribe("c3", "r/#", false, 1, null);
		assertEquals("newer", received("$SYS.c3"), "only the last retained publication of a topic reaches a later subscriber");
	}

	@Test
	void durableSubscriptionAndItsMessagesSurviveARestart() throws Exception {
		subscribe("d1", "news/#", true, 1, null);
		publish("news/a", "before", false, null);
		// The restart reopens the same DataDir; "before" is still waiting on the durable queue and
		// "after" lands behind it.
		stopEngine();
		startEngine();
		publish("news/b", "after", false, null);
		assertEquals("before,after", received("$SYS.d1"));
		Transaction t = persistence.createTransaction();
		// Exactly one subscription is found for d1 after the restart.
		assertEquals(1, engine.getSubscriptionsForClient(t, "d1").length);
		t.commit(false);
	}

	@Test
	void selectorPicksOnlyMatchingPublications() throws Exception {
		subscribe("s1", "t", false, 1, "colour = 'red' AND size > 2");
		Hashtable red = new Hashtable();
		red.put("colour", "red");
		red.put("size", Integer.valueOf(3));
		Hashtable small = new Hashtable();
		small.put("colour", "red");
		small.put("size", Integer.valueOf(1));
		// "small" fails size > 2 with a size of 1, and "none" carries no properties to match, so
		// only "red" arrives.
		publish("t", "small", false, small);
		publish("t", "red", false, red);
		publish("t", "none", false, null);
		assertEquals("red", received("$SYS.s1"));
	}

	@Test
	void queueGivesMessagesInPriorityOrderAndDropsExpiredOnes() throws Exception {
		Transaction t = persistence.createTransaction();
		CreateOptions options = engine.createCreateOptions("Q1");
		engine.createQueue(options, t);
		QueueHandle h = engine.openQueue("Q1", new OpenOptions("writer", null, OpenOptions.PUT), t);
		// Put in the order 1, 9, 4; a get order of 9, 4, 1 shows that priority, not arrival,
		// decides.
		int[] priorities = { 1, 9, 4 };
		for (int i = 0; i < priorities.length; i++) {
			ManagedMessage m = ManagedMessage.createQueuedMessage("writer", "Q1", 1, priorities[i], 0, null,
					("p" + priorities[i]).getBytes("UTF-8"), 0, t, persistence.getPersistentObjectStore());
			engine.putMessage(t, h, (com.ibm.micro.spi.QueuedMessage) m);
		}
		// Priority 9, the highest, but passed a time a second in the past where the others pass 0,
		// so it must not appear at all.
		ManagedMessage old = ManagedMessage.createQueuedMessage("writer", "Q1", 1, 9, System.currentTimeMillis() - 1000, null,
				"expired".getBytes("UTF-8"), 0, t, persistence.getPersistentObjectStore());
		engine.putMessage(t, h, (com.ibm.micro.spi.QueuedMessage) old);
		engine.closeQueue(h, t);
		t.commit(false);
		assertEquals("p9,p4,p1", received("Q1"));
	}

	@Test
	void adminHandlerListsSubscriptionsRetainedPublicationsAndQueues() throws Exception {
		subscribe("c1", "a/#", false, 1, null);
		publish("a/r", "kept", true, null);
		Transaction t = persistence.createTransaction();
		engine.createQueue(engine.createCreateOptions("StaticQ"), t);
		t.commit(false);

		// Responses are read by property name: the first subscription under "sub_0" and the first
		// retained publication under "pub_0".
		AdminResponse subs = admin(new AdminRequest((byte) 4, (byte) 0, (byte) 2));
		assertEquals("a/#", subs.getAdminPropertiesProperty("sub_0").getStringProperty("Topic"));
		assertEquals("c1", subs.getAdminPropertiesProperty("sub_0").getStringProperty("ClientId"));

		AdminResponse pubs = admin(new AdminRequest((byte) 4, (byte) 0, (byte) 3));
		assertEquals("a/r", pubs.getAdminPropertiesProperty("pub_0").getStringProperty("Topic"));

		AdminRequest queues = new AdminRequest((byte) 4, (byte) 0, (byte) 12);
		// QueueLifecycle 0 goes with the listing request, and the queue created above is looked up
		// in the response under its own name.
		queues.addProperty(new IntAdminProperty("QueueLifecycle", 0));
		AdminProperties q = admin(queues).getAdminPropertiesProperty("StaticQ");
		assertNotNull(q, "the static queue is listed");

		AdminResponse counts = admin(new AdminRequest((byte) 4, (byte) 0, (byte) 20));
		// One is expected for PubSubPubsRec after the single publication in this test.
		assertEquals(1, counts.getLongProperty("PubSubPubsRec"));
	}

	@Test
	void queueGivesItsMessageExpiryDefaultToMessagesWithoutExpiry() throws Exception {
		// The engine is restarted around the new MsgExpiryDefault so that the next start reads it.
		stopEngine();
		prefs.putLong("MsgExpiryDefault", 50);
		startEngine();
		// Queue create options take the broker default, 50 here.
		assertEquals(50, engine.createCreateOptions("Q2").getMessageExpiryDefault(), "the broker's message expiry default");
		subscribe("e1", "t", false, 1, null);
		publish("t", "short-lived", false, null);
		// The publication sets no expiry of its own and gets the default; the 100 ms wait outlasts
		// it, so the get finds nothing.
		Thread.sleep(100);
		assertEquals("", received("$SYS.e1"));
	}

	@Test
	void noLocalAndTemporaryTopicRules() throws Exception {
		Transaction t = persistence.createTransaction();
		// Built directly because the subscribe helper always passes false in the sixth argument,
		// which is true here; the subscriber id "publisher" is the id the publish helper sends
		// from.
		engine.subscribe(t, SubscribeMessageImpl.createSubcription("publisher", false, "n", 1, 4, true, null, null, null,
				connectedClients().getClientInformation(t, "publisher"), t, persistence.getPersistentObjectStore()));
		t.commit(false);
		subscribe("other", "n", false, 1, null);
		publish("n", "x", false, null);
		assertEquals("", received("$SYS.publisher"), "a no-local subscription does not get its own client's publications");
		assertEquals("x", received("$SYS.other"));

		// The topic under $TEMP/c1 belongs to c1, so c2's subscription to it receives nothing.
		subscribe("c1", "$TEMP/c1/1234567890123", false, 1, null);
		subscribe("c2", "$TEMP/c1/1234567890123", false, 1, null);
		publish("$TEMP/c1/1234567890123", "temp", false, null);
		assertEquals("temp", received("$SYS.c1"));
		assertEquals("", received("$SYS.c2"), "a client may not subscribe to another client's temporary topic");
	}

	@Test
	void queueRefusesMessagesBeyondItsDepthAndSize() throws Exception {
		Transaction t = persistence.createTransaction();
		CreateOptions options = engine.createCreateOptions("Small");
		// With depth 1 and size 4, "12345" is 5 bytes and fails with QueueSizeException, "1234"
		// fits, and "1" then fails with QueueFullException because the one slot is taken.
		options.setMaxDepth(1);
		options.setMaxMessageSize(4);
		engine.createQueue(options, t);
		QueueHandle h = engine.openQueue("Small", new OpenOptions("writer", null, OpenOptions.PUT), t);
		final QueueHandle handle = h;
		final Transaction tx = t;
		assertThrows(com.ibm.micro.spi.QueueSizeException.class, () -> engine.putMessage(tx, handle, queued("12345", tx)));
		engine.putMessage(t, h, queued("1234", t));
		assertThrows(com.ibm.micro.spi.QueueFullException.class, () -> engine.putMessage(tx, handle, queued("1", tx)));
		engine.closeQueue(h, t);
		t.commit(false);
		// The refused puts leave nothing behind, so only "1234" is read back.
		assertEquals("1234", received("Small"));
	}

	@Test
	void unsubscribingOneClientLeavesAnotherClientsSubscriptionInPlace() throws Exception {
		// Both pairs join into the same "abc", so removing a's subscription to bc must not touch
		// ab's subscription to c.
		subscribe("a", "bc", false, 1, null);
		subscribe("ab", "c", false, 1, null);
		Transaction t = persistence.createTransaction();
		engine.unsubscribe(t, com.ibm.micro.internal.clients.persistence.ManagedSubscription.createUnsubscribe("a", "bc", null));
		t.commit(false);
		publish("bc", "gone", false, null);
		publish("c", "kept", false, null);
		assertEquals("", received("$SYS.a"));
		assertEquals("kept", received("$SYS.ab"));
	}

	@Test
	void aGetWithASelectorLeavesHigherPriorityMessagesToOtherReaders() throws Exception {
		Hashtable blue = new Hashtable();
		blue.put("colour", "blue");
		Hashtable red = new Hashtable();
		red.put("colour", "red");
		Transaction t = persistence.createTransaction();
		engine.createQueue(engine.createCreateOptions("Q3"), t);
		QueueHandle h = engine.openQueue("Q3", new OpenOptions("writer", null, OpenOptions.PUT), t);
		// Blue goes in with priority 9 and red with priority 4.
		engine.putMessage(t, h, (com.ibm.micro.spi.QueuedMessage) ManagedMessage.createQueuedMessage("writer", "Q3", 1, 9, 0, blue,
				"blue".getBytes("UTF-8"), 0, t, persistence.getPersistentObjectStore()));
		engine.putMessage(t, h, (com.ibm.micro.spi.QueuedMessage) ManagedMessage.createQueuedMessage("writer", "Q3", 1, 4, 0, red,
				"red".getBytes("UTF-8"), 0, t, persistence.getPersistentObjectStore()));
		engine.closeQueue(h, t);
		t.commit(false);
		t = persistence.createTransaction();
		// A reader with a selector gets red although blue has the higher priority, and blue stays
		// on the queue for a reader without one.
		QueueHandle reds = engine.openQueue("Q3", new OpenOptions("reader", "colour = 'red'", OpenOptions.GET), t);
		Message[] got = reds.getQueue().get(reds, new GetOptions(), t);
		assertEquals("red", new String(((ManagedMessage) got[0]).getPayload().payload, "UTF-8"));
		engine.closeQueue(reds, t);
		t.commit(false);
		assertEquals("blue", received("Q3"), "a reader without a selector still gets the higher priority message");
	}

	@Test
	void aQueueThatRefusedDeletionBecauseItHoldsMessagesStaysUsable() throws Exception {
		Transaction t = persistence.createTransaction();
		engine.createQueue(engine.createCreateOptions("Kept"), t);
		QueueHandle h = engine.openQueue("Kept", new OpenOptions("writer", null, OpenOptions.PUT), t);
		engine.putMessage(t, h, queued("1234", t));
		engine.closeQueue(h, t);
		t.commit(false);
		final Transaction tx = persistence.createTransaction();
		// Deleting a queue that holds a message throws QueueSizeException, and the message must
		// still be there afterwards.
		assertThrows(com.ibm.micro.spi.QueueSizeException.class, () -> engine.getQueue("Kept", tx).delete(false, tx));
		tx.commit(false);
		assertEquals("1234", received("Kept"));
	}

	/**
	 * Builds a persistent message addressed to "Small", with priority 4, 0 in the time argument
	 * and no properties; its payload is the UTF-8 bytes of text, whose length is what a size limit
	 * checks.
	 */
	private com.ibm.micro.spi.QueuedMessage queued(String text, Transaction t) throws Exception {
		return (com.ibm.micro.spi.QueuedMessage) ManagedMessage.createQueuedMessage("writer", "Small", 1, 4, 0, null, text.getBytes("UTF-8"), 0, t,
				persistence.getPersistentObjectStore());
	}
}
