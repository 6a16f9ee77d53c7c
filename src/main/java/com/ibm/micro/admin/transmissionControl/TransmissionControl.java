/*
 * Declares the transmission control of a bridge pipe. Five create methods each return an empty
 * definition of one connection policy type, which is configured and then handed to
 * setConnectionPolicy; getConnectionPolicyDefinition reads the current one back. The transmit
 * methods switch between following the policy and starting or stopping transmission directly, and
 * isTransmit reports which state holds. Every method here can throw AdminException.
 */
package com.ibm.micro.admin.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.CalendarConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.ConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.ManualConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

/**
 * The transmission control of a bridge pipe: the connection policies that decide when it connects.
 */
public interface TransmissionControl {
	/**
	 * Each create method yields a definition of its own policy type, and any of them can be passed
	 * to setConnectionPolicy through the shared ConnectionPolicyDefinition type.
	 */
	public AlwaysConnectedConnectionPolicyDefinition createAlwaysConnectedConnectionPolicyDefinition() throws AdminException;
	public CalendarConnectionPolicyDefinition createCalendarConnectionPolicyDefinition() throws AdminException;
	public ManualConnectionPolicyDefinition createManualConnectionPolicyDefinition() throws AdminException;
	public MessageBasedConnectionPolicyDefinition createMessageBasedConnectionPolicyDefinition() throws AdminException;
	public TariffBasedConnectionPolicyDefinition createTariffBasedConnectionPolicyDefinition() throws AdminException;
	public ConnectionPolicyDefinition getConnectionPolicyDefinition() throws AdminException;
	public void setConnectionPolicy( ConnectionPolicyDefinition connectionPolicyDefinition) throws AdminException;
	public void transmitAsPolicy() throws AdminException;
	public void transmitStart() throws AdminException;
	/**
	 * This overload takes the retry interval, retry duration and idle timeout for the started
	 * transmission as arguments, in place of the ones the policy holds.
	 */
	public void transmitStart(int retryInterval, int retryDuration, int idleTimeout) throws AdminException;
	public void transmitStop() throws AdminException;
	public boolean isTransmit() throws AdminException;
}

