/*
 * Schedules protocol-handler work across a pool of worker threads run by a WorkMonitor. Producers
 * post send and receive events, whether data or shutdown, to two queues and timers to a sorted
 * timer queue, then broadcast on the workToDo condition variable. Workers call getJob, which hands
 * out due timers first and then queued events, and they call jobComplete when done. The
 * modulesInUse set is updated under its own lock inside getJob, so a destination handler is given
 * to one worker at a time and later events for a busy handler wait in their queue. getJob returns
 * null while the dispatcher is not started, and stopDispatcher clears the queues and then fails
 * with error 1119 if anything is left.
 */
package com.ibm.mqttdirect.core.server;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttdirect.core.IFlowControlAware;
import com.ibm.mqttdirect.core.IProtocolHandler;
import com.ibm.mqttdirect.core.MqttDirectException;
import com.ibm.mqttdirect.core.Packet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MultiThreadedDispatcher implements IWorkAllocator, IDispatcher {
	protected IComponentLog log = null;
	
	/**
	 * Any exception during setup is only reported through ffdc and not rethrown, so a failed
	 * construction can leave later fields null.
	 */
	public MultiThreadedDispatcher(IComponentLog log, int maximumNumberThreads,
                                   int epochLength, ThreadGroup tg, String tname) {
		try {
            this.log = log;
            this.epochLength = epochLength;
            timerQueue = Collections.synchronizedSortedSet(new TreeSet());
            sendQueue = Collections.synchronizedList(new LinkedList());
            recvQueue = Collections.synchronizedList(new LinkedList());
            modulesInUse = Collections.synchronizedSet(new HashSet());
            workToDo = new CondVar();
            dataEventPool = Collections.synchronizedList(new LinkedList());
            monitor = new WorkMonitor(this.log, maximumNumberThreads, this, tg, tname);
		}
		catch (Exception e) {
			if (this.log != null)
				this.log.ffdc(e, true);
		}			
	}
	
	/**
	 * When the monitor is actively monitoring, it is queued as a periodic timer with period
	 * epochLength before its threads start.
	 */
	public void startDispatcher() throws MqttDirectException {
		isStarted = true;
        if (monitor.isActivelyMonitoring())
            addTimer(epochLength,true,monitor,null);
        monitor.start();
	}
	
	public boolean isStarted() {
		return isStarted;
	}
	
	public void stopDispatcher() throws MqttDirectException {
		// isStarted is cleared while holding the condition variable's busy flag, so a worker
		// cannot check it and then miss the broadcast from notifyStopping. That broadcast wakes
		// every waiting getJob so its loop exits.
		this.workToDo.syncVar.getBusyFlag();
		isStarted = false;
		this.workToDo.syncVar.freeBusyFlag();
		notifyStopping();
        monitor.stop();
        timerQueue.clear();
        recvQueue.clear();
        sendQueue.clear();
		// The queues were just cleared, but a handler still held by a worker, or an event posted
		// after the clearing, makes this throw 1119.
		checkCleanState();
	}
	
	public void dispatchSend(IProtocolHandler destination, IProtocolHandler source, Packet p) {	
		if (source != null && destination != null)
			postDataEvent(getDataEvent(destination, source, p, true));
	}
		
	public void dispatchReceive(IProtocolHandler destination, IProtocolHandler source, Packet p) {	
		if (source != null && destination != null)
			postDataEvent(getDataEvent(destination, source, p, false));
	}
	
	/**
	 * Flow control is ignored here: the event is queued and true is returned so the caller keeps
	 * producing, and the flow-control subclass overrides this.
	 */
	public boolean dispatchSendFC(IProtocolHandler destination, IProtocolHandler source, IFlowControlAware fcHandler, Packet p) {
		dispatchSend(destination, source, p);
		return true;
	}

	public boolean dispatchReceiveFC(IProtocolHandler destination, IProtocolHandler source, IFlowControlAware fcHandler, Packet p) {
		dispatchReceive(destination, source, p);
		return true;
	}

	public void unregisterFlowControlModule(IFlowControlAware fcHandler) {
		// Not needed for this dispatcher
	}
	
	public void dispatchShutdownSend(IProtocolHandler mod, IProtocolHandler source, Throwable ex) {
		if (mod != null)
			postControlEvent(new ControlEvent(mod, source, true, ex));
	}
	
	public void dispatchShutdownReceive(IProtocolHandler mod, IProtocolHandler source, Throwable ex) {
		if (mod != null)
			postControlEvent(new ControlEvent(mod, source, false, ex));
	}
	
	/**
	 * A negative timeout becomes zero, so the timer is due at once.
	 */
	public int addTimer(int timeout, boolean periodic, IProtocolHandler mod, Object completionToken) {
		if (timeout < 0)
			timeout = 0;
		
		int id;
		synchronized (this.timerQueue) {
			// After timerID wraps past Integer.MAX_VALUE to a negative value it restarts at 1, so
			// returned ids stay positive, though ids can then repeat.
			if (this.timerID < 0)
				this.timerID = 1;
			
			id = this.timerID++;
			TimerEvent to = new TimerEvent(mod, timeout, periodic, completionToken, id);
			this.timerQueue.add(to);
		}
		// Waiting workers wake so that getJob recomputes its wait time against the new timer.
		notifyWorkAvailable();
		return id;
	}
	
	/**
	 * Removes only the first timer with this id, and an unknown id is ignored.
	 */
	public void removeTimer(int timerID) {
		synchronized (this.timerQueue) {
			Iterator i = this.timerQueue.iterator();
			while (i.hasNext()) {
				TimerEvent to = (TimerEvent) i.next();
				if (to.timerID == timerID) {
					i.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Reuses a DataEvent that jobComplete returned to the pool, overwriting all four fields, and
	 * allocates a new one only when the pool is empty.
	 */
	private final DataEvent getDataEvent(IProtocolHandler destination, IProtocolHandler source, Packet packet, boolean sendingDirection) {
		DataEvent e = null;
		synchronized (this.dataEventPool) {
			if (!this.dataEventPool.isEmpty()) {
				e = (DataEvent)this.dataEventPool.remove(0);
				e.destination = destination;
				e.source = source;
				e.packet = packet;
				e.sendingDirection = sendingDirection;
				return e;
			}
		}
		return new DataEvent(destination, source, packet, sendingDirection);
	}
		
	protected void postDataEvent(DataEvent e) {
		if (e.sendingDirection)
			sendQueue.add(e);
		else
			recvQueue.add(e);
		notifyWorkAvailable();
	}
	
	protected void postControlEvent(ControlEvent e) {
		if (e.sendingDirection)
			sendQueue.add(e);
		else
			recvQueue.add(e);
		notifyWorkAvailable();
	}
		
	public WorkMonitor getMonitor() {
		return this.monitor;
	}	
	
	/**
	 * Blocks until it finds an event whose destination is not already in use, marks that
	 * destination busy and returns the event; it returns null once isStarted is false. Each pass
	 * waits on workToDo for up to getNextTimeOut, so a timer that falls due is picked up even
	 * without a broadcast.
	 */
	public BaseEvent getJob(Integer workerId) throws MqttDirectException {
		BaseEvent res = null;		
		this.monitor.recordIdle(workerId);
		this.workToDo.syncVar.getBusyFlag();
		while (res == null & isStarted) {
			synchronized (this.modulesInUse) {
				res = getNextEvent();
				if (res != null) {
					this.modulesInUse.add(res.getDestination());
					break;
				}	
			}
			try {
				int nextTimeout = getNextTimeOut();
				if (nextTimeout >= 0)
					this.workToDo.cvTimedWait(nextTimeout);
			}
			catch (InterruptedException ie) {
				// The busy flag is released before throwing so that other workers and posters are
				// not blocked.
				this.workToDo.syncVar.freeBusyFlag();
				throw new MqttDirectException(1113L, new Object[0], ie);
			}
		}
		this.workToDo.syncVar.freeBusyFlag();
		this.monitor.recordBusy(workerId);
		return res;
	}

	/**
	 * Returns how long a worker may wait: 0 when there are no timers, otherwise the time until the
	 * earliest timer but at least MIN_TIME_PERIOD_MS. For example, a timer due in 3 ms gives 10,
	 * one due in 500 ms gives about 500, and an overdue one gives 10.
	 */
	private int getNextTimeOut() {
		long triggerTime = 0;
		synchronized (this.timerQueue) {
			if (this.timerQueue.isEmpty())
				return 0;
			triggerTime = ((TimerEvent)this.timerQueue.first()).getTriggerTime();
		}
		int timeout = MIN_TIME_PERIOD_MS;
		if ((triggerTime - System.currentTimeMillis()) > timeout)
			timeout = (int)(triggerTime - System.currentTimeMillis());
		return timeout;
	}
	
	/**
	 * Frees the destination for other workers. For data events it also clears the references and
	 * returns the object to the pool for getDataEvent; control and timer events are not pooled.
	 */
	public void jobComplete(BaseEvent job) {
		this.modulesInUse.remove(job.getDestination());
		if (job instanceof DataEvent) {
			DataEvent event = (DataEvent) job;
			event.destination = null;
			event.packet = null;
			event.source = null;
			this.dataEventPool.add(job);
		}
	}

	public void workerStopped(Integer id) {	
		try {
			this.monitor.workerStopped(id);
		}
		catch (MqttDirectException je) {
			this.log.ffdc(je, true);
		}
	}
	
	private BaseEvent getNextEvent() {
		BaseEvent res = null;
		// Due timers take priority over queued events.
		res = getTimerEvent();
		if (res != null)
			return res;
		res = getEvent();
		if (res != null)
			return res;
		return res;
	}
	
	/**
	 * Runs with modulesInUse locked by getJob. Due timers whose handler is busy are skipped, not
	 * removed, so they fire on a later pass, and the loop stops at the first entry that is not yet
	 * due.
	 */
	private TimerEvent getTimerEvent() {
		TimerEvent res = null;
		synchronized (this.timerQueue) {
			Iterator itr = this.timerQueue.iterator();
			while (itr.hasNext() && res == null) {
				TimerEvent tmp = (TimerEvent) itr.next();
				long triggerTime = tmp.getTriggerTime();
				long timeout = triggerTime - System.currentTimeMillis();
				if (timeout > 0) {
					break;  // as this is a sorted set, nothing else can be ready
				} else if (!this.modulesInUse.contains(tmp.getDestination())) {
					res = tmp;
					this.timerQueue.remove(res);
					res.triggered();
					// A periodic timer is removed before its trigger time is advanced and re-added
					// after, so the sorted set places it by its new time instead of holding an
					// entry whose time changed while stored.
					if (res.isPeriodic()) {
						res.advanceToNextTriggerTime();
						this.timerQueue.add(res);
					}
				}
			}
			return res;
		}
	}	
		
	private BaseEvent getEvent() {
		BaseEvent e = null;
		// Serves the longer queue first and falls back to the other. For example, 3 sends and 2
		// receives take a send, while equal sizes favour receive.
		if (this.sendQueue.size() > this.recvQueue.size()) {
			e = getSendEvent();
			if (e == null)
				e = getRecvEvent();
		} else {
			e = getRecvEvent();
			if (e == null)
				e = getSendEvent();
		}
		return e;
	}
	
	BaseEvent getSendEvent() {
		return getEventFromQueue(this.sendQueue);
	}

	BaseEvent getRecvEvent() {
		return getEventFromQueue(this.recvQueue);
	}

	/**
	 * Takes the oldest event whose destination is not in use and leaves events for busy handlers
	 * in place, so each handler's events keep their posting order. It returns null when the queue
	 * is empty or every queued destination is busy.
	 */
	private BaseEvent getEventFromQueue(List waitingQueue) {
		BaseEvent res = null;
		synchronized (waitingQueue) {
			ListIterator itr = waitingQueue.listIterator();
			while (res == null && itr.hasNext()) {
				BaseEvent tmp = (BaseEvent) itr.next();
				IProtocolHandler mod = tmp.getDestination();
				if (!this.modulesInUse.contains(mod)) {
					itr.remove();
					res = tmp;
				}
			}
		}
		return res;
	}
	
	private void checkCleanState() throws MqttDirectException {
		if (this.timerQueue.size() != 0) {
			Object[] inserts = new Object[1];
			inserts[0] = "dispatcher timer queue not empty";
			throw new MqttDirectException(1119L, inserts);
		}
		if (this.sendQueue.size() != 0) {
			Object[] inserts = new Object[1];
			inserts[0] = "dispatcher send queue not empty";
			throw new MqttDirectException(1119L, inserts);
		}
		if (this.recvQueue.size() != 0) {
			Object[] inserts = new Object[1];
			inserts[0] = "dispatcher recv queue not empty";
			throw new MqttDirectException(1119L, inserts);
		}
		if (this.modulesInUse.size() != 0) {
			Object[] inserts = new Object[1];
			inserts[0] = "modules in use queue not empty";
			throw new MqttDirectException(1119L, inserts);
		}
	}
	
	/**
	 * A broadcast wakes all workers, and those that find nothing go back to waiting.
	 */
	private void notifyWorkAvailable() {
		this.workToDo.syncVar.getBusyFlag();
		this.workToDo.cvBroadcast();
		this.workToDo.syncVar.freeBusyFlag();
	}

	private void notifyStopping() {
		this.workToDo.syncVar.getBusyFlag();
		this.workToDo.cvBroadcast();
		this.workToDo.syncVar.freeBusyFlag();
	}	
	
	private CondVar workToDo;
	private WorkMonitor monitor;
	private SortedSet timerQueue;
	protected List recvQueue;
	protected List sendQueue;
	private List dataEventPool;
	private Set modulesInUse;

	/**
	 * Next timer id; addTimer resets it to 1 after overflow.
	 */
	private int timerID = 1;
	private int epochLength = 0;
	private volatile boolean isStarted = false;
	private final int MIN_TIME_PERIOD_MS = 10;
}
