/*
 * Drives a TCManager with calendar, message-based and manual policies and checks the level in each
 * TCState it returns. The callback only records timer events in a blocking queue, so tests that
 * wait for a window end or an idle timeout poll that queue for up to five seconds. As the
 * assertion messages read them, 0 is not connected and 1 is connected but not sending, while 2 is
 * what an open window or transmitStart gives. Each test stops the manager afterwards, and
 * startLevel stops it after every start so each policy is judged on its own.
 */
package com.ibm.micro.internal.tc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterAllNotFirstException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterEmptyException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterTooHighException;
import com.ibm.micro.internal.transmissionControl.exceptions.ConnectionStartTimeParameterTooLowException;

/**
 * Rules of the transmission control engine: calendar windows, watermarks, transmit commands and
 * the timers that end a connection.
 */
class TCManagerTest {

	/**
	 * Filled on the timer's thread and drained by the test thread; poll with a timeout blocks
	 * until a state arrives or the time runs out.
	 */
	private final BlockingQueue<TCState> timerStates = new LinkedBlockingQueue<TCState>();

	private final TCManager tc = new TCManager(null, null, new TCCallbackHandler() {
		public void handleManualOverrideConnectionRetryDuration() {
		}
		public void handleManualOverrideConnectionRetryInterval() {
		}
		public void handlePolicyConnectionRetryDuration() {
		}
		public void handlePolicyConnectionRetryInterval() {
		}
		public boolean handleTimerEvent(TCState tcState) {
			timerStates.add(tcState);
			return true;
		}
		public void handleTimerException(TCException e) {
		}
	}, true);

	@AfterEach
	void stop() {
		tc.stop();
	}

	/**
	 * Fixes every createCalendar argument except the day, hour and minute lists and the maximum
	 * duration, which the assertion messages read in seconds.
	 */
	private static TCPolicy calendar(int[] days, int[] hours, int[] minutes, int maxDuration) {
		return TCPolicy.createCalendar(30, -2, days, hours, minutes, maxDuration, -1, 0, 0, 0, 0);
	}

	private int startLevel(TCPolicy policy) throws TCException {
		int level = tc.start(policy, 0, -2).getLevel();
		tc.stop();
		return level;
	}

	@Test
	void calendarWindowIsOpenFromAStartTimeForTheMaximumDuration() throws Exception {
		Calendar now = Calendar.getInstance();
		// Waiting into the next minute keeps the second at 56 or less, so length stays under 60
		// and the minute read here is still current when start runs.
		if (now.get(Calendar.SECOND) >= 57) {
			Thread.sleep(4000);
			now = Calendar.getInstance();
		}
		Calendar before = (Calendar) now.clone();
		before.add(Calendar.MINUTE, -2);
		int[] any = { -1 };
		int[] hour = { before.get(Calendar.HOUR_OF_DAY) };
		int[] minute = { before.get(Calendar.MINUTE) };
		// The window started two minutes ago: 600 seconds keeps it open, while 60 seconds closed
		// it a minute ago.
		assertEquals(2, startLevel(calendar(any, hour, minute, 600)), "started 2 minutes ago for 10 minutes");
		assertEquals(0, startLevel(calendar(any, hour, minute, 60)), "started 2 minutes ago for 1 minute");

		Calendar tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Any hour and minute on today's weekday is open, and tomorrow's weekday is not; -1 sets
		// no maximum duration.
		assertEquals(2, startLevel(calendar(new int[] { now.get(Calendar.DAY_OF_WEEK) }, any, any, -1)), "any minute today");
		assertEquals(0, startLevel(calendar(new int[] { tomorrow.get(Calendar.DAY_OF_WEEK) }, any, any, -1)), "any minute tomorrow");

		// a window that ends in a second or two: the timer takes the level back to 0
		int length = now.get(Calendar.SECOND) + 2;
		// At 10:15:40, for example, the window starts at 10:15:00 and lasts 42 seconds, so it ends
		// two seconds from now, when the timer reports level 0.
		TCState first = tc.start(calendar(any, new int[] { now.get(Calendar.HOUR_OF_DAY) },
				new int[] { now.get(Calendar.MINUTE) }, length), 0, -2);
		assertEquals(2, first.getLevel());
		TCState end = timerStates.poll(5, TimeUnit.SECONDS);
		assertNotNull(end, "window end");
		assertEquals(0, end.getLevel());
	}

	@Test
	void aWindowHandedBackToThePolicyStillEndsAtTheMaximumDuration() throws Exception {
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.SECOND) >= 57) {
			Thread.sleep(4000);
			now = Calendar.getInstance();
		}
		int[] any = { -1 };
		int length = now.get(Calendar.SECOND) + 2;
		assertEquals(2, tc.start(calendar(any, new int[] { now.get(Calendar.HOUR_OF_DAY) },
				new int[] { now.get(Calendar.MINUTE) }, length), 0, -2).getLevel());
		// Stop, start, then hand back to the policy: its window is still open, so the level stays
		// 2, and its timer still ends the window at the maximum duration.
		assertEquals(0, tc.transmitStop().getLevel());
		assertEquals(2, tc.transmitStart().getLevel());
		assertEquals(2, tc.transmitAsPolicy().getLevel(), "the window is still open");
		TCState end = timerStates.poll(5, TimeUnit.SECONDS);
		assertNotNull(end, "window end");
		assertEquals(0, end.getLevel());
	}

	@Test
	void calendarListsAreChecked() {
		int[] any = { -1 };
		// -1 must come first in a list, day 0 is below the range, minute 60 is above it, and an
		// empty hours list is refused.
		assertThrows(ConnectionStartTimeParameterAllNotFirstException.class,
				() -> tc.start(calendar(any, new int[] { 7, -1 }, any, 60), 0, -2));
		assertThrows(ConnectionStartTimeParameterTooLowException.class,
				() -> tc.start(calendar(new int[] { 0 }, any, any, 60), 0, -2));
		assertThrows(ConnectionStartTimeParameterTooHighException.class,
				() -> tc.start(calendar(any, any, new int[] { 60 }, 60), 0, -2));
		assertThrows(ConnectionStartTimeParameterEmptyException.class,
				() -> tc.start(calendar(any, new int[0], any, 60), 0, -2));
	}

	@Test
	void messagesConnectAtAHighWatermarkAndStopSendingAtTheLowOnes() throws Exception {
		// priority 9 high, 4 low; volume 10 high, 2 low
		assertEquals(0, tc.start(TCPolicy.createMessageBased(30, -2, 60, -1, -1, 9, 4, 10, 2), 5, 3).getLevel());
		// Traced as (volume, priority): the start values (5, 3) and then (9, 8) reach neither high
		// mark of 10 or 9, while a volume of 10 does.
		assertEquals(0, tc.notifyOutboundMessageAvailable(9, 8).getLevel());
		assertEquals(2, tc.notifyOutboundMessageAvailable(10, 8).getLevel());
		tc.notifyConnected();
		// Sending goes on while either value is above its low mark: at (2, 5) the volume is at its
		// low of 2 but priority 5 is above 4, and at (2, 4) both are at their lows, so the level
		// drops to 1.
		assertEquals(2, tc.notifyOutboundMessageSent(3, 8).getLevel());
		assertEquals(2, tc.notifyOutboundMessageSent(2, 5).getLevel());
		assertEquals(1, tc.notifyOutboundMessageSent(2, 4).getLevel(), "connected, not sending");
		// Priority 9 reaches the high mark again and sending resumes.
		assertEquals(2, tc.notifyOutboundMessageAvailable(3, 9).getLevel());
		tc.notifyDisconnected();
		// After notifyDisconnected the level is 0.
		assertEquals(0, tc.notifyOutboundMessageSent(0, -2).getLevel(), "not connected");
	}

	@Test
	void transmitCommandsOverrideThePolicyUntilIdle() throws Exception {
		assertEquals(0, tc.start(TCPolicy.createManual(0, -2), 0, -2).getLevel());
		assertEquals(2, tc.transmitStart().getLevel());
		assertEquals(0, tc.transmitStop().getLevel());
		// Retry interval 5 comes from this transmitStart call; once connected, the idle timer
		// hands control back to the manual policy, with level 0 and the policy's retry interval of
		// 0.
		TCState s = tc.transmitStart(5, 10, 1);
		assertEquals(2, s.getLevel());
		assertEquals(5, s.getRetryInterval());
		tc.notifyConnected();
		TCState idle = timerStates.poll(5, TimeUnit.SECONDS);
		assertNotNull(idle, "idle timeout");
		assertEquals(0, idle.getLevel(), "back to the manual policy");
		assertEquals(0, idle.getRetryInterval(), "policy retry interval");
	}
}
