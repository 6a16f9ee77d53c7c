/*
 * Declares the MessageBased connection policy: a connection delay, an idle timeout, a maximum
 * connection duration, and high and low watermarks on message priority and volume. These sit on
 * top of the inherited retry settings. Unlike the other policy interfaces here, it declares no
 * validate.
 */
package com.ibm.micro.admin.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;

/**
 * A connection policy: MessageBased.
 */
public interface MessageBasedConnectionPolicyDefinition extends ConnectionPolicyDefinition {
	/**
	 * The two presets configure the policy either for high-priority messages or for priority and
	 * volume together.
	 */
	public void configureAsHighPriority() throws AdminException;
	public void configureAsPriorityAndVolume() throws AdminException;
	public int getConnectionDelay() throws AdminException;
	public int getIdleTimeout() throws AdminException;
	public int getMessagePriorityHighWatermark() throws AdminException;
	public int getMessagePriorityLowWatermark() throws AdminException;
	public int getMessageVolumeHighWatermark() throws AdminException;
	public int getMessageVolumeLowWatermark() throws AdminException;
	/**
	 * By the parameter names, the connection delay is in minutes, while the idle timeout and the
	 * maximum connection duration are in seconds.
	 */
	public void setConnectionDelay(int minutes) throws AdminException;
	public void setIdleTimeout(int seconds) throws AdminException;
	public void setMessagePriorityHighWatermark(int highWaterMark) throws AdminException;
	public void setMessagePriorityLowWatermark(int lowWaterMark) throws AdminException;
	public void setMessageVolumeHighWatermark(int highWaterMark) throws AdminException;
	public void setMessageVolumeLowWatermark(int lowWaterMark) throws AdminException;
	public void setMaximumConnectionDuration(int seconds) throws AdminException;
	public int getMaximumConnectionDuration() throws AdminException;
}

