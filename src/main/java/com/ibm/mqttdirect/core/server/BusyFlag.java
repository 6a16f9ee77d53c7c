package com.ibm.mqttdirect.core.server;

/**
 * A lock that one thread holds at a time and may take again while it holds
 * it; it is free once freed as often as taken.
 */
class BusyFlag {

	private Thread owner = null;
	private int count = 0;

	/**
	 * Takes the flag, waiting while another thread holds it.
	 */
	public synchronized void getBusyFlag() {
		Thread me = Thread.currentThread();
		while (owner != null && owner != me) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// keep waiting for the flag
			}
		}
		owner = me;
		count++;
	}

	/**
	 * Frees the flag once; a thread that does not hold it changes nothing.
	 */
	public synchronized void freeBusyFlag() {
		if (owner == Thread.currentThread()) {
			count--;
			if (count == 0) {
				owner = null;
				notifyAll();
			}
		}
	}

	/**
	 * Frees the flag however often the calling thread took it.
	 * @return how often it was taken, for restore
	 */
	synchronized int release() {
		if (owner != Thread.currentThread())
			throw new IllegalMonitorStateException("busy flag not held");
		int held = count;
		count = 0;
		owner = null;
		notifyAll();
		return held;
	}

	/**
	 * Takes the flag back as often as release said.
	 */
	synchronized void restore(int held) {
		getBusyFlag();
		count = held;
	}
}
