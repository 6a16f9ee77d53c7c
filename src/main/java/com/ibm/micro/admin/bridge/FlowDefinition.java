package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

/**
 * API to configure flows between source and target destinations.
 * 
 */
public interface FlowDefinition {
	
	/**
	 * Default JMS selector value.
	 */
	public final static String DEFAULT_JMS_SELECTOR = "";

	/**
	 * Default Quality of Service value.
	 */
	public final static int DEFAULT_QOS = 2;

	/**
	 * Default {@link Bridge} message retain value. Retain value originated in received message is used.
	 */
	public final static String DEFAULT_RETAIN = "asis";	

	/**
	 * Default noLocal value.
	 */
	public final static String DEFAULT_NO_LOCAL = "false";	

	/**
	 * Default durable value.
	 */
	public final static String DEFAULT_DURABLE = "true";	

	/**
	 * Set a value for the MQTT retain value for messages produced by this Bridge.
	 */
	public void setRetain(String retain) throws AdminException, InvalidParameterException;

	/**
	 * Get the current value of the retain setting.
	 */
	public String getRetain();

	/**
	 * Get the JMS selector string, if any, associated with the source
	 */
	public String getJmsSelector();
	
	/**
	 * Set the JMS selector string associated with the source destinations.
	 */
	public void setJmsSelector(String jmsSelector) throws AdminException, InvalidParameterException;

	/**
	 * Name to identify the flow.
	 */
	public String getName();
	
	/**
	 * Get the target destination. 
	 */
	public DestinationDefinition getTarget() throws AdminException;
	
	/**
	 * Set the target destination. Will overwrite any destination that has been set previously.
	 */
	public void setTarget(DestinationDefinition target) throws AdminException;
	
	/**
	 * Get the source destinations. 
	 */
	public DestinationDefinition[] getSources() throws AdminException;
	
	/**
	 * Set source destinations on the flow. May be of multiple types. 
	 */
	public void setSources(DestinationDefinition[] destination) throws AdminException, InvalidParameterException;
	
	/**
	 * Sets the Quality of Service (QoS) for this Flow.
	 * @param qos the quality of service
	 */
	public void setQos(int qos) throws AdminException, InvalidParameterException;

	/**
	 * Returns the Quality of Service (QoS) for this Flow.
	 * @return QoS
	 */	
	public int getQos();
	
	/**
	 * Get an ordered list of the transformations associated with messages
	 * implemented by this Flow. 
	 */
	public TransformationDefinitionList getTransformations() throws AdminException;
	
	/**
	 * Set the transformations applied to messages implemented by this Flow.
	 * 
	 * 
	 * @param transformations
	 *            the set of transformations to apply.
	 */	
	public void setTransformations(TransformationDefinitionList transformations) throws AdminException, InvalidParameterException;
	
	/**
	 * Returns <true> if the noLocal flag has been set.
	 * @return true or false.
	 */	
	public boolean isNoLocal();
	
	/**
	 * Sets the noLocal value.
	 * @param value true or false.
	 */	
	public void setNoLocal(boolean value) throws AdminException;
	
	/**
	 * Returns <true> if the durable flag has been set.
	 * @return true or false.
	 */	
	public boolean isDurable();
	
	/**
	 * Sets the durable value.
	 * @param value true or false.
	 */	
	public void setDurable(boolean value) throws AdminException;
}
