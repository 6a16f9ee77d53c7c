package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

/**
 * User-level representation of a Bridge pipe. The {@link Bridge} can then configure the pipe to run with these settings.
 * 
 */
public interface PipeDefinition {
	/**
	 * The name is used to name a pipe so that it can be accessed using the
	 * Bridge API once it is defined.
	 */
	public String getName();
	
	/**
	 * Get the specified inbound flow from this pipe definition.
	 */
	public FlowDefinition getInboundFlow(String name) throws AdminException;
	
	/**
	 * Get the specified outbound flow from this pipe definition.
	 */
	public FlowDefinition getOutboundFlow(String name) throws AdminException;
	
	/**
	 * Get the default inbound transformation associated with this pipe. Will be
	 * applied to any inbound flow unless overridden at the flow level.
	 */
	public TransformationDefinitionList getDefaultInboundTransformations() throws AdminException;
	
	/**
	 * Get the default outbound transformation associated with this pipe. Will
	 * be applied to any outbound flow unless overridden at the flow level.
	 */
	public TransformationDefinitionList getDefaultOutboundTransformations() throws AdminException;

	/**
	 * Sets the default inbound transformation associated with this pipe.  Will be applied to any inbound flow unless overridden at the flow level.
	 */
	public void setDefaultInboundTransformations(TransformationDefinitionList tl) throws AdminException;
	
	/**
	 * Sets the default outbound transformation associated with this pipe.  Will be applied to any outbound flow unless overridden at the flow level.
	 */
	public void setDefaultOutboundTransformations(TransformationDefinitionList tl) throws AdminException;
	
	/**
	 * Get the remote notification associated with this pipe.
	 */
	public NotificationDefinition getRemoteNotification() throws AdminException;

	/**
	 * Get the local notification associated with this pipe.
	 */
	public NotificationDefinition getLocalNotification() throws AdminException;
	
	/**
	 * Remove an outbound flow associated with the pipe.
	 */
	public void removeOutboundFlow(String name) throws AdminException, InvalidParameterException;

	/**
	 * Remove an inbound flow associated with the pipe.
	 */
	public void removeInboundFlow(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Set the connection established for this pipe.
	 */
	public void setConnection(ConnectionDefinition connection) throws AdminException;
	
	/**
	 * Get the connection associated with this pipe. 
	 */
	public ConnectionDefinition getConnection() throws AdminException;
	
	/**
	 * Add an inbound flow to the pipe.
	 */
	public void addInboundFlow(FlowDefinition definition) throws AdminException;

	/**
	 * Add an outbound flow to the pipe.
	 */
	public void addOutboundFlow(FlowDefinition definition) throws AdminException;

	/**
	 * Identifies the MQTT topic on which the pipe publishes notifications to
	 * identify the state of the connection between this administration
	 * endpoint and the configured broker.
	 */
	public void setLocalNotification(NotificationDefinition dest) throws AdminException;
	
	/**
	 * Identifies the MQTT topic on which the pipe publishes notifications to
	 * tell the Bridge what state it is in.
	 */
	public void setRemoteNotification(NotificationDefinition dest) throws AdminException;
	
	/**
	 * Get the names of all inbound flows associated with the pipe.
	 */
	public String[] getInboundFlowNames() throws AdminException;
	
	/**
	 * Get the names of all outbound flows associated with the pipe.
	 */
	public String[] getOutboundFlowNames() throws AdminException;
}
