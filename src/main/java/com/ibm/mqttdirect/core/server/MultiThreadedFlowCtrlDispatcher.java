package com.ibm.mqttdirect.core.server;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.Packet;

import java.util.HashSet;
import java.util.Iterator;

public class MultiThreadedFlowCtrlDispatcher extends MultiThreadedDispatcher {

	public MultiThreadedFlowCtrlDispatcher(IComponentLog log,
			int maximumNumberThreads, int epochLength, ThreadGroup tg,
			String tname) {
		super(log, maximumNumberThreads, epochLength, tg, tname);
	}
	
	/* (Non-Javadoc)
	 * @see com.ibm.mqttdirect.core.server.MultiThreadedDispatcher#dispatchSendFC(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.IFlowControlAware, com.ibm.mqttdirect.core.Packet)
	 */
	public boolean dispatchSendFC(IProtocolHandler destination, IProtocolHandler source, IFlowControlAware fcHandler, Packet p) {
		super.dispatchSend(destination, source, p);
		return checkFlowControl(fcHandler);		
	}
	
	/**
	 * Taking an event off a queue is the only point where the queues shrink, so that is where held
	 * sources are checked for release.
	 */
	BaseEvent getSendEvent() {
		BaseEvent e = super.getSendEvent();
		notifyFCMods(); // need to check for possible release of blocked
						// source of this packet
		return e;
	}
	
	/* (Non-Javadoc)
	 * @see com.ibm.mqttdirect.core.server.MultiThreadedDispatcher#dispatchReceiveFC(com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.IProtocolHandler, com.ibm.mqttdirect.core.IFlowControlAware, com.ibm.mqttdirect.core.Packet)
	 */
	public boolean dispatchReceiveFC(IProtocolHandler destination, IProtocolHandler source, IFlowControlAware fcHandler, Packet p) {		
		super.dispatchReceive(destination, source, p);
		return checkFlowControl(fcHandler);
	}
	
	/**
	 * Once send and receive together hold 200 or more events, the caller is told to hold off and
	 * is remembered, so that it can be released later.
	 */
	private boolean checkFlowControl(IFlowControlAware fcHandler) {
		boolean result = true; // default is to tell the calling protocol handler to go on and process some more
		synchronized (this.flowCtrlMods) {
			if ((this.sendQueue.size() + this.recvQueue.size()) >= HIGHWATERMARK) {				
				result = false;   // tell the calling protocol handler to hold off on new packets
				this.flowCtrlMods.add(fcHandler);
			}
		}
		return result;
	}
	
	BaseEvent getRecvEvent() {
		BaseEvent e = super.getRecvEvent();
		notifyFCMods();  // need to check for possible release of blocked source of this packet
		return e;
	}
	
	/**
	 * Held callers are released only after the queues fall to 100 or below. The gap between the
	 * two marks stops callers from flipping on and off around a single level.
	 */
	private void notifyFCMods() {
		synchronized (this.flowCtrlMods) {
			if (!this.flowCtrlMods.isEmpty()) {
				if ((this.sendQueue.size() + this.recvQueue.size()) <= LOWWATERMARK) {
					Iterator i = this.flowCtrlMods.iterator();
					IFlowControlAware m = null;
					while (i.hasNext()) {
						m = (IFlowControlAware)i.next();
						m.overloadCleared();
					}
					this.flowCtrlMods.clear();
				}
			}
		}	
	}
	
	/**
	 * A handler left in this set would get overloadCleared called on it after its channel has
	 * ended.
	 */
	public void unregisterFlowControlModule(IFlowControlAware fcHandler) {
		// this is used to ensure we don't keep an ended/detached channel in the notification list
		synchronized (this.flowCtrlMods) {
			this.flowCtrlMods.remove(fcHandler);
		}
	}
	
	private static final int LOWWATERMARK = 100;
	private static final int HIGHWATERMARK = 200;
	private HashSet flowCtrlMods = new HashSet();
}
