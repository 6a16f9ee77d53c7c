/*
 * Tests a broker's TLS listener, its in-VM local listener and a secure broker with JAAS login and
 * topic ACLs, each made through BrokerFactory in a temporary directory. keystore runs once before
 * all tests: it generates a self-signed key pair with keytool and builds an SSLContext that trusts
 * it, which connect uses for any ssl: URI. definition and tlsDefinition record the broker name,
 * and connect records each Paho client. tearDown disconnects those clients one by one, then stops
 * and deletes the broker. The local listener is driven with raw MQTT 3.1 packets written by frame
 * and utf and read back by read.
 */
package com.ibm.micro.internal.clients.mqtt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.micro.admin.BrokerDefinition;
import com.ibm.micro.admin.BrokerFactory;
import com.ibm.micro.admin.Listener;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.MQTTTLSListener;
import com.ibm.micro.admin.MQTTTLSListenerDefinition;
import com.ibm.mqttdirect.modules.local.bindings.LocalAdapter;
import com.ibm.mqttdirect.modules.local.server.j2se.LocalListener;

/**
 * The TLS listener, the in-VM local listener and the secure broker (JAAS login and
 * topic access control), each on a broker made through BrokerFactory.
 */
class ListenersAndSecurityTest {
	/**
	 * The static TempDir is shared by all tests and holds only the generated keystore.
	 */
	@TempDir
	static File keys;
	static File keystore;
	static SSLContext clientContext;

	@TempDir
	File dir;

	private LocalBroker broker;
	private String name;
	private final List<MqttClient> clients = new ArrayList<>();

	/** A key pair for 127.0.0.1 made by keytool, and a client context trusting it */
	@BeforeAll
	static void keystore() throws Exception {
		keystore = new File(keys, "broker.p12");
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "storepw", "-keypass", "storepw").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "storepw".toCharArray());
		}
		// The trust managers come from the same keystore, so clients accept the broker's
		// self-signed certificate.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * Binding port 0 yields an unused port number, and try-with-resources releases the port for
	 * the broker.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Records the name so that tearDown deletes this definition. A stale definition of the same
	 * name is removed first.
	 */
	BrokerDefinition definition(String name) throws Exception {
		BrokerFactory f = BrokerFactory.INSTANCE;
		if (f.exists(name)) {
			f.delete(name);
		}
		this.name = name;
		BrokerDefinition d = f.createBrokerDefinition(name);
		d.setDataDirectory(dir.getAbsolutePath());
		return d;
	}

	@AfterEach
	void tearDown() throws Exception {
		for (MqttClient c : clients) {
			// Errors while disconnecting or closing are ignored, so the broker is still stopped
			// and deleted.
			try {
				// Waits up to 100 times 10 ms for the client count to fall below its value before
				// this disconnect, then a further 100 ms, before the next client is handled.
				if (c.isConnected()) {
					// One at a time: two clients' disconnects at once can meet in the subscription store
					int n = broker.getCommunications().getNumberOfClients();
					c.disconnect(0);
					for (int i = 0; i < 100 && broker.getCommunications().getNumberOfClients() >= n; i++) {
						Thread.sleep(10);
					}
					Thread.sleep(100);
				}
				c.close();
			} catch (MqttException e) {
			}
		}
		if (broker != null) {
			if (broker.isRunning()) {
				broker.stop(false);
			}
			BrokerFactory.INSTANCE.delete(name);
		}
	}

	/** A received message as "topic=payload"; "lost" when the connection is lost */
	MqttClient connect(String uri, String id, BlockingQueue<String> got) throws Exception {
		MqttClient c = new MqttClient(uri, id, null);
		clients.add(c);
		c.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				got.add("lost");
			}

			public void messageArrived(String topic, MqttMessage m) {
				got.add(topic + "=" + new String(m.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions o = new MqttConnectOptions();
		o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
		// Only ssl: URIs get the socket factory that trusts the test certificate; tcp: URIs use
		// the default.
		if (uri.startsWith("ssl:")) {
			o.setSocketFactory(clientContext.getSocketFactory());
		}
		c.connect(o);
		return c;
	}

	/** A started broker, and a TLS listener definition on tlsPort with the test keystore and this password */
	MQTTTLSListenerDefinition tlsDefinition(String name, int tlsPort, String password) throws Exception {
		// The broker is started on its own free TCP port; the TLS listener definition is returned
		// unadded so that each test can adjust it.
		BrokerDefinition d = definition(name);
		d.setPort(freePort());
		broker = BrokerFactory.INSTANCE.create(d);
		broker.start();
		MQTTTLSListenerDefinition def = broker.getCommunications().createMQTTTLSListenerDefinition(tlsPort);
		def.setTLSKeystore(keystore.getPath());
		def.setTLSKeystorePassword(password);
		def.setTLSKeyPassword(password);
		return def;
	}

	static String next(BlockingQueue<String> q) throws InterruptedException {
		return q.poll(5, TimeUnit.SECONDS);
	}

	static String none(BlockingQueue<String> q) throws InterruptedException {
		return q.poll(300, TimeUnit.MILLISECONDS);
	}

	@Test
	void tlsListenerAddedThroughCommunications() throws Exception {
		BrokerDefinition d = definition("TlsListener");
		int tcpPort = freePort();
		d.setPort(tcpPort);
		broker = BrokerFactory.INSTANCE.create(d);
		broker.start();
		int tlsPort = freePort();
		MQTTTLSListenerDefinition def = broker.getCommunications().createMQTTTLSListenerDefinition(tlsPort);
		// The interface and port set on the definition are read back from the stored listener's
		// definition, which shows they were kept.
		def.setNetworkInterface("127.0.0.1");
		def.setTLSKeystore(keystore.getPath());
		def.setTLSKeystorePassword("storepw");
		def.setTLSKeyPassword("storepw");
		def.setTLSProtocol("TLS");
		assertEquals(tlsPort, def.getPort());
		assertEquals("127.0.0.1", def.getNetworkInterface());
		Listener l = broker.getCommunications().addTLSListener(def);
		assertTrue(l.isStarted());
		MQTTTLSListenerDefinition stored = ((MQTTTLSListener) broker.getCommunications().getListener(l.getName())).getDefinition();
		assertEquals(tlsPort, stored.getPort());
		assertEquals("127.0.0.1", stored.getNetworkInterface());

		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// tls1 subscribes over TLS. A publication from a plain TCP client on the broker port also
		// reaches it, so both listeners feed one broker.
		MqttClient c = connect("ssl://127.0.0.1:" + tlsPort, "tls1", got);
		c.subscribe("tls/#", 1);
		c.publish("tls/a", "over tls".getBytes(), 1, false);
		assertEquals("tls/a=over tls", next(got));
		connect("tcp://127.0.0.1:" + tcpPort, "tcp1", got).publish("tls/b", "from tcp".getBytes(), 1, false);
		assertEquals("tls/b=from tcp", next(got));

		// A plaintext CONNECT on the TLS port must not get a CONNACK, whose first byte is 0x20.
		// Silence, an empty read, other bytes or a closed socket are all accepted.
		try (RawClient plain = new RawClient(tlsPort)) {
			plain.connect(3, "plain", true, 0, null, null);
			byte[] reply = plain.readWithin(2000);
			assertTrue(reply == null || reply.length == 0 || reply[0] != 0x20, "no CONNACK to plain TCP on the TLS port");
		} catch (java.net.SocketException closed) {
		}
		// None of the traffic on the TLS port produced a message for tls1.
		assertNull(none(got));
	}

	@Test
	void tlsListenerWithAWrongKeystorePasswordIsNotAdded() throws Exception {
		int tlsPort = freePort();
		// With the wrong password the keystore cannot be opened. addTLSListener throws
		// AdminException, the listener count is unchanged, and nothing accepts connections on the
		// port.
		MQTTTLSListenerDefinition def = tlsDefinition("TlsBadKey", tlsPort, "wrong");
		int before = broker.getCommunications().getListeners().length;
		def.setTLSProtocol("TLS");
		assertThrows(com.ibm.micro.admin.AdminException.class, () -> broker.getCommunications().addTLSListener(def));
		assertEquals(before, broker.getCommunications().getListeners().length);
		assertThrows(java.io.IOException.class, () -> new RawClient(tlsPort).close());
	}

	/** CONNECT/SUBSCRIBE/PUBLISH as raw MQTT 3.1 bytes over the in-VM streams */
	@Test
	void localClientConnectsInTheSameJvm() throws Exception {
		BrokerDefinition d = definition("LocalListen");
		int port = freePort();
		d.setPort(port);
		broker = BrokerFactory.INSTANCE.create(d);
		// LocalListener.connect returns null while no started broker of that name exists.
		assertNull(LocalListener.connect("LocalListen"), "no listener before the broker starts");
		broker.start();
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		MqttClient tcp = connect("tcp://127.0.0.1:" + port, "tcpsub", got);
		tcp.subscribe("local/#", 1);

		LocalAdapter a = LocalListener.connect("LocalListen");
		assertNotNull(a);
		OutputStream out = a.getClientOutputStream();
		DataInputStream in = new DataInputStream(a.getClientInputStream());
		// A CONNACK of 0x20, length 2, return code 0 means the connection was accepted.
		assertArrayEquals(new byte[] {0x20, 2, 0, 0}, connect(a, "invm"), "CONNACK accepted");

		// SUBSCRIBE body: message id 1, topic back/#, requested QoS 0. The first byte 0x82 carries
		// the QoS 1 flag that MQTT 3.1 requires on SUBSCRIBE. The SUBACK 0x90 echoes id 1 and
		// grants QoS 0.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {0, 1});
		utf(b, "back/#");
		b.write(0);
		frame(out, 0x82, b);
		assertArrayEquals(new byte[] {(byte) 0x90, 3, 0, 1, 0}, read(in), "SUBACK");

		// A PUBLISH at QoS 1 (first byte 0x32) carries topic local/x, message id 2 and the
		// payload. The PUBACK 0x40 returns id 2, and the TCP subscriber receives the message.
		b = new ByteArrayOutputStream();
		utf(b, "local/x");
		b.write(new byte[] {0, 2});
		b.write("in-vm".getBytes());
		frame(out, 0x32, b);
		assertArrayEquals(new byte[] {0x40, 2, 0, 2}, read(in), "PUBACK");
		assertEquals("local/x=in-vm", next(got));

		tcp.publish("back/y", "to local".getBytes(), 0, false);
		// A QoS 0 PUBLISH has no message id. After the two header bytes come the two-byte topic
		// length, then topic and payload back to back, so reading from offset 4 gives "back/yto
		// local".
		byte[] pub = read(in);
		assertEquals(0x30, pub[0]);
		assertEquals("back/yto local", new String(pub, 4, pub.length - 4), "PUBLISH at QoS 0");

		// DISCONNECT (0xE0) with an empty body makes the broker close the stream, so read returns
		// -1.
		frame(out, 0xE0, new ByteArrayOutputStream());
		assertEquals(-1, in.read(), "closed after DISCONNECT");
		broker.stop(false);
		assertNull(LocalListener.connect("LocalListen"), "none after the broker stops");
	}

	/** @return the CONNACK to a clean-session CONNECT sent over the in-VM streams */
	static byte[] connect(LocalAdapter a, String id) throws Exception {
		// Protocol name MQIsdp, version 3, connect flags 2 (clean session), a zero keep-alive,
		// then the client id.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		utf(b, "MQIsdp");
		b.write(new byte[] {3, 2, 0, 0});
		utf(b, id);
		frame(a.getClientOutputStream(), 0x10, b);
		return read(new DataInputStream(a.getClientInputStream()));
	}

	/**
	 * Writes an MQTT string: a two-byte big-endian length, then the UTF-8 bytes. write(int) keeps
	 * only the low 8 bits, so length 6 gives bytes 0 and 6.
	 */
	static void utf(ByteArrayOutputStream b, String s) throws Exception {
		byte[] bytes = s.getBytes("UTF-8");
		b.write(bytes.length >> 8);
		b.write(bytes.length);
		b.write(bytes);
	}

	/**
	 * The remaining length goes out as one byte, so bodies must stay under 128 bytes for the frame
	 * to be valid MQTT.
	 */
	static void frame(OutputStream out, int first, ByteArrayOutputStream body) throws Exception {
		out.write(first);
		out.write(body.size());
		body.writeTo(out);
		out.flush();
	}

	/**
	 * Returns the header byte, the length byte and the body, and likewise assumes a remaining
	 * length under 128. readFully blocks until the whole body has arrived.
	 */
	static byte[] read(DataInputStream in) throws Exception {
		int first = in.read();
		int len = in.read();
		byte[] f = new byte[len + 2];
		f[0] = (byte) first;
		f[1] = (byte) len;
		in.readFully(f, 2, len);
		return f;
	}

	/** "secret" with salt "abcdefgh", as made by "openssl passwd -1 -salt abcdefgh secret" */
	private static final String HASH = "$1$abcdefgh$cHJi5PXp/ki/ktXzqlk6I1";

	@Test
	void secureBrokerChecksPasswordsAndTopicRights() throws Exception {
		// Both users share one password hash. In the ACL, tw lines list the topics a user may
		// publish to and tr lines the topics it may receive, as the assertions below show.
		File passwd = new File(dir, "passwd"), acl = new File(dir, "acl"), jaas = new File(dir, "jaas.conf");
		Files.write(passwd.toPath(), ("secpub:" + HASH + ":19000:0:99999:7:::\nsecmon:" + HASH + ":19000:0:99999:7:::\n").getBytes());
		Files.write(acl.toPath(), ("secpub: tw: sec/out/#\nsecpub: tr: sec/in/#\n"
				+ "secmon: tr: #\nsecmon: tw: sec/in/#, other/#\n").getBytes());
		Files.write(jaas.toPath(), ("BrokerLogin {\n  " + "com.ibm.mqttdirect.security.authentication.SingleFileLoginModule required;\n};\n").getBytes());
		// The login module is pointed at the files through system properties, which are cleared in
		// finally so that later tests run without them.
		System.setProperty("PASSWORD_FILE_NAME", passwd.getPath());
		System.setProperty("ACL_FILE_NAME", acl.getPath());
		try {
			BrokerDefinition d = definition("SecureBroker");
			int tlsPort = freePort();
			d.setTLSPort(tlsPort);
			d.setTLSKeystore(keystore.getPath());
			d.setTLSKeystorePassword("storepw");
			d.setTLSKeyPassword("storepw");
			d.setTLSProtocol("TLS");
			// The secure broker uses the JAAS configuration file and listens with TLS on tlsPort.
			broker = BrokerFactory.INSTANCE.createSecureBroker(d, jaas.getPath());
			broker.start();
			String uri = "ssl://127.0.0.1:" + tlsPort;

			// The client id carries the user and password after a prefix, as prefix:user:password.
			// A wrong password is refused with CONNACK code 3, which Paho reports as
			// REASON_CODE_BROKER_UNAVAILABLE, and an id without credentials is refused too.
			MqttException refused = assertThrows(MqttException.class, () -> connect(uri, "bad:secpub:wrong", new LinkedBlockingQueue<>()));
			assertEquals(MqttException.REASON_CODE_BROKER_UNAVAILABLE, refused.getReasonCode(), "CONNACK 3");
			assertThrows(MqttException.class, () -> connect(uri, "anon", new LinkedBlockingQueue<>()), "no user, no login");

			BlockingQueue<String> gotPub = new LinkedBlockingQueue<>(), gotMon = new LinkedBlockingQueue<>();
			MqttClient mon = connect(uri, "m:secmon:secret", gotMon);
			mon.subscribe("#", 1);
			MqttClient pub = connect(uri, "p:secpub:secret", gotPub);
			pub.subscribe("sec/in/#", 1);
			pub.subscribe("other/#", 1);
			// secpub's other/x publication lies outside its tw rights and is dropped, so mon's
			// first message is sec/out/a. Of mon's two publications, only sec/in/z reaches secpub,
			// even though secpub also subscribed to other/#. mon reads everything and so sees both
			// of its own.
			pub.publish("other/x", "refused".getBytes(), 1, false);
			pub.publish("sec/out/a", "allowed".getBytes(), 1, false);
			assertEquals("sec/out/a=allowed", next(gotMon), "a publication outside the ACL is not delivered");
			mon.publish("other/y", "not for secpub".getBytes(), 1, false);
			mon.publish("sec/in/z", "for secpub".getBytes(), 1, false);
			assertEquals("sec/in/z=for secpub", next(gotPub), "a subscription outside the ACL gets nothing");
			assertNull(none(gotPub));
			assertEquals("other/y=not for secpub", next(gotMon));
			assertEquals("sec/in/z=for secpub", next(gotMon));
			assertNull(none(gotMon));

			// The in-VM listener enforces the same login: an id without credentials gets return
			// code 3 and the stream is closed, while one with secpub's credentials gets 0.
			LocalAdapter anon = LocalListener.connect("SecureBroker");
			assertArrayEquals(new byte[] {0x20, 2, 0, 3}, connect(anon, "invm"), "the in-VM listener asks for a login too");
			assertEquals(-1, anon.getClientInputStream().read());
			assertArrayEquals(new byte[] {0x20, 2, 0, 0}, connect(LocalListener.connect("SecureBroker"), "l:secpub:secret"));
		} finally {
			System.clearProperty("PASSWORD_FILE_NAME");
			System.clearProperty("ACL_FILE_NAME");
		}
	}

	@Test
	void tlsListenerWithoutAProtocolUsesTls() throws Exception {
		// No protocol is set on this definition, yet the listener starts and a TLS client connects
		// and disconnects.
		int tlsPort = freePort();
		MQTTTLSListenerDefinition def = tlsDefinition("TlsDefault", tlsPort, "storepw");
		assertTrue(broker.getCommunications().addTLSListener(def).isStarted());
		connect("ssl://127.0.0.1:" + tlsPort, "tlsdefault", new LinkedBlockingQueue<>()).disconnect();
	}
}
