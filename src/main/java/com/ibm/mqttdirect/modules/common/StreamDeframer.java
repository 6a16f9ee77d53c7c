package com.ibm.mqttdirect.modules.common;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The net module of a stack on a byte stream, such as a TCP connection. Its
 * start argument is the pair {input stream, output stream}. A thread of its own
 * reads the input and cuts it into MQTT frames: a fixed-header byte, the
 * remaining length (seven bits a byte, low group first, the top bit set while
 * more bytes follow, at most four bytes) and that many bytes. Each frame goes up
 * as a packet whose payload is exactly the frame. Packets sent down are written
 * as their header bytes followed by their payload from its offset.
 * <p>
 * The end of the input goes up as the end of the receive direction; the end of
 * the send direction from above closes both streams. The stack is stopped once
 * both have happened.
 */
public class StreamDeframer implements IProvider, IFlowControlAware, Runnable {

	private static final String NAME = "StreamDeframer";

	private Stack stack = null;
	private IDispatcher dispatcher = null;
	private IProvider consumer = null;
	private IComponentLog log = null;
	private InputStream in = null;
	private OutputStream out = null;
	private Thread reader = null;

	private boolean receiveEnded = false;
	private boolean sendEnded = false;
	private Throwable endCause = null;
	/** The reader waits on this while the dispatcher is overloaded */
	private Object flowCtrlLock = new Object();
	/** Set when the dispatcher has said the overload is over */
	private boolean cleared = false;

	public StreamDeframer() {
	}

	public void initialise(Stack stack, IDispatcher dispatcher, IProvider provider, IProvider consumer, IComponentLog log) throws MqttDirectException {
		this.stack = stack;
		this.dispatcher = dispatcher;
		this.consumer = consumer;
		this.log = log;
	}

	/**
	 * @param startArgument Object[] {InputStream, OutputStream}
	 */
	public void start(Object startArgument) throws MqttDirectException {
		Object[] streams = (Object[]) startArgument;
		in = (InputStream) streams[0];
		out = (OutputStream) streams[1];
		reader = new Thread(this, NAME + " " + stack.getPeerAddr());
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The reading thread.
	 */
	public void run() {
		Throwable cause = null;
		try {
			while (true) {
				byte[] frame = readFrame();
				if (frame == null)
					break; // end of stream between frames
				Packet p = new Packet();
				p.setPayload(frame);
				p.setOffset(0);
				synchronized (flowCtrlLock) {
					cleared = false;
				}
				// The dispatcher is not called while holding flowCtrlLock: it calls
				// overloadCleared while holding its own lock.
				if (!dispatcher.dispatchReceiveFC(consumer, this, this, p)) {
					synchronized (flowCtrlLock) {
						while (!cleared && !isSendEnded())
							flowCtrlLock.wait();
					}
				}
			}
		} catch (Throwable t) {
			cause = t;
		}
		dispatcher.unregisterFlowControlModule(this);
		try {
			in.close();
		} catch (IOException e) {
		}
		dispatcher.dispatchShutdownReceive(consumer, this, cause);
		ended(true, cause);
	}

	/**
	 * @return the next frame, or null at the end of the stream before a frame begins
	 * @throws IOException the stream failed or ended inside a frame
	 */
	private byte[] readFrame() throws IOException {
		int first = readByte(true);
		if (first < 0)
			return null;
		int remaining = 0;
		int multiplier = 1;
		byte[] lengthBytes = new byte[4];
		int numLengthBytes = 0;
		int b;
		do {
			if (numLengthBytes == 4)
				throw new IOException("Bad remaining length");
			b = readByte(false);
			lengthBytes[numLengthBytes++] = (byte) b;
			remaining += (b & 0x7F) * multiplier;
			multiplier *= 128;
		} while ((b & 0x80) != 0);
		int total = 1 + numLengthBytes + remaining;
		byte[] frame = new byte[Math.min(total, 1 + numLengthBytes + 1024)];
		frame[0] = (byte) first;
		System.arraycopy(lengthBytes, 0, frame, 1, numLengthBytes);
		int pos = 1 + numLengthBytes;
		int done = 0;
		while (done < remaining) {
			if (pos + done == frame.length)
				frame = Arrays.copyOf(frame, Math.min(total, frame.length * 2));
			int n;
			try {
				n = in.read(frame, pos + done, frame.length - pos - done);
			} catch (InterruptedIOException timeout) {
				if (isSendEnded())
					throw timeout;
				continue; // a read time-out only means the peer is slow
			}
			if (n < 0)
				throw new EOFException();
			done += n;
		}
		return frame;
	}

	/**
	 * @param atFrameStart true when the end of the stream may come here
	 * @return the next byte, or -1 at the end of the stream at a frame's start
	 */
	private int readByte(boolean atFrameStart) throws IOException {
		while (true) {
			int b;
			try {
				b = in.read();
			} catch (InterruptedIOException timeout) {
				if (isSendEnded())
					throw timeout;
				continue; // a read time-out only means the peer is quiet
			}
			if (b < 0 && !atFrameStart)
				throw new EOFException();
			return b;
		}
	}

	/**
	 * Writes the packet's header and payload to the stream. A failure closes the
	 * connection; its end then goes up as the end of the receive direction.
	 */
	public void handleSend(IProtocolHandler source, Packet packet) throws MqttDirectException {
		if (isSendEnded())
			return;
		try {
			byte[] header = packet.getHeader();
			if (header != null)
				out.write(header);
			byte[] payload = packet.getRawPayloadRef();
			if (payload != null && payload.length > packet.getOffset())
				out.write(payload, packet.getOffset(), payload.length - packet.getOffset());
			out.flush();
		} catch (IOException e) {
			closeStreams();
		}
	}

	/**
	 * Nothing comes from above the net module.
	 */
	public void handleReceive(IProtocolHandler source, Packet packet) throws MqttDirectException {
	}

	/**
	 * The module above sends no more: the connection is closed.
	 */
	public void shutdownSend(IProtocolHandler source, Throwable ex) {
		synchronized (this) {
			if (sendEnded)
				return;
			sendEnded = true;
		}
		synchronized (flowCtrlLock) {
			flowCtrlLock.notifyAll();
		}
		closeStreams();
		ended(false, ex);
	}

	public void shutdownReceive(IProtocolHandler source, Throwable ex) {
	}

	public void handleTimeOut(long time, int timerID, Object completionToken) throws MqttDirectException {
	}

	public void overloadCleared() {
		synchronized (flowCtrlLock) {
			cleared = true;
			flowCtrlLock.notifyAll();
		}
	}

	public String getName() {
		return NAME;
	}

	private synchronized boolean isSendEnded() {
		return sendEnded;
	}

	private void closeStreams() {
		try {
			out.close();
		} catch (IOException e) {
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Records the end of one direction; once both have ended the stack is stopped.
	 */
	private void ended(boolean receiveSide, Throwable cause) {
		boolean both;
		synchronized (this) {
			if (receiveSide)
				receiveEnded = true;
			if (endCause == null)
				endCause = cause;
			both = receiveEnded && sendEnded;
		}
		if (both)
			stack.stop(endCause);
	}

	public String toString() {
		return NAME + "@" + stack;
	}
}
