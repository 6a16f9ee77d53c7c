/*
 * Turns a preferences node into a transmission control policy: createConnectionPolicyDefinition
 * reads the policy name and the two retry settings that every policy takes, then picks the
 * TCPolicy factory by that name and reads the policy's own settings through getInt, or the
 * calendar lists through getIntArray. Java evaluates the arguments left to right, so the first
 * missing setting in argument order is the one reported. A missing or unreadable setting raises
 * 2800, and only an unknown name is also written to the log.
 */
package com.ibm.micro.internal.bridge.transmissionControl;

import com.ibm.micro.bridge.transformation.BridgeException;
import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.config.BrokerPreferences;
import com.ibm.micro.internal.tc.TCPolicy;
import com.ibm.micro.spi.BrokerComponentException;

/**
 * Reads a transmission control policy from its preferences node (the bridge's
 * "transmission/ActiveTransmissionControl"): the policy name under "name", its settings as
 * numbers and the calendar's days, hours and minutes as child nodes keyed 0, 1, ...
 */
public class TCBrokerPreferencesConverter {

	/** Default given to getInt to find a missing setting */
	private static final int INVALID_VALUE = -10;

	/**
	 * Used only for the unknown-name error; the 2800 errors reach the caller without being logged
	 * here.
	 */
	private IComponentLog log;

	public TCBrokerPreferencesConverter(IComponentLog log) {
		this.log = log;
	}

	/**
	 * @throws BridgeException 4001 for a policy name not known, 2800 for a missing setting
	 */
	public TCPolicy createConnectionPolicyDefinition(BrokerPreferences prefs) throws BridgeException {
		String name = prefs.get("name", null);
		// Both retry settings are read before the name is checked, so a node without them fails
		// with 2800 even when its name is unknown.
		int retryInterval = getInt(prefs, "connectionRetryInterval", "Connection Retry Interval");
		int retryDuration = getInt(prefs, "connectionRetryDuration", "Connection Retry Duration");
		if ("AlwaysConnectedConnectionPolicyDefinition".equals(name)) {
			return TCPolicy.createAlwaysConnected(retryInterval, retryDuration);
		} else if ("ManualConnectionPolicyDefinition".equals(name)) {
			return TCPolicy.createManual(retryInterval, retryDuration);
		} else if ("CalendarConnectionPolicyDefinition".equals(name)) {
			return TCPolicy.createCalendar(retryInterval, retryDuration,
					getIntArray(prefs, "calendarConnectDaysOfWeek"),
					getIntArray(prefs, "calendarConnectHours"),
					getIntArray(prefs, "calendarConnectMinutes"),
					getInt(prefs, "maximumConnectionDuration", "Maximum Connect Duration"),
					getInt(prefs, "idleTimeout", "Idle Timeout"),
					getInt(prefs, "messagePriorityHighWaterMark", "Message Priority High Water Mark"),
					getInt(prefs, "messagePriorityLowWaterMark", "Message Priority Low Water Mark"),
					getInt(prefs, "messageVolumeHighWaterMark", "Message Volume High Water Mark"),
					getInt(prefs, "messageVolumeLowWaterMark", "Message Volume Low Water Mark"));
		} else if ("MessageBasedConnectionPolicyDefinition".equals(name)) {
			return TCPolicy.createMessageBased(retryInterval, retryDuration,
					getInt(prefs, "connectionDelay", "Connection Delay"),
					getInt(prefs, "idleTimeout", "Idle Timeout"),
					getInt(prefs, "maximumConnectionDuration", "Maximum Connect Duration"),
					getInt(prefs, "messagePriorityHighWaterMark", "Message Priority High Water Mark"),
					getInt(prefs, "messagePriorityLowWaterMark", "Message Priority Low Water Mark"),
					getInt(prefs, "messageVolumeHighWaterMark", "Message Volume High Water Mark"),
					getInt(prefs, "messageVolumeLowWaterMark", "Message Volume Low Water Mark"));
		} else if ("TariffBasedConnectionPolicyDefinition".equals(name)) {
			return TCPolicy.createTariffBased(retryInterval, retryDuration,
					getInt(prefs, "connectionFreqency", "Connection Frequency"),
					getInt(prefs, "idleTimeout", "Idle Timeout"),
					getInt(prefs, "maximumConnectionDuration", "Maximum Connect Duration"));
		}
		// Reached for a name that matches none of the five policies, null included. The insert is
		// prefs.name(), not the name read above.
		BridgeException be = new BridgeException(4001L, new Object[] {prefs.name()});
		log.error(be.getMsgId(), be.getInserts());
		throw be;
	}

	private int getInt(BrokerPreferences prefs, String key, String settingName) throws BridgeException {
		// A stored value equal to the default -10 looks the same as a missing one and also raises
		// 2800. For example, an absent idleTimeout returns -10, and the error carries "Idle
		// Timeout".
		int value = prefs.getInt(key, INVALID_VALUE);
		if (value == INVALID_VALUE) {
			throw new BridgeException(2800L, new Object[] {settingName});
		}
		return value;
	}

	/**
	 * @return the values of the child node's keys 0, 1, ... in that order
	 */
	private int[] getIntArray(BrokerPreferences prefs, String key) throws BridgeException {
		// Unlike getInt, the error insert here is the preference key itself, such as
		// calendarConnectHours.
		if (!prefs.nodeExists(key)) {
			throw new BridgeException(2800L, new Object[] {key});
		}
		BrokerPreferences node = prefs.node(key);
		try {
			// The array is sized by the child's key count and filled from keys "0" up to count
			// minus one. With keys "0" and "2" the length is 2, get("1") returns null, and
			// parseInt(null) throws NumberFormatException, which becomes 2800.
			int[] values = new int[node.keys().length];
			for (int i = 0; i < values.length; i++) {
				values[i] = Integer.parseInt(node.get(String.valueOf(i), null));
			}
			return values;
		} catch (BrokerComponentException bce) {
			BridgeException be = new BridgeException(2800L, new Object[] {key});
			be.initCause(bce);
			throw be;
		} catch (NumberFormatException nfe) {
			BridgeException be = new BridgeException(2800L, new Object[] {key});
			be.initCause(nfe);
			throw be;
		}
	}
}
