package com.ibm.micro.internal.clients.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * An MQTT 3.1 client at the byte level, for flows Paho does not make (a connection dropped
 * without DISCONNECT, acknowledgements held back, bad packets).
 */
class RawClient implements AutoCloseable {
	final Socket socket;
	final InputStream in;
	final OutputStream out;

	RawClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** CONNECT as "MQIsdp" with the version given; will topic null for none */
	void connect(int version, String id, boolean clean, int keepAlive, String willTopic, String willMessage) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		utf(b, "MQIsdp");
		b.write(version);
		b.write((clean ? 0x02 : 0) | (willTopic != null ? 0x04 | 0x08 : 0));
		b.write(keepAlive >> 8);
		b.write(keepAlive);
		utf(b, id);
		if (willTopic != null) {
			utf(b, willTopic);
			utf(b, willMessage);
		}
		send(0x10, b.toByteArray());
	}

	void subscribe(int msgId, String topic, int qos) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(msgId >> 8);
		b.write(msgId);
		utf(b, topic);
		b.write(qos);
		send(0x82, b.toByteArray());
	}

	void publish(String topic, int qos, int msgId, String message) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		utf(b, topic);
		if (qos > 0) {
			b.write(msgId >> 8);
			b.write(msgId);
		}
		b.write(message.getBytes());
		send(0x30 | (qos << 1), b.toByteArray());
	}

	/** A flow that carries only a message id, e.g. 0x40 PUBACK, 0x62 PUBREL */
	void ack(int firstByte, int msgId) throws IOException {
		send(firstByte, new byte[] {(byte) (msgId >> 8), (byte) msgId});
	}

	void send(int firstByte, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(firstByte);
		int n = body.length;
		do {
			int digit = n % 128;
			n /= 128;
			b.write(n > 0 ? digit | 0x80 : digit);
		} while (n > 0);
		b.write(body);
		out.write(b.toByteArray());
		out.flush();
	}

	/** @return the next whole frame; null when the broker closed the connection */
	byte[] read() throws IOException {
		int first = in.read();
		if (first < 0) {
			return null;
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(first);
		int length = 0, multiplier = 1, digit;
		do {
			digit = in.read();
			header.write(digit);
			length += (digit & 0x7F) * multiplier;
			multiplier *= 128;
		} while ((digit & 0x80) != 0);
		byte[] body = new byte[length];
		new DataInputStream(in).readFully(body);
		header.write(body);
		return header.toByteArray();
	}

	/** @return the next frame, or null if none comes within the time */
	byte[] readWithin(int millis) throws IOException {
		socket.setSoTimeout(millis);
		try {
			return read();
		} catch (SocketTimeoutException e) {
			return new byte[0];
		} finally {
			socket.setSoTimeout(5000);
		}
	}

	static int msgId(byte[] frame, int at) {
		return ((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF);
	}

	private static void utf(ByteArrayOutputStream b, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		b.write(bytes.length >> 8);
		b.write(bytes.length);
		b.write(bytes);
	}

	public void close() throws IOException {
		socket.close();
	}
}
