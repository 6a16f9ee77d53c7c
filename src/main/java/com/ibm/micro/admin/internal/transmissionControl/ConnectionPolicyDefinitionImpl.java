/*
 * Base for connection-policy definitions that keep every setting as a string property held by
 * RemoteBridgeAdminObject, converting ints to strings when storing and back when reading.
 * Subclasses add typed accessors over the same keys. TransmissionControlImpl calls validate on a
 * finished definition to get the request it sends.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.internal.bridge.RemoteBridgeAdminObject;
import com.ibm.micro.admin.transmissionControl.ConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public abstract class ConnectionPolicyDefinitionImpl extends RemoteBridgeAdminObject
	implements ConnectionPolicyDefinition {

	/**
	 * The strings are the keys passed to getProperty and setProperty and placed in request
	 * properties by TransmissionControlImpl, so renaming one changes what is read back.
	 */
	protected static final String CONNECTION_DELAY = "connectionDelay";
	protected static final String CONNECTION_RETRY_INTERVAL = "connectionRetryInterval";
	protected static final String IDLE_TIMEOUT = "idleTimeout";
	protected static final String MAXIMUM_CONNECTION_DURATION = "maximumConnectionDuration";
	protected static final String MESSAGE_PRIORITY_HIGH_WATERMARK = "messagePriorityHighWaterMark";
	protected static final String MESSAGE_VOLUME_HIGH_WATERMARK = "messageVolumeHighWaterMark";
	protected static final String MESSAGE_PRIORITY_LOW_WATERMARK = "messagePriorityLowWaterMark";
	protected static final String MESSAGE_VOLUME_LOW_WATERMARK = "messageVolumeLowWaterMark";
	protected static final String CONNECTION_RETRY_DURATION = "connectionRetryDuration";
	protected static final String CALENDAR_CONNECT_MINUTES = "calendarConnectMinutes";
	protected static final String CALENDAR_CONNECT_HOURS = "calendarConnectHours";
	protected static final String CALENDAR_CONNECT_DAYS_OF_WEEK = "calendarConnectDaysOfWeek";
	/**
	 * Key under which the reply read by getConnectionPolicyDefinition names the active policy
	 * class.
	 */
	protected static final String ACTIVE_POLICY = "name";
	protected static final String CONNECTION_FREQUENCY = "connectionFreqency";
	protected static final String TRANSMIT_AS_POLICY = "transmitAsPolicy";	
	/**
	 * Public so TransmissionControlImpl.isTransmit can read this key from its reply.
	 */
	public static final String TRANSMITTING = "transmitting";
	
	
	/**
	 * Subclasses pass their POLICY_NAME, the same string getConnectionPolicyDefinition matches
	 * against when reading a policy back.
	 */
	public ConnectionPolicyDefinitionImpl(String policyClassName)
			throws AdminException {
		
		super (policyClassName);
	}

	/**
	 * Wraps properties taken from an admin reply; unlike the name constructor it declares no
	 * AdminException, and subclasses using it apply no defaults.
	 */
	public ConnectionPolicyDefinitionImpl(AdminProperties admProp) {
		super (admProp);
	}
	
	public int getConnectionRetryDuration() throws AdminException {
		// Parses the stored string; a value that is not a decimal integer makes Integer.valueOf
		// throw NumberFormatException rather than AdminException.
		return Integer.valueOf(getProperty(CONNECTION_RETRY_DURATION));
	}

	public void setConnectionRetryDuration(int minutes) throws AdminException {
		// Validation runs first, so a rejected value leaves the previously stored one in place.
		AttributeValidator.validateConnectionRetryDuration(minutes);
		setProperty(CONNECTION_RETRY_DURATION, String.valueOf(minutes));
	}

	public int getConnectionRetryInterval() throws AdminException {
		return Integer.valueOf(getProperty(CONNECTION_RETRY_INTERVAL));
	}

	public void setConnectionRetryInterval(int seconds) throws AdminException {
		AttributeValidator.validateConnectionRetryInterval(seconds);
		setProperty(CONNECTION_RETRY_INTERVAL, String.valueOf(seconds));
	}

	/**
	 * Subclasses override this to add cross-field checks before delegating here; the returned
	 * request is what setConnectionPolicy sends.
	 */
	protected AdminRequest validate() throws AdminException {
		
		return super.validate();
	}
}
