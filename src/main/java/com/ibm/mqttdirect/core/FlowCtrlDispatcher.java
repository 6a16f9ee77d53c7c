package com.ibm.mqttdirect.core;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.server.MultiThreadedFlowCtrlDispatcher;

/**
 * A flow-controlled dispatcher with a single worker thread, for a user that
 * needs its handlers run one piece of work at a time.
 */
public class FlowCtrlDispatcher extends MultiThreadedFlowCtrlDispatcher {

	/**
	 * @param log where the dispatcher logs
	 * @param name the name of its thread
	 */
	public FlowCtrlDispatcher(IComponentLog log, String name) {
		super(log, 1, 0, Thread.currentThread().getThreadGroup(), name);
	}
}
