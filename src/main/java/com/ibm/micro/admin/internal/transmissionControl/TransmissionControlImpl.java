/*
 * Admin-side front end for transmission control. It creates new policy definitions, reads back and
 * sets the active connection policy, and starts, stops or queries transmission. Each operation
 * builds an AdminRequest with byte component, action and type codes, passes it to the AdminHandler
 * given at construction, and stores the reply in the response field, which each later call
 * overwrites. Only getConnectionPolicyDefinition and isTransmit read that reply.
 */
package com.ibm.micro.admin.internal.transmissionControl;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.transmissionControl.AlwaysConnectedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.CalendarConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.ConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.ManualConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.MessageBasedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TariffBasedConnectionPolicyDefinition;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminProperties;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

public class TransmissionControlImpl implements TransmissionControl {

	/**
	 * Set once by the constructor; every request goes through it.
	 */
	private AdminHandler adminHandler = null;
	
	/**
	 * Holds the reply to the most recent request; each method replaces it.
	 */
	private AdminResponse response = null;
	
	public TransmissionControlImpl(AdminHandler adminHandler) {
		this.adminHandler = adminHandler;
	}
	
	/**
	 * Each create method returns a fresh definition filled with its class defaults; nothing is
	 * sent until it is passed to setConnectionPolicy.
	 */
	public AlwaysConnectedConnectionPolicyDefinition createAlwaysConnectedConnectionPolicyDefinition()
			throws AdminException {
		
		return new AlwaysConnectedConnectionPolicyDefinitionImpl();
	}

	public CalendarConnectionPolicyDefinition createCalendarConnectionPolicyDefinition() throws AdminException
	{
		return new CalendarConnectionPolicyDefinitionImpl();
	}
	
	public ManualConnectionPolicyDefinition createManualConnectionPolicyDefinition() throws AdminException
	{
		return new ManualConnectionPolicyDefinitionImpl();
	}
	
	public MessageBasedConnectionPolicyDefinition createMessageBasedConnectionPolicyDefinition() throws AdminException
	{
		return new MessageBasedConnectionPolicyDefinitionImpl();
	}
	
	public TariffBasedConnectionPolicyDefinition createTariffBasedConnectionPolicyDefinition() throws AdminException
	{	
		return new TariffBasedConnectionPolicyDefinitionImpl();
	}
	
	public ConnectionPolicyDefinition getConnectionPolicyDefinition()
			throws AdminException {
		// Read request: the same component and type codes as every other call here, with action
		// code 0.
		AdminRequest req = new AdminRequest();
		req.setComponent((byte) 2);
		req.setAction((byte) 0);
		req.setType((byte) 3);
		
		response = adminHandler.processAdminRequest(req);
		
		// A null reply skips all branches and returns null.
		if (response != null) {
			// Dispatches on the active policy name; the same string selects the nested properties
			// that seed the matching Impl. For example, the name
			// MessageBasedConnectionPolicyDefinition reads the properties under that key and wraps
			// them in a MessageBasedConnectionPolicyDefinitionImpl without applying defaults.
			if (response.getStringProperty(ConnectionPolicyDefinitionImpl.ACTIVE_POLICY)
					.equals("AlwaysConnectedConnectionPolicyDefinition")) {
			
				AdminProperties admProp = response.getAdminPropertiesProperty
					("AlwaysConnectedConnectionPolicyDefinition");
				AlwaysConnectedConnectionPolicyDefinitionImpl accImpl = 
					new AlwaysConnectedConnectionPolicyDefinitionImpl(admProp);
			
				return accImpl;
			}
			
			else if (response.getStringProperty(ConnectionPolicyDefinitionImpl.ACTIVE_POLICY)
					.equals("CalendarConnectionPolicyDefinition")) {
				
				AdminProperties admProp = response.getAdminPropertiesProperty
					("CalendarConnectionPolicyDefinition");
				CalendarConnectionPolicyDefinitionImpl accImpl = 
					new CalendarConnectionPolicyDefinitionImpl(admProp);
				
					return accImpl;
			}
			
			else if (response.getStringProperty(ConnectionPolicyDefinitionImpl.ACTIVE_POLICY)
				.equals(ManualConnectionPolicyDefinitionImpl.POLICY_NAME)) {
					
				AdminProperties admProp = response.getAdminPropertiesProperty
						(ManualConnectionPolicyDefinitionImpl.POLICY_NAME);
				
				ManualConnectionPolicyDefinitionImpl accImpl = 
						new ManualConnectionPolicyDefinitionImpl(admProp);
					
				return accImpl;
			}
			
			
			else if (response.getStringProperty(ConnectionPolicyDefinitionImpl.ACTIVE_POLICY)
					.equals(MessageBasedConnectionPolicyDefinitionImpl.POLICY_NAME)) {
			
				AdminProperties admProp = response.getAdminPropertiesProperty
					(MessageBasedConnectionPolicyDefinitionImpl.POLICY_NAME);
				MessageBasedConnectionPolicyDefinitionImpl accImpl = 
					new MessageBasedConnectionPolicyDefinitionImpl(admProp);
				return accImpl;}
			
			else if (response.getStringProperty(ConnectionPolicyDefinitionImpl.ACTIVE_POLICY)
				.equals(TariffBasedConnectionPolicyDefinitionImpl.POLICY_NAME)) {
				
				AdminProperties admProp = response.getAdminPropertiesProperty
					(TariffBasedConnectionPolicyDefinitionImpl.POLICY_NAME);
				TariffBasedConnectionPolicyDefinitionImpl accImpl = 
					new TariffBasedConnectionPolicyDefinitionImpl(admProp);
					
				return accImpl;
			}
			
		}
			
		// Reached for a null reply or a policy name that matches none of the five branches.
		return null;	
	}

	public void setConnectionPolicy(
			ConnectionPolicyDefinition connectionPolicyDefinition)
			throws AdminException {
		
		// Stays null only if the argument matches none of the five interfaces; this includes a
		// null argument, since instanceof is false for null.
		AdminRequest req = null;
		

		if (connectionPolicyDefinition instanceof AlwaysConnectedConnectionPolicyDefinition) {
			// Each branch casts to the matching Impl and calls its validate, which runs that
			// policy's checks and returns the request built by the base class.
			req = ((AlwaysConnectedConnectionPolicyDefinitionImpl) connectionPolicyDefinition).validate();
		}
		
		else if (connectionPolicyDefinition instanceof ManualConnectionPolicyDefinition) {
			req = ((ManualConnectionPolicyDefinitionImpl) connectionPolicyDefinition).validate();
		}
		
		else if (connectionPolicyDefinition instanceof CalendarConnectionPolicyDefinition) {
			req = ((CalendarConnectionPolicyDefinitionImpl) connectionPolicyDefinition).validate();
		}
		
		else if (connectionPolicyDefinition instanceof TariffBasedConnectionPolicyDefinition) {
			req = ((TariffBasedConnectionPolicyDefinitionImpl) connectionPolicyDefinition).validate();
		}
		
		else if (connectionPolicyDefinition instanceof MessageBasedConnectionPolicyDefinition) {
			req = ((MessageBasedConnectionPolicyDefinitionImpl) connectionPolicyDefinition).validate();
		}
		
		// Reached for a null or unrecognised definition; nothing is sent.
		if (req == null) {
			throw new AdminException("Unknown Connection Policy");
		}
		
		// Codes are set on the request validate returned; action 2 distinguishes this call from
		// the read.
		req.setComponent((byte) 2);
		req.setAction((byte) 2);
		req.setType((byte) 3);
		
		response = adminHandler.processAdminRequest(req);
	}

	/**
	 * transmitAsPolicy and both transmitStart methods use action 4; this one sets the
	 * transmitAsPolicy property to true.
	 */
	public void transmitAsPolicy() throws AdminException {
		
		AdminRequest req = new AdminRequest();
		req.setComponent((byte) 2);
		req.setAction((byte) 4);
		req.setType((byte) 3);
		req.addProperty(new StringAdminProperty(
				ConnectionPolicyDefinitionImpl.TRANSMIT_AS_POLICY, "true"));
		
		response = adminHandler.processAdminRequest(req);
	}

	public void transmitStart() throws AdminException {
		
		AdminRequest req = new AdminRequest();
		req.setComponent((byte) 2);
		req.setAction((byte) 4);
		req.setType((byte) 3);
		// Here the property is false and no retry settings are attached.
		req.addProperty(new StringAdminProperty(
				ConnectionPolicyDefinitionImpl.TRANSMIT_AS_POLICY, "false"));
		
		response = adminHandler.processAdminRequest(req);
		
	}

	/**
	 * All three values are validated before anything is built, so a rejected value sends no
	 * request. For example, transmitStart(60, 300, 30) adds connectionRetryInterval=60,
	 * connectionRetryDuration=300 and idleTimeout=30 alongside transmitAsPolicy=false.
	 */
	public void transmitStart(int retryInterval, int retryDuration, int idleTimeout)
			throws AdminException {
		
		AttributeValidator.validateConnectionRetryInterval(retryInterval);
		AttributeValidator.validateConnectionRetryDuration(retryDuration);
		AttributeValidator.validateIdleTimeout(idleTimeout);
		
		AdminRequest req = new AdminRequest();
		req.setComponent((byte) 2);
		req.setAction((byte) 4);
		req.setType((byte) 3);
		req.addProperty(new StringAdminProperty(
				ConnectionPolicyDefinitionImpl.TRANSMIT_AS_POLICY, "false"));
		req.addProperty(new StringAdminProperty(
				ConnectionPolicyDefinitionImpl.CONNECTION_RETRY_INTERVAL, 
				String.valueOf(retryInterval)));
		req.addProperty(new StringAdminProperty(
				ConnectionPolicyDefinitionImpl.CONNECTION_RETRY_DURATION, 
				String.valueOf(retryDuration)));
		req.addProperty(new StringAdminProperty(
				ConnectionPolicyDefinitionImpl.IDLE_TIMEOUT, 
				String.valueOf(idleTimeout)));
		
		response = adminHandler.processAdminRequest(req);
		
	}

	/**
	 * Action 5, with no properties attached.
	 */
	public void transmitStop() throws AdminException {
		
		AdminRequest req = new AdminRequest();
		req.setComponent((byte) 2);
		req.setAction((byte) 5);
		req.setType((byte) 3);
	
		response = adminHandler.processAdminRequest(req);
	}

	public boolean isTransmit() throws AdminException {
		AdminRequest req = new AdminRequest();
		req.setComponent((byte) 2);
		req.setAction((byte) 9);
		req.setType((byte) 3);
		
		response = adminHandler.processAdminRequest(req);
		
		String retVal = response.getStringProperty
			(ConnectionPolicyDefinitionImpl.TRANSMITTING);
		
		
		// Boolean.valueOf yields true only for the string true, ignoring case; a missing value or
		// any other string gives false.
		return Boolean.valueOf(retVal);
		
	}
}
