package com.ibm.mqttdirect.core.server;

import com.ibm.mqttdirect.core.MqttDirectException;

/**
 * Gives worker threads their work.
 */
interface IWorkAllocator {

	/**
	 * Waits for the next piece of work.
	 * @param workerId the asking worker
	 * @return the work, or null when there is none to do (the worker asks again
	 * unless it has been stopped)
	 * @throws MqttDirectException
	 */
	public BaseEvent getJob(Integer workerId) throws MqttDirectException;

	/**
	 * The work got from getJob is done.
	 */
	public void jobComplete(BaseEvent job);

	/**
	 * The worker has ended.
	 */
	public void workerStopped(Integer workerId);
}
