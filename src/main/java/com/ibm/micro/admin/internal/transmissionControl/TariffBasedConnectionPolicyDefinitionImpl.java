/*
 * Tariff-based connection policy that adds connection frequency, idle timeout and maximum
 * connection duration to the base retry settings, each stored as a validated string property. Two
 * presets, one for connect-time charging and one for data charging, write the same five
 * properties. A new instance starts from the data preset. validate adds nothing beyond the base
 * class.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

public class TariffBasedConnectionPolicyDefinitionImpl extends ConnectionPolicyDefinitionImpl
	implements TariffBasedConnectionPolicyDefinition {

	public static final String POLICY_NAME = 
		"TariffBasedConnectionPolicyDefinition";


	/**
	 * The connect-time preset differs from the data preset only in idle timeout and maximum
	 * duration, 5 each versus 30 each; frequency 5, retry interval 60 and retry duration -2 are
	 * the same in both.
	 */
	public final static int DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_INTERVAL = 60;
	public final static int DEFAULT_CONNECT_TIME_PROFILE_IDLE_TIMEOUT = 5;
	public final static int DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_FREQUENCY = 5;
	public final static int DEFAULT_CONNECT_TIME_PROFILE_MAXIMUM_CONNECT_DURATION = 5;
	public final static int DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_DURATION = -2;
	
	public final static int DEFAULT_DATA_PROFILE_CONNECTION_RETRY_INTERVAL = 60;
	public final static int DEFAULT_DATA_PROFILE_IDLE_TIMEOUT = 30;
	public final static int DEFAULT_DATA_PROFILE_CONNECTION_FREQUENCY = 5;
	public final static int DEFAULT_DATA_PROFILE_MAXIMUM_CONNECT_DURATION = 30;
	public final static int DEFAULT_DATA_PROFILE_CONNECTION_RETRY_DURATION = -2;
	
	
	/**
	 * Applies the data preset so every property has a value before any getter is called.
	 */
	public TariffBasedConnectionPolicyDefinitionImpl() throws AdminException {
		super(POLICY_NAME);
		configureAsChargedOnData();
	}

	/**
	 * No preset is applied; the getters read only what the given properties hold.
	 */
	public TariffBasedConnectionPolicyDefinitionImpl(AdminProperties admProp) {
		
		super(admProp);
	}
	
	/**
	 * Writes five properties through validating setters, so a rejected value stops the preset
	 * part-way, with the earlier properties already changed.
	 */
	public void configureAsChargedOnConnectTime() throws AdminException {
		setConnectionFrequency(DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_FREQUENCY);
		setIdleTimeout(DEFAULT_CONNECT_TIME_PROFILE_IDLE_TIMEOUT);	
		setConnectionRetryInterval(DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_INTERVAL);
		setMaximumConnectionDuration(DEFAULT_CONNECT_TIME_PROFILE_MAXIMUM_CONNECT_DURATION);	
		setConnectionRetryDuration(DEFAULT_CONNECT_TIME_PROFILE_CONNECTION_RETRY_DURATION);	
	}

	public void configureAsChargedOnData() throws AdminException {
		setConnectionFrequency(DEFAULT_DATA_PROFILE_CONNECTION_FREQUENCY);
		setIdleTimeout(DEFAULT_DATA_PROFILE_IDLE_TIMEOUT);
		setConnectionRetryInterval(DEFAULT_DATA_PROFILE_CONNECTION_RETRY_INTERVAL);
		setMaximumConnectionDuration(DEFAULT_DATA_PROFILE_MAXIMUM_CONNECT_DURATION);
		setConnectionRetryDuration(DEFAULT_DATA_PROFILE_CONNECTION_RETRY_DURATION); 
	}

	public int getConnectionFrequency() throws AdminException {
		return Integer.valueOf(getProperty(CONNECTION_FREQUENCY));
	}

	/**
	 * Uses the same key as the message-based policy's idle timeout; each class declares its own
	 * accessors because the base class has none for it.
	 */
	public int getIdleTimeout() throws AdminException {
		return Integer.valueOf(getProperty(IDLE_TIMEOUT));
	}
	
	public void setConnectionFrequency(int minutes) throws AdminException {
		AttributeValidator.validateConnectionFrequency(minutes);
		setProperty(CONNECTION_FREQUENCY, String.valueOf(minutes));
	}

	public void setIdleTimeout(int seconds) throws AdminException {
		AttributeValidator.validateIdleTimeout(seconds);
		setProperty(IDLE_TIMEOUT, String.valueOf(seconds));	
	}
	
	public void setMaximumConnectionDuration(int	seconds) throws AdminException {
		AttributeValidator.validateMaximumConnectionDuration(seconds);
		setProperty(MAXIMUM_CONNECTION_DURATION, String.valueOf(seconds));	
	}
	
	public int getMaximumConnectionDuration() throws AdminException {
		return Integer.valueOf(getProperty(MAXIMUM_CONNECTION_DURATION));
	}
	
	/**
	 * Public, with no extra checks; setConnectionPolicy calls it to get the request to send.
	 */
	public AdminRequest validate () throws AdminException {
			return super.validate();
	}

}
