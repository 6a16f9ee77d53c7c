package com.ibm.micro;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;

/**
 * The in-VM connection, LocalListener.connect, of a broker started by Manager.
 */
class LocalListenerTest {

	@TempDir
	File dir;
	OldBroker broker;

	@AfterEach
	void stop() {
		if (broker != null) broker.stop();
	}

	/** Connects in-VM to broker "local"; the listener registers it on its own thread, just after the start returns. */
	static LocalAdapter connectLocal() throws Exception {
		LocalAdapter a = null;
		for (int i = 0; i < 50 && a == null; i++) {
			a = LocalListener.connect("local");
			if (a == null) Thread.sleep(100);
		}
		assertNotNull(a);
		return a;
	}

	@Test
	void inVmClientSubscribesAndReceives() throws Exception {
		broker = OldBroker.create(dir, "local", "MEMORY").start();
		assertNull(LocalListener.connect("nosuchbroker"));
		LocalAdapter a = connectLocal();
		OutputStream out = a.getClientOutputStream();
		DataInputStream in = new DataInputStream(a.getClientInputStream());
		out.write(OldBroker.connectPacket("invm", true, null, null));
		out.flush();
		byte[] b = new byte[4];
		in.readFully(b);
		assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, b);

		// SUBSCRIBE msgId 7 to "v/1" at QoS 0
		out.write(new byte[] { (byte) 0x82, 8, 0, 7, 0, 3, 'v', '/', '1', 0 });
		out.flush();
		b = new byte[5];
		in.readFully(b);
		assertArrayEquals(new byte[] { (byte) 0x90, 3, 0, 7, 0 }, b);

		MqttClient pub = broker.client("tcp", true);
		pub.publish("v/1", "hi".getBytes(), 0, false);
		b = new byte[9];
		in.readFully(b);
		assertArrayEquals(new byte[] { 0x30, 7, 0, 3, 'v', '/', '1', 'h', 'i' }, b);
		pub.disconnect();
	}

	@Test
	void bytesWrittenFromAReusedBufferArriveAsWritten() throws Exception {
		broker = OldBroker.create(dir, "local", "MEMORY").start();
		LocalAdapter a = connectLocal();
		OutputStream out = a.getClientOutputStream();
		DataInputStream in = new DataInputStream(a.getClientInputStream());
		// the client writes from its own buffer and reuses it at once, before the flush
		byte[] buf = OldBroker.connectPacket("reuse", true, null, null);
		out.write(buf, 0, buf.length);
		java.util.Arrays.fill(buf, (byte) 0);
		out.flush();
		byte[] b = new byte[4];
		in.readFully(b);
		assertArrayEquals(new byte[] { 0x20, 0x02, 0x00, 0x00 }, b);
		// SUBSCRIBE msgId 7 to "v/1" at QoS 0, written whole and reused the same way
		buf = new byte[] { (byte) 0x82, 8, 0, 7, 0, 3, 'v', '/', '1', 0 };
		out.write(buf);
		java.util.Arrays.fill(buf, (byte) 0);
		out.flush();
		b = new byte[5];
		in.readFully(b);
		assertArrayEquals(new byte[] { (byte) 0x90, 3, 0, 7, 0 }, b);
	}
}
