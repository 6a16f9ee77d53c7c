package com.ibm.micro.internal.tc;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterAllNotFirstException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterEmptyException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterNegativeException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterNullException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterTooHighException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterTooLowException;
import com.ibm.micro.internal.transmissionControl.exceptions.ObjectNotStartedException;
import com.ibm.micro.internal.transmissionControl.exceptions.ObjectStartedException;
import com.ibm.micro.internal.transmissionControl.exceptions.ObjectUninitialisedException;
import com.ibm.micro.internal.transmissionControl.exceptions.TransmissionControlEventHandlerMissingException;
import com.ibm.micro.internal.transmissionControl.exceptions.TransmissionControlNotStartedException;
import com.ibm.micro.trace.core.Trace;

/**
 * The transmission control engine of one outbound connection. It runs a TCPolicy and says at
 * each moment which level the connection is to be at: 0 disconnected, 1 connected but not
 * sending, 2 connected and sending (see TCState).
 * <p>
 * The level follows the transmit commands first: after transmitStart it is 2, after
 * transmitStop 0, and after transmitAsPolicy (and start) the policy decides:
 * <ul>
 * <li>always connected: 2;</li>
 * <li>manual: 0;</li>
 * <li>calendar: 2 from each start time that matches the days, hours and minutes until the
 * maximum connection duration has passed; also 2 while the outbound messages are over a high
 * watermark, until they are down to the low watermarks;</li>
 * <li>message based: 2 from when the outbound messages reach a high watermark until they are
 * down to the low watermarks, and from when messages have waited for the connection delay
 * until none are left;</li>
 * <li>tariff based: 2 at start and every connection frequency minutes, until the maximum
 * connection duration has passed.</li>
 * </ul>
 * A connection whose messages fall to the low watermarks stays connected without sending
 * (level 1). A connection idle (nothing sent or received) for the idle timeout ends: the level
 * goes to 0, or after a transmitStart, back to what the policy says. A connection period ends at
 * the maximum connection duration.
 * <p>
 * The notify and transmit methods return the new state at once. Changes made by the timers (and
 * the loss of a connection kept at level 1) go to the callback handler's handleTimerEvent; they
 * are made holding the handler's monitor, so a handler that synchronizes its calls into this
 * manager sees every state in the order it was made.
 */
public class TCManager
{
	/** The policy decides the level. */
	private static final int MODE_POLICY = 0;
	/** transmitStart: level 2 until transmitStop, transmitAsPolicy or the idle timeout. */
	private static final int MODE_TRANSMIT = 1;
	/** transmitStop: level 0 until transmitStart or transmitAsPolicy. */
	private static final int MODE_STOP = 2;
	private static final String[] MODE_NAMES = { "POLICY", "TRANSMIT", "STOP" };

	/** Timer events */
	private static final int EVENT_IDLE = 0;
	private static final int EVENT_DURATION_END = 1;
	private static final int EVENT_WINDOW_START = 2;
	private static final int EVENT_DELAY_END = 3;
	private static final int EVENT_CONNECTION_LOST = 4;

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;

	/** Value in a calendar list that stands for any day, hour or minute. */
	private static final int ANY = -1;

	private final IComponentLog log;
	private final Trace trace;
	private final TCCallbackHandler handler;
	/** Whether the timer thread is a daemon thread */
	private final boolean isDaemon;

	private Timer timer = null;
	/** Counts starts and stops, so a timer event of an earlier run is ignored. */
	private int generation = 0;
	private boolean started = false;
	private TCPolicy policy = null;
	private int mode = MODE_POLICY;
	private TCState state = new TCState(TCState.LEVEL_DISCONNECTED, 30, -2);

	/** Retry settings and idle timeout in force: the policy's, or those given to transmitStart */
	private int retryInterval;
	private int retryDuration;
	private int idleTimeout;

	/** Whether the outbound connection is up, as notified */
	private boolean connected = false;
	/** Outbound messages waiting and the highest priority among them, as notified */
	private long volume = 0;
	private int priority = -2;

	/** A calendar window or tariff period is open; it ends at windowEnd (-1 at no set time) */
	private boolean windowOpen = false;
	private long windowEnd = -1;
	/** The messages reached a high watermark and have not yet fallen to the low ones */
	private boolean messageTriggered = false;
	/** Messages have waited for the connection delay and some are still waiting */
	private boolean delayTriggered = false;

	private TimerTask idleTask = null;
	private TimerTask durationTask = null;
	private TimerTask delayTask = null;

	/**
	 * A timer event of one run of the manager.
	 */
	private class TimerEvent extends TimerTask
	{
		private final int event;
		private final int eventGeneration;

		TimerEvent(int event, int eventGeneration)
		{
			this.event = event;
			this.eventGeneration = eventGeneration;
		}

		public void run()
		{
			fire(event, scheduledExecutionTime(), eventGeneration);
		}
	}

	/**
	 * Constructor
	 * @param log
	 * @param trace
	 * @param handler told of the changes the manager makes on its own
	 * @param isDaemon whether the timer thread is a daemon thread
	 */
	public TCManager(IComponentLog log, Trace trace, TCCallbackHandler handler, boolean isDaemon)
	{
		this.log = log;
		this.trace = trace;
		this.handler = handler;
		this.isDaemon = isDaemon;
	}

	/**
	 * Start running a policy.
	 * @param tcPolicy
	 * @param totalNumberOfOutboundMessages messages waiting to be sent
	 * @param highestMessagePriority highest priority among them (-1 none, -2 no messages)
	 * @return the first state, at level 0 or 2
	 * @throws TCException if already started, if there is no handler or policy, or if a calendar
	 * list is not valid
	 */
	public synchronized TCState start(TCPolicy tcPolicy, long totalNumberOfOutboundMessages, int highestMessagePriority)
		throws TCException
	{
		if (started)
		{
			throw new ObjectStartedException();
		}
		if (null == handler)
		{
			throw new TransmissionControlEventHandlerMissingException();
		}
		if (null == tcPolicy)
		{
			throw new ObjectUninitialisedException();
		}
		if (TCPolicy.TYPE_CALENDAR == tcPolicy.getType())
		{
			checkStartTimes(tcPolicy.getConnectDaysOfWeek(), Calendar.DAY_OF_WEEK, "calendarConnectDaysOfWeek",
					Calendar.SUNDAY, Calendar.SATURDAY);
			checkStartTimes(tcPolicy.getConnectHours(), Calendar.HOUR_OF_DAY, "calendarConnectHours", 0, 23);
			checkStartTimes(tcPolicy.getConnectMinutes(), Calendar.MINUTE, "calendarConnectMinutes", 0, 59);
		}

		policy = tcPolicy;
		generation++;
		timer = new Timer("MicroBroker TCManager - " + policy.getName(), isDaemon);
		started = true;
		mode = MODE_POLICY;
		retryInterval = policy.getConnectionRetryInterval();
		retryDuration = policy.getConnectionRetryDuration();
		idleTimeout = policy.getIdleTimeout();
		connected = false;
		volume = totalNumberOfOutboundMessages;
		priority = highestMessagePriority;
		windowOpen = false;
		windowEnd = -1;
		messageTriggered = false;
		delayTriggered = false;
		state = new TCState(TCState.LEVEL_DISCONNECTED, retryInterval, retryDuration);

		long now = System.currentTimeMillis();
		if (TCPolicy.TYPE_CALENDAR == policy.getType())
		{
			// open the window now if the latest start time is less than a window ago
			long last = findStartTime(now, false);
			if ((-1 != last) && (now < last + getWindowLength()))
			{
				openWindow(last);
			}
			scheduleNextWindow(now);
		}
		else if (TCPolicy.TYPE_TARIFF_BASED == policy.getType())
		{
			openWindow(now);
			long period = policy.getConnectionFrequency() * MINUTE;
			if (period > 0)
			{
				timer.scheduleAtFixedRate(new TimerEvent(EVENT_WINDOW_START, generation), period, period);
			}
		}
		updateMessageTriggers();
		return changeState(computeLevel(false));
	}

	/**
	 * Stop running the policy and its timers. Does nothing when not started.
	 */
	public synchronized void stop()
	{
		if (started)
		{
			started = false;
			generation++;
			timer.cancel();
			timer = null;
			idleTask = null;
			durationTask = null;
			delayTask = null;
			state = new TCState(TCState.LEVEL_DISCONNECTED, retryInterval, retryDuration);
		}
	}

	/**
	 * The outbound connection is up.
	 */
	public synchronized void notifyConnected() throws TCException
	{
		checkStarted();
		connected = true;
		restartIdleTimer(false);
	}

	/**
	 * The outbound connection is down. A connection kept at level 1 is then at level 0, which the
	 * handler is told.
	 */
	public void notifyDisconnected() throws TCException
	{
		boolean lost;
		int eventGeneration;
		synchronized (this)
		{
			checkStarted();
			connected = false;
			idleTask = cancel(idleTask);
			lost = (TCState.LEVEL_CONNECTED == state.getLevel());
			eventGeneration = generation;
		}
		if (lost)
		{
			fire(EVENT_CONNECTION_LOST, System.currentTimeMillis(), eventGeneration);
		}
	}

	/**
	 * The outbound connection was lost; handled as notifyDisconnected.
	 */
	public void notifyDisconnectedAbnormally() throws TCException
	{
		notifyDisconnected();
	}

	/**
	 * A message came in on the connection, so it is not idle.
	 */
	public synchronized void notifyInboundMessageReceived() throws TCException
	{
		checkStarted();
		restartIdleTimer(false);
	}

	/**
	 * More outbound messages are waiting.
	 * @param totalNumberOfOutboundMessages messages waiting to be sent
	 * @param highestMessagePriority highest priority among them (-1 none, -2 no messages)
	 * @return the new state
	 */
	public synchronized TCState notifyOutboundMessageAvailable(long totalNumberOfOutboundMessages, int highestMessagePriority)
		throws TCException
	{
		checkStarted();
		volume = totalNumberOfOutboundMessages;
		priority = highestMessagePriority;
		updateMessageTriggers();
		return changeState(computeLevel(true));
	}

	/**
	 * An outbound message was sent, so the connection is not idle.
	 * @param totalNumberOfOutboundMessages messages still waiting to be sent
	 * @param highestMessagePriority highest priority among them (-1 none, -2 no messages)
	 * @return the new state
	 */
	public synchronized TCState notifyOutboundMessageSent(long totalNumberOfOutboundMessages, int highestMessagePriority)
		throws TCException
	{
		checkStarted();
		volume = totalNumberOfOutboundMessages;
		priority = highestMessagePriority;
		restartIdleTimer(false);
		updateMessageTriggers();
		return changeState(computeLevel(true));
	}

	/**
	 * Hand the level back to the policy, with its retry settings and idle timeout.
	 * @return the new state
	 */
	public synchronized TCState transmitAsPolicy() throws TCException
	{
		checkTransmissionControlStarted();
		mode = MODE_POLICY;
		retryInterval = policy.getConnectionRetryInterval();
		retryDuration = policy.getConnectionRetryDuration();
		idleTimeout = policy.getIdleTimeout();
		handler.handlePolicyConnectionRetryInterval();
		handler.handlePolicyConnectionRetryDuration();
		TCState result = changeState(computeLevel(false));
		restartIdleTimer(false);
		return result;
	}

	/**
	 * Connect and send, with the policy's retry settings and idle timeout, until transmitStop,
	 * transmitAsPolicy or the idle timeout.
	 * @return the new state
	 */
	public synchronized TCState transmitStart() throws TCException
	{
		checkTransmissionControlStarted();
		return transmitStart(policy.getConnectionRetryInterval(), policy.getConnectionRetryDuration(),
				policy.getIdleTimeout(), false);
	}

	/**
	 * Connect and send with the given retry settings, until transmitStop, transmitAsPolicy or the
	 * given idle timeout.
	 * @param newRetryInterval seconds, -1 never retry, 0 retry at once
	 * @param newRetryDuration minutes, -2 for ever
	 * @param newIdleTimeout seconds, -1 never
	 * @return the new state
	 */
	public synchronized TCState transmitStart(int newRetryInterval, int newRetryDuration, int newIdleTimeout)
		throws TCException
	{
		return transmitStart(newRetryInterval, newRetryDuration, newIdleTimeout, true);
	}

	private TCState transmitStart(int newRetryInterval, int newRetryDuration, int newIdleTimeout, boolean override)
		throws TCException
	{
		checkTransmissionControlStarted();
		mode = MODE_TRANSMIT;
		retryInterval = newRetryInterval;
		retryDuration = newRetryDuration;
		idleTimeout = newIdleTimeout;
		if (override)
		{
			handler.handleManualOverrideConnectionRetryInterval();
			handler.handleManualOverrideConnectionRetryDuration();
		}
		else
		{
			handler.handlePolicyConnectionRetryInterval();
			handler.handlePolicyConnectionRetryDuration();
		}
		TCState result = changeState(TCState.LEVEL_TRANSMITTING);
		restartIdleTimer(false);
		return result;
	}

	/**
	 * Disconnect now and stay disconnected until transmitStart or transmitAsPolicy.
	 * @return the new state
	 */
	public synchronized TCState transmitStop() throws TCException
	{
		checkTransmissionControlStarted();
		mode = MODE_STOP;
		return changeState(TCState.LEVEL_DISCONNECTED);
	}

	/**
	 * Runs a timer event, or the loss of a connection kept at level 1, holding the handler's
	 * monitor and then this manager's, and passes a changed state to the handler.
	 */
	private void fire(int event, long scheduledTime, int eventGeneration)
	{
		try
		{
			synchronized (handler)
			{
				TCState newState = null;
				synchronized (this)
				{
					if (!started || (eventGeneration != generation))
					{
						return;
					}
					TCState oldState = state;
					handleEvent(event, scheduledTime);
					if ((oldState.getLevel() != state.getLevel()) || !oldState.retryEquals(state))
					{
						newState = state;
					}
				}
				if (null != newState)
				{
					handler.handleTimerEvent(newState);
				}
			}
		}
		catch (RuntimeException e)
		{
			log.ffdc(e, false);
			handler.handleTimerException(new TCException(TCException.INTERNAL_ERROR, e));
		}
	}

	private void handleEvent(int event, long scheduledTime)
	{
		if (null != trace)
		{
			trace.traceThreeArgs((byte) 8, this, (short) 17250, policy.getName(), new Integer(event),
					state.getLevelAsString());
		}
		switch (event)
		{
		case EVENT_IDLE:
			idleTask = null;
			if ((TCState.LEVEL_TRANSMITTING == state.getLevel()) && (volume > 0))
			{
				// still sending; look again later
				restartIdleTimer(true);
				return;
			}
			if (MODE_TRANSMIT == mode)
			{
				// the transmitStart is over; the policy decides again
				mode = MODE_POLICY;
				retryInterval = policy.getConnectionRetryInterval();
				retryDuration = policy.getConnectionRetryDuration();
				idleTimeout = policy.getIdleTimeout();
				handler.handlePolicyConnectionRetryInterval();
				handler.handlePolicyConnectionRetryDuration();
			}
			else
			{
				endPeriod();
			}
			changeState(computeLevel(false));
			restartIdleTimer(false);
			break;
		case EVENT_DURATION_END:
			durationTask = null;
			endPeriod();
			changeState(computeLevel(false));
			break;
		case EVENT_WINDOW_START:
			if (TCPolicy.TYPE_CALENDAR == policy.getType())
			{
				openWindow(scheduledTime);
				scheduleNextWindow(scheduledTime);
			}
			else
			{
				openWindow(System.currentTimeMillis());
			}
			changeState(computeLevel(true));
			break;
		case EVENT_DELAY_END:
			delayTask = null;
			delayTriggered = (volume > 0);
			changeState(computeLevel(true));
			break;
		case EVENT_CONNECTION_LOST:
			if (!connected && (TCState.LEVEL_CONNECTED == state.getLevel()))
			{
				changeState(TCState.LEVEL_DISCONNECTED);
			}
			break;
		}
	}

	/**
	 * The calendar window or tariff period, and any connection the messages called for, are
	 * over.
	 */
	private void endPeriod()
	{
		windowOpen = false;
		windowEnd = -1;
		messageTriggered = false;
		delayTriggered = false;
	}

	/**
	 * @param soft true to keep a connection at level 1 when it is no longer to send
	 * @return the level the commands and the policy call for now
	 */
	private int computeLevel(boolean soft)
	{
		boolean transmit;
		if (MODE_STOP == mode)
		{
			transmit = false;
		}
		else if (MODE_TRANSMIT == mode)
		{
			transmit = true;
		}
		else
		{
			switch (policy.getType())
			{
			case TCPolicy.TYPE_ALWAYS_CONNECTED:
				transmit = true;
				break;
			case TCPolicy.TYPE_CALENDAR:
				transmit = windowOpen || messageTriggered;
				break;
			case TCPolicy.TYPE_MESSAGE_BASED:
				transmit = messageTriggered || delayTriggered;
				break;
			case TCPolicy.TYPE_TARIFF_BASED:
				transmit = windowOpen;
				break;
			default:
				transmit = false;
			}
		}
		if (transmit)
		{
			return TCState.LEVEL_TRANSMITTING;
		}
		if (soft && connected && (TCState.LEVEL_DISCONNECTED != state.getLevel()))
		{
			return TCState.LEVEL_CONNECTED;
		}
		return TCState.LEVEL_DISCONNECTED;
	}

	/**
	 * Make the state with the given level and the retry settings in force, and start or stop the
	 * connection's timers.
	 * @return the new state
	 */
	private TCState changeState(int level)
	{
		TCState oldState = state;
		state = new TCState(level, retryInterval, retryDuration);
		if ((null != trace) && ((oldState.getLevel() != level) || !oldState.retryEquals(state)))
		{
			trace.traceFourArgs((byte) 8, this, (short) 17251, policy.getName(), MODE_NAMES[mode],
					oldState.toString(), state.toString());
		}
		if (((TCState.LEVEL_DISCONNECTED == oldState.getLevel()) || (windowOpen && (null == durationTask)))
				&& (TCState.LEVEL_DISCONNECTED != level) && (MODE_POLICY == mode))
		{
			// a connection period starts, or an open window is handed back to the policy
			if (windowOpen && (-1 != windowEnd))
			{
				startDurationTimer(windowEnd);
			}
			else if (policy.getMaximumConnectionDuration() >= 0)
			{
				startDurationTimer(System.currentTimeMillis() + policy.getMaximumConnectionDuration() * SECOND);
			}
		}
		if (TCState.LEVEL_DISCONNECTED == level)
		{
			idleTask = cancel(idleTask);
			durationTask = cancel(durationTask);
		}
		return state;
	}

	/**
	 * Track the watermarks (calendar and message based) and the connection delay (message
	 * based).
	 */
	private void updateMessageTriggers()
	{
		int type = policy.getType();
		if ((TCPolicy.TYPE_CALENDAR != type) && (TCPolicy.TYPE_MESSAGE_BASED != type))
		{
			return;
		}
		boolean volumeUsed = !((0 == policy.getMessageVolumeHighWatermark()) && (0 == policy.getMessageVolumeLowWatermark()));
		boolean priorityUsed = !((0 == policy.getMessagePriorityHighWatermark()) && (0 == policy.getMessagePriorityLowWatermark()));
		if ((volumeUsed && (volume >= policy.getMessageVolumeHighWatermark()))
				|| (priorityUsed && (priority >= policy.getMessagePriorityHighWatermark())))
		{
			messageTriggered = true;
		}
		else if ((!volumeUsed || (volume <= policy.getMessageVolumeLowWatermark()))
				&& (!priorityUsed || (priority <= policy.getMessagePriorityLowWatermark())))
		{
			messageTriggered = false;
		}

		if (TCPolicy.TYPE_MESSAGE_BASED == type)
		{
			if (volume <= 0)
			{
				delayTask = cancel(delayTask);
				delayTriggered = false;
			}
			else if ((null == delayTask) && !delayTriggered && (policy.getConnectionDelay() >= 0))
			{
				delayTask = new TimerEvent(EVENT_DELAY_END, generation);
				timer.schedule(delayTask, policy.getConnectionDelay() * MINUTE);
			}
		}
	}

	/**
	 * Open a calendar window or tariff period that started at the given time.
	 */
	private void openWindow(long start)
	{
		windowOpen = true;
		long length = getWindowLength();
		windowEnd = (policy.getMaximumConnectionDuration() >= 0) ? start + length : -1;
		if ((TCState.LEVEL_DISCONNECTED != state.getLevel()) && (-1 != windowEnd) && (MODE_POLICY == mode))
		{
			// already connected: the connection now lasts to the end of this window
			startDurationTimer(windowEnd);
		}
	}

	/**
	 * @return the maximum connection duration in milliseconds; with no maximum, a calendar
	 * window is open for its start minute
	 */
	private long getWindowLength()
	{
		int max = policy.getMaximumConnectionDuration();
		return (max >= 0) ? max * SECOND : MINUTE;
	}

	private void scheduleNextWindow(long after)
	{
		long next = findStartTime(after, true);
		if (-1 != next)
		{
			timer.schedule(new TimerEvent(EVENT_WINDOW_START, generation), new Date(next));
		}
	}

	private void startDurationTimer(long end)
	{
		durationTask = cancel(durationTask);
		durationTask = new TimerEvent(EVENT_DURATION_END, generation);
		timer.schedule(durationTask, new Date(end));
	}

	/**
	 * Start the idle timeout again, if connected at level 1 or 2 with a timeout set.
	 * @param busy the connection is still sending: look again in a second at the soonest
	 */
	private void restartIdleTimer(boolean busy)
	{
		idleTask = cancel(idleTask);
		if (connected && (idleTimeout >= 0) && (TCState.LEVEL_DISCONNECTED != state.getLevel()))
		{
			long delay = idleTimeout * SECOND;
			if (busy && (delay < SECOND))
			{
				delay = SECOND;
			}
			idleTask = new TimerEvent(EVENT_IDLE, generation);
			timer.schedule(idleTask, delay);
		}
	}

	private static TimerTask cancel(TimerTask task)
	{
		if (null != task)
		{
			task.cancel();
		}
		return null;
	}

	/**
	 * Find a start time of the calendar policy: the latest one at or before the given time, or
	 * the first one after it. Start times are whole minutes whose day of the week, hour and
	 * minute are in the policy's lists.
	 * @param time
	 * @param forward
	 * @return the start time, or -1 if none in eight days
	 */
	private long findStartTime(long time, boolean forward)
	{
		int[] days = policy.getConnectDaysOfWeek();
		int[] hours = policy.getConnectHours();
		int[] minutes = policy.getConnectMinutes();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int step = forward ? 1 : -1;
		if (forward)
		{
			c.add(Calendar.MINUTE, 1);
		}
		for (int i = 0; i <= 8 * 24 * 60; i++)
		{
			if (contains(days, c.get(Calendar.DAY_OF_WEEK)) && contains(hours, c.get(Calendar.HOUR_OF_DAY))
					&& contains(minutes, c.get(Calendar.MINUTE)))
			{
				return c.getTimeInMillis();
			}
			c.add(Calendar.MINUTE, step);
		}
		return -1;
	}

	private static boolean contains(int[] values, int value)
	{
		if (ANY == values[0])
		{
			return true;
		}
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A calendar list must hold values from min to max, or start with -1 for any.
	 * @param field the java.util.Calendar field the list is for
	 */
	private static void checkStartTimes(int[] values, int field, String name, int min, int max) throws TCException
	{
		if (null == values)
		{
			throw new ConnectionStartTimeParameterNullException(field);
		}
		if (0 == values.length)
		{
			throw new ConnectionStartTimeParameterEmptyException(field);
		}
		StringBuffer array = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				array.append(',');
			}
			array.append(values[i]);
		}
		for (int i = 0; i < values.length; i++)
		{
			int value = values[i];
			if (ANY == value)
			{
				if (0 != i)
				{
					throw new ConnectionStartTimeParameterAllNotFirstException("ALL", name, i, array.toString());
				}
			}
			else if (value < 0)
			{
				throw new ConnectionStartTimeParameterNegativeException(value, name, i, array.toString());
			}
			else if (value < min)
			{
				throw new ConnectionStartTimeParameterTooLowException(value, name, i, array.toString(), min);
			}
			else if (value > max)
			{
				throw new ConnectionStartTimeParameterTooHighException(value, name, i, array.toString(), max);
			}
		}
	}

	private void checkStarted() throws TCException
	{
		if (!started)
		{
			throw new ObjectNotStartedException();
		}
	}

	private void checkTransmissionControlStarted() throws TCException
	{
		if (!started)
		{
			throw new TransmissionControlNotStartedException();
		}
	}

	/**
	 * Write the manager's state as an XML element.
	 */
	public synchronized void writeStateSnapshot(Writer stream, int indentLevel, String indentString)
		throws IOException
	{
		StringBuffer indent = new StringBuffer();
		for (int i = 0; i < indentLevel; i++)
		{
			indent.append(indentString);
		}
		String inner = indent.toString() + indentString;
		stream.write(indent + "<transmission-control-manager>\n");
		writeItem(stream, inner, "isStarted", String.valueOf(started));
		writeItem(stream, inner, "policy", (null == policy) ? "" : policy.getName());
		writeItem(stream, inner, "mode", MODE_NAMES[mode]);
		writeItem(stream, inner, "state", state.toString());
		writeItem(stream, inner, "idleTimeout", String.valueOf(idleTimeout));
		writeItem(stream, inner, "connected", String.valueOf(connected));
		writeItem(stream, inner, "outboundMessages", String.valueOf(volume));
		writeItem(stream, inner, "highestMessagePriority", String.valueOf(priority));
		writeItem(stream, inner, "windowOpen", String.valueOf(windowOpen));
		writeItem(stream, inner, "messageTriggered", String.valueOf(messageTriggered));
		writeItem(stream, inner, "delayTriggered", String.valueOf(delayTriggered));
		stream.write(indent + "</transmission-control-manager>\n");
	}

	private static void writeItem(Writer stream, String indent, String name, String value) throws IOException
	{
		stream.write(indent + "<" + name + ">" + value + "</" + name + ">\n");
	}
}
