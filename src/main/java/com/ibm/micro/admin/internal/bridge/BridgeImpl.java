/*
 * Gives administrative access to a bridge: pipe operations become AdminRequest objects that are
 * sent through the AdminHandler, and the create methods hand out local definition builders.
 * Nothing reaches the handler until addPipe, getPipeNames, getPipe, startAllPipes, stopAllPipes or
 * deletePipe runs, so a pipe definition is built and filled in first and then passed to addPipe.
 * The handler must be set by the constructor before any request goes out. Each request overwrites
 * the shared response field with the latest reply.
 */
package com.ibm.micro.admin.internal.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;
import com.ibm.micro.admin.bridge.Bridge;
import com.ibm.micro.admin.bridge.FlowDefinition;
import com.ibm.micro.admin.bridge.JNDIConnectionDefinition;
import com.ibm.micro.admin.bridge.JNDIDefinition;
import com.ibm.micro.admin.bridge.MQJMSConnectionDefinition;
import com.ibm.micro.admin.bridge.MQTTConnectionDefinition;
import com.ibm.micro.admin.bridge.NotificationDefinition;
import com.ibm.micro.admin.bridge.Pipe;
import com.ibm.micro.admin.bridge.PipeDefinition;
import com.ibm.micro.admin.bridge.QueueDefinition;
import com.ibm.micro.admin.bridge.SecureMQTTConnectionDefinition;
import com.ibm.micro.admin.bridge.TopicDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinition;
import com.ibm.micro.admin.bridge.TransformationDefinitionList;
import com.ibm.micro.admin.internal.transmissionControl.TransmissionControlImpl;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;
import com.ibm.micro.internal.admin.shared.AdminHandler;
import com.ibm.micro.internal.admin.shared.AdminRequest;
import com.ibm.micro.internal.admin.shared.AdminResponse;
import com.ibm.micro.internal.admin.shared.BooleanAdminProperty;
import com.ibm.micro.internal.admin.shared.StringAdminProperty;

public class BridgeImpl implements Bridge {

	private AdminHandler		adminHandler;
	/**
	 * Holds the reply to the most recent request made by any method here; getPipeNames and getPipe
	 * read values from it right after sending their own request.
	 */
	private AdminResponse		response;

	protected static final String CLASS = "class";
	protected static final String PIPE = "pipe";

	protected static final String PURGE = "purge";

	/**
	 * Message prefixes used by the definition classes, which append the property name, for example
	 * INVALID_PROPERTY_VALUE + "source" when a flow is given no sources.
	 */
	public static String INVALID_PROPERTY_VALUE = "The value entered is invalid for property ";
	public static String PROPERTY_REQUIRED = "The following properties are required and must be set: ";
	public static String PROPERTY_NOT_SET = "The following property has not been set: ";

	public BridgeImpl(AdminHandler adminHandler) throws AdminException {
		setAdminHandler(adminHandler);
	}

	/**
	 * Replaces the handler used by later requests from this bridge; pipes and transmission
	 * controls created earlier keep the handler they were given.
	 */
	public void setAdminHandler(AdminHandler adminHandler) {
		this.adminHandler = adminHandler;
	}

	public Pipe addPipe(PipeDefinition pipe) throws AdminException {
		if (pipe == null){
			throw new InvalidParameterException("Pipe name can not be null");
		}
		// A null definition is rejected before this cast; the definition must be a
		// PipeDefinitionImpl, whose validate checks its properties and builds the request that
		// carries them.
		AdminRequest req = ((PipeDefinitionImpl)pipe).validate();
		// component: bridge, action: add, type: pipe
		req.setComponent((byte) 2);
		req.setAction((byte) 2);
		req.setType((byte) 1);
		// The reply is kept in response, but the returned PipeImpl wraps the caller's own
		// definition object and the same handler rather than data from the reply.
		response = adminHandler.processAdminRequest(req);
		return new PipeImpl(pipe, adminHandler);
	}

	public String[] getPipeNames() throws AdminException {
		// Uses the same component and type codes as addPipe with a different action; the names
		// come back as the reply's "name" string array.
		AdminRequest req = new AdminRequest((byte) 2, (byte) 7, (byte) 1);
		response = adminHandler.processAdminRequest(req);

		return response.getStringArrayProperty("name");
	}

	public Pipe getPipe(String pipeName) throws AdminException {
		// Asks for one pipe by name and rebuilds its definition from the reply's properties, so
		// the returned pipe reflects what the handler reported.
		AdminRequest req = new AdminRequest((byte) 2, (byte) 0, (byte) 1);
		req.addProperty(new StringAdminProperty("name", pipeName));
		response = adminHandler.processAdminRequest(req);

		return new PipeImpl(new PipeDefinitionImpl(response), adminHandler);
	}

	public void startAllPipes() throws AdminException {

		// Carries no properties, so the request names no single pipe.
		AdminRequest req = new AdminRequest((byte) 2, (byte) 4, (byte) 1);
		response = adminHandler.processAdminRequest(req);
	}

	public void stopAllPipes() throws AdminException {

		AdminRequest req = new AdminRequest((byte) 2, (byte) 5, (byte) 1);
		response = adminHandler.processAdminRequest(req);
	}

	public FlowDefinition createFlowDefinition(String name) throws AdminException {
		// These factory methods only build local objects; none of them sends anything to the
		// handler.
		return new FlowDefinitionImpl(name);
	}

	public MQJMSConnectionDefinition createMQJMSConnectionDefinition(String name) throws AdminException {
		return new MQJMSConnectionDefinitionImpl(name);
	}

	public MQTTConnectionDefinition createMQTTConnectionDefinition(String name) throws AdminException {
		return new MQTTConnectionDefinitionImpl(name);
	}
	
	public SecureMQTTConnectionDefinition createSecureMQTTConnectionDefinition(String name) throws AdminException{
		return new SecureMQTTConnectionDefinitionImpl(name);
	}

	public NotificationDefinition createNotificationDefinition(String name) throws AdminException {
		return new NotificationDefinitionImpl(name);
	}

	public TransformationDefinition createTransformationDefinition(String transName) throws AdminException {
		return new TransformationDefinitionImpl(transName);
	}

	public TransformationDefinitionList createTransformationDefinitionList() {
		return new TransformationDefinitionListImpl();
	}

	public PipeDefinition createPipeDefinition(String name) throws AdminException {
		// Names of up to 23 characters are accepted: a 23-character name passes, while a
		// 24-character name throws before any definition is built.
		if (name.length() > 23)
			throw new InvalidParameterException("The pipe name can not exceed 23 characters.");
		return new PipeDefinitionImpl(name);
	}

	public void deletePipe(String pipeName) throws AdminException {
		// The one-argument form always sends purge as false.
		this.deletePipe(pipeName, false);
	}

	public void deletePipe(String pipeName, boolean force) throws AdminException {
		AdminRequest req = new AdminRequest((byte) 2, (byte) 3, (byte) 1);
		req.addProperty(new StringAdminProperty("name", pipeName));
		// The force flag travels as the boolean "purge" property next to the pipe name.
		req.addProperty(new BooleanAdminProperty(PURGE, force));

		response = adminHandler.processAdminRequest(req);
	}

	public QueueDefinition createQueueDefinition(String queueName) throws AdminException {
		return new QueueDefinitionImpl(queueName);
	}

	public TopicDefinition createTopicDefinition(String topicName) throws AdminException {
		return new TopicDefinitionImpl(topicName);
	}

	public JNDIDefinition createJNDIDefinition(String key) throws AdminException {
		return new JNDIDefinitionImpl(key);
	}
	
	public JNDIConnectionDefinition createJNDIConnectionDefinition(String connectionName) throws AdminException{
		return new JNDIConnectionDefinitionImpl(connectionName);
	}
	
	public TransmissionControl createTransmissionControl(){
		// The control receives the handler held now; a later setAdminHandler on this bridge does
		// not change the one it stored.
		return new TransmissionControlImpl(adminHandler);
	}
}
