package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;

/**
 * API to manage FMBridge resources. 
 * 
 */
public interface Bridge {
	
	/**
	 * {@link FlowDefinition} value to retain all messages received from the source destinations.
	 */
	static final String RETAIN_TRUE = "true";

	/**
	 * {@link FlowDefinition} value to retain no messages received from the source destinations.
	 */
	static final String RETAIN_FALSE = "false";

	/**
	 * {@link FlowDefinition} value to mimic the value of the Retain flag of the original message received from the source destinations.
	 */
	static final String RETAIN_ASIS = "asis";
	
	/**
	 * Starts all managed {@link Pipe}s.
	 */
	public void startAllPipes() throws AdminException;
	
	/**
	 * Stops all managed {@link Pipe}s.
	 */
	public void stopAllPipes() throws AdminException;
	
	/**
	 * Add a new pipe to the Bridge.
	 */
	public Pipe addPipe(PipeDefinition definition) throws AdminException, InvalidParameterException;
	
	/**
	 * Delete a pipe identified by the pipe name. If the pipe is in running state, an exception is thrown.
	 */
	public void deletePipe(String name) throws AdminException;
	
	/**
	 * Delete a pipe identified by the pipe name.
	 * 
	 * @param name The name of the pipe to be deleted.
	 * @param force A flag to indicate whether the pipe is to be deleted when in a running state. If true, the pipe will be stopped if in a running state or not connected.
	 * 
	 * @throws AdminException
	 */
	public void deletePipe(String name, boolean force) throws AdminException;

	/**
	 * Get the names of the pipes currently defined on this FMBridge.
	 */
	public String[] getPipeNames() throws AdminException;
	
	/**
	 * Get the pipe identified by the name.
	 */
	public Pipe getPipe(String name) throws AdminException;

	/**
	 * Creates a definition object that is used to define a flow.
	 */
	public FlowDefinition createFlowDefinition(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Creates a definition object that is used to define a IBM MQ JMS connection.
	 */
	public MQJMSConnectionDefinition createMQJMSConnectionDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a definition object that is used to define a MQTT connection.
	 */
	public MQTTConnectionDefinition createMQTTConnectionDefinition(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Creates a definition object that is used to define a secure MQTT connection.
	 */
	public SecureMQTTConnectionDefinition createSecureMQTTConnectionDefinition(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Creates a definition object that is used to define a JNDI connection.
	 */
	public JNDIConnectionDefinition createJNDIConnectionDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a definition object that is used to define pipe notifications.
	 */
	public NotificationDefinition createNotificationDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a definition object that is used to define a message transformation.
	 */
	public TransformationDefinition createTransformationDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a list object that is used to define an ordered list of message transformations.
	 */
	public TransformationDefinitionList createTransformationDefinitionList();

	/**
	 * Creates a pipe definition.
	 */
	public PipeDefinition createPipeDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a queue definition.
	 */
	public QueueDefinition createQueueDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a topic definition.
	 */
	public TopicDefinition createTopicDefinition(String name) throws AdminException, InvalidParameterException;

	/**
	 * Creates a JNDI definition.
	 */
	public JNDIDefinition createJNDIDefinition(String name) throws AdminException, InvalidParameterException;
	
	/**
	 * Creates a TransmissionControl instance.
	 * @return TransmissionControl instance.
	 */
	public TransmissionControl createTransmissionControl();
}
