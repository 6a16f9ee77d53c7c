/*
 * Moves messages from a broker's transmission queue into MQTT v3 flows sent down the stack, and
 * keeps per-message send state keyed by message id until the server acknowledges them. The
 * no-argument handleSend pops messages while the in-flight window has room and passes each to
 * send, which records state, builds a PUBLISH or PUBREL and hands a Packet to the dispatcher
 * through handleSend(MQTTMessage). Acks and PUBRECs update that state and call triggerSend so
 * queued work resumes, while handleRetry resends whatever is still unacknowledged on a timer.
 * startSending must run first, to register the listener, mark stored state as retrying and start
 * the timers; stopSending cancels the repeating timer. A failure in the send or retry loop backs
 * out the broker transaction and stops the parent module.
 */
package com.ibm.micro.internal.clients.mqtt.v3;

import com.ibm.micro.internal.clients.mqtt.MQTTPersistedFlow;
import com.ibm.micro.internal.clients.mqtt.MQTTProtocolModule;
import com.ibm.micro.internal.clients.mqtt.MQTTSendModule;
import com.ibm.micro.internal.clients.mqtt.MQTTState;
import com.ibm.micro.internal.clients.mqtt.PayloadTraceHelper;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.internal.clients.persistence.ManagedPayload;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.MessageState;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IProvider;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;
import com.ibm.mqttdirect.core.Stack;
import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttv3.internal.MQTTAck;
import com.ibm.mqttv3.internal.MQTTException;
import com.ibm.mqttv3.internal.MQTTMessage;
import com.ibm.mqttv3.internal.MQTTPubRec;
import com.ibm.mqttv3.internal.MQTTPubRel;
import com.ibm.mqttv3.internal.MQTTPublish;

import java.util.Iterator;
import java.util.List;

public class MQTTV3SendModule extends MQTTSendModule {

	/**
	 * Interval that the client will retry sending unacknowledged messages
	 */
	protected int retryIntervalMillis = 15000;
	/**
	 * Zero means no repeating retry timer is registered; stopSending checks this before removing
	 * the timer and resets it to zero afterwards.
	 */
	protected int retryTimerId = 0;

	/**
	 * Sends messages waiting on the transmission queue to the server
	 */
	protected void handleSend() {
		// guard against a potential NPExc if user stops the client when send process has already started
		if (broker == null) {
			return;
		}

		ManagedMessage queuedMsg = null;
		int numMsgsDispatched = 0;
		Throwable sendException = null;
		try {
		    while (true) {

		        // "pop" message from transmission queue, but only if in-flight window not already full
		        if (broker.getSendStateSize() < inFlightWindowSize) {
		            // The window counts every entry in send state, including pending PUBRELs, so
		            // with a window of 10 and 10 entries held nothing is popped and the loop ends
		            // until an ack frees a slot and calls triggerSend.
		            queuedMsg = (ManagedMessage) broker.getFromDefaultQueue();
		        } else {
		            queuedMsg = null;
		        }
		        
				// send queued message
				if (queuedMsg != null) {
					// A null state tells send this is a new message, so for QoS above 0 it assigns
					// an id and stores the state.
					send(queuedMsg, /*msgState*/ null);
					numMsgsDispatched++;
				}

				// we shouldn't hang around in this loop forever!
				// so we process at most 25 messages before returning to the dispatcher
				if (numMsgsDispatched >= 25 || queuedMsg == null) {
					// This one commit covers all the pops made in this pass, whether the loop
					// stopped at 25 messages or because the queue or the window was exhausted.
					broker.commit(true);
					break;
				}
			}

		} catch (Exception e) {
			// save exception so we can log & process it outside this catch block
			sendException = e;
		}

		if (sendException != null) {
            // try to get the current tx q depth in order to report it, but if we fail, say "unknown"
            String queueDepth = "unknown";
			try {
				// The depth is only used as an insert for the diagnostic below, so failing to read
				// it must not hide the original exception.
				queueDepth = Long.toString(broker.getDefaultQueueDepth());
			} catch (BrokerComponentException bce) {
			    // do nothing
			}
			
            // ffdc because we are stopping the module
        	if (sendException instanceof MQTTException) {
        		MQTTException me = (MQTTException) sendException;
        		log.error(me.getMsgId(), me.getInserts());
        	}
			// Any exception type ends up here, so non-MQTT failures from the broker also stop the
			// module.
			log.ffdc(1752L, new Object[] {clientId, queueDepth}, sendException, false);
			
			// roll back broker's txn before attempting to stop the module
			try {
				broker.backout(true);
			} catch (BrokerComponentException bce) {
				log.ffdc(1754L, new Object[] {clientId}, bce, true);
			}
			
			// and stop the module
			parentModule.stopModule();
		} else if (numMsgsDispatched == 25) {
			// trigger a re-send (and the processing of any acks that came in in the interim)
			triggerSend();
		}
	}

	/**
	 * Send messages that have not been acknowledged by the server
	 *
	 */
	protected void handleRetry() {
		// guard against a potential NPExc if user stops the client when this fires
		if (broker == null) {
			return;
		}
		
	    Throwable retryException = null;
		
	    try {
			// Each pass resends every stored entry through send with its existing state; an entry
			// not yet marked retrying is only flagged on this pass and is resent as a duplicate on
			// the next one. With the default 15000 ms, an unacknowledged message is flagged on one
			// tick and resent 15 seconds later.
			List msgList = broker.getAllSendState();
			Iterator messages = msgList.iterator();
			while (messages.hasNext()) {
				Object msgStateKey = messages.next();
				MessageState msgState = broker.getSendState((String) msgStateKey);
				ManagedMessage m = (ManagedMessage) msgState.getMessage();
				send(m, msgState);
			}
			broker.commit(true);
		} catch (MQTTException mqtte) {
		    // if our info. is up to date, there should never be a duplicate msg. id exc at this point
			log.error(mqtte.getMsgId(), mqtte.getInserts());
			// The wrapped cause is preferred for the diagnostic so the underlying broker failure
			// is recorded rather than the wrapper.
			retryException = mqtte.getCause();
			if (retryException == null) {
				retryException = mqtte;
			}
		} catch (Exception e) {
			// save exception so we can log & process it outside this catch block
			retryException = e;
		}
		
		if (retryException != null) {
			// ffdc because we are stopping the module
			log.ffdc(1750L, new Object[] {clientId}, retryException, false);
			
			// roll back broker's txn before attempting to stop the module
			try {
				broker.backout(true);
			} catch (BrokerComponentException bce) {
				log.ffdc(1754L, new Object[] {clientId}, bce, true);
			}
			
			// and stop the module
			parentModule.stopModule();
		}
	}

	/**
	 * Acknowledges the receipt of a successful send
	 * @param ack
	 * @throws MQTTException
	 */
	protected void handleAck(MQTTAck ack) throws MQTTException {
		try {

			// The key is the decimal string of the message id, the same form send uses when it
			// stores the state; id 42 becomes "42".
			String key = new Integer(ack.getMsgId()).toString();
			MessageState state = broker.getSendState(key);

			if (state != null) { // it can legitimately be null if it is a duplicate ack for QoS 2 flow
				// Completion is reported before the state is removed, so a failure here leaves the
				// entry in place for the retry loop.
				broker.deliveryComplete(state.getMessage());
				broker.removeSendState(key);
			}

			// Called even when no state was found, because an earlier removal may have left room
			// in the in-flight window.
			triggerSend();
		} catch (BrokerComponentException bce) {
		    MQTTException mqtte = new MQTTException(1704L,
		            new Object[] {clientId, MQTTMessage.MSG_TYPES[ack.getMsgType()], Integer.toString(ack.getMsgId())}, bce);
			throw mqtte;
		}
	}

	/**
	 * Acknowledges the receipt of a successful send of QoS 2 message
	 * @param pubrec
	 * @throws MQTTException
	 */
	protected void handlePubRec(MQTTPubRec pubrec) throws MQTTException {
		boolean commitBroker = false;
		try {
			String key = new Integer(pubrec.getMsgId()).toString();
			MessageState state = broker.getSendState(key);

			if (state != null) { // it can legitimately be null if it is a duplicate ack for QoS 2 flow
				
				ManagedMessage msg = (ManagedMessage) state.getMessage();
				// Type 1 is the same value send uses to decide that a fresh id is needed; any
				// other type stored under this id has already moved on, so it is only committed.
				if (msg.getMessageType() == 1) {
					// Remove the original message so that it can be garbage collected soon.
					broker.removeSendState(key);
					broker.deliveryComplete(msg); // the original message now counts as delivered
					
					// send PUBREL ctrl msg back to server
					MQTTPubRel pubrel = new MQTTPubRel(pubrec.getMsgId());
					// The PUBREL reuses the PUBREC's id, and because send takes the id from the
					// persisted flow for messages that are not type 1, the new state is stored
					// under the same key that was just removed.
					MQTTPersistedFlow bPubrel = new MQTTPersistedFlow(
							pubrel.getMsgId(), pubrel.getHeader(), pubrel.getPayload());
					ManagedMessage queuedPubrel = (ManagedMessage) broker.createObjectMessage(
							clientId, 1, -1, bPubrel);
					try {
						// send commits on its own, so commitBroker stays false on this path and no
						// second commit happens.
						send(queuedPubrel, null); // this will save its state
					} catch (MQTTException mqtte) { // if this fails just leave and hope we get re-sent PUBREC later
					}
					
				} else { // PUBREL or other that we have already handled, so just commit
					commitBroker = true;
				}
			}
			// Only the path that did not call send needs its own commit.
			if (commitBroker)
				broker.commit(true);
		} catch (BrokerComponentException bce) {
			MQTTException mqtte = new MQTTException(1704L,
			        new Object[] {clientId, MQTTMessage.MSG_TYPES[5], new Integer(pubrec.getMsgId())}, bce);
			throw mqtte;
		}
	}

	/**
	 * Send any MQTTMessage to the server
	 * 
	 * @param mqttFlow
	 * @throws MQTTException
	 */
	protected void handleSend(MQTTMessage mqttFlow) throws MQTTException {	
		// Only the header and payload bytes with their offset are copied into the packet; the flow
		// object itself is not passed down.
		Packet p = new Packet();
		p.addHeader(mqttFlow.getHeader());
		MqttPayload mqttpl = mqttFlow.getPayload();
		if (mqttpl != null) {
			p.setPayload(mqttpl.payload);
			p.setOffset(mqttpl.offset);
		}
		
		// trace the outgoing flow, including its payload at dump level
		byte traceLevel = trace.getTraceLevel();
		// 0x40 is the same bit as 64; when it is set only the detailed trace with payload runs,
		// otherwise bit 8 gives the shorter form without payload.
		if ((traceLevel & 0x40) == 64) {
			MqttPayload payload = mqttFlow.getPayload();
			// get the QoS (if a PUBLISH, else use 0) for trace
			int qos = 0;
			if (mqttFlow instanceof MQTTPublish) {
				qos = ((MQTTPublish)(mqttFlow)).getQoS();
			}
			trace.traceManyArgs((byte) 64, this, (short) 10019,
				new Object[] {MQTTMessage.MSG_TYPES[mqttFlow.getMsgType()],
						clientId, new Integer(mqttFlow.getMsgId()),
						new Integer(qos),
						PayloadTraceHelper.getLength(payload), PayloadTraceHelper.format(payload)});
		} else if ((traceLevel & 8) == 8) {
			// get the QoS (if a PUBLISH, else use 0) for trace
			int qos = 0;
			if (mqttFlow instanceof MQTTPublish) {
				qos = ((MQTTPublish)(mqttFlow)).getQoS();
			}
			trace.traceFourArgs((byte) 8, this, (short) 10018,
					MQTTMessage.MSG_TYPES[mqttFlow.getMsgType()],
					clientId, new Integer(mqttFlow.getMsgId()),
					new Integer(qos));
		}

		// The packet goes to downModule, with parentModule given as the sender.
		dispatcher.dispatchSend(downModule, parentModule, p);
	}

	protected void send(ManagedMessage msgToSend, MessageState msgState) throws MQTTException {

		MQTTState mqttState = null;
		MQTTMessage mqttFlow = null;

		try {
			boolean continueSend = true;
			// QoS 0 messages get id 0 and no stored state, so they are never retried or acked.
			if (msgToSend.getQos() > 0) {
				if (msgState == null) { // new message to be sent so generate a new id and save the message
					// Messages that are not type 1 already carry their id inside the persisted
					// flow, so no new id is generated for them.
					if (msgToSend.getMessageType() == 1) {
						generateNextMsgId();
						mqttState = new MQTTState(nextMsgId);
					} else {
						MQTTPersistedFlow mqttPFlow = (MQTTPersistedFlow) msgToSend.getObjectPayload();
						mqttState = new MQTTState(mqttPFlow.getMsgId());
					}
					// save the send state
					broker.addSendState(new Integer(mqttState.getMsgId()).toString(), msgToSend, mqttState);
				} else { // attempting to resend a message that has not yet been acknowledged
					// Switch the duplicate state flag
					mqttState = (MQTTState) msgState.getMessageState();
					// The state is removed and added again so the changed retrying flag is stored
					// by the broker, not just changed in memory.
					if (!mqttState.isRetrying()) {
						mqttState.setRetrying();
						broker.removeSendState(msgState.getKey());
						broker.addSendState(msgState.getKey(), msgState.getMessage(), mqttState);
						// only mark it as retrying now; it is resent as a duplicate on a later retry
						continueSend = false;
					}
				}
			} else {
				mqttState = new MQTTState(0);
			}

			if (continueSend) {
				MqttPayload payload = null;
				// Type 5 is a stored flow (a PUBREL, or a CONNACK, SUBACK or UNSUBACK the receive
				// module queued), sent as it was stored; every other type is sent as a PUBLISH.
				if (msgToSend.getMessageType() == 5) {
					payload = new MqttPayload(
					        ((MQTTPersistedFlow) msgToSend.getObjectPayload()).getHeader(),0);
					mqttFlow = new MQTTPubRel(payload);
				} else {
					ManagedPayload buf = msgToSend.getPayload();
					if (buf != null)
						payload = new MqttPayload(buf.payload,buf.offset);
					else
						payload = new MqttPayload(new byte[0],0);
					mqttFlow = new MQTTPublish(mqttState.getMsgId(), msgToSend.getQos(), 
							msgToSend.isRetained(), msgToSend.getDestination(), payload);
					// Only PUBLISH flows get the duplicate flag; a PUBREL is resent as it is.
					if (mqttState.isRetrying()) {
						mqttFlow.setDuplicate();
					}
					// For QoS 0 we can't wait for acks so tell the calling app that the message has gone now
					if (((MQTTPublish)(mqttFlow)).getQoS() == 0) {
						// Completion is reported before handleSend, so a later send failure does
						// not undo it for QoS 0.
						broker.deliveryComplete(msgToSend);
					}
				}
				handleSend(mqttFlow);
			}
			try {
				// Committing per message means a later failure in the loop only backs out work
				// done after this point.
				broker.commit(true);
			} catch (BrokerComponentException bce) {
			    throw new MQTTException(1753L,
			            new Object[] {clientId, (mqttFlow == null) ? "unknown" : MQTTMessage.MSG_TYPES[mqttFlow.getMsgType()],
			            (mqttFlow == null) ? (Object) "unassigned" : new Integer(mqttFlow.getMsgId())});
			}
		} catch (MQTTException mqtte) {
			// MQTTException is rethrown as it is, so the commit failure built just above keeps its
			// own message id.
			throw mqtte; // don't wrap an exception that is already the right type
		} catch (BrokerComponentException bce) {
			// We don't distinguish the dup-id exception from any other type.
			String msgIdInsert = "unassigned"; // in case mqttFlow not yet set
			String resQos = "unknown";
			// When the broker fails before the flow is built, the inserts keep their placeholder
			// text instead of an id and QoS.
			if (mqttFlow != null) {
				msgIdInsert = Integer.toString(mqttFlow.getMsgId());
				resQos = Integer.toString(mqttFlow.getQoS());
			}
		    throw new MQTTException(1709L,
		            new Object[] {clientId, MQTTMessage.MSG_TYPES[3],
					msgIdInsert, resQos}, bce.getCause());
		}
	}
	
    /////////////////// following methods used by broker /////////////////////
	// called when a message is added to the transmission queue
	public void messageAvailable(String q) {
		// The queue name is ignored; any addition only schedules another send pass.
		triggerSend();
	}

	// parsing for v3-specific params first
	protected void setParameters(MQTTProtocolModule parent, IDispatcher theDispatcher, IProvider theProvider,
			Stack theStack, StackParameters params) throws MqttDirectException {

		super.setParameters(parent, theDispatcher, theProvider, theStack, params);

		// retry interval
		String paramAsString = (String) params.getParamValue(parentModule, "retrysecs");
		if (paramAsString != null) {
			try {
				// The parameter is in seconds, so "30" gives 30000 ms; a value that does not parse
				// leaves the previous interval and the warning reports it in seconds.
				retryIntervalMillis = Integer.parseInt(paramAsString) * 1000;
			} catch (NumberFormatException nfe) {
				log.warning(1760L,
				        new Object[] {"MQTTProtocolModule", "retrysecs", paramAsString, 
						Integer.toString(retryIntervalMillis/1000)});
			}
		}
		
		// inflight window
		inFlightWindowSize = 10;
		// The window is reset to 10 just before this, so a value that does not parse leaves 10,
		// which is also the value the warning reports.
		paramAsString = (String) params.getParamValue(parentModule, "MQTTV3InFlightWindow");
		if (paramAsString != null) {
			try {
				inFlightWindowSize = Integer.parseInt(paramAsString);
			} catch (NumberFormatException nfe) {
				log.warning(1760L,
				        new Object[] {"MQTTProtocolModule", "MQTTV3InFlightWindow", paramAsString, 
						Integer.toString(10)});
			}
		}
	}

	/**
	 * Marks all persisted sent messages as retrying, adds a listener to be notified
	 * when the broker puts new messages onto its tx q, then starts the retry timers.
	 * @throws MQTTException 
	 * @throws BrokerComponentException 
	 */
	public void startSending() throws BrokerComponentException, MQTTException {
		// add ourself as a listener
		broker.addDefaultQueueListener(this);

		// mark every stored sent message as retrying. This ensures the client
		// will set the duplicate flag for this message if it needs to be resent.
		List sendState = broker.getAllSendState();
		Iterator messages = sendState.iterator();
		while (messages.hasNext()) {
			Object msgStateKey = messages.next();
			MessageState msgState = broker.getSendState((String) msgStateKey);
			MQTTState state = (MQTTState) msgState.getMessageState();
			// Marking persisted entries as retrying means the immediate retry timer resends them
			// with the duplicate flag at once, without first spending a pass only flagging them.
			if (!state.isRetrying()) {
				state.setRetrying();
				broker.removeSendState(msgState.getKey());
				broker.addSendState(msgState.getKey(), msgState.getMessage(), state);
			}
		}

		// dispatch an immediate event to check for any persistent messages
		dispatcher.addTimer(0, false, parentModule, "RT");
		
		// add a repeating timer
		retryTimerId = dispatcher.addTimer(retryIntervalMillis, true, parentModule, "RT");

		// restart dispatch if anything sitting on the q
		triggerSend();
	}

	public void stopSending() throws MQTTException {
		// The timer is removed only when one was registered, so calling this twice or before
		// startSending does no harm here.
		if (retryTimerId != 0) {
			dispatcher.removeTimer(retryTimerId);
			retryTimerId = 0;
		}

		// The superclass stop runs after the retry timer is cancelled, so a retry cannot be
		// scheduled by this timer once sending is stopped.
		super.stopSending();
	}

}
