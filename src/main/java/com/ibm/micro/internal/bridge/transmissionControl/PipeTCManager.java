/*
 * Keeps one pipe's transmission-control state in step with a TCManager and turns each change of
 * that state into a call on the pipe, made from a separate thread. Pipe events and admin commands
 * (the notify and transmit methods, and setPolicy) are forwarded to the TCManager. The TCState
 * each one returns goes through updatePipeLater, which queues it on PipeUpdater and records it as
 * the current state; timer callbacks from the TCManager take the same route through
 * handleTimerEvent. getAction picks the pipe action from the old and new levels at queue time, and
 * the updater thread later runs it through doPipeAction. start must come before any state is
 * queued, stop tears the thread down, and most entry points synchronize on this manager.
 */
package com.ibm.micro.internal.bridge.transmissionControl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.bridge.Pipe;
import com.ibm.micro.internal.diagnostics.state.XMLWriter;
import com.ibm.micro.internal.tc.TCCallbackHandler;
import com.ibm.micro.internal.tc.TCException;
import com.ibm.micro.internal.tc.TCManager;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.micro.internal.tc.TCState;
import com.ibm.micro.trace.core.Trace;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Transmission control manager for a single pipe. TC state changes are
 * passed to the pipe asynchronously by a dedicated updater thread.
 */
public class PipeTCManager implements TCCallbackHandler
{
	/**
	 * Utility thread to keep TC updates flowing smoothly
	 * to the pipe.
	 *
	 */
	private static class PipeUpdater extends Thread
	{
		/**
		 * Manager whose pipe name and isStarted flag the loop reads; start passes the same manager
		 * for both constructor arguments, so parent and manager refer to one object.
		 */
		PipeTCManager parent = null;
		/**
		 * Guards delayedUpdateStates and is the monitor the updater thread waits on; add, clear
		 * and completePendingUpdates notify through it.
		 */
		private final Object pipeUpdateMutex;
		/**
		 * FIFO of queued updates: add appends, getUpdateState takes index 0, so the pipe sees
		 * state changes in the order they were queued.
		 */
		private ArrayList delayedUpdateStates;
		/**
		 * Set only by clear; the run loops test it before each update and after each wake-up.
		 */
		private boolean stopSwitch;
		private final PipeTCManager manager;
		
		/**
		 * Pairs a state with the action computed when it was queued, so the action reflects the
		 * manager's state at enqueue time rather than when the thread runs it.
		 */
		private class DelayedUpdateState
		{ // helper class for carrying what needs updating to run()
			TCState tcState;
			int action;
			DelayedUpdateState(TCState tcState, int action)
			{
				this.tcState = tcState;
				this.action = action;
			}
		}
		
		/**
		 * Constructor
		 * @param manager
		 * @param aParent
		 */
		public PipeUpdater(PipeTCManager manager, PipeTCManager aParent)
		{
			this.manager = manager;
			this.pipeUpdateMutex = new Object();
			this.delayedUpdateStates = new ArrayList();
			this.stopSwitch = false;
			this.parent = aParent;
			// Reads parent.pipe, so the manager's pipe must already be set; the thread name
			// carries the pipe name for diagnostics.
			setName("MicroBroker PipeTCManager - " + parent.pipe.getName());
		}
		
		/**
		 * Run method to keep TC updates flowing as nicely
		 * as possible from the asynch TC callbacks
		 */
		public void run()
		{
			manager.trace.traceOneArg((byte) 1, this, (short) 17226,
					parent.pipe.getName());
			// Outer loop: drain the queue while started, then block on the mutex until notified,
			// repeating until clear sets the stop switch.
			while(false == this.stopSwitch)
			{
				// process pending updates, then wait to be notified of more
				
				while(false == this.stopSwitch && parent.isStarted
						&& updatesPending())
				{
					try
					{
						// The count is read before removal, so the trace includes the update being
						// processed, e.g. three queued updates trace 3.
						int numberOfPendingUpdates = getNumberOfPendingUpdates();
						DelayedUpdateState dus = getUpdateState();

						manager.trace.traceFourArgs((byte) 1, this, (short) 17227,
								parent.pipe.getName(), manager.actionToString(dus.action), dus.tcState.getLevelAsString(), new Integer(numberOfPendingUpdates));
						
						// An ACTION_ERROR entry (queued for a level 0 to level 1 change) has no
						// case in doPipeAction, so it throws 4000 and ends up in the catch below.
						manager.doPipeAction(dus.action, dus.tcState);
					}
					catch (BridgeException be1)
					{
						try
						{
							// fatalError stops the pipe and always rethrows, so the rethrown
							// exception is discarded here.
							manager.fatalError("PipeUpdater.run()", be1);
						}
						catch (BridgeException be2)
						{
							// do nothing - already handled
						}
						// The thread ends here without draining the queue; later updates for this
						// manager are queued but no longer delivered to the pipe.
						return;
					}
				}
				try
				{
					// Blocks until add, clear or completePendingUpdates calls notifyAll; an
					// interrupt just returns to the stop-switch check.
					synchronized(this.pipeUpdateMutex)
					{
						if (false == this.stopSwitch && this.delayedUpdateStates.isEmpty())
						{
							this.pipeUpdateMutex.wait();
						}
					}
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
			}
			// Reached only when the outer loop sees the stop switch, not on the fatal-error
			// return.
			manager.trace.traceOneArg((byte) 1, this, (short) 17228,
					parent.pipe.getName());
		}

		/**
		 * Add a state to be processed soon for a pipe update
		 * Different (or changing) parameters can exist with
		 * a state having the same level.
		 * @param newState
		 */
		private void add(TCState newState)
		{
			// The action is computed against the manager's current state, which updatePipeLater
			// overwrites only after this call returns.
			int action = manager.getAction(newState);
			parent.trace.traceThreeArgs((byte) 1, this, (short) 17232,
					parent.pipe.getName(), manager.actionToString(action), newState.getLevelAsString());
			// Entries with no action are dropped, so a repeat of the same level with the same
			// retry settings never reaches the pipe.
			if(ACTION_NONE != action)
			{
				synchronized(this.pipeUpdateMutex)
				{
					this.delayedUpdateStates.add(new DelayedUpdateState(newState, action));
					this.pipeUpdateMutex.notifyAll();
				}
			}
		}
		
		/**
		 * Get an update transmission control state
		 * @return
		 */
		private DelayedUpdateState getUpdateState()
		{
			// Callers check updatesPending first; the oldest entry is removed, keeping the queue's
			// FIFO order.
			return ((DelayedUpdateState) this.delayedUpdateStates.remove(0));
		}
	
		/** clear the thread */
		public void clear()
		{
			synchronized(this.pipeUpdateMutex)
			{
				manager.trace.traceOneArg((byte) 1, this, (short) 17229,
						parent.pipe.getName());
				// The stop switch is set under the mutex and notifyAll wakes a waiting thread,
				// which then sees the switch and exits.
				this.stopSwitch = true;
				this.pipeUpdateMutex.notifyAll();
			}

			synchronized(this.pipeUpdateMutex)
			{
				// Discards any unprocessed updates, so the pipe is never told of them.
				this.delayedUpdateStates.clear();
			}
		}
		
		/**
		 * Keeps waking the updater thread until all
		 * pending updates have been taken from the queue;
		 * the updater thread itself does not wait for them.
		 */
		public void completePendingUpdates()
		{	
			// Loops on the calling thread, notifying the updater each pass, until the queue is
			// empty; the last update taken may still be running in doPipeAction when this returns.
			while (Thread.currentThread() != this && true == updatesPending())
			{
				parent.trace.traceTwoArgs((byte) 1, this, (short) 17230,
						parent.pipe.getName(), new Integer(getNumberOfPendingUpdates()));
				synchronized(this.pipeUpdateMutex)
				{
					this.pipeUpdateMutex.notifyAll();
				}
			}
		}
		
		/**
		 * 
		 * @return the number of pending updates
		 */
		private int getNumberOfPendingUpdates()
		{
			int result;
			// Queue size is read under the mutex because add runs on other threads.
			synchronized(this.pipeUpdateMutex)
			{
				result = this.delayedUpdateStates.size(); 
			}
			return result;
		}
		
		/**
		 * 
		 * @return true if there are some updates pending
		 */
		private boolean updatesPending()
		{
			boolean result;
			// Checked by the run loop and by completePendingUpdates to decide whether to keep
			// draining.
			synchronized(this.pipeUpdateMutex)
			{
				result = !this.delayedUpdateStates.isEmpty();
			}
			return result;
		}
	}

	/**
	 * Created in start and set to null in stop, so it exists only while started.
	 */
	private PipeUpdater pipeUpdater;
	/** We use the constructor supplied trace object */
	private Trace trace;
	/** We use the constructor supplied log object */
	private IComponentLog log;

	/**
	 * Lifecycle flags: initially stopped; start clears isStopped before setting isStarted, and
	 * stop sets isStopping while tearing down.
	 */
	private boolean isStarted;
	private boolean isStopping;
	private boolean isStopped = true;
	/**
	 * The pipe whose name labels traces and logs and whose tc methods receive the actions.
	 */
	private final Pipe pipe;

	// ===============================================================
	// == Pipe state members
	// ===============================================================
	private final TCManager tc;
	/** The default TC state at startup is disconnected */
	private static final TCState DEFAULT_STATE_DISCONNECTED = new TCState(0, 30, -2);
	/** The current state */
	private TCState state = DEFAULT_STATE_DISCONNECTED;
	/**
	 * Set by setPolicy and handed to tc.start by both start and setPolicy; transmitAsPolicy reads
	 * its name.
	 */
	private TCPolicy policy = null;
	/**
	 * Last counters reported by start or the outbound notifications, re-supplied to tc.start when
	 * setPolicy restarts the TCManager.
	 */
	private long totalNumberOfOutboundMessages = 0;
	private int highestMessagePriority = -2;


	// ===============================================================
	// == Possible actions
	// ===============================================================
	private static final int ACTION_NONE = 0;
	/**
	 * Action codes produced by getAction; ACTION_ERROR appears only in the lookup table and has no
	 * handler in doPipeAction.
	 */
	private static final int ACTION_CONNECT = 1;
	private static final int ACTION_DISCONNECT = 2;
	private static final int ACTION_STOP_OUTBOUND = 3;
	private static final int ACTION_RESTART_OUTBOUND = 4;
	private static final int ACTION_UPDATE_RETRY = 5;
	private static final int ACTION_ERROR = 6;

	/**
	 * Constructor
	 * @param log
	 * @param trace
	 * @param pipe
	 */
	public PipeTCManager(IComponentLog log, Trace trace, Pipe pipe)
	{
		this.log = log;
		this.trace = trace;
		this.pipe = pipe;
		// Passes this manager as the callback handler, so timer events and timer exceptions from
		// the TCManager arrive in handleTimerEvent and handleTimerException.
		this.tc = new TCManager(log, trace, this, false);
	}

	/**
	 * Used only to render actions in trace records; unknown codes show as UNKNOWN with their
	 * number.
	 */
	private String actionToString(int action)
	{
		String result = null;

		switch (action)
		{
		case ACTION_NONE:
			result = "NONE";
			break;
		case ACTION_CONNECT:
			result = "CONNECT";
			break;
		case ACTION_DISCONNECT:
			result = "DISCONNECT";
			break;
		case ACTION_STOP_OUTBOUND:
			result = "STOP_OUTBOUND";
			break;
		case ACTION_RESTART_OUTBOUND:
			result = "RESTART_OUTBOUND";
			break;
		case ACTION_UPDATE_RETRY:
			result = "UPDATE_RETRY";
			break;
		case ACTION_ERROR:
			result = "ERROR";
			break;
		default:
			// we should not get to this point.
			result = "UNKNOWN(" + action + ")";
		}

		return result;
	}

	/**
	 * Fails with 4016 whenever the manager is started, regardless of the stopped flag.
	 */
	private void checkNotStarted(String methodName) throws BridgeException
	{
		if (true == this.isStarted)
		{
			trace.traceTwoArgs((byte) 1, this, (short) 17221, methodName, this.pipe.getName());
			BridgeException e = new BridgeException(4016L);
			log.ffdc(Thread.currentThread(), e, false);
			throw e;
		}
	}

	private void checkStarted(String methodName) throws BridgeException
	{
		// Passes only when started and not stopped; otherwise it traces, records an ffdc and
		// throws 4012.
		if (!( (true == this.isStarted) && (false == this.isStopped) ))
		{
			trace.traceTwoArgs((byte) 1, this, (short) 17220, methodName, this.pipe.getName());
			BridgeException e = new BridgeException(4012L);
			log.ffdc(Thread.currentThread(), e, false);
			throw e;
		}
	}

	private void checkStopped(String methodName) throws BridgeException
	{
		// Passes only in the fully stopped state; during stop's teardown or part-way through start
		// it throws 4016.
		if( !((true == this.isStopped) && (false == this.isStarted) ))
		{
			trace.traceTwoArgs((byte) 1, this, (short) 17222, methodName, this.pipe.getName());
			BridgeException e = new BridgeException(4016L);
			log.ffdc(Thread.currentThread(), e, false);
			throw e;
		}
	}

	/**
	 * Utility to convert a TC exception to a pipe exception, logged as an error
	 * @param e
	 * @return
	 */
	private BridgeException convertException(TCException e)
	{
		// Logs the converted exception as an error before returning it, so callers only need to
		// throw it or hand it to fatalError.
		BridgeException be = TCExceptionConverter.convertException(e);
		this.log.error(be.getMsgId(), be.getInserts());
		return be;
	}

	/**
	 * Notify the Pipe, depending on the action and state
	 * @param action
	 * @throws BridgeException
	 */
	private void doPipeAction(int action, TCState tcState) throws BridgeException
	{
		// Does nothing once stopped, so an update taken just as stop runs is not delivered.
		if (this.isStarted)
		{
			switch (action)
			{
			case ACTION_NONE:
				// no action - do nothing
				break;
			case ACTION_CONNECT:
				log.info(4031L, new Object[] { this.pipe.getName() });
				this.pipe.tcConnect(tcState);
				break;
			case ACTION_DISCONNECT:
				log.info(4032L, new Object[] { this.pipe.getName() });
				this.pipe.tcDisconnect(tcState);
				break;
			case ACTION_STOP_OUTBOUND:
				log.info(4033L, new Object[] { this.pipe.getName() });
				this.pipe.tcStopOutbound(tcState);
				break;
			case ACTION_RESTART_OUTBOUND:
				log.info(4034L, new Object[] { this.pipe.getName() });
				this.pipe.tcRestartOutbound(tcState);
				break;
			case ACTION_UPDATE_RETRY:
				log.info(4035L, new Object[] { this.pipe.getName() });
				this.pipe.tcUpdateRetry(tcState);
				break;
			default:
				// we should not be in this state - programming error
				BridgeException be = new BridgeException(4000L);
				log.ffdc(be.getMsgId(), be.getInserts(), be, false);
				throw be;
			}
		}
	}

	/**
	 * Handles a fatal error by stopping the pipe and logging an ffdc
	 * @param method
	 * @param be1
	 * @throws BridgeException 
	 */
	private void fatalError(String method, BridgeException be1) throws BridgeException
	{
		// Always finishes by throwing: be2 if stopping the pipe fails, otherwise the original be1.
		trace.traceThreeArgs((byte) 1, this, (short) 17224, method, new Long(be1.getMsgId()), pipe.getName());
		log.ffdc(be1, false);
		try {
			log.info(4030L, new Object[] { pipe.getName() });
			pipe.stop(false);
		} catch (BridgeException be2) {
			trace.traceThreeArgs((byte) 1, this, (short) 17225, method, new Long(be2.getMsgId()), pipe.getName());
			// Records be2's message id with be1 as the exception, keeping the original cause in
			// the ffdc.
			log.ffdc(be2.getMsgId(), be2.getInserts(), be1, false);
			throw be2;
		}
		throw be1;
	}

	/**
	 * Identify the required action as a lookup
	 * from the current state (first index) and
	 * the new TCState (second index)
	 */
	private int getAction(TCState stateNew)
	{
		// Rows are the current level, columns the new level, e.g. current 1 and new 2 gives
		// RESTART_OUTBOUND, current 2 and new 1 gives STOP_OUTBOUND; levels outside 0 to 2 would
		// index out of bounds.
		final int[][] ACTION_LOOKUP =
			{{ACTION_NONE, ACTION_ERROR, ACTION_CONNECT},
				{ACTION_DISCONNECT, ACTION_NONE, ACTION_RESTART_OUTBOUND},
				{ACTION_DISCONNECT, ACTION_STOP_OUTBOUND, ACTION_NONE}};

		int result = ACTION_LOOKUP[this.state.getLevel()][stateNew.getLevel()];
		// Same level but different retry settings becomes UPDATE_RETRY, e.g. staying at level 2
		// with a new retry interval.
		if ((ACTION_NONE == result) && (false == this.state.retryEquals(stateNew)))
		{
			result = ACTION_UPDATE_RETRY;
		}
		return result;
	}

	/**
	 * The retry override and policy callbacks are no-ops here; retry changes reach the pipe only
	 * through UPDATE_RETRY.
	 */
	@Override
	public void handleManualOverrideConnectionRetryDuration()
	{
		// do nothing - Pipe does not change this
	}

	@Override
	public void handleManualOverrideConnectionRetryInterval()
	{
		// do nothing - Pipe does not change this
	}

	@Override
	public void handlePolicyConnectionRetryDuration()
	{
		// do nothing - Pipe does not change this
	}

	@Override
	public void handlePolicyConnectionRetryInterval()
	{
		// do nothing - Pipe does not change this
	}

	/**
	 * Synchronized so timer-driven changes serialize with the other entry points that update
	 * state; always returns true.
	 */
	@Override
	public synchronized boolean handleTimerEvent(TCState tcState)
	{
		this.trace.traceThreeArgs((byte) 8, this, (short) 17234, this.pipe.getName(),
				this.state.getLevelAsString(), tcState.getLevelAsString() );
		updatePipeLater(tcState);
		return true;
	}

	/**
	 * Called from the TCManager with no caller to throw to, so the exception from fatalError is
	 * swallowed after the pipe is stopped.
	 */
	@Override
	public void handleTimerException(TCException e)
	{
		final BridgeException be = convertException(e);
		try {
			fatalError("handleTimerException(TCException)", be);
		} catch (BridgeException be2) {
			// do nothing - already handled
		}
	}

	/**
	 *
	 * @return true if transmission is enabled
	 */
	public boolean isTransmit()
	{
		// Waits for queued updates to be taken first, then reports transmission only at level 2;
		// always false when not started.
		PipeUpdater updater;
		synchronized (this)
		{
			updater = this.isStarted ? this.pipeUpdater : null;
		}
		if (null != updater)
		{
			updater.completePendingUpdates();
			synchronized (this)
			{
				return (2 == this.state.getLevel()) ? true : false;
			}
		}
		return false;
	}

	/**
	 * Notify the TC system when a protocol connection
	 * is available to outbound messages
	 * @throws BridgeException
	 */
	public void notifyConnected() throws BridgeException
	{
		this.trace.traceThreeArgs((byte) 8, this, (short) 17235,
				this.pipe.getName(), this.state.getLevelAsString(), new Boolean(this.isStarted));
		// Connection notifications are ignored while not started; a TC failure stops the pipe and
		// is rethrown by fatalError.
		if (this.isStarted)
		{
			try
			{
				this.tc.notifyConnected();

			}
			catch(TCException e)
			{
				fatalError("notifyConnected()", convertException(e));
			}
		}
	}

	/**
	 * Notify the TC system when a protocol
	 * connection in no longer available to
	 * outbound messages
	 * @throws BridgeException
	 */
	public void notifyDisconnected() throws BridgeException
	{
		this.trace.traceThreeArgs((byte) 8, this, (short) 17236,
				this.pipe.getName(), this.state.getLevelAsString(), new Boolean(this.isStarted));
		if (this.isStarted)
		{
			try
			{
				this.tc.notifyDisconnected();

			}
			catch(TCException e)
			{
				fatalError("notifyDisconnected()", convertException(e));
			}
		}
	}

	/**
	 * Notify the TC system when a protocol
	 * connection has been disconnected abnormally
	 * @throws BridgeException
	 */
	public void notifyDisconnectedAbnormally() throws BridgeException
	{
		this.trace.traceThreeArgs((byte) 8, this, (short) 17237,
				this.pipe.getName(), this.state.getLevelAsString(), new Boolean(this.isStarted));
		if (this.isStarted)
		{
			try
			{
				this.tc.notifyDisconnectedAbnormally();

			}
			catch(TCException e)
			{
				fatalError("notifyDisconnectedAbnormally()", convertException(e));
			}
		}
	}

	/**
	 * Notify the TC system the reception of
	 * an inbound message
	 * @throws BridgeException
	 */
	public synchronized void notifyInboundMessageReceived() throws BridgeException
	{
		this.trace.traceThreeArgs((byte) 8, this, (short) 17238,
				this.pipe.getName(), this.state.getLevelAsString(), new Boolean(this.isStarted));
		if (this.isStarted)
		{
			try
			{
				this.tc.notifyInboundMessageReceived();

			}
			catch(TCException e)
			{
				fatalError("notifyInboundMessageReceived()", convertException(e));
			}
		}
	}

	/**
	 * Notify the TC system the availability of
	 * outbound messages waiting
	 * @param totalNumberOfOutboundMessages
	 * @param highestMessagePriority
	 * @throws BridgeException
	 */
	public synchronized void notifyOutboundMessageAvailable(long totalNumberOfOutboundMessages, int highestMessagePriority) throws BridgeException
	{
		this.trace.traceManyArgs((byte) 8, this, (short) 17239,
				new Object[] { this.pipe.getName(), this.state.getLevelAsString(),
				new Boolean(this.isStarted), new Long(totalNumberOfOutboundMessages),
				new Integer(highestMessagePriority)});
		if (this.isStarted)
		{
			// Counters are stored before the TC call so a later setPolicy restart uses the latest
			// values.
			this.totalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
			this.highestMessagePriority = highestMessagePriority;
			try
			{
				// The state returned for the new outbound count is queued like any other change.
				updatePipeLater(this.tc.notifyOutboundMessageAvailable(totalNumberOfOutboundMessages, highestMessagePriority));

			}
			catch(TCException e)
			{
				fatalError("notifyOutboundMessageAvailable()", convertException(e));
			}
		}
	}

	/**
	 * Notify the TC system that a single outbound message
	 * has been sent to the protocol
	 * @param totalNumberOfOutboundMessages
	 * @param highestMessagePriority
	 * @throws BridgeException
	 */
	public synchronized void notifyOutboundMessageSent(long totalNumberOfOutboundMessages, int highestMessagePriority) throws BridgeException
	{
		this.trace.traceManyArgs((byte) 8, this, (short) 17240,
				new Object[] { this.pipe.getName(), this.state.getLevelAsString(),
				new Boolean(this.isStarted), new Long(totalNumberOfOutboundMessages), new Integer(highestMessagePriority) });
		if (this.isStarted)
		{
			this.totalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
			this.highestMessagePriority = highestMessagePriority;
			try
			{
				updatePipeLater(this.tc.notifyOutboundMessageSent(totalNumberOfOutboundMessages, highestMessagePriority));

			}
			catch(TCException e)
			{
				fatalError("notifyOutboundMessageSent()", convertException(e));
			}
		}
	}

	/**
	 * Set the TC policy used by this pipe's TC Manager
	 * @param tcp
	 * @throws BridgeException
	 */
	public synchronized void setPolicy(TCPolicy tcp) throws BridgeException
	{
		this.trace.traceFourArgs((byte) 1, this, (short) 17241,
				this.pipe.getName(), this.state.toString(), new Boolean(this.isStarted), tcp.getName());

		this.log.info(4036L, new Object[] { this.pipe.getName(), tcp.getName() } );

		try
		{
			// Restarts the TCManager under the new policy with the stored counters instead of
			// swapping the policy in place.
			if (this.isStarted)
			{
				// we should restart the TC Manager now
				int oldLevel = this.state.getLevel();
				// The old TCManager run is stopped before the policy is replaced and restarted.
				this.tc.stop();
				this.policy = tcp;
				TCState s = this.tc.start(this.policy, this.totalNumberOfOutboundMessages, this.highestMessagePriority);
				updatePipeLater(s);
				// oldLevel was read before updatePipeLater replaced the state; with an unchanged
				// level the queued action is at most UPDATE_RETRY, so the connection state is
				// re-reported: level 0 gives notifyDisconnected, levels 1 and 2 give
				// notifyConnected.
				if (s.getLevel() == oldLevel)
				{
					// transmission state has not changed, but we
					// still have a new state and counters
					if (0 == s.getLevel())
					{
						notifyDisconnected();
					}
					else
					{
						notifyConnected();
					}
				}
			}
			else
			{
				// store the new policy and apply it when started
				checkStopped("setPolicy");
				// Accepted only when fully stopped; the policy is stored and applied by the next
				// start.
				this.policy = tcp;
			}
		}
		catch(TCException e)
		{
			// Traces the failing policy and TC error type, then throws the converted,
			// already-logged exception.
			this.trace.traceFourArgs((byte) 1, this, (short) 17242,
					this.pipe.getName(), this.state.toString(), tcp.getName(), new Integer(e.getType()));
			// throw on any TC error
			throw convertException(e);
		}
	}

	/**
	 * Start the TC manager
	 * @throws BridgeException
	 */
	public synchronized TCState start(long totalNumberOfOutboundMessages,
			int highestMessagePriority) throws BridgeException
	{
		this.trace.traceManyArgs((byte) 1, this, (short) 17223,
				new Object[] { new Long(totalNumberOfOutboundMessages), new Integer(highestMessagePriority),
				this.pipe.getName(), new Boolean(this.isStopped), new Boolean(this.isStopping), new Boolean(this.isStarted) });

		// Together these require the fully stopped state, so a second start without stop throws
		// 4016.
		checkStopped("start");
		checkNotStarted("start");
		this.isStopped = false; // we are starting now
		this.totalNumberOfOutboundMessages = totalNumberOfOutboundMessages;
		this.highestMessagePriority = highestMessagePriority;

		try
		{

			// The first state is assigned directly, not queued, because isStarted is still false
			// and no updater exists; the pipe receives it as the return value.
			this.state = this.tc.start(this.policy, this.totalNumberOfOutboundMessages, this.highestMessagePriority);

		} catch (TCException e)
		{
			this.isStopped = true;
			throw convertException(e);
		}

		// start the update thread to ensure TC state changes are handled asynchronously
		this.pipeUpdater = new PipeUpdater(this, this);
		// The thread starts before isStarted is set, so its drain loop stays idle until updates
		// arrive after start completes.
		this.pipeUpdater.start();
		// tag the TC manager as enabled
		this.isStarted = true;

		// log that PipeTCManager has started
		this.log.info(4037L, new Object[] { this.pipe.getName() } );

		// return the first TC state
		return this.state;
	}

	/**
	 * Does nothing if already stopped; clearing isStarted first makes updatePipeLater and the
	 * notify methods ignore further changes during teardown.
	 */
	public synchronized void stop()
	{
		this.trace.traceFourArgs((byte) 1, this, (short) 17231,
				this.pipe.getName(), new Boolean(this.isStopped), new Boolean(this.isStopping), new Boolean(this.isStarted));

		if (!this.isStopped)
		{
			this.isStopping = true;
			this.isStarted = false;

			this.tc.stop();
			
			// Stops the updater and drops queued updates before the state is reset to the
			// disconnected default.
			this.pipeUpdater.clear();
			this.pipeUpdater = null;
			this.state = DEFAULT_STATE_DISCONNECTED;
			
			this.isStopped = true;
			this.isStopping = false;
	
			// log that PipeTCManager has stopped
			this.log.info(4038L, new Object[] { this.pipe.getName() } );
		}
	}

	/**
	 * Permit transmission using the policy TC parameters
	 */
	public synchronized void transmitAsPolicy() throws BridgeException
	{
		// Not gated on isStarted, but updatePipeLater ignores the returned state unless started;
		// the log line requires a policy to have been set.
		this.log.info(4039L, new Object[] { this.pipe.getName(), this.policy.getName() } );

		try
		{
			updatePipeLater(this.tc.transmitAsPolicy());

		}
		catch(TCException e)
		{
			throw convertException(e);
		}
	}

	/**
	 * Permit transmission
	 */
	public synchronized void transmitStart() throws BridgeException
	{
		// Each transmit command takes the state from the TCManager and queues it, so the pipe
		// reacts asynchronously.
		this.log.info(4040L, new Object[] { this.pipe.getName() } );

		try
		{
			updatePipeLater(this.tc.transmitStart());

		}
		catch(TCException e)
		{
			throw convertException(e);
		}
	}

	/**
	 * Permit transmission using the given TC parameters
	 */
	public synchronized void transmitStart(int retryInterval, int retryDuration, int idleTimeout) throws BridgeException
	{
		this.log.info(4040L, new Object[] { this.pipe.getName() } );

		try
		{
			updatePipeLater(this.tc.transmitStart(retryInterval, retryDuration, idleTimeout));

		}
		catch(TCException e)
		{
			throw convertException(e);
		}
	}

	/**
	 * Disable transmission immediately using the current TC parameters
	 */
	public synchronized void transmitStop() throws BridgeException
	{
		this.log.info(4041L, new Object[] { this.pipe.getName() } );

		try
		{
			updatePipeLater(this.tc.transmitStop());

		}
		catch(TCException e)
		{
			throw convertException(e);
		}
	}
	
	/**
	 * Add the given state to this pipe to be updated later.
	 * @param stateNew
	 */
	private void updatePipeLater(TCState stateNew)
	{
		// The state is queued before it is recorded, so getAction compares it with the previous
		// state; every caller holds this manager's lock, keeping the pair atomic.
		if (this.isStarted)
		{
			// ok to push state down the pipe...
			this.pipeUpdater.add(stateNew);
			this.state = stateNew;
		}
	}
	
	
	/**
	 * Writes the lifecycle flags, current state and nested TCManager snapshot; a RuntimeException
	 * is written as an error element so the closing tag is still emitted.
	 */
	public void writeStateSnapshot(Writer stream, int indentLevel, String indentString)
		throws IOException
	{
		final String XML_TAG_NAME_TRANSMISSION_CONTROL = "pipe-transmission-control-manager";
		XMLWriter tcXML = new XMLWriter(stream, indentLevel, indentString, XML_TAG_NAME_TRANSMISSION_CONTROL);
		tcXML.tagStart();
		try {
			tcXML.item("isStarted", String.valueOf(isStarted));
			tcXML.item("isStopped", String.valueOf(isStopped));
			tcXML.item("isStopping", String.valueOf(isStopping));
			if (null != this.state) {
				tcXML.item("state", state.toString());
			}
			if (null != this.tc) {
				// The TCManager writes its own element one indent level deeper inside this one.
				tc.writeStateSnapshot(stream, indentLevel+1, indentString);
			}
		} catch (RuntimeException ex) {
			tcXML.error(ex);
		}
		tcXML.tagEnd();
	}
}
