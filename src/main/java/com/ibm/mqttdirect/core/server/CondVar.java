package com.ibm.mqttdirect.core.server;

/**
 * A condition to wait on while holding a busy flag: waiting frees the flag
 * and takes it back before returning. Signal while holding the flag so a
 * wakeup cannot come between a waiter's check and its wait.
 */
class CondVar {

	/** The flag this condition goes with */
	BusyFlag syncVar;

	public CondVar() {
		this(new BusyFlag());
	}

	public CondVar(BusyFlag flag) {
		syncVar = flag;
	}

	/**
	 * Waits until signalled; the caller must hold the flag.
	 * @throws InterruptedException
	 */
	public void cvWait() throws InterruptedException {
		cvTimedWait(0);
	}

	/**
	 * Waits until signalled or until the time has passed; the caller must
	 * hold the flag.
	 * @param millis the most milliseconds to wait; 0 waits until signalled
	 * @throws InterruptedException
	 */
	public void cvTimedWait(int millis) throws InterruptedException {
		int held;
		InterruptedException interrupted = null;
		synchronized (this) {
			held = syncVar.release();
			try {
				wait(millis);
			} catch (InterruptedException ie) {
				interrupted = ie;
			}
		}
		syncVar.restore(held);
		if (interrupted != null)
			throw interrupted;
	}

	/**
	 * Wakes one waiter.
	 */
	public void cvSignal() {
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Wakes every waiter.
	 */
	public void cvBroadcast() {
		synchronized (this) {
			notifyAll();
		}
	}
}
