/*
 * Builds a calendar-driven connection policy definition whose settings live as strings in
 * inherited properties, read and written through getProperty/setProperty and
 * getStringArrayProperty/setStringArrayProperty. Each setter first runs the matching
 * AttributeValidator check and then stores the value as a string; each getter parses it back with
 * Integer.valueOf. Four configureAs methods apply preset bundles of constants through these
 * setters, and the no-argument constructor applies the nighttime preset. The high/low watermark
 * pairs relate two values, so they are checked only in validate(), before the inherited validation
 * runs.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.CalendarConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class CalendarConnectionPolicyDefinitionImpl extends ConnectionPolicyDefinitionImpl implements CalendarConnectionPolicyDefinition {

	public static final String POLICY_NAME = "CalendarConnectionPolicyDefinition";
	
	/**
	 * Hourly preset: the only one with a finite idle timeout (60) where the others use -1, and it
	 * pairs connect hours -1 with minute 0.
	 */
	private static final int HOURLY_CONNECTION_RETRY_INTERVAL = 60;
	private static final int HOURLY_CONNECTION_RETRY_DURATION = 60;
	private static final int HOURLY_IDLE_TIMEOUT = 60;
	/**
	 * The priority pair 5 over 4 meets the high-above-low rule checked in validate(), and every
	 * preset uses this same pair.
	 */
	private static final int HOURLY_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	private static final int HOURLY_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	private static final int HOURLY_MESSAGE_VOLUME_HIGH_WATER_MARK = 10; // connect after this many messages are queued up.
	/**
	 * A low of 0 under a high of 10 passes the pair check because 10 > 0.
	 */
	private static final int HOURLY_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	private static final int HOURLY_CONNECT_DAYS_OF_THE_WEEK = -1;
	private static final int HOURLY_CONNECT_HOURS = -1;
	private static final int HOURLY_CONNECT_MINUTES = 0;
	/**
	 * Evaluates to 300 and is passed to setMaximumConnectionDuration, whose parameter is in
	 * seconds.
	 */
	private static final int HOURLY_MAXIMUM_CONNECT_DURATION = 5 * 60; // 5 minutes

	/**
	 * Daily preset: hour 0 and minute 0 on days -1, with a 3600 maximum duration and a volume high
	 * watermark of 100.
	 */
	private static final int DAILY_CONNECTION_RETRY_INTERVAL = 60;
	private static final int DAILY_CONNECTION_RETRY_DURATION = 60;
	private static final int DAILY_IDLE_TIMEOUT = -1;
	private static final int DAILY_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	private static final int DAILY_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	private static final int DAILY_MESSAGE_VOLUME_HIGH_WATER_MARK = 100; // connect after this many messages are queued up.
	private static final int DAILY_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	private static final int DAILY_CONNECT_DAYS_OF_THE_WEEK = -1;
	private static final int DAILY_CONNECT_HOURS = 0;
	private static final int DAILY_CONNECT_MINUTES = 0;
	private static final int DAILY_MAXIMUM_CONNECT_DURATION = 60 * 60; // 1 hour.
	
	/**
	 * Daytime preset starts at hour 7; 7 plus its 12-hour (43200) maximum duration reaches 19, the
	 * nighttime preset's hour.
	 */
	private static final int DAYTIME_CONNECTION_RETRY_INTERVAL = 60;
	private static final int DAYTIME_CONNECTION_RETRY_DURATION = 60;
	private static final int DAYTIME_IDLE_TIMEOUT = -1;
	private static final int DAYTIME_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	private static final int DAYTIME_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	private static final int DAYTIME_MESSAGE_VOLUME_HIGH_WATER_MARK = 50; // connect after this many messages are queued up.
	private static final int DAYTIME_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	private static final int DAYTIME_CONNECT_DAYS_OF_THE_WEEK = -1;
	private static final int DAYTIME_CONNECT_HOURS = 7;
	private static final int DAYTIME_CONNECT_MINUTES = 0;
	private static final int DAYTIME_MAXIMUM_CONNECT_DURATION = 12 * (60 * 60); // 12 hours.
	
	/**
	 * Nighttime preset starts at hour 19; adding its 12-hour maximum duration gives 31, which is
	 * hour 7, the daytime preset's hour.
	 */
	private static final int NIGHT_CONNECTION_RETRY_INTERVAL = 60;
	private static final int NIGHT_CONNECTION_RETRY_DURATION = 60;
	private static final int NIGHT_IDLE_TIMEOUT = -1;
	private static final int NIGHT_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	private static final int NIGHT_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	private static final int NIGHT_MESSAGE_VOLUME_HIGH_WATER_MARK = 50; // connect after this many messages are queued up.
	private static final int NIGHT_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	private static final int NIGHT_CONNECT_DAYS_OF_THE_WEEK = -1;
	private static final int NIGHT_CONNECT_HOURS = 19;
	private static final int NIGHT_CONNECT_MINUTES = 0;
	private static final int NIGHT_MAXIMUM_CONNECT_DURATION = 12 * (60 * 60); // 12 hours.
	
	/**
	 * Starting from the nighttime preset gives a new definition a full set of values, and any
	 * later configureAs call overwrites all eleven of them.
	 */
	public CalendarConnectionPolicyDefinitionImpl() throws AdminException {
		super(POLICY_NAME);
		configureAsNighttime();
	}
	
	/**
	 * Applies no preset, so every value comes from the given properties.
	 */
	public CalendarConnectionPolicyDefinitionImpl(AdminProperties admProp) {
		super(admProp);
	}

	/**
	 * Calls the eleven setters in a fixed order, and each setter validates its value; if one
	 * throws, the properties set before it keep their new values.
	 */
	public void configureAsDaily() throws AdminException {
		setConnectionRetryInterval(DAILY_CONNECTION_RETRY_INTERVAL);
		setConnectionRetryDuration(DAILY_CONNECTION_RETRY_DURATION);
		setIdleTimeout(DAILY_IDLE_TIMEOUT);
		setMessagePriorityHighWatermark(DAILY_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		setMessagePriorityLowWatermark(DAILY_MESSAGE_PRIORITY_LOW_WATER_MARK);
		setMessageVolumeHighWatermark(DAILY_MESSAGE_VOLUME_HIGH_WATER_MARK);
		setMessageVolumeLowWatermark(DAILY_MESSAGE_VOLUME_LOW_WATER_MARK);
		setConnectDaysOfWeek(DAILY_CONNECT_DAYS_OF_THE_WEEK);
		setConnectHours(DAILY_CONNECT_HOURS);
		setConnectMinutes(DAILY_CONNECT_MINUTES);
		setMaximumConnectionDuration(DAILY_MAXIMUM_CONNECT_DURATION);
	}

	/**
	 * Same setter sequence as configureAsDaily, using the daytime constants.
	 */
	public void configureAsDaytime() throws AdminException {
		setConnectionRetryInterval(DAYTIME_CONNECTION_RETRY_INTERVAL);
		setConnectionRetryDuration(DAYTIME_CONNECTION_RETRY_DURATION);
		setIdleTimeout(DAYTIME_IDLE_TIMEOUT);
		setMessagePriorityHighWatermark(DAYTIME_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		setMessagePriorityLowWatermark(DAYTIME_MESSAGE_PRIORITY_LOW_WATER_MARK);
		setMessageVolumeHighWatermark(DAYTIME_MESSAGE_VOLUME_HIGH_WATER_MARK);
		setMessageVolumeLowWatermark(DAYTIME_MESSAGE_VOLUME_LOW_WATER_MARK);
		setConnectDaysOfWeek(DAYTIME_CONNECT_DAYS_OF_THE_WEEK);
		setConnectHours(DAYTIME_CONNECT_HOURS);
		setConnectMinutes(DAYTIME_CONNECT_MINUTES);
		setMaximumConnectionDuration(DAYTIME_MAXIMUM_CONNECT_DURATION);
	}

	/**
	 * Same sequence again; this preset's connect hours of -1 pass the hours check as its sentinel.
	 */
	public void configureAsHourly() throws AdminException {
		setConnectionRetryInterval(HOURLY_CONNECTION_RETRY_INTERVAL);
		setConnectionRetryDuration(HOURLY_CONNECTION_RETRY_DURATION);
		setIdleTimeout(HOURLY_IDLE_TIMEOUT);
		setMessagePriorityHighWatermark(HOURLY_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		setMessagePriorityLowWatermark(HOURLY_MESSAGE_PRIORITY_LOW_WATER_MARK);
		setMessageVolumeHighWatermark(HOURLY_MESSAGE_VOLUME_HIGH_WATER_MARK);
		setMessageVolumeLowWatermark(HOURLY_MESSAGE_VOLUME_LOW_WATER_MARK);
		setConnectDaysOfWeek(HOURLY_CONNECT_DAYS_OF_THE_WEEK);
		setConnectHours(HOURLY_CONNECT_HOURS);
		setConnectMinutes(HOURLY_CONNECT_MINUTES);
		setMaximumConnectionDuration(HOURLY_MAXIMUM_CONNECT_DURATION);
	}

	/**
	 * The default constructor calls this preset, so its values are what a fresh definition
	 * reports.
	 */
	public void configureAsNighttime() throws AdminException {
		setConnectionRetryInterval(NIGHT_CONNECTION_RETRY_INTERVAL);
		setConnectionRetryDuration(NIGHT_CONNECTION_RETRY_DURATION);
		setIdleTimeout(NIGHT_IDLE_TIMEOUT);
		setMessagePriorityHighWatermark(NIGHT_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		setMessagePriorityLowWatermark(NIGHT_MESSAGE_PRIORITY_LOW_WATER_MARK);
		setMessageVolumeHighWatermark(NIGHT_MESSAGE_VOLUME_HIGH_WATER_MARK);
		setMessageVolumeLowWatermark(NIGHT_MESSAGE_VOLUME_LOW_WATER_MARK);
		setConnectDaysOfWeek(NIGHT_CONNECT_DAYS_OF_THE_WEEK);
		setConnectHours(NIGHT_CONNECT_HOURS);
		setConnectMinutes(NIGHT_CONNECT_MINUTES);
		setMaximumConnectionDuration(NIGHT_MAXIMUM_CONNECT_DURATION);
	}
	
	/**
	 * Reads back the string array that setConnectDaysOfWeek stored and parses each entry; a
	 * single-day setting returns a one-element array, e.g. {"-1"} becomes {-1}.
	 */
	public int[] getConnectDaysOfWeek() throws AdminException {
		String[] strAdmProp = getStringArrayProperty("calendarConnectDaysOfWeek");
		int[] intAdmProp = new int[strAdmProp.length];
		for(int i = 0; i < strAdmProp.length; i++) {
			intAdmProp[i] = Integer.valueOf(strAdmProp[i]).intValue();
		}
		return intAdmProp;
	}

	/**
	 * Same conversion for hours; after the nighttime preset it yields {19}.
	 */
	public int[] getConnectHours() throws AdminException {
		String[] strAdmProp = getStringArrayProperty("calendarConnectHours");
		int[] intAdmProp = new int[strAdmProp.length];
		for(int i = 0; i < strAdmProp.length; i++) {
			intAdmProp[i] = Integer.valueOf(strAdmProp[i]).intValue();
		}
		return intAdmProp;
	}

	/**
	 * Same conversion for minutes; every preset stores {0}.
	 */
	public int[] getConnectMinutes() throws AdminException {
		String[] strAdmProp = getStringArrayProperty("calendarConnectMinutes");
		int[] intAdmProp = new int[strAdmProp.length];
		for(int i = 0; i < strAdmProp.length; i++) {
			intAdmProp[i] = Integer.valueOf(strAdmProp[i]).intValue();
		}
		return intAdmProp;
	}
	
	/**
	 * Parses the string written by setIdleTimeout; e.g. the daily preset gives -1.
	 */
	public int getIdleTimeout() throws AdminException {
		return Integer.valueOf(getProperty("idleTimeout")).intValue();
	}
	
	/**
	 * The watermark getters feed validate(), and each one parses what its matching setter stored.
	 */
	public int getMessagePriorityHighWatermark() throws AdminException {
		return Integer.valueOf(getProperty("messagePriorityHighWaterMark")).intValue();
	}
	
	public int getMessagePriorityLowWatermark() throws AdminException{
		return Integer.valueOf(getProperty("messagePriorityLowWaterMark")).intValue();
	}
	
	public int getMessageVolumeHighWatermark() throws AdminException{
		return Integer.valueOf(getProperty("messageVolumeHighWaterMark")).intValue();
	}
	
	public int getMessageVolumeLowWatermark() throws AdminException{
		return Integer.valueOf(getProperty("messageVolumeLowWaterMark")).intValue();
	}
	
	/**
	 * Validates through the one-element wrapper, then stores a one-element array, replacing any
	 * earlier multi-day setting.
	 */
	public void setConnectDaysOfWeek(int dayOfWeek) throws AdminException {
		AttributeValidator.validateDaysOfWeek(dayOfWeek);
		String[] strDaysOfWeek = new String[1];
		strDaysOfWeek[0] = String.valueOf(dayOfWeek);
		setStringArrayProperty("calendarConnectDaysOfWeek", strDaysOfWeek);		
	} 
	
	/**
	 * Validation runs first, so a null array throws AdminException before daysOfWeek.length is
	 * read; an empty array is accepted and stored as an empty list.
	 */
	public void setConnectDaysOfWeek(int[] daysOfWeek) throws AdminException {
		AttributeValidator.validateDaysOfWeek(daysOfWeek);
		String[] strDaysOfWeek = new String[daysOfWeek.length];
		for(int i = 0; i < daysOfWeek.length; i++) {
			strDaysOfWeek[i] = String.valueOf(daysOfWeek[i]);
		}
		setStringArrayProperty("calendarConnectDaysOfWeek", strDaysOfWeek);		
	} 
	
	/**
	 * Stores a single hour as a one-element array under the same key the array form uses.
	 */
	public void setConnectHours(int hour) throws AdminException {
		AttributeValidator.validateConnectHours(hour);
		String[] strHours = new String[1];
		strHours[0] = String.valueOf(hour);
		setStringArrayProperty("calendarConnectHours", strHours);		
	}
	
	/**
	 * A null array throws during validation before its length is read; the hours are stored in
	 * input order.
	 */
	public void setConnectHours(int[] hours) throws AdminException {
		AttributeValidator.validateConnectHours(hours);
		String[] strHours = new String[hours.length];
		for(int i = 0; i < hours.length; i++) {
			strHours[i] = String.valueOf(hours[i]);
		}
		setStringArrayProperty("calendarConnectHours", strHours);		
	}
	
	public void setConnectMinutes(int minute) throws AdminException {
		AttributeValidator.validateConnectMinutes(minute);
		String[] strMinutes = new String[1];
		strMinutes[0] = String.valueOf(minute);
		setStringArrayProperty("calendarConnectMinutes", strMinutes);		
	}
	
	/**
	 * Same flow as setConnectHours, for minutes of -1 or 0 through 59.
	 */
	public void setConnectMinutes(int[] minutes) throws AdminException {
		AttributeValidator.validateConnectMinutes(minutes);
		String[] strMinutes = new String[minutes.length];
		for(int i = 0; i < minutes.length; i++) {
			strMinutes[i] = String.valueOf(minutes[i]);
		}
		setStringArrayProperty("calendarConnectMinutes", strMinutes);		
	}
	
	/**
	 * Performs a range check only (-1 or non-negative) and stores the value as a decimal string.
	 */
	public void setIdleTimeout(int seconds) throws AdminException {
		AttributeValidator.validateIdleTimeout(seconds);
		setProperty("idleTimeout", String.valueOf(seconds));
	}
	
	/**
	 * Checks only this value's range (0–9, -1 or -2); the comparison with the low watermark is
	 * left to validate(), so the two can be set in either order.
	 */
	public void setMessagePriorityHighWatermark(int highWaterMark) throws AdminException {
		AttributeValidator.validateMessagePriority(highWaterMark);
		setProperty("messagePriorityHighWaterMark", String.valueOf(highWaterMark));
	}
	
	public void setMessagePriorityLowWatermark(int lowWaterMark) throws AdminException {
		AttributeValidator.validateMessagePriority(lowWaterMark);
		setProperty("messagePriorityLowWaterMark", String.valueOf(lowWaterMark));	
	}
	
	/**
	 * Any non-negative volume passes here; e.g. high 10 with low 20 is stored and is rejected only
	 * by validate().
	 */
	public void setMessageVolumeHighWatermark(int highWaterMark) throws AdminException {
		AttributeValidator.validateMessageVolume(highWaterMark);
		setProperty("messageVolumeHighWaterMark", String.valueOf(highWaterMark));
	}
	
	public void setMessageVolumeLowWatermark(int lowWaterMark) throws AdminException {
		AttributeValidator.validateMessageVolume(lowWaterMark);
		setProperty("messageVolumeLowWaterMark", String.valueOf(lowWaterMark));
	}
	
	/**
	 * Reads the four watermarks back from the properties; if a pair fails, the throw comes before
	 * super.validate(), so no AdminRequest is returned.
	 */
	public AdminRequest validate() throws AdminException {
		
		// Validate attributes that need to be considered together.
		AttributeValidator.validateMessageBasedAttributes(getMessagePriorityHighWatermark(), getMessagePriorityLowWatermark(), getMessageVolumeHighWatermark(), getMessageVolumeLowWatermark());
		
		// Now let super class validation occur.
		return super.validate();
	}
	
	/**
	 * Accepts -1 or any non-negative number of seconds; the presets pass 300, 3600 and 43200.
	 */
	public void setMaximumConnectionDuration(int seconds) throws AdminException {
		AttributeValidator.validateMaximumConnectionDuration(seconds);
		setProperty("maximumConnectionDuration", String.valueOf(seconds));
	}
	
	/**
	 * Parses the stored string; after the default constructor it returns 43200.
	 */
	public int getMaximumConnectionDuration() throws AdminException {
		return Integer.valueOf(getProperty("maximumConnectionDuration")).intValue();
	}
	
}
