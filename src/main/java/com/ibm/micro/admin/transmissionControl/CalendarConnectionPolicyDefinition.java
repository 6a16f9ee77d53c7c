/*
 * Declares the Calendar connection policy: the days of the week, hours and minutes at which to
 * connect, an idle timeout, a maximum connection duration, and high and low watermarks on message
 * priority and volume. These sit on top of the inherited retry settings. Four configureAs methods
 * apply a named preset. The other methods each get or set one value, and every method may throw
 * AdminException.
 */
package com.ibm.micro.admin.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

/**
 * A connection policy: Calendar.
 */
public interface CalendarConnectionPolicyDefinition extends ConnectionPolicyDefinition {
	/**
	 * Each of the four presets is a single call that configures the policy as a named schedule,
	 * instead of setting days, hours and minutes one by one.
	 */
	public void configureAsDaily() throws AdminException;
	public void configureAsDaytime() throws AdminException;
	public void configureAsHourly() throws AdminException;
	public void configureAsNighttime() throws AdminException;
	public int[] getConnectDaysOfWeek() throws AdminException;
	public int[] getConnectHours() throws AdminException;
	public int[] getConnectMinutes() throws AdminException;
	public int getIdleTimeout() throws AdminException;
	public int getMessagePriorityHighWatermark() throws AdminException;
	public int getMessagePriorityLowWatermark() throws AdminException;
	public int getMessageVolumeHighWatermark() throws AdminException;
	public int getMessageVolumeLowWatermark() throws AdminException;
	/**
	 * Each schedule setter has an int form for one value and an int[] form for several, while the
	 * matching getters always return an int[].
	 */
	public void setConnectDaysOfWeek(int dayOfWeek) throws AdminException;
	public void setConnectDaysOfWeek(int[] daysOfWeek) throws AdminException;
	public void setConnectHours(int hour) throws AdminException;
	public void setConnectHours(int[] hours) throws AdminException;
	public void setConnectMinutes(int minute) throws AdminException;
	public void setConnectMinutes(int[] minutes) throws AdminException;
	/**
	 * By their parameter names, the idle timeout and the maximum connection duration are given in
	 * seconds.
	 */
	public void setIdleTimeout(int seconds) throws AdminException;
	public void setMessagePriorityHighWatermark(int highWaterMark) throws AdminException;
	public void setMessagePriorityLowWatermark(int lowWaterMark) throws AdminException;
	public void setMessageVolumeHighWatermark(int highWaterMark) throws AdminException;
	public void setMessageVolumeLowWatermark(int lowWaterMark) throws AdminException;
	public AdminRequest validate() throws AdminException;
	public void setMaximumConnectionDuration(int seconds) throws AdminException;
	public int getMaximumConnectionDuration() throws AdminException;
}

