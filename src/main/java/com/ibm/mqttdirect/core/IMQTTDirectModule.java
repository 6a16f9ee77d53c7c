package com.ibm.mqttdirect.core;

import com.ibm.micro.eventlog.common.IComponentLog;

/**
 * A module that a communications manager sets up and starts by itself, such
 * as a listener that anchors a group of stacks.
 */
public interface IMQTTDirectModule {

	/**
	 * @return the module's name
	 */
	public String getName();

	/**
	 * Sets the module up before it is started.
	 * @param numThreads the most threads the module's dispatcher may use
	 * @param log where the module logs
	 * @param stackParams the parameters of the module's stack group
	 * @param callBack told when the module stops by itself
	 * @throws MqttDirectException
	 */
	public void init(int numThreads, IComponentLog log, StackParameters stackParams, CommsMgrCallback callBack) throws MqttDirectException;

	/**
	 * @throws MqttDirectException
	 */
	public void start() throws MqttDirectException;
}
