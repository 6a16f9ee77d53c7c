/*
 * Message-based connection policy holding priority and volume watermarks plus connection timing,
 * all stored as string properties through the base class. A new instance starts from the
 * priority/volume preset. configureAsHighPriority and configureAsPriorityAndVolume each overwrite
 * the same nine properties with one of two fixed presets. Every setter except setConnectionDelay
 * checks its own value. validate then checks the four watermarks together and the connection delay
 * before returning the base request.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class MessageBasedConnectionPolicyDefinitionImpl extends ConnectionPolicyDefinitionImpl
	implements MessageBasedConnectionPolicyDefinition {

	public static final String POLICY_NAME = 
		"MessageBasedConnectionPolicyDefinition";

	//  Defaults for High Priority Policy
	private static final int H_P_MESSAGE_PRIORITY_HIGH_WATER_MARK = 9;
	private static final int H_P_MESSAGE_PRIORITY_LOW_WATER_MARK = 4;
	private static final int H_P_MESSAGE_VOLUME_HIGH_WATER_MARK = 0;
	private static final int H_P_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	
	private static final int H_P_IDLE_TIMEOUT = 30;
	private static final int H_P_CONNECTION_RETRY_INTERVAL = 30;
	private static final int H_P_CONNECTION_RETRY_DURATION = 3600;
	private static final int H_P_CONNECTION_DELAY = 7 * 24 * 60;  // One week in minutes
	
	// Defaults for Priority/Volume Policy
	private static final int P_V_MESSAGE_PRIORITY_HIGH_WATER_MARK = 5;
	private static final int P_V_MESSAGE_PRIORITY_LOW_WATER_MARK = -2;
	private static final int P_V_MESSAGE_VOLUME_HIGH_WATER_MARK = 10;
	private static final int P_V_MESSAGE_VOLUME_LOW_WATER_MARK = 0;
	
	private static final int P_V_IDLE_TIMEOUT = 30;
	private static final int P_V_CONNECTION_RETRY_INTERVAL = 60;
	private static final int P_V_CONNECTION_RETRY_DURATION = 300;
	private static final int P_V_CONNECTION_DELAY = 60;
	
	
	
	/**
	 * Applying the preset here means a fresh definition already holds every property validate
	 * reads.
	 */
	public MessageBasedConnectionPolicyDefinitionImpl() throws AdminException {
		super(POLICY_NAME);
		configureAsPriorityAndVolume();
	}

	/**
	 * No preset is applied, so the getters see only what the given properties already hold.
	 */
	public MessageBasedConnectionPolicyDefinitionImpl(AdminProperties admProp) {
		
		super(admProp);
	}
	
	/**
	 * Worked values: priority watermarks 9 and 4, volume watermarks 0 and 0, delay 7*24*60 =
	 * 10080, retry interval 30, idle timeout 30, maximum duration 30 and retry duration 3600.
	 */
	public void configureAsHighPriority() throws AdminException {
		setMessagePriorityHighWatermark(H_P_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		setMessagePriorityLowWatermark(H_P_MESSAGE_PRIORITY_LOW_WATER_MARK);
		setMessageVolumeHighWatermark(H_P_MESSAGE_VOLUME_HIGH_WATER_MARK); 
		setMessageVolumeLowWatermark(H_P_MESSAGE_VOLUME_LOW_WATER_MARK); 
		setConnectionDelay(H_P_CONNECTION_DELAY);
		setConnectionRetryInterval(H_P_CONNECTION_RETRY_INTERVAL);
		setIdleTimeout(H_P_IDLE_TIMEOUT);
		// Reads the idle timeout back from the stored property, so this must follow
		// setIdleTimeout; the maximum duration ends up 30, equal to the idle timeout.
		setMaximumConnectionDuration(getIdleTimeout());	
		setConnectionRetryDuration(H_P_CONNECTION_RETRY_DURATION);
		
	}
	
	/**
	 * Worked values: priority watermarks 5 and -2, volume watermarks 10 and 0, retry interval 60,
	 * delay 60, idle timeout 30, maximum duration 30 and retry duration 300.
	 */
	public void configureAsPriorityAndVolume() throws AdminException {
		setMessagePriorityHighWatermark(P_V_MESSAGE_PRIORITY_HIGH_WATER_MARK);
		setMessagePriorityLowWatermark(P_V_MESSAGE_PRIORITY_LOW_WATER_MARK);
		setMessageVolumeHighWatermark(P_V_MESSAGE_VOLUME_HIGH_WATER_MARK); 
		setMessageVolumeLowWatermark(P_V_MESSAGE_VOLUME_LOW_WATER_MARK);
		setConnectionRetryInterval(P_V_CONNECTION_RETRY_INTERVAL);
		setConnectionDelay(P_V_CONNECTION_DELAY);
		setIdleTimeout(P_V_IDLE_TIMEOUT);
		// Depends on setIdleTimeout having run first, as in the high-priority preset.
		setMaximumConnectionDuration(getIdleTimeout());	
		setConnectionRetryDuration(P_V_CONNECTION_RETRY_DURATION); 
	}

	public int getConnectionDelay() throws AdminException {
		// Each getter parses its stored string; a value that is not an integer throws
		// NumberFormatException.
		return Integer.valueOf(getProperty(CONNECTION_DELAY));
	}

	public int getIdleTimeout() throws AdminException {
		return Integer.valueOf(getProperty(IDLE_TIMEOUT));
	}

	public int getMessagePriorityHighWatermark() throws AdminException {
		return Integer.valueOf(getProperty(MESSAGE_PRIORITY_HIGH_WATERMARK));
	}

	public int getMessagePriorityLowWatermark() throws AdminException {
		return Integer.valueOf(getProperty(MESSAGE_PRIORITY_LOW_WATERMARK));
	}

	public int getMessageVolumeHighWatermark() throws AdminException {
		return Integer.valueOf(getProperty(MESSAGE_VOLUME_HIGH_WATERMARK));
	}

	public int getMessageVolumeLowWatermark() throws AdminException {
		return Integer.valueOf(getProperty(MESSAGE_VOLUME_LOW_WATERMARK));
	}
	
	
	public void setConnectionDelay(int minutes) throws AdminException {
		// No per-value check is made here; the delay is only checked when validate runs.
		setProperty(CONNECTION_DELAY, String.valueOf(minutes));
	}

	public void setIdleTimeout(int seconds) throws AdminException {
		AttributeValidator.validateIdleTimeout(seconds);
		setProperty(IDLE_TIMEOUT, String.valueOf(seconds));
	}
	
	public void setMessagePriorityHighWatermark(int highWaterMark) throws AdminException {
		// High and low priority marks share one range check; how the two relate to each other is
		// checked only in validate.
		AttributeValidator.validateMessagePriority(highWaterMark);
		setProperty(MESSAGE_PRIORITY_HIGH_WATERMARK, String.valueOf(highWaterMark));
	}

	public void setMessagePriorityLowWatermark(int lowWaterMark) throws AdminException {
		AttributeValidator.validateMessagePriority(lowWaterMark);
		setProperty(MESSAGE_PRIORITY_LOW_WATERMARK, String.valueOf(lowWaterMark));
	}

	public void setMessageVolumeHighWatermark(int highWaterMark) throws AdminException {
		// High and low volume marks share one range check; how the two relate is checked only in
		// validate.
		AttributeValidator.validateMessageVolume(highWaterMark);
		setProperty(MESSAGE_VOLUME_HIGH_WATERMARK, String.valueOf(highWaterMark));
	}

	public void setMessageVolumeLowWatermark(int lowWaterMark) throws AdminException {
		AttributeValidator.validateMessageVolume(lowWaterMark);
		setProperty(MESSAGE_VOLUME_LOW_WATERMARK, String.valueOf(lowWaterMark));
	}
	
	public void setMaximumConnectionDuration(int seconds) throws AdminException {
		AttributeValidator.validateMaximumConnectionDuration(seconds);
		setProperty(MAXIMUM_CONNECTION_DURATION, String.valueOf(seconds));	
	}
	
	public int getMaximumConnectionDuration() throws AdminException {
		return Integer.valueOf(getProperty(MAXIMUM_CONNECTION_DURATION));
	}
	
	/**
	 * Reads back all four watermarks and the delay, so each must be stored and numeric; an
	 * exception from these checks stops the call before super.validate builds the request.
	 */
	protected AdminRequest validate () throws AdminException {
		
		AttributeValidator.validateMessageBasedAttributes(getMessagePriorityHighWatermark(), 
				getMessagePriorityLowWatermark(), getMessageVolumeHighWatermark(),
					getMessageVolumeLowWatermark());
		AttributeValidator.validateConnectionDelay(getConnectionDelay());
				
		return super.validate();
	}

}
