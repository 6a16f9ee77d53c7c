/*
 * Static range checks for connection-policy attributes, each throwing AdminException with a
 * message that names the rejected value and the allowed forms. Several checks accept negative
 * sentinel values alongside a non-negative range. The single-value overloads for days, hours and
 * minutes wrap the value in a one-element array and delegate to the array form, so both forms
 * enforce the same rules. validateMessageBasedAttributes checks the high/low watermark pairs
 * together through isValidWatermarkPair, which the calendar policy calls from its validate().
 */
package com.ibm.micro.admin.internal.transmissionControl;

import java.util.Calendar;

import com.ibm.micro.admin.AdminException;

public class AttributeValidator {

	/**
	 * Net effect: -1 and every value of zero or more pass, while any other negative, e.g. -2,
	 * throws.
	 */
	static void validateConnectionRetryInterval(int connRetryInterval) throws AdminException {
		if(connRetryInterval != -1 &&
		connRetryInterval != 0 
		&& connRetryInterval < 0 ) {
			throw new AdminException("Invalid value for Connection Retry Interval: " + connRetryInterval + ". " +
					 "Connection Retry Interval must be one of Constants.CONNECTION_RETRY_NEVER " +
					 " or Constants.CONNECTION_RETRY_IMMEDIATELY or greater than or equal to zero");
		}
	}
	
	/**
	 * Only -2 is accepted among negatives; e.g. -1 throws, while 0 and 3600 pass.
	 */
	static void validateConnectionRetryDuration(int connDuration) throws AdminException {
		if(connDuration != -2
		&& connDuration < 0) {
			throw new AdminException("Invalid value for Connection Duration " + connDuration + ". " +
					 "Connection Retry Duration must be Constants.CONNECTION_RETRY_DURATION_FOREVER " +
					" or greater than or equal to zero");
		}
	}
	
	/**
	 * Accepts -1 and anything from zero up; e.g. -5 throws.
	 */
	static void validateIdleTimeout(int idleTimeout) throws AdminException {
		if(idleTimeout != 0
		&& idleTimeout != -1
		&& idleTimeout < 0) {
			throw new AdminException("Invalid value for Idle Timeout " + idleTimeout + ". " +
					"Idle Timeout must be one of Constants.IDLE_TIMEOUT_IMMEDIATELY " +
					" or Constants.IDLE_TIMEOUT_NEVER or greater than or equal to zero");
		}
	}
	
	/**
	 * Accepts 0 through 9 plus the sentinels -1 and -2; e.g. 10 and -3 throw, while 9 and -2 pass.
	 */
	static void validateMessagePriority(int priority) throws AdminException {
		if(priority != -1
		&& priority != -2
		&& (priority < 0 || priority > 9)) {
			throw new AdminException("Invalid value for priority " + priority + ". " +
					"Priority must always be greater than or equal to zero " +
					"and less than or equal to 9" + " or can be one of the constants: " +
					"Constants.MESSAGE_PRIORITY_NO_PRIORITY or Constants.MESSAGE_PRIORITY_NO_MESSAGES. " );
		}
	}
	
	/**
	 * There is no sentinel here: any negative volume throws, and zero or more passes.
	 */
	static void validateMessageVolume(int volume) throws AdminException {
		if(volume < 0) {
			throw new AdminException("Invalid value for volume " + volume + ". " +
					"Message Volume must always be greater than or equal to zero");
		}
	}
	
	/**
	 * The priority pair is checked first, so when both pairs are bad only the priority error is
	 * reported.
	 */
	static void validateMessageBasedAttributes(int priorityHighWaterMark, int priorityLowWaterMark, int volumeHighWaterMark, int volumeLowWaterMark) throws AdminException {
		if(!isValidWatermarkPair(priorityHighWaterMark, priorityLowWaterMark)) {
			throw new AdminException("Invalid values for highWaterMark and lowWaterMark for message priority, " +
					"Priority High Water Mark = " + priorityHighWaterMark + " and Priority Low Water Mark = " +
					priorityLowWaterMark + ". Priority High Water Mark must be greater than Priority Low Water Mark " +
					"(or they must both be zero).");
		}
		if(!isValidWatermarkPair(volumeHighWaterMark, volumeLowWaterMark)) {
			throw new AdminException("Invalid values for highWaterMark and lowWaterMark for message volume, " +
					"Message Volume High Water Mark = " + volumeHighWaterMark + " and Message Volume Low Water Mark = " +
					volumeLowWaterMark + ". Message Volume High Water Mark must be greater than Message Volume Low Water Mark " +
					"(or they must both be zero).");
		}
	}
	
	/**
	 * High must be strictly above low, or both must be zero: 5/4 passes, 4/4 and 3/5 fail, 0/0
	 * passes. Sentinels compare as plain ints, so high -1 with low -2 passes.
	 */
	private static boolean isValidWatermarkPair(int high, int low) {
		return (high > low || (0 == low && 0 == high));
	}
	
	/**
	 * Accepts -1 and any non-negative value; e.g. -2 throws.
	 */
	static void validateMaximumConnectionDuration(int maxConnDuration) throws AdminException {
		if(maxConnDuration != -1
				&& maxConnDuration < 0) {
				throw new AdminException("Invalid value for Maximum Connection Duration " + maxConnDuration + ". " +
						 "Connection Retry Duration must be " +
						 " Constants.CONNECTION_DURATION_NONE or greater than or equal to zero");
			}
	}
	
	/**
	 * Any non-negative frequency passes, and there is no sentinel.
	 */
	static void validateConnectionFrequency(int connFreq) throws AdminException {
		if(connFreq < 0 ) {
			throw new AdminException("Invalid value for Connection frequency " + connFreq + ". " +
					"Connection frequency must be " +
					" greater than or equal to zero");
		}
	}
	
	/**
	 * Null throws, but an empty array passes because the loop never runs. Each element must be -1
	 * or one of the seven Calendar day constants, SUNDAY = 1 through SATURDAY = 7, so 0 or 8
	 * throws.
	 */
	static void validateDaysOfWeek(int[] dayOfWeek) throws AdminException {
		if(dayOfWeek == null) {
			throw new AdminException("Invalid value for Connect days of the week: null. " +
					"Connect days of the week must be one of Calendar.SUNDAY, " + 
					"Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, " +
					"Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY");
		}	
		for(int i = 0; i < dayOfWeek.length; i++) {
			// -1 is the wild card for any day
			if(dayOfWeek[i] != -1
			&& dayOfWeek[i] != Calendar.MONDAY
			&& dayOfWeek[i] != Calendar.TUESDAY
			&& dayOfWeek[i] != Calendar.WEDNESDAY
			&& dayOfWeek[i] != Calendar.THURSDAY
			&& dayOfWeek[i] != Calendar.FRIDAY
			&& dayOfWeek[i] != Calendar.SATURDAY 
			&& dayOfWeek[i] != Calendar.SUNDAY) {
				throw new AdminException("Invalid value for Connect days of the week " + dayOfWeek[i] + ". " +
						"Connect days of the week must be one of Calendar.SUNDAY, " + 
						"Calendar.MONDAY, Calendar.TUESDAY, " +
						"Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY");
			}	
		}
	}
	
	/**
	 * Wraps the single day so it gets exactly the checks of the array form.
	 */
	static void validateDaysOfWeek(int dayOfWeek) throws AdminException {
		int[] daysOfWeek = new int[1];
		daysOfWeek[0] = dayOfWeek;
		
		validateDaysOfWeek(daysOfWeek);
	}
	
	static void validateConnectHours(int hour) throws AdminException {
		int[] hours = new int[1];
		hours[0] = hour;
		
		validateConnectHours(hours);
	}
	
	/**
	 * Null throws and an empty array passes; each hour must be -1 or 0 through 23, so 24 throws.
	 */
	static void validateConnectHours(int[] hours) throws AdminException {
		if(hours == null) {
			throw new AdminException("Invalid value for Connect hours : null. " +
					"Connect hours must be greater than or equal to 0 and less then or equal to 23");
		}
		for(int i = 0; i < hours.length; i++) {
			if(hours[i] != -1 
			&& (hours[i] < 0 || hours[i] > 23)) {
				throw new AdminException("Invalid value for Connect hours " + hours[i] + ". " +
						"Connect hours must be greater than or equal to 0 and less then or equal to 23");
			}
		}
	}
	
	static void validateConnectMinutes(int minute) throws AdminException {
		int[] minutes = new int[1];
		minutes[0] = minute;
		
		validateConnectMinutes(minutes);
	}
	
	/**
	 * Same pattern as hours with the range 0 through 59; e.g. 60 throws and -1 passes.
	 */
	static void validateConnectMinutes(int[] minutes) throws AdminException {
		if(minutes == null) {
			throw new AdminException("Invalid value for Connect minutes: null. " +
					"Connect minutes must be greater than or equal to 0 and less then or equal to 59");
		}
		for(int i = 0; i < minutes.length; i++) {
			if(minutes[i] != -1
			&& (minutes[i] < 0 || minutes[i] > 59)) {
				throw new AdminException("Invalid value for Connect minutes " + minutes[i] + ". " + 
						"Connect minutes must be greater than or equal to 0 and less then or equal to 59");
			}
		}
	}
	
	/**
	 * Zero is allowed, and only negatives throw.
	 */
	static void validateConnectionDelay(int connectionDelay) throws AdminException {
		if(connectionDelay < 0) {
			throw new AdminException("Invalid value for Connection Delay " + connectionDelay + 
					"Connection Delay must be greater than or equal to 0");
	}
}
}
