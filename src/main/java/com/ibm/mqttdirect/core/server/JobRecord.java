package com.ibm.mqttdirect.core.server;

/**
 * How long one worker has been idle and busy since the record was last reset.
 */
class JobRecord {

	private Worker worker;
	private long totalIdle = 0;
	private long totalBusy = 0;
	/** When the present state began */
	private long since;
	private boolean busy = false;

	JobRecord(Worker worker) {
		this.worker = worker;
		this.since = System.currentTimeMillis();
	}

	/**
	 * The worker went idle at the time given.
	 */
	public void idleAt(long time) {
		if (busy) {
			totalBusy += time - since;
			since = time;
			busy = false;
		}
	}

	/**
	 * The worker went busy at the time given.
	 */
	public void busyAt(long time) {
		if (!busy) {
			totalIdle += time - since;
			since = time;
			busy = true;
		}
	}

	/**
	 * @return idle milliseconds up to the time given
	 */
	public long getTotalIdle(long now) {
		return busy ? totalIdle : totalIdle + (now - since);
	}

	/**
	 * @return busy milliseconds up to the time given
	 */
	public long getTotalBusy(long now) {
		return busy ? totalBusy + (now - since) : totalBusy;
	}

	/**
	 * Starts counting again from now, in the present state.
	 */
	public void reset() {
		totalIdle = 0;
		totalBusy = 0;
		since = System.currentTimeMillis();
	}

	public Worker getWorker() {
		return worker;
	}
}
